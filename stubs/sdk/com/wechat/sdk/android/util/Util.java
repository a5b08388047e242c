/*
 * Stand-in for the WeChat SDK sample's Util: bitmap and file helpers for sharing.
 */
package com.wechat.sdk.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Util {

	/** The bitmap as PNG bytes; the bitmap is recycled after when needRecycle is set. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/** len bytes of the file from offset, len -1 for the rest of the file; null if they aren't there. */
	public static byte[] readFromFile(String fileName, int offset, int len) {
		File file = new File(fileName);
		if (!file.isFile()) {
			return null;
		}
		if (len == -1) {
			len = (int) (file.length() - offset);
		}
		if (offset < 0 || len < 0 || offset + len > file.length()) {
			return null;
		}
		byte[] b = new byte[len];
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				in.seek(offset);
				in.readFully(b);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		return b;
	}

	/**
	 * The picture at path scaled to width x height: with crop it fills the size and the overflow is
	 * cut off evenly, else it fits within it. Null when the file is not a picture.
	 */
	public static Bitmap extractThumbNail(String path, int width, int height, boolean crop) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		double bx = options.outWidth / (double) width, by = options.outHeight / (double) height;
		options.inSampleSize = Math.max(1, (int) (crop ? Math.min(bx, by) : Math.max(bx, by)));
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null) {
			return null;
		}
		float sx = width / (float) bm.getWidth(), sy = height / (float) bm.getHeight();
		float scale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
		int w = Math.max(1, Math.round(bm.getWidth() * scale)), h = Math.max(1, Math.round(bm.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bm, w, h, true);
		if (scaled != bm) {
			bm.recycle();
		}
		if (!crop || (w <= width && h <= height)) {
			return scaled;
		}
		int cw = Math.min(width, w), ch = Math.min(height, h);
		Bitmap cropped = Bitmap.createBitmap(scaled, (w - cw) / 2, (h - ch) / 2, cw, ch);
		if (cropped != scaled) {
			scaled.recycle();
		}
		return cropped;
	}
}
