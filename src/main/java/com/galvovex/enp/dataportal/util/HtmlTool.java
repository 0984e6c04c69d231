package com.galvovex.enp.dataportal.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

/**
 * HTML正文转为XHTML
 */
public class HtmlTool {

	/**
	 * 把正文补全为XHTML文档, 正文在其body中
	 */
	public static String formatXHTML(String html) {
		return toXHTML(html).html();
	}

	/**
	 * 把正文转为XHTML片段
	 */
	public static String getXmlString(String html) {
		return toXHTML(html).body().html();
	}

	private static Document toXHTML(String html) {
		Document doc = Jsoup.parseBodyFragment(html);
		doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml)
				.escapeMode(Entities.EscapeMode.xhtml).prettyPrint(false);
		return doc;
	}
}
