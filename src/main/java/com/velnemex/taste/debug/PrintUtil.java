/*
 * Prints debug messages to standard output or standard error only when the app's channel meta-data
 * value, trimmed, equals "Debug". With any other value, or none, messages are dropped. The
 * meta-data is looked up again on every call.
 */
package com.velnemex.taste.debug;

import android.content.Context;

import com.velnemex.taste.util.SystemUtil;

public class PrintUtil {
	private final String UMENG_CHANNEL_KEY = "UMENG_CHANNEL";
	private final String UMENG_CHANNEL_VALUE = "Debug";
	private Context context;
	private static PrintUtil INSTANCE;

	public PrintUtil(Context context) {
		this.context = context;
	}

	/**
	 * The first Context passed is kept, and later calls ignore their argument.
	 */
	public static PrintUtil getInstance(Context context) {
		if (PrintUtil.INSTANCE == null) {
			PrintUtil.INSTANCE = new PrintUtil(context);
		}

		return PrintUtil.INSTANCE;
	}

	public void o(String msg) {
		String channel = SystemUtil.getInstance(context).getAppMetaData(UMENG_CHANNEL_KEY);

		if (channel != null && channel.trim().equals(UMENG_CHANNEL_VALUE)) {
			System.out.println(msg);
		}
	}

	/**
	 * Same as o.
	 */
	public void printOut(String msg) {
		o(msg);
	}

	public void e(String msg) {
		String channel = SystemUtil.getInstance(context).getAppMetaData(UMENG_CHANNEL_KEY);

		if (channel != null && channel.trim().equals(UMENG_CHANNEL_VALUE)) {
			System.err.println(msg);
		}
	}
}
