/*
 * Background task that keeps retrying failed XML files. On each pass, while Globals.active is set,
 * it lists the fail directory's subfolders named by today's and yesterday's date (yyyyMMdd). It
 * hands each file whose path ends in "xml" to an EnpXmlImporter along with this worker's thread
 * number, then sleeps for the configured fail interval. stop() ends the loop after the current
 * pass and sleep; start() only clears the flag.
 */
package com.galvovex.enp.dataportal.fail;

import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.imp.EnpXmlImporter;
import com.galvovex.enp.dataportal.imp.Importer;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FailHandler implements Runnable {
	private Importer importer = new EnpXmlImporter();

	private volatile boolean stop = false;

	private ConfigParam param = null;
	
	private int threadNum = -1;

	private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

	private Log log = LogFactory.getLog(FailHandler.class);

	public FailHandler(ConfigParam param, int threadNum) {
		this.param = param;
		this.threadNum = threadNum;
	}

	public void run() {
		
		// Makes a per-thread folder under the temp directory before the first pass, e.g. temp/2
		// for thread 2.
		File tempDir = new File(param.getTempDir() + File.separator +threadNum);
		if(!tempDir.exists())
			tempDir.mkdirs();
		
		// stop is volatile, so the loop sees it, but it is checked only between passes, so a
		// stop can wait out a full sleep.
		while (!this.stop) {
			if (Globals.active) {
				String prefix;

				// 今天的失败目录
				String dateStr = format.format(new Date(System.currentTimeMillis()));
				File todayPath = new File(param.getFailDir() + File.separator +
						dateStr);
				File[] todayDir = todayPath.listFiles();
				if (todayDir != null) {
					for (int i = 0; i < todayDir.length; i++) {
						prefix = todayDir[i].getAbsolutePath().toLowerCase();
						if (prefix.endsWith("xml")) {
							try {
								String xmlFile = todayDir[i].getPath();
								xmlFile = StringUtils.replace(xmlFile, "\\", "/");
								log.info("入失败稿件：" + xmlFile);
								// A failing import is printed and skipped, so the other files in
								// the folder are still tried.
								importer.imp(xmlFile, param, this.threadNum);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// 昨天的失败目录
				dateStr = format.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
				// Subtracting 86,400,000 ms (24 hours, which fits in an int) gives yesterday's
				// folder, so files that failed just before midnight are still retried after the
				// date changes.
				todayPath = new File(param.getFailDir() + File.separator + 
						dateStr);
				todayDir = todayPath.listFiles();
				if (todayDir != null) {
					for (int i = 0; i < todayDir.length; i++) {
						prefix = todayDir[i].getAbsolutePath().toLowerCase();
						if (prefix.endsWith("xml")) {
							try {
								String xmlFile = todayDir[i].getPath();
								xmlFile = StringUtils.replace(xmlFile, "\\", "/");
								log.info("入失败稿件：" + xmlFile);
								importer.imp(xmlFile, param, this.threadNum);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			pause();
		}
		log.info("失败目录扫描线程已停止");
	}

	/**
	 * 线程停止
	 *
	 */
	public void stop() {
		this.stop = true;
	}

	/**
	 * 线程开始
	 *
	 */
	public void start() {
		this.stop = false;
	}

	public boolean isStoped() {
		return this.stop;
	}

	private void pause() {
		try {
			// The fail interval is in minutes, e.g. 5 gives 5*60*1000 = 300,000 ms; an interrupt
			// only cuts the sleep short and is logged, so the loop goes on.
			Thread.sleep(param.getFailInternal() * 60 * 1000);
		} catch (InterruptedException e) {
			log.error(Thread.currentThread().getName() + " 线程停止睡眠");
		}

	}
}
