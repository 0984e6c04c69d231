/*
 * Contract for persisting one parsed model, returning implementation-specific ids.
 */
package com.galvovex.enp.dataportal.store;

import com.galvovex.enp.dataportal.param.ConfigParam;

public interface Storer {
	public long[] store(Object obj, ConfigParam param, int threadNum, String xmlPath,String dateStr) throws Exception;
}
