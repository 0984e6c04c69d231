/*
 * Extracts ZIP archives dropped in the unzip directory into the work directory, where
 * DirectoryScanner picks up the files. The thread itself only schedules UnZipTask on the shared
 * Globals.timer and then ends, so the extraction runs on the timer thread.
 */
package com.galvovex.enp.dataportal.scan;

import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.UnZipUtils;

import java.io.File;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnZipThread extends Thread {

	private Log log = LogFactory.getLog(UnZipThread.class);
	ConfigParam param;

	public UnZipThread(ConfigParam param) {
		this.param = param;
		this.setName("UnZipThread");
	}

	public void run() {
		log.info("解压线程启动。。。。");
		// First run after 200 ms, then every internal minutes, e.g. internal 2 gives a 120000 ms
		// period; TaskMonitor's stop cancels this timer.
		Globals.timer.schedule(new UnZipTask(), 200, param.getInternal() * 1000 * 60);
	}

	class UnZipTask extends TimerTask {

		public UnZipTask() {

		}

		public void run() {
			log.info("解压线程开始工作");
			
			File filedir = new File(param.getUnzipdir());
			File files[] = filedir.listFiles();
			
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Matches ".zip" anywhere in the lower-cased name, so "a.ZIP" and "a.zip.part"
					// both qualify.
					if (files[i].getName().toLowerCase().indexOf(".zip") > -1) {

						try {
							log.info("解压解压:" + files[i].getAbsolutePath());
							UnZipUtils.extZipFileList(files[i].getAbsolutePath(), param.getWorkDir() + "/");
							log.info("解压成功:" + param.getUnzipdir());
							try {
								log.info("开始备份:" + files[i].getAbsolutePath());
								FileUtils.moveFile(files[i].getParent(), param.getBackupDir(), files[i].getName());
								log.info("开始成功:" + files[i].getAbsolutePath());
							} catch (Exception ex1) {
								log.error("备份失败:" + ex1.getMessage(), ex1);
								// Rethrowing sends a backup failure to the outer handler, which
								// moves the archive to the fail directory even though it has
								// already been extracted.
								throw ex1;
							}
						} catch (Exception ex) {
							log.error("解压失败:", ex);
							try {
								log.info("开始备份失败文件:" + files[i].getAbsolutePath());
								FileUtils.moveFile(files[i].getParent(), param.getFailDir(), files[i].getName());
								log.info("失败文件备份成功:" + files[i].getAbsolutePath());
							} catch (Exception ex1) {
								log.error("失败文件备份失败:", ex1);
							}
						}

					}
				}
			} else {
				log.info("解压目录下没有文件!:" + param.getBackupDir());
			}

		}
	}
}
