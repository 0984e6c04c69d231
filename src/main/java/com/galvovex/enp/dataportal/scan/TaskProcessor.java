/*
 * Worker that takes ImportTasks from the shared TaskQueue and imports each XML file, using an
 * importer chosen once per run from the configured version. Globals.workingfiles marks a path
 * while its import is in progress. Globals.workfiles, filled by DirectoryScanner, is released
 * after every task so the scanner may queue that path again. The static node-tree array is shared
 * by all workers.
 */
package com.galvovex.enp.dataportal.scan;

import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.cache.NodeTree;
import com.galvovex.enp.dataportal.functions.StatThread;
import com.galvovex.enp.dataportal.imp.EnpXml20Importer;
import com.galvovex.enp.dataportal.imp.EnpXmlImporter;
import com.galvovex.enp.dataportal.imp.Importer;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskProcessor implements Runnable {

	private TaskQueue queue = null;
	private boolean stop = false;
	private ConfigParam param = null;
	/**
	 * Shared by every processor and filled only by buildAllNodeTree, which findNodeTree relies on.
	 */
	private static NodeTree[] nodetrees;
	private int threadNum = -1;
	private Importer imp;
	private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

	private Log log = LogFactory.getLog(TaskProcessor.class);

	public TaskProcessor(TaskQueue queue, ConfigParam param, int threadNum) {
		this.queue = queue;
		this.param = param;
		this.threadNum = threadNum;
	}

	public void run() {
		String logdate = format.format(new Date());
		// Version "2.0" selects EnpXml20Importer, and any other value falls back to
		// EnpXmlImporter.
		if (param.getVersion().equals("2.0")) {
			imp = new EnpXml20Importer();
		} else {
			imp = new EnpXmlImporter();
		}

		// Each worker gets its own temp subdirectory named by its thread number, e.g. temp/3 for
		// thread 3.
		File tempDir = new File(param.getTempDir() + File.separator + threadNum);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		
		while (!stop) {
			
			if (Globals.active) {
				// Blocks in TaskQueue.get while the queue is empty; a null result after an
				// interrupt just loops back to the stop check.
				ImportTask task = queue.get();
				if (task != null) {
					String xmlFile = null;
					try {
						xmlFile = task.getXmlFile();
						// The key is normalized to forward slashes before it is stored, so the put
						// and every remove use the same key.
						xmlFile = StringUtils.replace(xmlFile, "\\", "/");

						// 如果不包含在活动文件列表中，则作为一个新文件进行处理
						if (Globals.workingfiles.get(xmlFile) == null) {
							Globals.workingfiles.put(xmlFile, "");

							
							// A file gone before processing is skipped, and its entry released.
							if (new File(xmlFile).exists()) {
								log.debug("检测到待入库文件：" + xmlFile);
								
								imp.imp(xmlFile, param, threadNum);
								log.debug("处理完成：" + xmlFile);
							}
							Globals.workingfiles.remove(xmlFile);

						}
					} catch (Exception ex) {
						// On failure the in-progress mark is dropped and the failure is counted in
						// StatThread.
						Globals.workingfiles.remove(xmlFile);
						StatThread.incrFailFileNum();

					} finally {
						// Uses the path exactly as the scanner stored it rather than the
						// slash-normalised form, because workfiles is keyed by the scanner's
						// string.
						Globals.workfiles.remove(task.getXmlFile());
					}
				}
			} else {
				pause();
				continue; // 暂停状态下休眠后重新检查
			}
		}
		log.info("入库线程[" + Thread.currentThread().getName() + "]已停止");
	}
	
	public void stop() {
		stop = true;
	}
	
	public void start() {
		stop = false;
	}
	
	private void pause() {
		try {
			// Paused workers check Globals.active again every 15 s.
			Thread.sleep(15000);
		} catch (InterruptedException ex) {
			log.error(Thread.currentThread().getName() + " 线程停止睡眠");
		}
	}

	public static void main(String[] args) {

	}

	/**
	 * Synchronised on the class, so concurrent lookups from workers run one at a time.
	 */
	public synchronized static NodeTree findNodeTree(int siteid) {
		return NodeTree.findTree(nodetrees, siteid);
	}

	public static void buildAllNodeTree() {
		nodetrees = NodeTree.buildAllTree();
	}
}
