/*
 * Receives results on the UI thread and routes them by message code: code 0 carries card data read
 * by NFC, code 10 the outcome of a web query, and other codes are ignored. Both cases pass the
 * message text to the shared CardManager and then save, switch tabs and redraw through the
 * activity.
 */
package com.midavel.android.main;

import android.os.Handler;
import android.os.Message;

import com.midavel.card.data.CardManager;
import com.midavel.adapter.TimeUtils;

final class UpdateHandler extends Handler {
	
		private MainActivity activity;
		
		UpdateHandler(MainActivity a) {
			this.activity = a;
		}
		
		@Override
		public final void handleMessage(Message msg) {
			
			String result = (String)msg.obj;
			CardManager cardManager = CardManager.getInstance();
			
			// 消费记录更新，并提示操作结果
			switch (msg.what){
			
			// 取得NFC数据
			case 0:
				// A failed parse ends the case, with no save and no tab switch.
				if (!cardManager.parseHtml(result)) break;
				
				// 如果文件已存在，则保存状态
				if (cardManager.fileExists()) {
					cardManager.save(2);
				}
				// 否则为新卡，需要从网上更新
				else {
					// A card with no saved file gets a web update, which still passes the checks
					// in refreshRecords; tab 1 is shown in either branch.
					activity.refreshRecords(UpdateMode.UPDATE_FROM_WEB);
				}
				
				// 切换页面并显示到tab1上
				activity.switchTab('1');
				activity.showCardRecords(true);
				
				break;
			// 网络查询完成
			case 10:
				if(result != "ERROR" && cardManager.hasRecords()) {
					// Stamping the refresh time before saving starts the 24-hour gate in
					// refreshRecords for this card.
					cardManager.refreshDate = TimeUtils.getDateString();
					cardManager.refreshSec = TimeUtils.getTimestamp();
					cardManager.save(1);
					
					// 显示到TAB2
					activity.switchTab('2');
					activity.showBusRecords(true);
					
					// 最后关闭提示框
					activity.progressHelper.dismiss();
				}
				else {
					// Toast提示
					activity.progressHelper.dismiss();
					ProgressHelper.showToast(activity.getBaseContext(), "目标地址不可达或网络数据请求出错");
				}
				break;
				
			default:
				break;
			}
		}
	}
