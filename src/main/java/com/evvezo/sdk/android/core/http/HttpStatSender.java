package com.evvezo.sdk.android.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evvezo.sdk.android.core.log.ErrorLogger;
import com.evvezo.sdk.android.core.net.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpStatSender {
	private String url;
	private boolean useProxy;
	private Map params;
	private Context context;
	
	public HttpStatSender(String url, Map params, Context context) {
		if(!url.contains("http://") && !url.contains("https://")) {
			this.url = "http://" + url;
		} else {
			this.url = url;
		}
		this.params = params;
		this.useProxy = isMobileProxyNetwork(context);
		this.context = context;
	}
	
	private static String readStream(final InputStream stream)
	{
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			return sb.toString();
		} catch (Exception e) {
			ErrorLogger.logException(e, HttpStatSender.class.getName());
			return "";
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				ErrorLogger.logException(e, HttpStatSender.class.getName());
			}
		}
	}
	private static String readResponse(HttpResponse response) throws IOException {
		HttpEntity httpEntity = response.getEntity();

		// 若数据是经过gzip压缩过的数据,则解压缩
		Header h = response.getFirstHeader("Content-Encoding");
		InputStream entityStream = httpEntity.getContent();
		if (h != null && h.getValue().equalsIgnoreCase("gzip")) {
			entityStream = new GZIPInputStream(entityStream);
		}

		return HttpStatSender.readStream(entityStream);
	}
	private static boolean isMobileProxyNetwork(Context context) {
		boolean mobileProxyEnabled = false;
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (conMgr != null) {
			NetworkInfo defNetInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
			String ext = "";
			if (defNetInfo != null) {
				ext = defNetInfo.getExtraInfo();
			}
			boolean mobileNetUp = (activeNetInfo != null) && activeNetInfo.isAvailable() && activeNetInfo.isConnected();
			if (mobileNetUp) {
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return false;
				} else if (ext != null) {
					if (ext.equals("3gwap") || ext.equals("cmwap")) {
						mobileProxyEnabled = true;
					}
				}
			}
		}
		return mobileProxyEnabled;
	}
	
	public final String send() {
		String result = null;
		
		try {
			if((params != null) && (NetworkUtils.isNetworkAvailable(context))) {
				HttpClient httpClient = new DefaultHttpClient();
				if(useProxy) {
					// 设置代理服务器地址和端口
					HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
					// 设置使用代理
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
				HttpPost httpPost = new HttpPost(url);
				//使用gzip压缩
				httpPost.addHeader("Accept-Encoding", "gzip");
		        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		        Iterator iterator = params.entrySet().iterator();   
		        
		        while(iterator.hasNext()){   
		            Map.Entry mapEntry = (Map.Entry)iterator.next();  
		            formParams.add(new BasicNameValuePair((String) mapEntry.getKey(), (String) mapEntry.getValue()));
		        }  
		        httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));

		        HttpResponse httpResponse = httpClient.execute(httpPost);
		        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		        	result = readResponse(httpResponse);
		        }	
		        else{
		        	result = readResponse(httpResponse);
		        	Log.e("服务器返回的错误信息：", result);
		        	ErrorLogger.logError(HttpStatSender.class.getName(), result);
		        	result = "";
		        }
		        httpClient.getConnectionManager().shutdown();
			}				
		} 
		catch (Exception e) {   
			ErrorLogger.logException(e, HttpStatSender.class.getName());
			result = null;
		} 

		return result;
	}
}
