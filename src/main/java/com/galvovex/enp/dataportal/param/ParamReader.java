/*
 * Loads import task definitions from the task XML file in the configuration directory, producing
 * one ConfigParam for each top-level Task element, in file order. getParams parses the file on
 * first use and caches the resulting set in a static field, so later calls return that same set
 * without reading the file again. readOneTask maps child elements to setters and treats a missing
 * element as an empty string through getTextTrim. It then creates the task's backup, fail,
 * message, temp and log directories. A work directory inside the backup directory ends the JVM
 * while tasks are being read.
 */
package com.galvovex.enp.dataportal.param;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.util.StringValueUtils;
import com.galvovex.enp.util.ConfigManager;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 任务列表
 */
public class ParamReader {
	private static Log log = LogFactory.getLog(ParamReader.class);
	private static ParamReader reader = null;
	/**
	 * Static cache shared by every reader instance; it is null until one parse has completed.
	 */
	private static Set<ConfigParam> params = null;
	public static String trsWorkDir = "";

	public static ParamReader getParamReader() {
		if (reader == null) {
			reader = new ParamReader();
		}
		return reader;
	}

	public Set<ConfigParam> getParams() throws Exception {
		if (params != null) {
			return params;
		} else {
			// params is assigned only after parsing, so if reading the file throws, the next call
			// reads it again.
			Set<ConfigParam> params = new LinkedHashSet<ConfigParam>();
			SAXReader reader = new SAXReader();
			// The path is ConfigManager's configuration directory, then a slash, then
			// Constants.PARAMFILE_NAME.
			Document doc = reader.read(new File(ConfigManager
					.getConfigFilePath()
					+ "/" + Constants.PARAMFILE_NAME));

			log.info("Paramfile_name : " + Constants.PARAMFILE_NAME);

			Element root = doc.getRootElement();
			// Only direct children named Task are visited; a Task element nested deeper is not
			// read.
			Iterator it = root.elementIterator("Task");
			while (it.hasNext()) {
				Element task = (Element) it.next();
				params.add(readOneTask(task));
			}
			// Assigns the static cache through this. An exception thrown inside readOneTask, for
			// example by a Mapping element without Url, also leaves the cache null.
			this.params = params;
			return params;
		}
	}

