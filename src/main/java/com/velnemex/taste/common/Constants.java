/*
 * Holds app-wide constants: storage paths under one directory on external storage, a default city
 * table split into parallel arrays, two category name lists, and one mutable static flag.
 */
package com.velnemex.taste.common;

import android.os.Environment;

import com.velnemex.taste.R;

/**
 * 全局常量：存储目录、默认城市列表、菜系
 */
public class Constants {

	/** 存储卡上的应用目录，下面的目录都以/结尾 */
	public final static String SDPATH = Environment.getExternalStorageDirectory().getPath() + "/.MetroCate/";
	/**
	 * All paths are built once, when the class is first loaded, from the external storage
	 * directory at that moment.
	 */
	public final static String CACHEPATH = SDPATH + "cache/";
	public final static String CONFIGPATH = SDPATH + "config/";
	public final static String METROPATH = SDPATH + "metro/";
	public final static String SCREENSHOTPATH = SDPATH + "screenshot/";
	public final static String UPDATEPATH = SDPATH + "update/";

	/** 地铁数据是否正在下载 */
	public static boolean isDownloadMetroData = false;

	/** 默认城市列表，各数组按下标一一对应 */
	public final static String[] CITYS_DEFAULT = { "北京", "上海", "广州", "深圳", "成都", "香港" };
	/**
	 * Each index describes one city across all five arrays. For example, index 2 is 广州, with id 3,
	 * coordinates 23.129163 and 113.264435, and the guangzhou icon.
	 */
	public final static int[] CITYIDS_DEFAULT = { 1, 2, 3, 4, 5, 6 };
	public final static double[] CITY_LAT_DEFAULT = { 39.915119, 31.230416, 23.129163, 22.543099, 30.572815, 22.319304 };
	public final static double[] CITY_LNG_DEFAULT = { 116.403963, 121.473701, 113.264435, 114.057868, 104.066801, 114.169361 };
	/**
	 * final fixes only the array references, so the elements of these arrays can still be
	 * assigned.
	 */
	public final static int[] CITY_ICON_DEFAULT = { R.drawable.global_icon_beijing, R.drawable.global_icon_shanghai,
			R.drawable.global_icon_guangzhou, R.drawable.global_icon_shenzhen, R.drawable.global_icon_chengdu,
			R.drawable.global_icon_hk };

	/** 筛选用的主菜系，第一项为不限 */
	public final static String[] CATES_MAIN = { "全部美食", "川菜", "粤菜", "火锅", "西餐", "日本料理", "小吃快餐", "甜点饮品" };

	/** 全部菜系，与频道列表的顺序一致 */
	public final static String[] CATES = { "川菜", "粤菜", "湘菜", "火锅", "西餐", "日本料理", "韩国料理", "小吃快餐", "甜点饮品", "烧烤" };
}
