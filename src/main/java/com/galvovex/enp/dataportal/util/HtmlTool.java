/*
 * Turns an HTML body fragment into well-formed XHTML text with jsoup. getXmlString only delegates
 * to formatXHTML.
 */
package com.galvovex.enp.dataportal.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

/**
 * HTML正文转为XHTML
 */
public class HtmlTool {

	/**
	 * 把HTML正文转为XHTML片段: 补全未闭合的标签, 引号括起属性值, 实体转为XML可用的形式
	 */
	public static String formatXHTML(String html) {
		Document doc = Jsoup.parseBodyFragment(html);
		doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml)
				.escapeMode(Entities.EscapeMode.xhtml).prettyPrint(false);
		// Only the body's inner HTML is returned, without the html, head and body wrappers jsoup
		// adds. prettyPrint(false) keeps the whitespace as parsed.
		return doc.body().html();
	}

	/**
	 * 同formatXHTML
	 */
	public static String getXmlString(String html) {
		return formatXHTML(html);
	}
}
