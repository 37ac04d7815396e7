/*
 * Shows one row per saved card, binding its number, balance, valid date, refresh date and count
 * from one map per card. The row chosen through setSelected is bolded, and rows alternate between
 * two background colors. Each row carries a delete icon whose listener removes that row's entry
 * from items, which is why the list is package-visible, and then refreshes the list.
 */
package com.midavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.main.R;

import java.util.HashMap;
import java.util.List;

public final class CardListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Each element must be a HashMap<String,String> using the HEAD_ keys read in getView, as
	 * CardManager.getCardSummaries builds them.
	 */
	List items;
	private int[] backgrounds = new int[]
	  	{
		R.color.skyblue, R.color.comment_title_bg};
	
	/**
	 * -1 matches no position, so no row is bold.
	 */
	private int selected = -1;
	
	 //构造函数
	 public CardListAdapter(Context context, List items)
	 {
	  this.context = context;
	  this.items = items;
	 }
	 
	 public final void setSelected(int i) {
		 selected = i;
	 }

	 public final int getCount() {
	  return items.size();//返回数组的长度
	 }

	 public final Object getItem(int position) {
	  return items.get(position);
	 }
	 
	 public final long getItemId(int position){
	  return position;
	}

	 
	 public final View getView(int position, View convertView, ViewGroup parent) {   
		 if(convertView == null) {    
	        LayoutInflater   inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
	        // Inflated only when no recycled row is passed in; recycled rows are rebound below.
	        convertView = inflater.inflate(R.layout.item_tab3, null);    
		 }   
	    
		 //绑定布局中的界件   
		 TextView tvSerl = (TextView) convertView.findViewById(R.id.CardNo);
		 TextView tvBalance=(TextView)convertView.findViewById(R.id.CardBalance);
		 TextView tvValidDate=(TextView)convertView.findViewById(R.id.CardDate);
		 TextView tvRefreshDate=(TextView)convertView.findViewById(R.id.RefreshDate);
		 TextView tvCount=(TextView)convertView.findViewById(R.id.CardCount);
		 
	    
		 //给各个界件设置值
	    HashMap<String, String> item = (HashMap<String, String>)items.get(position);
	    tvSerl.setText(item.get("HEAD_SERL"));
	    tvBalance.setText(item.get("HEAD_BALANCE"));
	    tvValidDate.setText(item.get("HEAD_VALID_DATE"));
	    tvRefreshDate.setText(item.get("HEAD_REFRESH_DATE"));
	    tvCount.setText(item.get("HEAD_COUNT"));
	    
		// Both branches set the flag, because a recycled row would otherwise keep the bold text of
		// the row it showed before.
		if(position==selected){
			tvSerl.getPaint().setFakeBoldText(true);
			tvBalance.getPaint().setFakeBoldText(true);
			tvValidDate.getPaint().setFakeBoldText(true);
			tvRefreshDate.getPaint().setFakeBoldText(true);
			tvCount.getPaint().setFakeBoldText(true);
		}else{
			tvSerl.getPaint().setFakeBoldText(false);
			tvBalance.getPaint().setFakeBoldText(false);
			tvValidDate.getPaint().setFakeBoldText(false);
			tvRefreshDate.getPaint().setFakeBoldText(false);
			tvCount.getPaint().setFakeBoldText(false);
		}
		    
		ImageView deleteButton = (ImageView) convertView.findViewById(R.id.LineButton);
		deleteButton.setBackgroundResource(android.R.drawable.ic_delete);
		deleteButton.setTag(position);
		// A new listener is attached on each bind and replaces the old one, so a recycled row
		// deletes the position it now shows.
		deleteButton.setOnClickListener(new DeleteClickListener(this,position));
		//设置背景颜色
		int colorPos = position % backgrounds.length;  
		convertView.setBackgroundResource(backgrounds[colorPos]);
		return convertView;
	 }
}
