/*
 * Converts a source file by running Decrypt4Change into a scratch file beside the destination, and
 * moves that scratch file onto the destination when Decrypt4Change returns true. setParameter only
 * stores the config in the inherited m_param, and finish always returns false.
 */
package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.cryptUtil.Decrypt4Change;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 蜀报稿件: 加密的FounderEnpML文件就地解密, 未加密的文件保持原样
 */
public class ChangeFileFormat extends AbstractFormat {
	private static Log log = LogFactory.getLog(ChangeFileFormat.class);

	public boolean convert(String srcFile, String destFile) {
		// The scratch path is the destination plus a suffix, so destFile "a.xml" is decrypted into
		// "a.xml_tmp" before the move.
		String tmpFile = destFile + "_tmp";
		try {
			if (new Decrypt4Change().execute(srcFile, tmpFile)) {
				FileUtils.move(tmpFile, destFile);
			} else {
				log.info("不是加密文件:" + srcFile);
			}
			// A false result from Decrypt4Change still counts as success, and the destination is
			// left untouched; only an exception makes convert return false.
			return true;
		} catch (Exception e) {
			log.error("解密失败:" + srcFile, e);
			return false;
		}
	}

	public void setParameter(ConfigParam para) {
		m_param = para;
	}

	public boolean finish(ConfigParam param, String xmlfile) {
		return false;
	}
}
