package com.galvovex.enp.dataportal.imp;

import com.galvovex.enp.dataportal.param.ConfigParam;

/**
 * 稿件文件入库
 */
public interface Importer {
	/**
	 * 入库一个文件
	 * 
	 * @param xmlFile
	 *            文件路径, 以"/"分隔
	 * @param threadNum
	 *            入库线程号
	 */
	public void imp(String xmlFile, ConfigParam param, int threadNum) throws Exception;
}
