/*
 * Static helpers that show toasts: long or short, from any thread through the activity's UI
 * thread, from a JSON server reply, or only while the showToast flag is on.
 */
package com.velnemex.taste.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastUtil {
	/** 控制是否显示测试信息 */
	private static boolean showToast = true;
	/**
	 * 长时间显示Toast提示
	 */
	public static void l(Context context, String text) {
		// A null text is shown as an empty toast instead of being passed to makeText.
		if (text == null)
			text = "";
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 短时间显示Toast提示
	 */
	public static void s(Context context, String text) {
		if (text == null)
			text = "";
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void threadL(final Activity activity, final String text) {
		// Posts to the UI thread, so a worker thread can call this.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public static void threadS(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * The context must be an Activity. The error field is shown if present, else the whole text.
	 * Text that is not JSON shows nothing and only prints the stack trace.
	 */
	public static void threadSMsg(final Context context, final String text) {
		try {
			JSONObject jObj = new JSONObject(text);
			if(jObj!=null) {
				threadS((Activity) context,
						jObj.has("error") ? jObj.getString("error") : text);
			}
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}
	
	public static void testL(Context context, String text) {
		// The toast shows only while showToast is true. The flag starts true, and nothing here
		// changes it.
		if (showToast) {
			if (text == null)
				text = "";
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}
	
	public static void testS(Context context, String text) {
		if (showToast) {
			if (text == null)
				text = "";
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}
}
