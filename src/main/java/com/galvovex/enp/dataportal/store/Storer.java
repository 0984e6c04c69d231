package com.galvovex.enp.dataportal.store;

import com.galvovex.enp.dataportal.param.ConfigParam;

public abstract interface Storer {
	public abstract long[] store(Object paramObject, ConfigParam paramConfigParam, int paramInt, String xmlPath,String dateStr) throws Exception;
}
