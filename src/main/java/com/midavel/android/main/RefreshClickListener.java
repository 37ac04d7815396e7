/*
 * Handles the third query button: it shows tab 3 and reloads the saved card list from CardManager,
 * so cards added since the last load appear.
 */
package com.midavel.android.main;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
	
	private MainActivity activity;
	
	RefreshClickListener(MainActivity a) {
		activity = a;
	}

	@Override
	public final void onClick(View v) {
		activity.switchTab('3');
		activity.loadHeads();
	}

}
