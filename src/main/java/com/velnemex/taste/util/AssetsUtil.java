/*
 * Opens numbered PNG images stored under the app's assets, using the AssetManager taken from the
 * Context passed to the constructor.
 */
package com.velnemex.taste.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetsUtil {
	private static AssetsUtil util;
	private AssetManager manager;

	public static AssetsUtil getInstance(Context context) {
		return util == null ? new AssetsUtil(context) : util;
	}

	public AssetsUtil(Context context) {
		manager = context.getAssets();
	}

	/**
	 * @param fileName
	 *            文件名
	 */
	public InputStream getAssetsImgIS(int fileName) {
		// The number becomes the path, so 5 opens metro/5.png; a missing or unreadable asset is
		// logged and null is returned, so callers must check.
		InputStream is = null;
		try {
			is = manager.open("metro/" + fileName + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

}
