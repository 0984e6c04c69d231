/*
 * String helpers: a literal replace and an SQL-date conversion that delegate to AppTools, an
 * emptiness check, and a strict date parser that tries several patterns.
 */
package com.galvovex.enp.dataportal.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 稿件中出现的日期格式, 长的在前, 以免只匹配到前半段
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd",
			"yyyyMMddHHmmss", "yyyyMMdd" };

	/**
	 * 替换字符串中所有的src为dest, 不按正则表达式处理
	 */
	public static String replace(String str, String src, String dest) {
		return AppTools.replaceString(str, src, dest);
	}

	/**
	 * 字符串是否为空
	 * 
	 * @param trim
	 *            是否先去掉首尾空格
	 */
	public static boolean isNull(String str, boolean trim) {
		if (str == null) {
			return true;
		}
		return (trim ? str.trim() : str).length() == 0;
	}

	/**
	 * 按稿件中出现的日期格式解析日期, 整个字符串都须符合其中一种格式
	 * 
	 * @throws ParseException
	 *             不符合任何一种格式
	 */
	public static Date parseDate(String str) throws ParseException {
		if (str != null) {
			for (int i = 0; i < DATE_PATTERNS.length; i++) {
				// A new format is made for each attempt, so no SimpleDateFormat, which is not
				// thread-safe, is shared between calls.
				SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERNS[i]);
				// Non-lenient parsing rejects out-of-range fields such as 2024-02-30 instead of
				// rolling them over.
				format.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date date = format.parse(str, pos);
				// A prefix match is not enough, because pos must reach the end. "2024-01-05 10:30"
				// fails the first pattern and is accepted by yyyy-MM-dd HH:mm at index 16.
				if (date != null && pos.getIndex() == str.length()) {
					return date;
				}
			}
		}
		// Null input also ends here, with error offset 0.
		throw new ParseException("无法解析的日期:" + str, 0);
	}

	/**
	 * yyyy-MM-dd格式的字符串转为数据库日期, 其他格式返回null
	 */
	public static java.sql.Date str2Date(String str) {
		return AppTools.string2SqlDate(str);
	}
}
