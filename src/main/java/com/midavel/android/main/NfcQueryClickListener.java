/*
 * Handles the NFC query button: tab 1 is shown to wait for a card read, and a device without NFC
 * gets a toast and an empty card info text.
 */
package com.midavel.android.main;

import android.view.View;

final class NfcQueryClickListener implements View.OnClickListener {
	
	private MainActivity activity;
	
	NfcQueryClickListener(MainActivity a) {
		activity = a;
	}
	
	// 只切换到Tab1（等待NFC事件）
	@Override
	public final void onClick(View v) {
		activity.switchTab('1');
		
		// nfc功能检查
		if (!activity.nfcAvailable) {
			ProgressHelper.showToast(v.getContext(), "您的手机不支持NFC，无法使用此功能!");
			activity.cardInfoText.setText("");
		}
	}
}
