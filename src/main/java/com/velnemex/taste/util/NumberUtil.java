/*
 * Maps an integer rating to a display level from 0 to 3: below 1 gives 0, 1 gives 1, 2 and 3 give
 * 2, and 4 or more gives 3.
 */
package com.velnemex.taste.util;

public class NumberUtil {

	/**
	 * 将评分换算为显示等级（0-3）
	 */
	public static int getShowRate(int rate) {
		int position = 0;
		if (rate < 1) {
			position = 0;
		} else if (rate >= 1 && rate < 2) {
			position = 1;
		} else if (rate >= 2 && rate < 4) {
			position = 2;
		} else if (rate >= 4) {
			position = 3;
		}
		return position;
	}

}
