package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.functions.AttachmentProcesser;
import com.galvovex.enp.dataportal.imp.EnpXmlImporter;
import com.galvovex.enp.dataportal.model.Model;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

//Class Explain: 消息数据格式转换抽象类
public abstract class AbstractFormat implements XmlFormat, Cloneable{
	//日志输出
	private static Log log = LogFactory.getLog(AbstractFormat.class);
	//配置文件参数
	ConfigParam m_param;
	/**
	 * XML格式转换
	 *@param XML文件路径
	 * @param 转换后输出的XML路径
	 * @return 格式转换是否成功 true-成功 false-失败
	 */
	public abstract boolean convert(String inPath, String outPath);
	/**
	 * 设置配置文件
	 * @param 配置文件
	 * @return 无
	 */
	public abstract void setParameter(ConfigParam param);
	/**
	 * 生成新的Element
	 * @param Element名称
	 * @param Element数据
	 * @return 生成的Element
	 */
	Element GenerateElement(String name, String text) {
		// A blank name gives null, and blank text gives an element with no CDATA child.
		if (name == null || name.trim().length() < 1) return null;
		Element ele = DocumentHelper.createElement(name);
		if (text != null && text.trim().length() > 0)
			ele.addCDATA(text);
		return ele;
	}
	/**
	 * 不同格式的XML文件格式转换
	 * @param 配置信息
	 * @param XML格式转换接口
	 * @param 传入XML文件路径
	 * @return 输出XML文件路径
	 */
	public static String convert(ConfigParam param, XmlFormat xf, String xmlFile)
	{
		int sourceSys = param.getSourceSys();
		String destXmlFile = null;
		boolean bl = false;
		//根据源系统号进行不同格式的处理
		switch(sourceSys){
		case Constants.SOURCE_SYSTEM_DN:
			if (check(param, destXmlFile))
			{
				xf.convert(xmlFile, xmlFile);
			}
			break;
		case Constants.SOURCE_SYSTEM_CHANGE:
			bl = xf.convert(xmlFile, xmlFile);
			break;
		case Constants.SOURCE_SYSTEM_FIT:
			bl = xf.convert(xmlFile, xmlFile);
			break;
		case Constants.SOURCE_SYSTEM_CAIBIAN:
			// Output name is the input plus "_" and its modification time, for example
			// a.xml_1700000000000, and it becomes the file returned.
			destXmlFile = xmlFile + "_" +
			(new File(xmlFile)).lastModified();
			bl = xf.convert(xmlFile, destXmlFile);
			if (bl)
				xmlFile = destXmlFile;
			else
			{
				// 转换失败返回
				return "return";
			}
			break;
		case Constants.SOURCE_SYSTEM_XINHUA:
			bl = xf.convert(xmlFile, xmlFile);
			break;
		case Constants.SOURCE_SYSTEM_CNML:
			// With the CNML check on and an untranslated file, the file is dropped from the work
			// list and a different marker, "return;", is returned.
			if (param.getCNMLcheckFlag() == 1 && !CNMLFileFormat.isTransOK(xmlFile)) {
				Globals.workfiles.remove(xmlFile);
				return "return;";
			}
			if (check(param, xmlFile))
			{
				// Input is renamed with a suffix first so that the converter can write its output
				// to the original name.
				File f = new File(xmlFile);
				File bakfile = new File(xmlFile + ".cnmlf");
				f.renameTo(bakfile);
				xf.convert(xmlFile + ".cnmlf", xmlFile);
			}
			break;
		case Constants.SOURCE_SYSTEM_TXT:
			if (check(param, xmlFile))
			{
				File f = new File(xmlFile);
				File bakfile = new File(xmlFile + ".txtf");
				f.renameTo(bakfile);
				xf.convert(xmlFile + ".txtf", xmlFile);
			}
			break;
		case Constants.SOURCE_SYSTEM_IC:
			if (check(param, xmlFile))
			{
				File f = new File(xmlFile);
				File bakfile = new File(xmlFile + ".txtf");
				f.renameTo(bakfile);
				xf.convert(xmlFile + ".txtf", xmlFile);
			}
			break;
		case Constants.SOURCE_SYSTEM_MMS:
			if (check(param, xmlFile))
			{
				File f = new File(xmlFile);
				File bakfile = new File(xmlFile + ".impt");
				f.renameTo(bakfile);
				xf.convert(xmlFile + ".impt", xmlFile);
			}
			break;
		default:
		}
		// Null for every system except 7.
		return destXmlFile;
	}

