package com.midavel.card.query;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.midavel.card.data.CardManager;
import com.midavel.card.data.ConsumeRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public final class CardQueryTask implements Runnable {
		private Handler mHandler; 
		private String mCardSerial;
		
		public CardQueryTask() {
			
		}
		
		public CardQueryTask(Handler handler, String cardSerial) { 
			if (handler == null) {
				return;
			}
			
			mHandler = handler;
			
			if (cardSerial == null || cardSerial == "") {
				return;
			}
	
			mCardSerial = cardSerial;
		}

		private static String readStream(InputStream in)
		{
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(
						in, "GB2312"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			StringBuilder str = new StringBuilder();
			String line = null;
			
			try {
				while((line = reader.readLine()) != null)
				{
					str.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return str.toString();
		}
		
		private static ArrayList parseRecordRows(String result)
		{
			ArrayList list = new ArrayList();

			int in = result.indexOf("<tr");

			if (in > 0) {
				in = result.indexOf("<tr", in + 1);
				if  (in > 0) {
					in = result.indexOf("<tr", in + 1);
					if (in > 0) {
						int startIndex = in;
						int endIndex = result.indexOf("</tr>", startIndex);
						while(startIndex >= 0 && endIndex >= 0) {
							String row = result.substring(startIndex, endIndex);
							
							list.add(row);
							
							startIndex = result.indexOf("<tr", endIndex);
							endIndex = result.indexOf("</tr>", startIndex);
						}
					}
				}
			}
			
			if(list.size() > 0) {
				return list;
			}
			return null;
		}	

		private boolean queryCard(String url, String cardSerial, CardManager cardManager)
	    {   
	    	HttpClient client = new DefaultHttpClient();  
	        HttpPost httpPost = null;  

	        if(url != null && url != "") {
	        	httpPost = new HttpPost(url);  
	        } else {
	        	httpPost = new HttpPost("http://www.bjsuperpass.com/pagecontrol.do?object=ecard&action=query");  
	        }

	        List<NameValuePair> params = null;
	        HttpResponse resp = null;  
	        HttpEntity entity = null;
	        InputStream stream = null;
	        
	        try {  
	            params = new ArrayList<NameValuePair>();  
	            params.add(new BasicNameValuePair("card_id", cardSerial));  
	            
	            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));  
	            resp = client.execute(httpPost);  
	            entity = resp.getEntity(); 
	            
	            stream = entity.getContent();
	            
	            String result = readStream(stream);	  
	            
	            String tableStr = extractRecordTable(result);
	            
				if (tableStr == null) {
					return false;
				}


				ArrayList rowList = parseRecordRows(tableStr);
				
				if (rowList == null || rowList.size() <= 0) {
					return false;
				}
				
				cardManager.records.clear();
				
                for (int index = 0; index < rowList.size(); index++) {
                	String row = (String) rowList.get(index);
 
					int ret = 0;
					int ret2 = row.indexOf(">", row.indexOf("<td"));
					if (ret2 <= 0)
					   break;

					int beginIndex = ret2 + 1;
					int endIndex = row.indexOf("</td>", beginIndex);

					if (beginIndex < 0 || endIndex < 0)
					   break;
					
					String time = row.substring(beginIndex, endIndex - 3);
					
					
					ret2 = row.indexOf(">", row.indexOf("<td", beginIndex));
					if (ret2 <= 0)
					   break;


					beginIndex = ret2 + 1;
					endIndex = row.indexOf("</td>", beginIndex);
					if (beginIndex < 0 || endIndex < 0)
					   break;

					String cost = row.substring(beginIndex, endIndex);
								
					ret2 = row.indexOf(">", row.indexOf("<td", beginIndex));
					beginIndex = ret2 + 1;
					endIndex = row.indexOf("</td>", beginIndex);
					if (beginIndex < 0 || endIndex < 0)
					   break;

					String balance = row.substring(beginIndex, endIndex);

					ret2 = row.indexOf(">", row.indexOf("<td", beginIndex));
					beginIndex = ret2 + 1;
					endIndex = row.indexOf("</td>", beginIndex);
					if (beginIndex < 0 || endIndex < 0)
					   break;

					String consumeType = row.substring(beginIndex, endIndex);

					ret2 = row.indexOf(">", row.indexOf("<td", beginIndex));
					beginIndex = ret2 + 1;
					endIndex = row.indexOf("</td>", beginIndex);
					if (beginIndex < 0 || endIndex < 0)
						break;

					String busName = row.substring(beginIndex, endIndex);

					ret2 = row.indexOf(">", row.indexOf("<td", beginIndex));
					beginIndex = ret2 + 1;
					endIndex = row.indexOf("</td>", beginIndex);
					if (beginIndex < 0 || endIndex < 0)
						break;

					String onOffStation = row.substring(beginIndex, endIndex);

					String onStation = "";
					String offStation = "";
					
          
					if (!onOffStation.isEmpty()) {
						String keyString = "：";

						ret = onOffStation.indexOf(keyString);
						ret2 = onOffStation.indexOf("->", ret);
					    
					    if (ret < 0 || ret2 < 0)
					       continue;
					    
						onStation = onOffStation.substring(ret + 1, ret2);
						offStation = onOffStation.substring(onOffStation.indexOf(keyString, ret2) + 1);
					}
		
					ConsumeRecord record = new ConsumeRecord(time, consumeType, cost, balance, busName, onOffStation, onStation, offStation);
					
					cardManager.records.add(record);
					
					if(index == 0) {
						cardManager.setBalance(record.getBalance());
					}
                	
                }  
   		    
	        } catch (ClientProtocolException e) {  
	        	e.printStackTrace();  
	        	return false;
	        } catch (IllegalStateException e) {  
	        	e.printStackTrace();  
	        	return false;
	        } catch (IOException e) {  
	        	e.printStackTrace();  
	        	return false;
	        }

	    	return true;
	    }
		
		private static String extractRecordTable(String result)
	        {
			 String candidateStr = null;
			 int startIndex, endIndex;

			 startIndex = result.indexOf("消费记录");
		     if (startIndex <= 0) {
			    return candidateStr;
			 }
					
             startIndex = result.indexOf("<TABLE", startIndex);
			 endIndex = result.indexOf("</table>", startIndex);
			 while(startIndex >= 0 && endIndex >= 0)
			 {
			   String str = result.substring(startIndex, endIndex);
			   if (str.contains("消费(元)")) {
			      candidateStr = str;
				  break;
			   }
				
			   startIndex = result.indexOf("<TABLE",endIndex);
			   endIndex = result.indexOf("</table>", startIndex);
			 }
				
			 return candidateStr;
	    }

		@Override
		public void run() {
			if (mCardSerial == null) {
				Log.i("ERROR", "mCardSerial == null");
				return;
			} else if(mCardSerial.length() != 17) {
				Log.i("ERROR", "mCardSerial.length()! = 17");
				return;
			}
			
			final String CARD_URL =
					"http://www.bjsuperpass.com/pagecontrol.do?object=ecard&action=query";
			CardManager cardManager = CardManager.getInstance();
			
			boolean queried = queryCard(CARD_URL, mCardSerial, cardManager);
			
			Message msg = new Message();
			msg.what = 10;
			if (!queried) msg.obj = "ERROR";
			mHandler.sendMessage(msg);
		}
	}
