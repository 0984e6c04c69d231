/*
 * Filters a string down to the characters that XML 1.0 allows.
 */
package com.galvovex.enp.util;

/**
 * 入库工具
 */
public class ImportUtil {

	/**
	 * 去掉XML 1.0中不允许出现的字符, 保留制表符、换行和回车
	 */
	public static String removeInvalidXMLCharacters(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length();) {
			// The string is read by code point, so a surrogate pair is tested as one character
			// from 0x10000 up and kept, while a lone surrogate from 0xD800 to 0xDFFF is dropped.
			int c = str.codePointAt(i);
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)) {
				sb.appendCodePoint(c);
			}
			i += Character.charCount(c);
		}
		return sb.toString();
	}
}
