package com.velnemex.taste.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @dw_description 偏好设置工具类
 * 
 */
public class PreferencesUtil {
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private static PreferencesUtil util;

	/**
	 * @dw_description 获取实例
	 * @param context
	 * @return
	 */
	public static PreferencesUtil getInstance(Context context) {
		// util is never assigned, so each call opens the "cache" preferences through a new
		// instance.
		return util == null ? new PreferencesUtil(context) : util;
	}

	/**
	 * @dw_description 构造方法
	 * @param context
	 */
	public PreferencesUtil(Context context) {
		preferences = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
	}

	/**
	 * @dw_description 获取偏好设置对象
	 * @return
	 */
	public SharedPreferences getPref() {
		return preferences;
	}

	/**
	 * @dw_description 保存Boolean值
	 * @param key
	 * @param value
	 */
	public void putBoolean(String key, boolean value) {
		// Each put commits synchronously on the calling thread; the editor field only holds the
		// last editor.
		editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * @dw_description 保存Float值
	 * @param key
	 * @param value
	 */
	public void putFloat(String key, float value) {
		editor = preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * @dw_description 保存Integer值
	 * @param key
	 * @param value
	 */
	public void putInt(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * @dw_description 保存Long值
	 * @param key
	 * @param value
	 */
	public void putLong(String key, long value) {
		editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * @dw_description 保存String值
	 * @param key
	 * @param value
	 */
	public void putString(String key, String value) {
		editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * @dw_description 移除偏好设置键值对
	 * @param key
	 */
	public void remove(String key) {
		editor = preferences.edit();
		// The commit runs even when the key is absent, as an empty write.
		if (preferences.contains(key)) {
			editor.remove(key);
		}
		editor.commit();
	}
}
