/*
 * Parses numbers from trimmed strings and returns a default for null, empty or non-numeric input.
 * getDouble is the exception: it throws instead.
 */
package com.galvovex.enp.dataportal.util;

/**
 * 字符串转数值
 */
public class StringValueUtils {

	/**
	 * 转为整数, 空串或非数字时为0
	 */
	public static int getInt(String str) {
		return getInt(str, 0);
	}

	/**
	 * 转为整数, 空串或非数字时为默认值
	 */
	public static int getInt(String str, int defaultValue) {
		try {
			// Catching Exception covers NumberFormatException and also the NullPointerException
			// that trim throws on null, so null gives the default too.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 转为长整数, 空串或非数字时为-1(ColumnUtil.getNodeID以-1表示栏目不存在)
	 */
	public static long getLong(String str) {
		try {
			// Values beyond the long range also fail to parse and give -1.
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 转为浮点数, 空串或非数字时为默认值
	 */
	public static float getFloat(String str, float defaultValue) {
		try {
			return Float.parseFloat(str.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 转为双精度数
	 * 
	 * @throws NumberFormatException
	 *             不是数字
	 */
	public static double getDouble(String str) {
		// A null argument throws NullPointerException from trim, not NumberFormatException.
		return Double.parseDouble(str.trim());
	}
}
