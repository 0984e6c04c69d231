/*
 * Prepares input already in the Founder standard format: convert repairs the source XML text in
 * place and reports success, while bakcup and failprocess send article content to the full
 * superclass handling and other object types to the XML-only variants. A static prototype is
 * cloned by getFounderMLPrototype, which FormatFactory uses for its default case.
 */
package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.model.Model;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.StringUtils;
import com.galvovex.enp.util.ImportUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 	北大方正标准格式
 * 
 */
public class FounderMLFileFormat extends AbstractFormat   {
	private static Log log = LogFactory.getLog(FounderMLFileFormat.class);
	/**
	 * Prototype copied by getFounderMLPrototype for each request.
	 */
	public static FounderMLFileFormat format= new FounderMLFileFormat();
	
	/**
	 * Holds the ConfigParam given to setParameter.
	 */
	ConfigParam m_param;
	/**
	 * Clones one instance 100000 times and prints the elapsed milliseconds.
	 */
	public static void main(String[] args) {
		ArrayList<FounderMLFileFormat> l= new ArrayList<FounderMLFileFormat>();
		long t1=System.currentTimeMillis();
		FounderMLFileFormat f = new FounderMLFileFormat();
		try {
			for(int i=0;i<100000;i++){
				l.add((FounderMLFileFormat) f.clone());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		long t2=System.currentTimeMillis();
		System.out.println(t2-t1);
	}
	@Override
	public boolean convert(String srcFile, String destFile) {
		try {
			File file=new File(srcFile);
				String str=FileUtils.readFileToString(file, "UTF-8");
				// Text that isNull reports as empty is left as it is, with no rewrite.
				if(!StringUtils.isNull(str, true)){
					str=ImportUtil.removeInvalidXMLCharacters(str);
					// This splits any "]]>" inside the first Content CDATA so the section stays
					// well formed. The cut ends one character into the last "]]>" before
					// "</Content>", so that marker is left untouched, whatever space follows it.
					// For example, a]]>b becomes a]]]]><![CDATA[>b. Abstract is handled the same
					// way below.
					if(str.indexOf("<Content><![CDATA[")>=0){
						int begin=str.indexOf("<Content><![CDATA[");
						String oldcontent=str.substring(begin, str.lastIndexOf("]]>", str.indexOf("</Content>", begin))+1);
						String newcontent=StringUtils.replace(oldcontent, "]]>", "]]]]><![CDATA[>");
						str=StringUtils.replace(str, oldcontent, newcontent);
					}
					if(str.indexOf("<Abstract><![CDATA[")>=0){
						int begin=str.indexOf("<Abstract><![CDATA[");
						String oldcontent=str.substring(begin, str.lastIndexOf("]]>", str.indexOf("</Abstract>", begin))+1);
						String newcontent=StringUtils.replace(oldcontent, "]]>", "]]]]><![CDATA[>");
						str=StringUtils.replace(str, oldcontent, newcontent);
					}
					// The repaired text is written back over srcFile as UTF-8.
					FileUtils.writeStringToFile(file, str, "UTF-8");
				}
		} catch (IOException e) {
			log.error("",e);
		}
		//没有额外操作.返回true
		return true;
	}

	@Override
	public void setParameter(ConfigParam para) {
		m_param=para;
	}
	public boolean finish(ConfigParam param, String xmlFile) {
		return false;
	}
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	/**
	 * Only article content gets the full superclass backup; every other object type backs up just
	 * the source XML.
	 */
	@Override
	public boolean bakcup(ConfigParam param, Model enp, String dateStr,
			String xmlFile) {
	    // 获取实体类型
	    int objType=((EnpModel)enp).getOperation().getObjType();
		// 内容
		if(objType==Constants.OBJECTTYPE_ARTICLE) return super.bakcup(param, enp, dateStr, xmlFile);
		//附属资源.只备份源XML
		return super.backupXml(param, xmlFile,dateStr);
	}
	
	/**
	 * Articles take the full failure handling; other object types use the variant without
	 * attachments.
	 */
	@Override
	// 处理返回失败报告
	public boolean failprocess(ConfigParam para, Model enp, String xmlFile,
			String dateStr) {
		// 获取实体类型
		int objType=((EnpModel)enp).getOperation().getObjType();
		// 内容
		if(objType==Constants.OBJECTTYPE_ARTICLE) return super.failprocess(para, enp, xmlFile, dateStr);
		// 附属资源
		return super.failprocessWithoutAtt(para, xmlFile, dateStr);
	}
	/**
	 * get prototype of FounderMLFileFormat
	 * @return  prototype 
	 */
	public FounderMLFileFormat getFounderMLPrototype(){
		// Returns a fresh instance instead when cloning is refused.
		try {
			return (FounderMLFileFormat) format.clone();
		} catch (CloneNotSupportedException e) {
			return new FounderMLFileFormat();
		}
	}
}
