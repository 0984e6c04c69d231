package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 短信彩信, 格式同TXTFileFormat; 转换前源文件改名为.impt
 */
public class MMSFileFormat extends TXTFileFormat {
	private static Log log = LogFactory.getLog(MMSFileFormat.class);

	/**
	 * 删除转换出的XML, 把.impt源文件改回原名
	 */
	public boolean finish(ConfigParam param, String xmlfile) {
		FileUtils.deleteFile(xmlfile);
		try {
			FileUtils.move(xmlfile + ".impt", xmlfile);
		} catch (Exception e) {
			log.warn(xmlfile + ".impt---" + xmlfile, e);
		}
		return true;
	}
}
