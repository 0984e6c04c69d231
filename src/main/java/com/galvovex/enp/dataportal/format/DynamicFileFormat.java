/*
 * A format with no conversion step: convert reports success without touching either path,
 * setParameter stores the config in m_param, and finish returns false.
 */
package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.dataportal.param.ConfigParam;

/**
 * 动态发布稿件, 文件已是DynamicArticleParser读取的格式, 不需转换
 */
public class DynamicFileFormat extends AbstractFormat {

	public boolean convert(String srcFile, String destFile) {
		return true;
	}

	public void setParameter(ConfigParam para) {
		m_param = para;
	}

	public boolean finish(ConfigParam param, String xmlfile) {
		return false;
	}
}
