/*
 * Forces a web update for the current card. With no card number the click does nothing, and
 * refreshRecords still applies its cache, network and interval checks.
 */
package com.midavel.android.main;

import android.view.View;

import com.midavel.card.data.CardManager;

// 对当前选中的卡，重新从网上更新
// cardNo必须是选中的卡，可参见 RecordItemClickListener的功能
final class RefreshSelectedClickListener implements View.OnClickListener {
	private MainActivity activity;
	RefreshSelectedClickListener(MainActivity a) {
		this.activity = a;
	}

	@Override
	public final void onClick(View v) {
		if (CardManager.getInstance().hasCardNo())
			activity.refreshRecords(UpdateMode.UPDATE_FROM_WEB);
	}

}
