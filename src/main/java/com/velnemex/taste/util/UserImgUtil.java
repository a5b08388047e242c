package com.velnemex.taste.util;

/**
 * @dw_description 获取用户头像名的工具类
 * 
 */
public class UserImgUtil {

	/**
	 * @dw_description 从url中获取图片名称
	 * @param url
	 * @return
	 */
	public static String getImgName(String url) {
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		for (int i = 0; i < url.length(); i++) {
			if (url.charAt(i) == '/')
				count++;
			if (count == 3)
				buffer.append(url.charAt(i));
			if (count == 4)
				break;
		}
		return buffer.toString().replace("/", "");
	}
}
