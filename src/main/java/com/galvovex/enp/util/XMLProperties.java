/*
 * Loads an XML config file once with dom4j in the constructor and then answers dotted-path lookups
 * against the loaded document.
 */
package com.galvovex.enp.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 读取XML配置文件, 属性名以"."分隔元素路径, 如Path.WEB-INF为根元素下Path/WEB-INF的文本
 */
public class XMLProperties {
	private static Log log = LogFactory.getLog(XMLProperties.class);

	private Document doc;

	/**
	 * @param fileName
	 *            配置文件; 为null时(在容器中启动)读取WEB-INF下的config.xml
	 */
	public XMLProperties(String fileName) {
		if (fileName == null) {
			fileName = ConfigManager.getConfigFilePath() + File.separator + ConfigManager.configFileName;
		}
		try {
			doc = new SAXReader().read(new File(fileName));
		} catch (Exception e) {
			// The failure is logged and not rethrown, so the object is still built, doc stays
			// null, and every later getProperty returns null.
			log.error("读取配置文件失败:" + fileName, e);
		}
	}

	/**
	 * @return 元素的文本(去掉首尾空格), 没有该元素时为null
	 */
	public String getProperty(String name) {
		if (doc == null) {
			return null;
		}
		Element element = doc.getRootElement();
		// Each segment picks only the first child of that name, so Database.URL walks from the
		// root to Database and then to URL. The root's own name is not part of the path, and a
		// missing segment ends the walk with null.
		String[] path = name.split("\\.");
		for (int i = 0; i < path.length && element != null; i++) {
			element = element.element(path[i]);
		}
		// getTextTrim also collapses inner runs of whitespace to single spaces.
		return element == null ? null : element.getTextTrim();
	}
}
