/*
 * Holds the parts of one import pipeline: the directory scanner, statistics thread, worker
 * processors, fail handler, shared task queue and configuration. TaskMonitor uses it to read the
 * message directory from the configuration and, on a stop command, to stop the scanner, the fail
 * handler and each processor.
 */
package com.galvovex.enp.dataportal.scan;

import com.galvovex.enp.dataportal.fail.FailHandler;
import com.galvovex.enp.dataportal.functions.StatThread;
import com.galvovex.enp.dataportal.param.ConfigParam;

public class ProcessThread {

	private DirectoryScanner scanner = null;
	private StatThread statThread = null;
	private TaskProcessor[] processors = null;
	private FailHandler failHandler = null;
	private TaskQueue taskQueue = null;
	private ConfigParam param = null;

	public FailHandler getFailHandler() {
		return failHandler;
	}

	public TaskProcessor[] getProcessors() {
		return processors;
	}

	public DirectoryScanner getScanner() {
		return scanner;
	}

	public void setFailHandler(FailHandler failHandler) {
		this.failHandler = failHandler;
	}

	/**
	 * On stop, TaskMonitor nulls each slot of this same array, so the array passed in here is
	 * emptied in place.
	 */
	public void setProcessors(TaskProcessor[] processors) {
		this.processors = processors;
	}

	public void setScanner(DirectoryScanner scanner) {
		this.scanner = scanner;
	}

	/**
	 * @return the param
	 */
	public ConfigParam getParam() {
		return param;
	}

	/**
	 * @return the taskQueue
	 */
	public TaskQueue getTaskQueue() {
		return taskQueue;
	}

	/**
	 * @param param
	 *            the param to set
	 */
	public void setParam(ConfigParam param) {
		this.param = param;
	}

	/**
	 * @param taskQueue
	 *            the taskQueue to set
	 */
	public void setTaskQueue(TaskQueue taskQueue) {
		this.taskQueue = taskQueue;
	}

	/**
	 * @return the statThread
	 */
	public StatThread getStatThread() {
		return statThread;
	}

	/**
	 * @param stat the statThread to set
	 */
	public void setStatThread(StatThread stat) {
		this.statThread = stat;
	}

}
