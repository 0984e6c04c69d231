/*
 * A mutable holder for the path of one file waiting to be imported; the path is null until
 * setXmlFile is called.
 */
package com.galvovex.enp.dataportal.scan;

/**
 * 一个待入库的文件
 */
public class ImportTask {
	private String xmlFile;

	public String getXmlFile() {
		return xmlFile;
	}

	public void setXmlFile(String xmlFile) {
		this.xmlFile = xmlFile;
	}
}
