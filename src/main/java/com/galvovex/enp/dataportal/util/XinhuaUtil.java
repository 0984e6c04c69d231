/*
 * Builds a XinhuaML main document by joining two template texts with the escaped title and
 * subtitle, the content inside a CDATA section, and one ContentItem per listed attachment that
 * AttachUtil does not report as used in the content. The result is written as UTF-8 to the given
 * path. The templates are read once, in the static block, from sample1.txt and sample3.txt in the
 * config directory. If that read fails, the stack trace is printed and the templates stay empty,
 * so later documents lack those parts.
 */
package com.galvovex.enp.dataportal.util;

import com.galvovex.enp.util.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 按sample1.txt、sample3.txt模板生成XinhuaML格式的主文档
 */
public class XinhuaUtil {
	/**
	 * sample1 must end inside an open HeadLine element, because the title is appended right after
	 * it and then </HeadLine> closes it.
	 */
	private static String sample1 = "";
	/**
	 * sample3 follows </SubHeadLine> and must leave a body element open, because the CDATA content
	 * and ]]></body></Content></ContentItem> come next.
	 */
	private static String sample3 = "";

	static {
		try {
			sample1 = readString(ConfigManager.getConfigFilePath() + File.separator + "sample1.txt");
			sample3 = readString(ConfigManager.getConfigFilePath() + File.separator + "sample3.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each attachs entry is a String of the form "file:caption". A null title fails on replaceAll,
	 * while a null subTitle just leaves SubHeadLine empty.
	 */
	public static void generateMainDoc(String mainDocFile, String title, String subTitle, String content,
			java.util.List attachs) throws Exception {
		StringBuffer sb = new StringBuffer();

		// The & must be replaced first, or the & inside &gt; and &lt; would be escaped again. For
		// example, "a<b&c" becomes "a&lt;b&amp;c".
		String ntitle = title.replaceAll("&", "&amp;");
		ntitle = ntitle.replaceAll(">", "&gt;");
		ntitle = ntitle.replaceAll("<", "&lt;");

		sb.append(sample1).append(ntitle).append("</HeadLine><SubHeadLine>");

		if (subTitle != null) {
			String sTitle = subTitle.replaceAll("&", "&amp;");
			sTitle = sTitle.replaceAll(">", "&gt;");
			sTitle = sTitle.replaceAll("<", "&lt;");
			sb.append(sTitle);
		}

		sb.append("</SubHeadLine>").append(sample3).append("<![CDATA[").append(content).append("]]></body></Content></ContentItem>");

		// 附件处理，附件格式为 文件名:说明
		String attach, attachFile, caption;
		for (int i = 0; i < attachs.size(); i++) {
			attach = (String) attachs.get(i);
			// The entry is split at the first colon, so "a.jpg:Photo" gives "a.jpg" and "Photo",
			// and "a:b:c" gives "a" and "b:c". An entry with no colon makes indexOf return -1, and
			// substring throws.
			attachFile = attach.substring(0, attach.indexOf(":"));
			caption = attach.substring(attach.indexOf(":") + 1);

			// A separate ContentItem is added only when getContentAttach returns 0 for this file
			// and the content. The caption fills both the Caption and the Description notes.
			if (AttachUtil.getContentAttach(content, attachFile) == 0) {
				sb.append("<ContentItem Href=\"").append(AppTools.escapeForXML(attachFile)).append("\">");
				sb.append("<Note NormalName=\"Caption\">").append(AppTools.escapeForXML(caption)).append("</Note>");
				sb.append("<Note NormalName=\"Description\">").append(AppTools.escapeForXML(caption)).append("</Note>");
				sb.append("<MediaType NormalName=\"").append(AttachUtil.getAttachType(attachFile)).append("\" />");
				sb.append("</ContentItem>");
			}

		}

		// Closes Component, Item and XinhuaML, which the templates must have opened for the output
		// to be well formed.
		sb.append("</Component></Item></XinhuaML>");

		System.out.println(title + "::附件尺寸为：" + attachs.size());

		write(sb.toString(), mainDocFile);
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks and decodes it as UTF-8.
	 */
	private static String readString(String file) throws Exception {
		String content = "";

		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int amount = -1;
		byte[] cont = new byte[1024];
		while ((amount = in.read(cont)) != -1) {
			out.write(cont, 0, amount);
		}
		in.close();
		out.close();
		content = new String(out.toByteArray(), "UTF-8");
		return content;
	}

	/**
	 * Creates or truncates the file. A failure on close is only printed, not thrown.
	 */
	private static void write(String content, String file) throws Exception {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));

		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception ex) {
				System.out.println("out close error.");
			}
		}
	}

}
