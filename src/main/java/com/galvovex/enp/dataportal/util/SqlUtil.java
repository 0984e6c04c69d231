/*
 * Hands back the varargs array itself, so callers can list query parameters inline.
 */
package com.galvovex.enp.dataportal.util;

/**
 * SQL参数工具
 */
public class SqlUtil {

	/**
	 * 组成DBUtil.executeSql的参数数组
	 */
	public static Object[] getSqlParams(Object... params) {
		return params;
	}
}
