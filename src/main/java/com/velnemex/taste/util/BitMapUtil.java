package com.velnemex.taste.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

public class BitMapUtil {

	/**
	 * 解码参数：RGB_565 每像素两字节，省内存
	 */
	public static BitmapFactory.Options getOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 has no alpha, so transparent parts of images decoded with these options come out
		// opaque.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}

	/**
	 * Draws a view that is not on screen (e.g. one just inflated) into a bitmap of its own
	 * wrap_content size.
	 */
	public static Bitmap getBitmapFromView(View view) {
		// UNSPECIFIED lets the view take its wrap_content size. A view measuring 0 on a side makes
		// createBitmap throw IllegalArgumentException.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		view.draw(canvas);
		return bmp;
	}
}
