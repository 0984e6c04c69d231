/*
 * Returns a random type-4 UUID with its hyphens removed, which leaves 32 lowercase hex characters.
 */
package com.galvovex.enp.dataportal.util;

/**
 * 生成唯一的文件名
 */
public class UUID {

	/**
	 * 32位十六进制的唯一串
	 */
	public static String getUUID() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
