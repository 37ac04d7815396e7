package com.evvezo.sdk.android.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvezo.sdk.android.core.log.ErrorLogger;

public class NetworkUtils {
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
			NetworkInfo defNetInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean mobileNetUp = (activeNetInfo != null) && activeNetInfo.isAvailable()
					&& activeNetInfo.isConnected();
			if (mobileNetUp == false) {
				if (defNetInfo == null) {
					return false;
				} else {
					return defNetInfo.isAvailable() && defNetInfo.isConnected();
				}	
			}
			return true;
		} catch(Exception e) 
		{
			ErrorLogger.logException(e, NetworkUtils.class.getName());
			return false;
		}
	}
}
