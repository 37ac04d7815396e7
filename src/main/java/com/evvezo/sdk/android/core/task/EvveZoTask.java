package com.evvezo.sdk.android.core.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.evvezo.sdk.android.core.http.HttpStatSender;
import com.evvezo.sdk.android.core.net.NetworkUtils;
import com.midavel.android.main.ProgressHelper;
import com.midavel.android.main.R;

import java.util.HashMap;
import java.util.Map;

public final class EvveZoTask 
		extends AsyncTask {
	private String barcodeType = "";
	private String barcodeContent;
	private Context context;
	
	public EvveZoTask(Context context, String barcodeType, String barcodeContent) {
		this.context = context;
		this.barcodeType = barcodeType;
		this.barcodeContent = barcodeContent;
	}
	
	private Void reportScan() {
		if(NetworkUtils.isNetworkAvailable(context)) {
			Map exData = new HashMap();
			
			String chlId = context.getResources().getString(R.string.chlId);
			String imei, imsi, lac, cellid, mcc, mnc, mobileOs, osver, ver, mobileModel, vername;	
			double latitude, longitude;
			
			if (chlId == null || chlId.equals("")) {
				chlId = "samplechannel";
			}
			
			imei = ProgressHelper.getDeviceId(context);
			
			TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
			imsi = phoneManager.getSubscriberId();
			
			if (imsi == null || imsi.equals("")) {
				imsi = imei;
			}
			
			LocationManager locationManager =
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			} else {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
				} else {
					latitude = 0;  
					longitude = 0;
				}
			}
			
			mobileOs = "android";
			osver = Build.VERSION.SDK;
			
			ver = "";
			vername = "";
			mcc = "";
			mnc = "";
			lac = "";
			cellid = "";
			mobileModel = "";
			
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				ver = String.valueOf(packageInfo.versionCode);
				vername = packageInfo.versionName;
				mobileModel = Build.MODEL;

				GsmCellLocation cellLocation = (GsmCellLocation) phoneManager.getCellLocation();   
				
				cellid = String.valueOf(cellLocation.getCid());   
				lac = String.valueOf(cellLocation.getLac());   
				mcc = phoneManager.getNetworkOperator().substring(0, 3);   
				mnc = phoneManager.getNetworkOperator().substring(3, 5);   
			} catch (Exception e) {  
			}
			
			exData.put("imsi", imsi);
			exData.put("imei", imei);
			exData.put("cellId", cellid);
			exData.put("lac", lac);
			exData.put("mcc", mcc);
			exData.put("mnc", mnc);
			exData.put("latitude", String.valueOf(latitude));
			exData.put("longitude", String.valueOf(longitude));
			exData.put("mobileOs", mobileOs);
			exData.put("chlId", chlId);
			exData.put("ver", ver);
			exData.put("vername", vername);
			exData.put("mobileModel", mobileModel);
			exData.put("auto", "0");
			exData.put("barcodeType", barcodeType);
			exData.put("barcodeContent", barcodeContent);
			exData.put("osver", osver);
			
			try {
				HttpStatSender sender = new HttpStatSender(
						"https://nfclink.example/nfcStat/scan.action", exData, context);
				sender.send();
			} catch (Exception e) {
			}
		}	
		
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return reportScan();
	}
}
