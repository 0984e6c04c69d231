/*
 * Reads a separate web task file into one lazily created WebConfigParam, kept in a static field
 * and returned by getWebCOnfigParam. Unlike ParamReader, most elements are required: they are
 * dereferenced and parsed directly. A missing element or a non-numeric number therefore throws an
 * unchecked exception out of init and the getter, and only DocumentException is caught and logged.
 * When there are several Task elements, each overwrites the static field, so the last fully read
 * task is the one kept. No directories are created.
 */
package com.galvovex.enp.dataportal.param;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.util.ConfigManager;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WebConfigParam extends ConfigParam {
	private static Log log = LogFactory.getLog(WebConfigParam.class);
	public static String trsWorkDir = "";
	/**
	 * The local variable in init has the same name, so init qualifies its assignment with the
	 * class name.
	 */
	private static WebConfigParam param;

	/**
	 * Private, so instances come only from init.
	 */
	private WebConfigParam() {
	}

	private static void init() {
		SAXReader reader = new SAXReader();
		try {
			Document doc = reader.read(new File(ConfigManager
					.getConfigFilePath()
					+ File.separator + Constants.WEBPARAMFILE_NAME));
			Element root = doc.getRootElement();
			Iterator it = root.elementIterator("Task");
			while (it.hasNext()) {
				Element task = (Element) it.next();
				// param is assigned only once its fields are filled, so a failure partway leaves
				// no partly built instance.
				WebConfigParam param = new WebConfigParam();
				param.setVersion(task.element("Version").getTextTrim());
				param.setAllowIPs(task.element("AllowIP").getTextTrim());
				param.setWorkDir(task.element("WorkDir").getTextTrim());
				// Integer.parseInt throws NumberFormatException for an empty or non-numeric value,
				// and init does not catch it.
				param.setInternal(Integer.parseInt(task.element("Internal")
						.getTextTrim()));
				param.setBeginTime(task.element("BeginTime").getTextTrim());
				param.setEndTime(task.element("EndTime").getTextTrim());
				param.setBackupDir(task.element("BackupDir").getTextTrim());
				param.setTempDir(task.element("TempDir").getTextTrim());
				param
						.setCMSDataDir(task.element("CMSDataDir").getTextTrim());
				param.setImpThreadNum(Integer.parseInt(task.element(
						"ImportThread").getTextTrim()));
				param.setUnzipdir(task.element("Unzipdir").getTextTrim());
				param.setSiteID(Integer.parseInt(task.element("SiteID")
						.getTextTrim()));
				param.setNodeID(Long.parseLong(task.element("NodeID")
						.getTextTrim()));
				param.setAtt(task.element("Att").getTextTrim());
				// AttServce is optional and becomes the empty string when absent.
				if (task.element("AttServce") != null) {
					param.setWebfilepath(task.element("AttServce").getTextTrim());
				} else {
					param.setWebfilepath("");
				}
				param.setFailDir(task.element("FailDir").getTextTrim());
				param.setFailInternal(Integer.parseInt(task.element(
						"FailInternal").getTextTrim()));
				param.setSourceSys(Integer.parseInt(task.element("SourceSys")
						.getTextTrim()));
				// These four elements are optional, and an absent one keeps the inherited value:
				// Expdate stays "1", while PaperName stays null.
				if(task.element("Expdate")!=null){
				param.setExpdate(task.element("Expdate").getTextTrim());
				}
				if(task.element("PaperName")!=null){
				param.setPaperName(task.element("PaperName").getTextTrim());
				}
				if(task.element("PublishState")!=null){
				param.setPublishState(task.element("PublishState")
						.getTextTrim());
				}
				if(task.element("XmlEncoding")!=null){
				param.setXmlEncoding(task.element("XmlEncoding").getTextTrim());
				}

				if (task.element("IsReserveWorkDirFiles") != null) {
					if (task.element("IsReserveWorkDirFiles").getTextTrim().equals(
							"true"))
						param.setIsReserveWorkDirFiles(true);
					else
						param.setIsReserveWorkDirFiles(false);
				}

				if (task.element("Mapping") != null) {
					// new Integer throws NumberFormatException when the type attribute is missing,
					// because attributeValue then returns null.
					param.setMappingtype(new Integer(task.element("Mapping")
							.attributeValue("type")));
					param.setMappingurl(task.element("Mapping").element("Url")
							.getTextTrim()); //避免出现配置rootconfig.xml文件时，出现多余的空行
					param.setMappingEncode(task.element("Mapping").element(
							"Encode").getTextTrim());
				}
				// Replaces any task read earlier in this loop.
				WebConfigParam.param = param;

			}
		} catch (DocumentException e) {
			// The error is only logged; param keeps its earlier value, which is null on a first
			// load.
			log.error("读取配置文件出现错误", e);
		}
	}

	/**
	 * Lazy and synchronized; returns null when the file has no Task or parsing failed, and init
	 * runs again on the next call.
	 */
	public static synchronized WebConfigParam getWebCOnfigParam() {
		if (param == null) {
			init();
		}
		return param;
	}
}
