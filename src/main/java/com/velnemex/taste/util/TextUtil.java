package com.velnemex.taste.util;

public class TextUtil {
	private static TextUtil util;

	public static TextUtil getInstance() {
		if (util == null) {
			util = new TextUtil();
		}
		return util;
	}

	/**
	 * 字数：ASCII 字符算 1，汉字等其他字符算 2（微博按半个字计英文）
	 */
	public int getCharacterNum(String content) {
		int num = 0;
		for (int i = 0; i < content.length(); i++) {
			// Counts UTF-16 chars. "ab汉" gives 1 + 1 + 2 = 4; a character outside the BMP is two
			// chars and gives 4.
			num += content.charAt(i) < 128 ? 1 : 2;
		}
		return num;
	}

	/**
	 * Swaps the size folder of a weibo image URL, the folder just before the file name, e.g.
	 * "http://ww1.sinaimg.cn/thumbnail/abc.jpg" with "bmiddle/" gives
	 * "http://ww1.sinaimg.cn/bmiddle/abc.jpg". A null URL, or one with no folder after the host,
	 * comes back as it is.
	 */
	public String replaceWeiboImgUrl(String url, String dirName) {
		if (url == null) {
			return null;
		}
		int end = url.lastIndexOf('/');
		// With no '/', end is -1 and this search gives -1, so the URL is returned unchanged.
		int start = url.lastIndexOf('/', end - 1);
		int host = url.indexOf("://");
		if (start < 0 || (host >= 0 && start <= host + 2)) {
			return url;
		}
		// dirName must end with '/', or it runs straight into the file name.
		return url.substring(0, start + 1) + dirName + url.substring(end + 1);
	}
}
