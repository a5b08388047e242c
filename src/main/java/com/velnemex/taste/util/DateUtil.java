/*
 * Converts between the yyyy-MM-dd HH:mm:ss strings the app uses, epoch milliseconds and short
 * display labels. Relative labels compare local midnights from getDayStartTimeFromLong, so "today"
 * and "yesterday" follow the device's time zone rather than a rolling 24-hour window. Formatting
 * methods build a new SimpleDateFormat per call. Parse failures are logged and come back as null
 * or 0 rather than being thrown.
 */
package com.velnemex.taste.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateUtil {
	private static DateUtil util;
	private final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss",
			dateFormat = "yyyy-MM-dd",
			timeFormat = "HH:mm",
			timeStampFormat = "yyyyMMdd_HHmmss", type_month_day = "MM月dd日";

	public static DateUtil getInstance() {
		return util == null ? new DateUtil() : util;
	}

	/**
	 * Same-day labels come from differences of clock fields, not elapsed time: 15:05 against 14:58
	 * gives 1小时前, and 15:05 against 15:02 gives 3分钟前. Other same-day times fall to an hour label,
	 * so 14:00 gives 下午2点. The previous day gives 昨天, and anything else gives yyyy-MM-dd.
	 */
	public String strToStr(String strDate) {
		String dateStr = null;
        if (strDate != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
                Date date = sdf.parse(strDate);
                Date curDate = new Date(); // 得到当前的系统时间
                long startTime = getDayStartTimeFromLong(curDate.getTime());
                long endTime = getDayStartTimeFromLong(date.getTime());

                if (startTime == endTime) {
                    int hour = curDate.getHours() - date.getHours();
                    if (hour == 0) {
                        int minute = curDate.getMinutes() - date.getMinutes();
                        if (minute == 0)
                            dateStr = "刚刚";
                        else
                            dateStr = minute + "分钟前";
                    } else if (hour > 0 && hour <= 3) {
                        dateStr = hour + "小时前";
                    } else {
                        int moring = date.getHours();
                        if (moring <= 12) {
                            dateStr = "上午" + moring + "点";
                        } else {
                            dateStr = "下午" + moring % 12 + "点";
                        }
                    }
                } else if (startTime == endTime + 24 * 3600000) {
                    // 一天的毫秒数
                    dateStr = "昨天";
                } else {
                    sdf = new SimpleDateFormat(dateFormat);
                    dateStr = sdf.format(date);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
		return dateStr;
	}

	/**
	 * 2013-03-21 14:04:22 -> 今天、昨天、04月03日
	 * @param strDate
	 * @return
	 */
	public String strToStrDate(String strDate) {
		String dateStr = null;
		if (strDate != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
				Date date = sdf.parse(strDate);
				Date curDate = new Date(); // 得到当前的系统时间
				long startTime = getDayStartTimeFromLong(curDate.getTime());
				long endTime = getDayStartTimeFromLong(date.getTime());

				if (startTime == endTime) {
					dateStr = "今天";
				} else if (startTime == endTime + 24 * 3600000) {
					// 一天的毫秒数
					dateStr = "昨天";
				} else {
					// Older dates show only month and day, in the MM月dd日 pattern.
					sdf = new SimpleDateFormat(type_month_day);
					dateStr = sdf.format(date);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return dateStr;
	}
	
	/**
	 * 2013-03-21 14:04:22 -> 14:04
	 * @param strDate
	 * @return
	 */
	public String strToStrTime(String strDate){
		String dateStr = null;
		if (strDate != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
				Date date = sdf.parse(strDate);
				sdf = new SimpleDateFormat(timeFormat);
				dateStr = sdf.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return dateStr;
	}

	/**
	 * 2013-03-21 14:04:22 -> 3
	 * @param date
	 * @return
	 */
	public int getMonthFromStr(String date) {
		int month = 0;
		try {

			SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
			// Date.getMonth counts from 0, hence the added 1, so a March timestamp gives 3. A
			// parse failure leaves 0, which no real month returns.
			month = sdf.parse(date).getMonth() + 1;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return month;
	}

	/**
	 * 2013-03-21 14:04:22 -> 毫秒时间
	 * @param date
	 * @return
	 */
	public long getLongTimeFromStr(String date) {
		// Returns 0 for null input and for unparseable text.
		long longTime = 0;
		try {
			if (date != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
				longTime = sdf.parse(date).getTime();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return longTime;
	}

	// 返回所在日期零点的毫秒时间
	private long getDayStartTimeFromLong(long time) {
		long newDate = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			// Formatting to yyyy-MM-dd in the default time zone drops the time of day, and parsing
			// that text back yields local midnight, so 14:04 on any day maps to 00:00 of that same
			// day.
			String date = sdf.format(new Date(time));
			sdf = new SimpleDateFormat(dateFormat);
			newDate = sdf.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newDate;
	}
	
	/**
	 * yyyy-MM-dd HH:mm:ss --> 所在日期零点的毫秒时间
	 * @param str
	 * @return
	 */
	public long getDayStartTimeFromString(String str) {
		long newDate = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
			Date date = sdf.parse(str);
			newDate = getDayStartTimeFromLong(date.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newDate;
	}

	// 20120806_084552
	public String getTimeStamp() {
		return new SimpleDateFormat(timeStampFormat).format(new Date());
	}

	public String currentToLocaleString() {
		return new SimpleDateFormat(dateTimeFormat).format(new Date());
	}

	/**
	 * Uses the same pattern the parsers read, so getLongTimeFromStr can turn the result back at
	 * seconds precision.
	 */
	public String longToLocaleString(long milliseconds) {
		return new SimpleDateFormat(dateTimeFormat).format(new Date(milliseconds));

	}

	/**
	 * 根据开始日期和份数计算结束时间
	 * 
	 * @param startDate
	 *            --开始时间
	 * @param amount
	 *            --天数份数
	 * @return
	 */
	public Date calculateEndDate(Date startDate, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		// Calendar carries overflow into later months and years, so adding 3 days to the 30th of a
		// 31-day month lands on the 2nd of the next month; a negative amount moves back.
		c.add(Calendar.DAY_OF_MONTH, amount);
		return c.getTime();
	}

	/**
	 * 判断是否为当天第一次启动。<br>
	 * 
	 * @param lastshow
	 *            上次显示时的时间
	 * @return true:第一次启动，false:之后的启动
	 */
	public boolean isFirstStart(long lastshow) {
		// 0 means nothing was shown before, so this counts as a first start.
		if (lastshow == 0l) {
			return true;
		}

		// 如果不是同一天，则视为第一次启动
		long now = System.currentTimeMillis();
		// Any earlier local day, even one minute before midnight, makes this call the day's first
		// start.
		if (this.getDayStartTimeFromLong(lastshow) != this
				.getDayStartTimeFromLong(now)) {
			return true;
		} else {
			return false;
		}
	}

}
