/*
 * Makes a tapped row in the tab 3 list the current card. The row's map is read from the activity's
 * headRecords by position and copied into CardManager. The row index is stored and highlighted so
 * that loadHeads can restore the highlight.
 */
package com.midavel.android.main;

import android.view.View;
import android.widget.AdapterView;

import com.midavel.card.data.CardManager;

import java.util.HashMap;

// Tab3记录条目点击
final class RecordItemClickListener implements AdapterView.OnItemClickListener {
	private MainActivity activity;
	RecordItemClickListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}
	@Override
	public final void onItemClick(AdapterView parent, View view,
		    int position, long id) {
    	
		// position indexes headRecords directly, which relies on headAdapter being built from that
		// same list, as loadHeads does.
		HashMap<String, String> item = (HashMap<String, String>)activity.headRecords.get(position);
		if (item == null)	return;
		String cardNo = item.get("HEAD_SERL");
		String balance = item.get("HEAD_BALANCE");
		String validDate = item.get("HEAD_VALID_DATE");
		String reviseCount = item.get("HEAD_COUNT");
		String refreshDate = item.get("HEAD_REFRESH_DATE");
		String refreshSec = item.get("HEAD_REFRESH_SEC1970");
		CardManager.getInstance().setCardInfo(cardNo, balance, reviseCount, validDate, "", refreshDate, refreshSec);
		// The index is kept on the activity so the highlight survives the next loadHeads.
		activity.selectedIndex = position;
		activity.headAdapter.setSelected(position);
		activity.headAdapter.notifyDataSetChanged();
	}

}
