/*
 * A timer task that logs import counts for one work directory. Importers bump the shared static
 * success and failure counters, and initStarttime zeroes them and restarts the period. Each run
 * logs the period start, both counts and the queue's current size. The counters are static, so
 * every StatThread instance reports the same totals and only its work directory and queue size
 * differ.
 */
package com.galvovex.enp.dataportal.functions;

import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.scan.TaskQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 入库统计: 每次运行时记录自统计开始以来入库成功和失败的文件数, 以及队列中待入库的文件数
 */
public class StatThread extends TimerTask {
	private static Log log = LogFactory.getLog(StatThread.class);

	/**
	 * AtomicLong lets several import threads increment the counters at the same time without
	 * losing updates.
	 */
	private static final AtomicLong successFileNum = new AtomicLong();
	private static final AtomicLong failFileNum = new AtomicLong();
	private static volatile long starttime = System.currentTimeMillis();

	private TaskQueue queue;
	private ConfigParam param;

	public StatThread(TaskQueue queue, ConfigParam param) {
		this.queue = queue;
		this.param = param;
	}

	/**
	 * 从现在开始统计
	 */
	public static void initStarttime() {
		// The reset is static, so it restarts the period for every StatThread instance at once.
		starttime = System.currentTimeMillis();
		successFileNum.set(0);
		failFileNum.set(0);
	}

	public static void incrSuccessFileNum() {
		successFileNum.incrementAndGet();
	}

	public static void incrFailFileNum() {
		failFileNum.incrementAndGet();
	}

	public void run() {
		// A new SimpleDateFormat is built on each run because that formatter is not thread-safe.
		// The pending count is queue.getSize() read at the moment of logging.
		log.info(new StringBuilder("入库统计[").append(param.getWorkDir()).append("] 自")
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(starttime)))
				.append("起: 成功").append(successFileNum.get()).append("个, 失败")
				.append(failFileNum.get()).append("个, 待入库").append(queue.getSize())
				.append("个").toString());
	}
}
