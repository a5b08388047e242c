/*
 * Vibrates the device once for 100 milliseconds through the system vibrator service, which needs
 * the VIBRATE permission.
 */
package com.velnemex.taste.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * @dw_description 震动相关工具类
 * 
 */
public class VibratorUtil {

	/**
	 * @dw_description 启动震动
	 * @param context
	 */
	public static void startVibrator(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);
	}
}
