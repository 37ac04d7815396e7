/*
 * Handles the second query button. Tab 2 is shown before the refresh, so any records or toast
 * appear over that tab.
 */
package com.midavel.android.main;

import android.view.View;

final class UpdateAutoClickListener implements View.OnClickListener {
	
	private MainActivity activity;
	
	UpdateAutoClickListener(MainActivity a) {
		activity = a;
	}

	@Override
	public final void onClick(View v) {
		activity.switchTab('2');
		// 自动策略: 有本地记录则显示，否则从网上查询
		activity.refreshRecords(UpdateMode.UPDATE_AUTO);

	}

}
