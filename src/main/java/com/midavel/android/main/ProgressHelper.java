/*
 * Bundles UI helpers: each instance has one reusable spinner progress dialog, and static methods
 * read an app-private file as UTF-8, check for a connected network, get a device id and show long
 * toasts. MainActivity keeps one instance. It shows the dialog when a web update starts, and
 * UpdateHandler hides it when the result arrives.
 */
package com.midavel.android.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

public class ProgressHelper {
	// 对话框，用于更新提示
	private ProgressDialog progressDialog;

	public ProgressHelper(Context context) {
		progressDialog = new ProgressDialog(context);
	}

	// 读取一个文件
	public static String readFile(Context context, String filename) {
		// Any exception is printed and the empty string is returned, so callers cannot tell a
		// missing file from an empty one.
		String res = "";
		try{
			FileInputStream fin = context.openFileInput(filename);
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm =
		(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true as soon as any network reports CONNECTED; a missing manager or missing
		// network info gives false.
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					return true;
				}
			}
		}
		return false;
	}

	// 取得手机标识，取不到TelephonyManager时生成15位随机数字
	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String id;
		if (tm != null) {
			id = tm.getDeviceId();
		} 
		else {
			StringBuffer deviceId = new StringBuffer();
			Random r = new Random();
			for (int i=0;i<15;i++) {
				// Each digit is the absolute value of nextInt() % 10, so it lies in 0..9; for
				// example, -37 gives -7 and then 7. A new random id is made on every call.
				deviceId.append(Math.abs(r.nextInt() % 10));
			}
			id = deviceId.toString();
		}
		return id;
	}

	/**显示一条长时间的Toast提示*/
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**隐藏进度对话框*/
	public void dismiss() {
		// hide() keeps the dialog object, so showMessage can reuse it later.
		progressDialog.hide();
	}

	/**设置进度对话框*/
	public void setupDialog(String text) {
		//没有进度条，不停转的那种，进度设置不起作用
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		//设置显示内容 
		progressDialog.setMessage(text);
		//设置是否可以按进度计划显示
		progressDialog.setIndeterminate(false);
		// 设置是否可以通过点击Back键取消 
		progressDialog.setCancelable(true);
	}

	/**显示进度对话框*/
	public void showMessage(String text) {
		// The message is set again on each show, so one dialog serves different texts.
		setupDialog(text);
		progressDialog.show();
	}
}
