/*
 * Wraps system services for network state, package info, display metrics, telephony, manifest
 * meta-data and the soft keyboard around one Context. Managers are fetched lazily and kept in
 * fields, so later calls reuse the same objects. getMetrics and hideInput cast the context to
 * Activity, so those two need an Activity context.
 */
package com.velnemex.taste.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

/**
 * 获取系统相关信息的工具类
 * 
 */
public class SystemUtil {
	/**
	 * Each field stays null until first use, then is cached for the instance's lifetime.
	 */
	private ConnectivityManager cm;
	private PackageManager pm;
	private DisplayMetrics dm;
	private Context context;
	private TelephonyManager tm;
	private ApplicationInfo ai;
	private static SystemUtil util;

	/**
	 * @dw_description 获取实例方法
	 * @param context
	 * @return
	 */
	public static SystemUtil getInstance(Context context) {
		// Returns util when it is non-null and otherwise builds a new SystemUtil around the given
		// context.
		return util == null ? new SystemUtil(context) : util;
	}

	/**
	 * @dw_description 构造方法
	 * @param context
	 */
	public SystemUtil(Context context) {
		this.context = context;
	}

	/**
	 * @dw_description 判断网络连接状态
	 * @return
	 */
	public boolean checkConnection() {
		// The ConnectivityManager is looked up only while cm is null; a null service makes the
		// check report no connection.
		cm = (ConnectivityManager) (cm == null ? context.getSystemService(Context.CONNECTIVITY_SERVICE) : cm);
		if (cm == null)
			return false;
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isAvailable();
	}

	/**
	 * @dw_description 当前的网络状态是否是wifi
	 * @return
	 */
	public boolean isWifi() {
		cm = (ConnectivityManager) (cm == null ? context.getSystemService(Context.CONNECTIVITY_SERVICE) : cm);
		if (cm == null)
			return false;
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// The type name is compared exactly with "WIFI", so any other active network type returns
		// false.
		return netInfo != null && netInfo.isAvailable() && netInfo.getTypeName().equals("WIFI");
	}

	/**
	 * @dw_description 获取版本相关信息
	 * @return
	 */
	public PackageInfo getPackageInfo() {
		pm = pm == null ? context.getPackageManager() : pm;
		PackageInfo info = null;
		try {
			// Flags 0 asks for the basic package info only. A NameNotFoundException returns null.
			info = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * @dw_description 获取屏幕密度
	 * @return
	 */
	public DisplayMetrics getMetrics() {
		// The same DisplayMetrics object is refilled and returned on each call, so callers share
		// it. A non-Activity context throws ClassCastException.
		dm = dm == null ? new DisplayMetrics() : dm;
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	/**
	 * @dw_description 获取TelephonyManager对象
	 * @return
	 */
	public TelephonyManager getTelephonyManager() {
		// Assigns and returns the cached TelephonyManager in one expression.
		return tm = tm == null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : tm;
	}
	
	/**
	 * @dw_description 根据key获取ApplicationInfo的metaData
	 * @param key
	 * @return
	 */
	public String getAppMetaData(String key) {
		String metaData = null;
		try {
			// ApplicationInfo is fetched with GET_META_DATA only once and then reused. getString
			// returns null when the key is absent.
			ai = ai == null ? context.getPackageManager().getApplicationInfo(getPackageInfo().packageName, PackageManager.GET_META_DATA) : ai;
			metaData = ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaData;
	}

	/**
	 * @dw_description 验证IME Return key的keyCode
	 * @param actionId
	 * @return
	 */
	@SuppressLint("InlinedApi")
	public boolean validateIME(int actionId) {
		// Counts the common IME actions and IME_NULL, which is sent for the enter key, as a
		// submit. IME_ACTION_PREVIOUS counts only from Honeycomb on.
		return (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_NONE
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && actionId == EditorInfo.IME_ACTION_PREVIOUS)
				|| actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND
				|| actionId == EditorInfo.IME_NULL);
	}

	/**
	 * @dw_description 显示输入法键盘
	 * @param v
	 */
	public void showInput(View v) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * @dw_description 隐藏输入法键盘
	 */
	public void hideInput() {
		// Nothing happens when no view has focus, since the focused view supplies the window
		// token.
		View focus = ((Activity) context).getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * @dw_description 关闭图像硬件加速
	 * @param iv
	 */
	@SuppressLint("NewApi")
	public void closeHardwareAccelerated(ImageView iv) {
		if (iv != null) {
			// setLayerType exists only from Honeycomb on. A software layer turns off hardware
			// acceleration for this view only.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}
}
