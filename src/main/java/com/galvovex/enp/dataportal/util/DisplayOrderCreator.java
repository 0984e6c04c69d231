package com.galvovex.enp.dataportal.util;

import java.util.Calendar;

/**
 * 稿件排序值
 */
public class DisplayOrderCreator {

	/**
	 * 由稿件时间生成排序值: 两级权重在前, 时间的秒数居中, 序号的后四位作小数, 同一秒的稿件也不相同.
	 * 调用方存其负值, 越新的稿件越靠前
	 */
	public static double createDisplayOrder(Calendar time, int level, int subLevel, long seq) {
		long seconds = time.getTimeInMillis() / 1000;
		// Example: level 1, subLevel 2, 1700000000 seconds and seq 12345 give about
		// 121700000000.2345.
		return (level * 10L + subLevel) * 10000000000L + seconds + (seq % 10000) / 10000.0;
	}
}
