/*
 * Checks a typed card number and registers it as a new card. A length other than 17 is rejected
 * with a toast, and an existing saved file means the card is already known. Otherwise the card is
 * saved with placeholder refresh data and the tab 3 list is reloaded.
 */
package com.midavel.android.main;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.midavel.card.data.CardManager;

final class AddCardConfirmListener implements DialogInterface.OnClickListener {
	
	private AddCardClickListener owner;
	private final EditText content;
    private final View view;
    
    AddCardConfirmListener(AddCardClickListener owner, EditText content, View view) {
    	this.owner = owner;
    	this.content = content;
    	this.view = view;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only the character count is checked, so a 16-digit entry stops here with a toast and
		// nothing is saved.
		if (content.getText().toString().length() != 17) {
			ProgressHelper.showToast(view.getContext(), "输入位数可能不正确,请重新输入17位卡号!");
			return;
		}
		
		// 设置通卡的号码，初始化属性
		CardManager cardManager = CardManager.getInstance();
		cardManager.setCardNo(content.getText().toString());
		
		// 如果文件存在，则卡已存在，否则增加为新卡
		if (cardManager.fileExists()) {
			ProgressHelper.showToast(view.getContext(), "该卡已存在!");
		}
		else {
			cardManager.refreshDate = "从未更新";
			// A refresh time of 0 always passes the 24-hour check in MainActivity.refreshRecords,
			// so the card's first web update is not blocked.
			cardManager.refreshSec = "0";
			cardManager.save(1);
			
			// 重新加载，更新显示
			owner.activity.loadHeads();
			ProgressHelper.showToast(view.getContext(), "增加成功,请更新消费记录！");
		}
	}

}
