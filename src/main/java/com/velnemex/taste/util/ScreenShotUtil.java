package com.velnemex.taste.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 截取当前界面
 */
public class ScreenShotUtil {
	private Activity activity;

	public static ScreenShotUtil getInstance(Activity activity) {
		// A new object on every call; nothing keeps the Activity after the caller drops it.
		return new ScreenShotUtil(activity);
	}

	public ScreenShotUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Draws the activity's whole window, as it is now laid out, into a new bitmap.
	 */
	public Bitmap screenShot() {
		View view = activity.getWindow().getDecorView();
		// Before the window's first layout the decor view is 0 by 0, and createBitmap then throws
		// IllegalArgumentException.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		view.draw(canvas);
		return bmp;
	}
}
