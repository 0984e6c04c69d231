/*
 * Contract for turning an input object into files, returning the resulting model.
 */
package com.galvovex.enp.dataportal.transform;

import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.param.ConfigParam;

/**
 * 
 * 类功能描述：负责Object对象向特定格式文件的转换 
 */
public interface Transformer {
	public EnpModel transform(Object object,ConfigParam configParam, int thread,String path) throws Exception;
}
