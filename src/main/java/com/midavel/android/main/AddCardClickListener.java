/*
 * Lets the user add a card by typing its number: a click opens a dialog with a numeric field that
 * starts with a fixed prefix. The dialog's confirm button hands the field and the clicked view to
 * AddCardConfirmListener.
 */
package com.midavel.android.main;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

// 手动输入卡号增加卡片
final class AddCardClickListener implements View.OnClickListener {
	
	/**
	 * Package-visible so that AddCardConfirmListener can reach the activity through its owner and
	 * reload the card list.
	 */
	MainActivity activity;
	
	AddCardClickListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}
	
	@Override
	public final void onClick(View v) {
		final EditText content = new EditText(activity);
		content.setText("10007510");
	    content.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(activity).setTitle("请输入17位卡号")
			.setIcon(android.R.drawable.ic_dialog_info).setView(content)
			.setPositiveButton("确定", new AddCardConfirmListener(this, content, v))
			.setNegativeButton("取消", null).show();
	}
	
}
