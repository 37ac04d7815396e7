/*
 * Maps the display's pixel size to a screen level, and parses the platform API level as a number.
 */
package com.midavel.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

public final class DisplayUtils {
	
	static {
		getSdkVersion();
	}

	/** 
	 * get android api version
	 */
	private static int getSdkVersion(){
		int sdkVersion = 0;

		try{
			// The SDK string is parsed as an integer; a non-numeric value gives 0.
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		}
		catch(NumberFormatException e){
			sdkVersion = 0;
		}
		
		return sdkVersion;
	}
	
	
	//read screen info and decide level
	public static final int getScreenLevel(DisplayMetrics dm, Context context)
	{
		int orient = context.getResources().getConfiguration().orientation;
		
		boolean isPortraitScreen = orient != Configuration.ORIENTATION_LANDSCAPE;
		
		// Portrait, or any orientation other than landscape, uses heightPixels; landscape uses
		// widthPixels.
		int pixel = isPortraitScreen? dm.heightPixels:dm.widthPixels;
		
		int level = -1;
		// Only exact matches count: 320 gives 0, 400 gives 5, and any other size, such as 480,
		// gives -1.
		switch(pixel){ 
			
			case 320: 
				level = 0; 
				break; 
			case 400: 
				level = 5;
				break; 
			default: 
				break; 
		}
		
		return level;
	}
}
