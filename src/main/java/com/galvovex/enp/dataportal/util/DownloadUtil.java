/*
 * Downloads a URL to a file on a shared fixed pool of four threads and blocks the caller until
 * that copy ends. shutdown stops the pool for every caller in the JVM.
 */
package com.galvovex.enp.dataportal.util;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载网络文件. 下载在共用的下载线程中进行, 调用者等待其完成
 */
public class DownloadUtil {
	private static final int THREADS = 4;
	private static final int TIMEOUT = 30000;

	private static final ExecutorService pool = Executors.newFixedThreadPool(THREADS);

	/**
	 * 把url的内容下载到文件destFile
	 */
	public static void download(final String url, final String destFile) throws Exception {
		// get() waits for the copy and rethrows its failure wrapped in ExecutionException.
		pool.submit(new Callable<Object>() {
			public Object call() throws Exception {
				// TIMEOUT serves as both the connect timeout and the read timeout, in
				// milliseconds, so each is 30 s.
				org.apache.commons.io.FileUtils.copyURLToFile(new URL(url), new File(destFile),
						TIMEOUT, TIMEOUT);
				return null;
			}
		}).get();
	}

	/**
	 * 停止下载线程, 进行中的下载被中断
	 */
	public static void shutdown() {
		pool.shutdownNow();
	}
}
