/*
 * Handles a tap on a card row's delete icon. It removes the entry at its bound position from the
 * adapter, clears the selection and refreshes the list, then deletes that card's file, blanks the
 * shared CardManager state and flags it as changed.
 */
package com.midavel.adapter;

import android.view.View;

import com.midavel.card.data.CardManager;

import java.util.HashMap;

final class DeleteClickListener implements View.OnClickListener {
	
	private final int position;
	private CardListAdapter adapter;
	
	DeleteClickListener(CardListAdapter adapter, int position){
		this.adapter = adapter;
		this.position = position;
	}
	
	public final void onClick(View v) {
		//删除当前item
		 HashMap<String, String> item = (HashMap<String, String>) adapter.items.remove(position);
		 adapter.setSelected(-1);
		 adapter.notifyDataSetChanged();
		 
		 //删除对应文件
		 CardManager cm = CardManager.getInstance();
		 cm.deleteFile(item.get("HEAD_SERL"));
		 
		 cm.reset();
		 cm.setChanged(true);
	 }
	
}
