/*
 * Static helpers give the current date as yyyy.MM.dd text and the current Unix time in whole
 * seconds, plus a lazily created instance.
 */
package com.midavel.adapter;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtils {
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
	private static TimeUtils instance = null;
	
	public static final String getDateString(){
		Date d = new Date(System.currentTimeMillis());  
		return sdf.format(d);
	}   
	
	public static final String getTimestamp() {
		// Integer division drops the milliseconds, so 1500 ms gives "1".
		return String.valueOf(System.currentTimeMillis()/1000);
	}
	
	public static TimeUtils getInstance(){
		if(instance == null)
			instance = new TimeUtils();
		
		return instance;
	}
}