	/**
	 * Builds one ConfigParam from a Task element. Most text fields become the empty string when
	 * their element is missing, and numeric fields go through StringValueUtils.getInt. checkDirs
	 * runs last, so every directory field must already hold its final value.
	 */
	private ConfigParam readOneTask(Element task) {
		ConfigParam param = new ConfigParam();
		param.setTaskid(getTextTrim(task, "TaskID"));
		param.setVersion(getTextTrim(task, "Version"));
		param.setAllowIPs(getTextTrim(task, "AllowIP"));

		// 1.6.x derives the directories from ImportWorkDir, e.g. "/data/imp" gives
		// "/data/imp/bak", "/data/imp/fail" and so on; 1.5 and every other version, 2.0 too,
		// list each directory separately.
		if (!param.getVersion().startsWith("1.6")) {
			// This branch is also taken when Version is missing: getTextTrim then returns "",
			// which does not start with 1.6.
			param.setBackupDir(getTextTrim(task, "BackupDir"));
			param.setUnzipdir(getTextTrim(task, "Unzipdir"));
			param.setFailDir(getTextTrim(task, "FailDir"));
			param.setMessageDir(getTextTrim(task, "MessageDir"));
			param.setTempDir(getTextTrim(task, "TempDir"));
			param.setLogOutputDir(getTextTrim(task, "LogOutputDir"));
		} else {
			String impdir = getTextTrim(task, "ImportWorkDir");
			// A missing ImportWorkDir gives "" here, so the derived paths become "/bak", "/fail"
			// and so on at the file-system root.
			param.setBackupDir(impdir + "/bak");
			param.setFailDir(impdir + "/fail");
			param.setMessageDir(impdir + "/message");
			param.setTempDir(impdir + "/temp");
			param.setLogOutputDir(impdir + "/log");

			// Unzipdir is not read in this layout.
			param.setUnzipdir("");
		}
		param.setCMSDataDir(getTextTrim(task, "CMSDataDir"));
		param.setWorkDir(getTextTrim(task, "WorkDir"));
		// Exits the JVM when the work directory lies under the backup directory, e.g. WorkDir
		// "/d/bak/w" with BackupDir "/d/bak". An empty BackupDir is not compared.
		if (param.getBackupDir().length() > 0 && param.getWorkDir().startsWith(param.getBackupDir())) {
			log.error("备份目录和工作目录不可以相同");
			// Exits with status 0, so no later Task element is read.
			System.exit(0);
		}
		// Internal, ImportThread, TargetLib, autoCreateNode, SourceLibTargetType and project pass
		// explicit fallbacks (1, 1, 2, 1, 1, 0); the other integer fields use the single-argument
		// getInt.
		param.setStatInernal(StringValueUtils.getInt(getTextTrim(task,
				"StatInernal")));
		param.setIsIntegral(StringValueUtils.getInt(getTextTrim(task,
				"isIntegral")));
		param.setLogStyle(StringValueUtils.getInt(getTextTrim(task, "LogStyle")));

		param
				.setInternal(StringValueUtils.getInt(getTextTrim(task,
						"Internal"), 1));
		param.setFailInternal(StringValueUtils.getInt(getTextTrim(task,
				"FailInternal")));
		param.setBeginTime(getTextTrim(task, "BeginTime"));
		param.setEndTime(getTextTrim(task, "EndTime"));
		param.setImpThreadNum(StringValueUtils.getInt(
				getTextTrim(task, "ImportThread"), 1));
		param.setTargetlib(StringValueUtils.getInt(getTextTrim(task,
				"TargetLib"), 2));
		param.setSiteID(StringValueUtils.getInt(getTextTrim(task, "SiteID")));

		param.setWorkDelay(StringValueUtils.getInt(getTextTrim(task,
				"workDelay")));

		param.setCNMLcheckFlag(StringValueUtils.getInt(getTextTrim(task,
				"CNMLcheckFlag")));

		//文件导入编辑库时，附件的处理方式 1,拷贝附件到附件服务器目录，其余关掉
		param.setMoveAtt(StringValueUtils.getInt(getTextTrim(task, "moveAtt")));

		//是否启用夹带标示数据，0，关闭。1为开启
		param.setHasJabbarmark(StringValueUtils.getInt(getTextTrim(task,
				"hasJabbar")));

		//是否启用敏感内容检测，0，关闭。其它开启
		param.setHasSensitive(StringValueUtils.getInt(getTextTrim(task,
				"hasSensitive")));

		param.setAutoCreateNode(StringValueUtils.getInt(getTextTrim(task,
				"autoCreateNode"), 1));
		param.setSourceLibTargetType(StringValueUtils.getInt(getTextTrim(task,
				"SourceLibTargetType"), 1));
		param.setProject(StringValueUtils.getInt(getTextTrim(task, "project"), 0));

		param.setAtt(getTextTrim(task, "Att"));
		param.setWebfilepath(getTextTrim(task, "AttServce"));

		//Exbase源导入使用
		param.setSourceSys(StringValueUtils.getInt(
				getTextTrim(task, "SourceSys"), Constants.SOURCE_SYSTEM_DN));
		param.setExpdate(getTextTrim(task, "Expdate"));
		param.setPaperName(getTextTrim(task, "PaperName"));
		param.setPublishState(getTextTrim(task, "PublishState"));

		param.setXmlEncoding(getTextTrim(task, "XmlEncoding"));

		if (task.element("IsReserveWorkDirFiles") != null) {
			// The comparison is case-sensitive, so "TRUE" or "yes" gives false.
			if (getTextTrim(task, "IsReserveWorkDirFiles").equals("true")) {
				param.setIsReserveWorkDirFiles(true);
			} else {
				param.setIsReserveWorkDirFiles(false);
			}
		}

		if (task.element("Mapping") != null) {
			// The Url and Encode children are required here. They are dereferenced without a
			// check, and any exception propagates out of getParams.
			param.setMappingtype(StringValueUtils.getInt(task.element("Mapping")
					.attributeValue("type")));
			param.setMappingurl(task.element("Mapping").element("Url")
					.getTextTrim()); // 避免出现配置rootconfig.xml文件时，出现多余的空行
			param.setMappingEncode(task.element("Mapping").element("Encode")
					.getTextTrim());
		}

		//该标志用于通用数据处理平台需要返回信息给web稿件服务，用于消息队列缓存中
		//当队列缓存启动时，web交换服务不做失败返回处理，在通用平台(web采集导入时) 做失败的返回处理。
		param.setRetuWeb(getTextTrim(task, "RetuWeb"));
		// Overwrites ConfigParam's utf-8 default, and is empty when the code element is absent.
		param.setCode(getTextTrim(task, "code"));

		//读取Papernames项，若配置文件中无该项，可不读取，对后续程序无影响
		Element tmp = task.element("PaperNames");
		if (tmp != null) {
			List pns = tmp.elements("pn");
			for (int i = 0; i < pns.size(); i++) {
				Element e = (Element) pns.get(i);

				// A pn entry is stored only when it has both a p child and an n child; otherwise
				// it is skipped.
				if (e.element("p") != null && e.element("n") != null) {
					param.setPapernames(e.elementTextTrim("p"), e
							.elementTextTrim("n"));
				}
			}
		}
		// Runs after the directory fields are set, including the paths derived for 1.6.
		checkDirs(param);
		return param;
	}

	/**
	 * WorkDir, Unzipdir and CMSDataDir are not created here.
	 */
	private void checkDirs(ConfigParam param) {
		checkDir(param.getTempDir());
		checkDir(param.getMessageDir());
		checkDir(param.getBackupDir());
		checkDir(param.getFailDir());
		checkDir(param.getLogOutputDir());
	}

	private void checkDir(String dirstr) {
		File dir = new File(dirstr);
		if (!dir.exists()) {
			// mkdirs also creates any missing parent directories; its boolean result is ignored.
			dir.mkdirs();
		}
	}

	private String getTextTrim(Element task, String name) {
		String rv = null;
		try {
			// A missing child makes element return null, and the exception that follows is caught,
			// so callers get "" instead of null.
			rv = task.element(name).getTextTrim();
		} catch (Exception e) {
			rv = "";
		}
		return rv;
	}
}
