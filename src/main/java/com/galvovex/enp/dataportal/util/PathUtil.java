/*
 * Builds the file-system path of a CMS attachment from a root, a site id, a date and a file name.
 */
package com.galvovex.enp.dataportal.util;

import java.io.File;

/**
 * CMS附件路径
 */
public class PathUtil {

	/**
	 * 附件在CMS中的存放路径: 根目录/attachement/pic/site站点号/日期/文件名, 如
	 * /data/attachement/pic/site1/20070918/a.jpg; 根目录为空时即附件的访问地址
	 * 
	 * @param dateStr
	 *            yyyy-MM-dd或yyyyMMdd, 只取其中的数字
	 */
	public static String getCMSFile(String root, int siteId, String dateStr, String fileName) {
		return new StringBuilder(root).append(File.separator).append("attachement")
				.append(File.separator).append("pic").append(File.separator)
				.append("site").append(siteId).append(File.separator)
				.append(dateStr.replaceAll("\\D", "")).append(File.separator)
				.append(fileName).toString();
	}
}