	/**
	 * 检查文件是否需要转换，当前始终返回true
	 * @param param
	 * @param xmlFile
	 * @return 始终为true
	 */
	private static boolean check(ConfigParam param, String xmlFile) {
			return true;

	}
	/**
	 * 稿件入备份库入口
	 * @param 配置信息
	 * @param Model封装的稿件内容
	 * @param 当前的时间正规日期
	 * @param XML文件所在的路径地址，绝对路径
	 * @return 操作是否成功 true-成功 false-失败
	 */
	public boolean bakcup(ConfigParam param, Model enp,
			String dateStr, String xmlFile)
	{
		boolean xmlbak = backupXml(param, xmlFile, dateStr);
		boolean attbak = backupAtt(param, enp, dateStr, xmlFile);
		// Non-short-circuit &, so the attachments are backed up even when the XML backup fails.
		return xmlbak & attbak;
	}
	/**
	 * 稿件附件处理
	 * @param 配置信息
	 * @param Model封装的稿件内容
	 * @param 当前的时间正规日期
	 * @param XML文件所在的路径地址，绝对路径
	 * @return 操作是否成功 true-成功 false-失败
	 */
	public boolean backupAtt(ConfigParam param, Model enp,
			String dateStr, String xmlFile)
	{
		if (param.getAtt().equals("1") ||
				param.getAtt().equals("4"))
			// 附件参数为1或4时不移动附件
			return true;
		// 取附件列表
		List attlist = EnpXmlImporter.getAttachements(enp);
		String path = "", att_path="";
		int pos = 0;

		xmlFile = xmlFile.replaceAll("\\\\", "/");
		// pos points just after the last slash, so substring(0, pos) is the manuscript's directory
		// with its trailing slash.
		pos = xmlFile.lastIndexOf("/") + 1;
		// 备份附件
		for (int i = 0; i < attlist.size(); i++)
		{
			if (attlist.get(i) == null)
				continue;
			// Attachment names that resolve outside the manuscript's directory, for example via
			// "../", are skipped.
			if (!isInsideDir(xmlFile.substring(0, pos), attlist.get(i).toString()))
			{
				log.warn("附件路径无效：" + attlist.get(i).toString());
				continue;
			}
			// 附件文件名称
			path = xmlFile.substring(0, pos) + "/" +
				attlist.get(i).toString();
			// 去掉前一级的相对路径
			att_path = xmlFile.substring(param.getWorkDir().length() + 1, pos);

			backupfile(param, dateStr, path, att_path + "/"
				 + attlist.get(i).toString());
		}
		return true;
	}
	/**
	 * XML备份入口
	 * @param 配置信息
	 * @param 存放的XML文件名称
	 * @param 当前日期
	 * @return 操作是否成功 true-成功 false-失败
	 */
	public boolean backupXml(ConfigParam param, String xmlfile, String dateStr)
	{
		return backupfile(param, dateStr, xmlfile,
				xmlfile.substring(param.getWorkDir().length() + 1));
	}
	/**
	 * 文件入备份库过程
	 * @param 配置信息
	 * @param 当前日期
	 * @param 要备份的文件路径
	 * @param 备份的相对路径
	 * @return 操作是否成功 true-成功 false-失败
	 */
	public static boolean backupfile(ConfigParam param, String dateStr, String file,
			String relPath) {
		String backDir = param.getBackupDir();
		log.info("备份文件："+file);
		return movefile(param, backDir, dateStr, file, relPath);
	}
	/**
	 * 筛选符合格式的稿件文件
	 * @param 文件所在路径地址
	 * @param 稿件名称
	 * @return 操作是否成功 true-成功 false-失败
	 */
	public boolean accept(File pathFile, String name){
		boolean bl = false;
		File currFile = new File(pathFile, name);
		if (currFile.isFile())
		{
			// 过滤掉非XML文件
			Pattern p = Pattern.compile(".*\\.xml"); // 正则表达式
			Matcher m = p.matcher(name); // 操作的字符串
			bl = m.matches();
			if (bl) bl = true;
		}
		else
		{
			// 返回所有的目录
			bl = true;
		}
		return bl;
	}
	/**
	 * 失败稿件处理
	 * @param 配置信息
	 * @param Model封装的稿件内容
	 * @param 传入的XML文件路径地址
	 * @param 当前的日期
	 * @return 操作是否成功 true-成功 false-失败
	 */
	public boolean failprocess(ConfigParam param, Model enp,
			String xmlFile, String dateStr)
	{
		// The XML is moved to the fail store before the attachment check, so attachment settings 1
		// and 4 still fail the XML.
		failprocessWithoutAtt(param, xmlFile, dateStr);
		if (param.getAtt().equals("1") ||
				param.getAtt().equals("4"))
			// 附件参数为1或4时不移动附件
			return true;
		// 取附件列表
		List attlist = EnpXmlImporter.getAttachements(enp);

		String path = "", att_path="";
		int pos = 0;

		xmlFile = xmlFile.replaceAll("\\\\", "/");
		pos = xmlFile.lastIndexOf("/") + 1;
		// 附件入故障库
		for (int i = 0; i < attlist.size(); i++)
		{
			// path为附件绝对路径
			if (attlist.get(i) == null)
				continue;
			if (!isInsideDir(xmlFile.substring(0, pos), attlist.get(i).toString()))
			{
				log.warn("附件路径无效：" + attlist.get(i).toString());
				continue;
			}
			path = xmlFile.substring(0, pos) + "/" +
				attlist.get(i).toString();
			// att_path为相对工作目录的路径
			att_path = xmlFile.substring(param.getWorkDir().length() + 1, pos);

			failFile(param, dateStr, path, att_path + "/" +
				attlist.get(i).toString());
		}
		return true;
	}
	/**
	 * 故障库入故障入口
	 * @param 配置信息
	 * @param 当前时间的日期
	 * @param 传入文件所在的路径地址
	 * @param 存放的相对路径地址
	 * @return 操作是否成功 true-成功 false-失败
	 */
	public static boolean failFile(ConfigParam param,
			String dateStr, String file, String relPath)
	{
		//文件入故障库
		String failDir = param.getFailDir();
		return movefile(param, failDir, dateStr, file, relPath);
	}
	/**
	 * 将xml文件（不含附件）入故障库
	 * @param 配置信息
	 * @param XML文件路径
	 * @param 当前日期
	 * @return 操作是否成功 true-成功 false-失败
	 */
	public boolean failprocessWithoutAtt(ConfigParam para, String xmlFile,
			String dateStr)
	{
		//传入xml文件入故障库
		return failFile(para, dateStr, xmlFile,
				xmlFile.substring(para.getWorkDir().length() + 1));
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	/**
	 * 判断附件是否位于稿件所在目录之内
	 * @param dir 稿件所在目录
	 * @param name 附件名称
	 * @return 位于目录内返回true
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			String basePath = base.getPath();
			// A separator is appended so that a sibling such as /a/bc does not pass as inside
			// /a/b.
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * 传入的文件根据目标目录，时间日期复制到本地
	 * @param param
	 * @param targetDir
	 * @param dateStr
	 * @param srcFile
	 * @param relPath
	 * @return 始终为true
	 */
	private static boolean movefile(ConfigParam param,
			String targetDir,
			String dateStr,
			String srcFile,
			String relPath) {
		String backDir = targetDir;
		// An unset target directory turns the move into a no-op that still reports success.
		if (backDir == null || "".equals(backDir))
		{
			return true;
		}
		File backPath = new File(backDir + "/" + dateStr);
		if (!backPath.exists() || !backPath.isDirectory()) {
			backPath.mkdirs();
		}

		srcFile = srcFile.replaceAll("\\\\", "/");
		try {
			// Copy failures are only logged; the method returns true either way.
			FileUtils.copy(srcFile, backPath.getAbsolutePath() + "/" + relPath);
			// 判断是否为XML类型文件
			if (srcFile.substring(srcFile.length() - 4).equalsIgnoreCase(".xml")
					|| param.getMoveAtt() == 1) {
				AttachmentProcesser.add(
					AttachmentProcesser.SRC_FILE,
					AttachmentProcesser.OP_DELETE,
					srcFile,
					null);
			}
		} catch (Exception e) {
			log.warn("", e);
		}
		return true;
	}
}
