package com.galvovex.enp.util.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间工具
 */
public class DateTimeUtils {

	/**
	 * 按格式输出时间
	 * 
	 * @param millis
	 *            毫秒数
	 * @param pattern
	 *            SimpleDateFormat的格式, 如yyyy-MM-dd
	 */
	public static String dateFormat(long millis, String pattern) {
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe. It
		// uses the default time zone.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
