/*
 * Thin wrappers over android.util.Log that write only when BuildConfig.DEBUG is true, so release
 * builds log nothing through them.
 */
package com.velnemex.taste.debug;

import android.util.Log;

import com.velnemex.taste.BuildConfig;

/**
 * 日志工具，只在调试版本输出
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf passes the text "null" instead of a null message.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
