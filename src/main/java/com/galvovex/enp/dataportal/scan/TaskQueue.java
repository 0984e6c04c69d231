/*
 * Holds pending import tasks keyed by XML path, so adding a path again replaces its earlier task,
 * and each add wakes one waiting get.
 */
package com.galvovex.enp.dataportal.scan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TaskQueue {
	private Map list = new HashMap();

	public synchronized void add(ImportTask task) {
		list.put(task.getXmlFile(), task);
		this.notify();
	}

	/**
	 * Waits once when the queue is empty; returns null if interrupted or still empty on waking,
	 * otherwise some entry in HashMap order.
	 */
	public synchronized ImportTask get() {
		ImportTask task = null;
		if (list.size() <= 0) {
			try {
				this.wait();
			} catch (InterruptedException ex) {
				System.out.println("interrupted.");
				return null;
			}
		}
		if (list.size() > 0) {
			Iterator it = list.keySet().iterator();
			String key = (String)it.next();
			task = (ImportTask) list.get(key);
			list.remove(key);
		}
		return task;
	}

	public int getSize() {
		return list.size();
	}
}
