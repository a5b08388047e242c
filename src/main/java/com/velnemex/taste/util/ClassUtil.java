/*
 * Runs two yes/no checks through one lazily made shared instance. One checks whether a class name
 * loads with Class.forName. The other checks whether the PackageManager knows a package name.
 */
package com.velnemex.taste.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 检测类与应用是否存在的工具类
 */
public class ClassUtil {
	private static ClassUtil util;

	public static ClassUtil getInstance() {
		if (util == null) {
			util = new ClassUtil();
		}
		return util;
	}

	/**
	 * 类是否可以加载
	 * @param className 完整类名
	 */
	public boolean forName(String className) {
		try {
			// Loading also runs the class's static initialiser. Only ClassNotFoundException turns
			// into false.
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * 应用是否已安装
	 * @param packageName 应用包名，如微信 com.tencent.mm
	 */
	public boolean forPackage(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
