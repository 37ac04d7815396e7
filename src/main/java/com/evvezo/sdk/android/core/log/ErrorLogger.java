package com.evvezo.sdk.android.core.log;

import android.util.Log;

/**
 * Logs the statistics module's errors under the name of the class that reports them.
 */
public class ErrorLogger {
	public static void logException(Exception e, String className) {
		Log.e(className, e.toString(), e);
	}

	public static void logError(String className, String message) {
		Log.e(className, message);
	}
}
