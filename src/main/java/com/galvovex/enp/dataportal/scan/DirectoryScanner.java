/*
 * Polls the work directory in a loop and turns each file it finds into an ImportTask on the shared
 * TaskQueue, which TaskProcessor threads consume. A pass runs only inside the configured HH:mm
 * window and while Globals.active is set, and it is skipped when more than 100 tasks are already
 * waiting. Each path is recorded in Globals.workfiles before it is queued, so a file that is still
 * pending or in work is not queued twice; TaskProcessor removes the entry when it finishes. Files
 * of 5 MiB or more are moved aside instead of queued.
 */
package com.galvovex.enp.dataportal.scan;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.format.FounderMLFileFormat;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.CaiBianFilenameFilter;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectoryScanner implements Runnable {
	private TaskQueue queue = null;
	private String workDir = null;
	private int internal = 0;
	private long beginTime;
	private long endTime;
	private boolean stop = false;
	private boolean stoped = false;
	private Map lastFiles = null;
	private ConfigParam param = null;
	/**
	 * Starts at 14, so the second active pass logs "start scanning." and after that one pass in
	 * every 16 does.
	 */
	private int logCounter = 14;
	
	private Log log = LogFactory.getLog(DirectoryScanner.class);

	public DirectoryScanner(TaskQueue queue, ConfigParam param) {
		this.queue = queue;
		this.workDir = param.getWorkDir();
		this.internal = param.getInternal();
		// Times arrive as HH:mm and are turned into plain numbers for comparison, e.g. "08:30"
		// gives 830, the same form isScanTerm builds from the clock.
		this.beginTime = Long.parseLong(StringUtils.replace(param.getBeginTime(), ":", ""));
		this.endTime = Long.parseLong(StringUtils.replace(param.getEndTime(), ":", ""));
		this.param = param;
	}
	
	public void run() {
		String[] files;
		ImportTask task;
		while (!stop) {
			if (!isScanTerm()) {
				pause();
				continue;
			}
			if (Globals.active ) {
				if(logCounter == 15){
					log.info("start scanning.");
					logCounter = 0;
				}else{
					logCounter ++;
				}
				// Backlog guard: with more than 100 queued tasks the pass is skipped and the loop
				// sleeps before checking again.
				if (queue.getSize() > 100) {
					pause();
					continue;
				}
				
				
				files = null;
				
				//如果是财编且需要保存工作目录下的文件
				if (param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN && param.getIsReserveWorkDirFiles()){
					files = FileUtils.listFiles(workDir, new CaiBianFilenameFilter("yyyy-MM-dd", "*.xml", -100));
				}
				else {
					FounderMLFileFormat format = null;
					
					try {
						// The format is borrowed from the shared pool and handed back in finally,
						// so it goes back to the pool even if listing throws.
						format = param.getPool().borrowFounderFormat();
						files = FileUtils.listFiles(workDir, format);
					} finally {
						param.getPool().returnFounderFormat(format);
					}
				}
				
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						String absFile = files[i];
						File f = new File(absFile);
						
						// 5242880 bytes is 5 MiB, and the size checked is that of the listed file
						// itself.
						if (f.length()<5242880L) {
							// A name ending in "ok" is treated as a marker, and the task points at
							// the XML with the same base name, e.g. "a.ok" becomes "a.xml".
							if (absFile.toLowerCase().endsWith("ok")) {
								absFile = absFile.substring(0, absFile
										.lastIndexOf("."))
										+ ".xml";
							}

							if (param.getSourceSys() == Constants.SOURCE_SYSTEM_CHANGE) {
							} else if (param.getSourceSys() == 17) {
							}

							task = new ImportTask();
							task.setXmlFile(absFile);
							// Globals.workfiles is the dedupe set shared with TaskProcessor, keyed
							// by the exact path string queued here.
							if (Globals.workfiles.get(absFile) == null) {
								Globals.workfiles.put(absFile, "");
								queue.add(task);
							}
							task = null;
						}
						else {
							moveToLargeFile(f);
						}
					}
				}
				
				pause();
			}
		}
		// Set only after the loop exits, so isStoped becomes true once the current pass or sleep
		// has finished after stop().
		stoped = true;
		log.info("目录扫描线程已停止");
	}

	public void stop() {
		stop = true;
	}
	
	/**
	 * 
	 * 是否已经停止
	 * 
	 * @return
	 */
	public boolean isStoped() {
		return stoped;
	}

	/**
	 * Only clears the flag; once run has returned, calling this does not start the loop again.
	 */
	public void start() {
		stop = false;
	}

	private void pause() {
		try {
			// Sleeps internal × 5 seconds, e.g. internal 2 gives 10000 ms; an interrupt just ends
			// the sleep early.
			Thread.sleep(internal * 5 * 1000);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * 
	 * 判断扫描时间
	 * 
	 * 
	 * @return
	 */
	private boolean isScanTerm() {
		boolean bResult = false;
		long tl = -1;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		String timestr = format.format(new Date());
		tl = Long.parseLong(StringUtils.replace(timestr, ":", ""));
		// Both bounds are inclusive HHmm numbers, so begin 0800 and end 1800 accept 08:00 through
		// 18:00, and a begin later than the end matches no time at all.
		if (tl >= beginTime && tl <= endTime) {
			bResult = true;
		}
		return bResult;
	}

	public static void main(String[] args) {
	}
	
	
	private void moveToLargeFile(File file){
		log.info("检测到一个过大文件" + file.getAbsolutePath() + ",将移动到bak/LargeFile");
		try {
			if (!new File(param.getBackupDir() + "/LargeFile/").exists()) {
				new File(param.getBackupDir() + "/LargeFile/").mkdirs();
			}
			// 备份
			File targetFile = new File(param.getBackupDir() + "/LargeFile/"
					+ file.getName());
			// Commons IO moveFile fails when the destination already exists, so an earlier file
			// with the same name is deleted first.
			if (targetFile.exists()) {
				log.info("LargeFile【" + targetFile.getAbsolutePath() + "】已存在,将删除它");
				org.apache.commons.io.FileUtils.deleteQuietly(targetFile);
			}

			
			org.apache.commons.io.FileUtils.moveFile(file, targetFile);

			log.info("移动完成");
		} catch (Exception ex) {
			log.error("", ex);
		}
	}
	/**
	 * Returns the calling thread, which is the scanner's own thread only when called from inside
	 * run.
	 */
	public Thread getCurrentThread() {
		return Thread.currentThread();
	}
}
