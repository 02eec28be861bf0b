package com.welbera.api.util;

import android.util.Log;

/**
 * Debug log of the keypos SDK.
 */
public class LogUtil {

	private static final String TAG = "welbera";

	private String tag;
	private boolean enabled;

	public LogUtil(String tag, boolean enabled) {
		this.tag = tag;
		this.enabled = enabled;
	}

	public void i(String msg) {
		if (enabled)
			Log.i(tag, msg);
	}

	/**
	 * Logs msg and extra with the calling class, method and line. trace is the caller's
	 * Thread.currentThread().getStackTrace(): [0] getStackTrace, [1] the caller.
	 */
	public static void logWithInfo(String msg, String extra, StackTraceElement[] trace) {
		String where = "";
		if (trace != null && trace.length > 1) {
			StackTraceElement e = trace[1];
			where = e.getClassName() + "." + e.getMethodName() + "(" + e.getLineNumber() + "): ";
		}
		Log.i(TAG, where + msg + extra);
	}
}
