/*
 * Turns a page XML whose root holds 大样, 小样 and 图片 elements into a FounderEnpML document at
 * destFile. convert first test-parses the source and, on any failure, has decypt decrypt it in
 * place, keeping the original as a .org file. It then adds Version, a Package from CreatePackage
 * and a Page from CreatePage, whose attachments come from addPageAttache, and lastly translateNode
 * moves every 小样 and 图片 under the new root. setParameter must run first, as most steps read
 * m_param.
 */
package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.cryptUtil.Decrypt4Change;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.StringUtils;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 飞腾反解电子报格式
 * 
 */
public class FitFileFormat extends AbstractFormat implements XmlFormat {
	
	private Log log = LogFactory.getLog(FitFileFormat.class);
	/**
	 * Encoding of the decrypted file; decypt replaces it with the configured code when that is
	 * non-empty, and the new value stays on this instance.
	 */
	private String code = "utf-8";//全真反解的XML文件的编码格式
	
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean convert(String srcFile, String destFile) {
		
		//判断原始XML文件是否需要解密
		try{
			// Any exception here, whatever its cause, is taken to mean the file is encrypted, and
			// decypt then rewrites srcFile in place.
			XmlUtil.loadXML(srcFile, m_param.getXmlEncoding());
			log.info("XML文件不是一个加密文件!!");
		}catch(Exception ex){
			//解析出错，判定这是一个全真电子报的加密文件，解密之后再操作
			log.info("XML::" +srcFile +"是一个加密文件!!需要解密");
			decypt(srcFile);
		}
		
		try {
			// Reloads srcFile, now the decrypted text if decypt succeeded; any exception from here
			// on is printed and convert returns false.
			Document srcDoc = XmlUtil.loadXML(srcFile,m_param.getXmlEncoding());
			Document destDoc = DocumentHelper.createDocument();

			 Element root = DocumentHelper.createElement("FounderEnpML");

			Element currNode = GenerateElement("Version", "2.0.2");
			root.add(currNode);
			// A missing 日期 makes getText fail on null and ends the conversion. Eight characters
			// are read as yyyyMMdd, so 20120803 gives 2012-08-03; other values are read from
			// positions 0-3, 5-6 and 8-9, so 2012.08.03 also gives 2012-08-03.
			String PageDate = srcDoc.selectSingleNode("//版面/大样/日期").getText();
			if( PageDate!=null && PageDate.trim().length()>0 ){
				if (PageDate.length() == 8) {
					PageDate = PageDate.substring(0, 4) + "-"
							+ PageDate.substring(4, 6) + "-"
							+ PageDate.substring(6, 8);
				}else{
					//时间格式如2012.08.03 
					PageDate = PageDate.substring(0, 4) + "-"
					+ PageDate.substring(5, 7) + "-"
					+ PageDate.substring(8, 10);
				}
			}
					 
			//检查是否存在报名，不存在需要添加
			if (srcDoc.selectSingleNode("//版面/大样/报名")==null) {
				//xml里面找不到,那么就由文件目录确定
				String dirname = new File(srcFile).getParentFile().getParentFile().getName();
				// Without 报名 the name is srcFile's grandparent directory, for example Paper for
				// Paper/0803/p.xml, replaced by the configured mapping when getPapernames returns
				// non-empty text.
				if(m_param.getPapernames(dirname).length() > 0)
					dirname = m_param.getPapernames(dirname);
				// Writing the name into the source tree lets the later 报名 lookups read it instead
				// of falling back to the configured paper name.
				org.dom4j.Element proofNode = srcDoc.getRootElement().element("大样");
				proofNode = proofNode.addElement("报名");
				proofNode.setText(dirname);
			}
			
			currNode = CreatePackage(srcDoc);// 创建Package
			if ( currNode != null)
				root.add(currNode); // 将Package加入根
			currNode = CreatePage(srcDoc, srcFile, PageDate);// 创建Page
			if ( currNode != null)
				root.add(currNode);// 将Page加入根

			List<Element> artList = srcDoc.getRootElement()
					.elements("小样");
			List<Element> picList = srcDoc.getRootElement()
					.elements("图片");

			String sourcename = "";
			// Source text for articles: the 报名 text, else the configured mapping of the
			// grandparent directory name, staying empty when that mapping is null.
			if (srcDoc.selectSingleNode("//版面/大样/报名") != null)
				sourcename = srcDoc.selectSingleNode("//版面/大样/报名").getText();
			else{
				String dirname = new File(srcFile).getParentFile().getParentFile().getName();
				if(m_param.getPapernames(dirname)!=null)
					sourcename = m_param.getPapernames(dirname);
			}
			root = translateNode(root, artList, picList, PageDate, sourcename);

			destDoc.add(root);// 将根加入到文档

			XmlUtil.writeXML(destDoc, destFile);
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * set ConfigParam
	 * 
	 */
	@Override
	public void setParameter(ConfigParam para) {
		m_param = para;

	}
	
	/**
	 * 解密原始xml文件
	 * @param srcFile
	 */
	private void decypt(String srcFile){
		
		// For example F:/yyy/WB111605.xml decrypts into F:/yyy/WB111605.xmltmp beside it.
		String newxmlFile = srcFile.substring(0, srcFile.lastIndexOf("."))+".xmltmp";
		Decrypt4Change dcc = new Decrypt4Change();
		try {
			dcc.execute(srcFile, newxmlFile);
			
			//生成一个源文件的备份文件
			File srcf = new File(srcFile);
			// The encrypted original becomes srcFile plus .org, replacing any older backup, which
			// frees srcFile's path for the decrypted text.
			File orgf = new File(srcFile+".org");
			
			if(orgf.exists())
				orgf.delete();
			
			if(srcf.exists())
				srcf.renameTo(orgf);
			
			File tempf = new File(newxmlFile);
			//如果解密出来的文件编码不是utf-8，需要先将文件转换编码再拷回源文件
			if(m_param.getCode()!=null&&!m_param.getCode().equals("")){
				code = m_param.getCode();
			}
			if(!this.code.equalsIgnoreCase("utf-8")){
				changeEncod(newxmlFile,srcf,code,"utf-8");
			}else{
				FileUtils.copy(newxmlFile,srcf.getAbsolutePath());
			}
			tempf.delete();
		} catch (IOException ex) {
			// Failures are logged or printed, not rethrown, so convert goes on to load srcFile as
			// it now stands.
			log.fatal("解密全真XML失败！");
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Copies newxmlFile into srcf, truncating it, one character at a time, decoding with
	 * srcEncoding and encoding with destEncoding; errors are printed and not rethrown.
	 */
	private void changeEncod(String newxmlFile,File srcf,String srcEncoding,String destEncoding){
		InputStream ips = null;
		InputStreamReader ipsr = null;
		OutputStream ops = null;
		OutputStreamWriter opsr = null;
		BufferedReader bri = null;
		BufferedWriter bwo = null;
		
		try {
			ips = new FileInputStream(newxmlFile);
			ipsr = new InputStreamReader(ips, srcEncoding);
			ops=new FileOutputStream(srcf);
			opsr=new OutputStreamWriter(ops,destEncoding);
			bri = new BufferedReader(ipsr, 1024);
			bwo = new BufferedWriter(opsr,1024);
			int ch = bri.read();
            while (ch != -1) {
                    bwo.write(ch);
                    ch = bri.read();
            }
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// bwo closes first so its buffered characters are flushed before the lower streams
			// close; each close has its own try, so a stream left null by a failed open does not
			// stop the rest.
			try{bwo.close();}catch(Exception e){};
			try{bri.close();}catch(Exception e){};
			try{opsr.close();}catch(Exception e){};
			try{ipsr.close();}catch(Exception e){};
			try{ops.close();}catch(Exception e){};
			
			try{ips.close();}catch(Exception e){};
		}
	}

	/**
	 * 创建Package的xml节点
	 * 
	 * @param srcDoc
	 *            souce doc
	 * @return Element
	 */
	private Element CreatePackage(Document srcDoc) {
		Element root = GenerateElement("Package", null);

		Element currNode = GenerateElement("SourceSystem", "飞腾反解");
		root.add(currNode);

		currNode = GenerateElement("TargetLib", "2");
		root.add(currNode);

		currNode = GenerateElement("ArticleType", "1");
		root.add(currNode);

		// 取原文xml中的数据
		String papername = m_param.getPaperName();
		// The configured or default name is only a fallback: a present 报名 replaces it, and the
		// exception from an absent one is ignored.
		if (papername == null || papername.trim().length() < 1)// config中未设置
			papername = "无名报纸";
		try{
			papername = srcDoc.selectSingleNode("//版面/大样/报名").getText();
		}catch(Exception e){
			
		}
		// 版次 and 日期 are required; a missing one throws out to convert, which then returns false.
		String pageno = srcDoc.selectSingleNode("//版面/大样/版次").getText();
		String time = srcDoc.selectSingleNode("//版面/大样/日期").getText();
		
		String targetnode = papername+"~"+pageno;
		try {
			// With a date that StringUtils.parseDate accepts, Paper, 2012 and A01 give
			// Paper~2012~A01; on ParseException the year is dropped, giving Paper~A01.
			targetnode = papername+"~"+DateFormatUtils.format(StringUtils.parseDate(time), "yyyy")+"~"+pageno;
		} catch (ParseException e) {
			targetnode = papername+"~"+pageno;
		}

		currNode = GenerateElement("TargetNode", targetnode);
		root.add(currNode);

		String state = m_param.getPublishState();
		currNode = GenerateElement("PublishState", state);
		root.add(currNode);

		currNode = GenerateElement("ObjectType", "0");
		root.add(currNode);
		currNode = GenerateElement("Action", "1");// 目前只处理ADD
		root.add(currNode);
		return root;
	}

	/**
	 * 创建Page的xml节点
	 * 
	 * @param srcDoc
	 * @return Page Element
	 */
	Element CreatePage(Document srcDoc, String xmlFile, String PageDate) {
		Element root = GenerateElement("Page", null);

		String papername = m_param.getPaperName();/* 配置文件中的报纸名 */
		if (papername == null || papername.trim().length() < 1)// config中未设置
			papername = "无名报纸";
		try{
			papername = srcDoc.selectSingleNode("//版面/大样/报名").getText();
		}catch(Exception e){
			
		}
		
		Element currNode = GenerateElement("PaperName", papername);
		root.add(currNode);

		// 版次 and 版名 must exist; either one missing throws out to convert.
		String pageno = srcDoc.selectSingleNode("//版面/大样/版次").getText();
		currNode = GenerateElement("PageNo", pageno);
		root.add(currNode);

		String pagename = srcDoc.selectSingleNode("//版面/大样/版名").getText();
		currNode = GenerateElement("PageName", pagename);
		root.add(currNode);

		currNode = GenerateElement("SerialNo", PageDate);
		root.add(currNode);
		currNode = GenerateElement("PeriodTotal", PageDate);
		root.add(currNode);
		currNode = GenerateElement("PeriodName", PageDate);
		root.add(currNode);
		
		if (srcDoc.selectSingleNode("//版面/大样/总版数") != null ) {
			currNode = GenerateElement("EditionCount", srcDoc
				.selectSingleNode("//版面/大样/总版数").getText());
			root.add(currNode);
		}
		
		currNode = GenerateElement("PageDate", PageDate);
		root.add(currNode);

		currNode = addPageAttache(srcDoc, "PageImage", PageDate, xmlFile);
		// A page without a page image file name gets no PageImage.
		if (currNode != null) {
		String pageWidth = "350";
		try{
			// Width comes from 版面图/宽, or from 版面宽 when that lookup throws; Height follows the same
			// order, and a dimension found in neither place makes convert fail.
			pageWidth = srcDoc.selectSingleNode("//版面/大样/版面图/宽").getText();
		}catch(Exception ex){
			pageWidth = srcDoc.selectSingleNode("//版面/大样/版面宽").getText();
		}
		String pageHeight = "500";
		try{
			pageHeight = srcDoc.selectSingleNode("//版面/大样/版面图/高").getText();
		}catch(Exception ex){
			pageHeight = srcDoc.selectSingleNode("//版面/大样/版面高").getText();
		}
		Element subNode = GenerateElement("Width",pageWidth);
		currNode.add(subNode);
		subNode = GenerateElement("Height",pageHeight);
		currNode.add(subNode);
		root.add(currNode);
		}

		// PDF and CEB are read from same-named elements under 大样, each added only when it has a
		// 文件名.
		currNode = addPageAttache(srcDoc, "PDF", PageDate, xmlFile);
		if (currNode != null)
			root.add(currNode);
		currNode = addPageAttache(srcDoc, "CEB", PageDate, xmlFile);
		if (currNode != null)
			root.add(currNode);

		return root;
	}

	

	Element addPageAttache(Document srcDoc, String nodename, String PageDate,
			String xmlFile) {

		String srcNodeName = nodename;
		// Only PageImage maps to a different source element; PDF and CEB keep the output name.
		if("PageImage".equals(nodename))
			srcNodeName = "版面图";
		
		Element currNode = GenerateElement(nodename, null);

		Element srcNode = (org.dom4j.Element) srcDoc
				.selectSingleNode("//版面/大样/" + srcNodeName + "/文件名");
		
		 // A null return means the attachment has no 文件名, and every caller then skips it.
		 if (srcNode==null) return null;

		String filename = srcNode.getText();
		// The regex matches one backslash, so img\p1.jpg becomes img/p1.jpg.
		filename = filename.replaceAll("\\\\", "/");

		Element subNode = GenerateElement("FileName", filename);
		currNode.add(subNode);

		subNode = GenerateElement("FileCode", "");
		currNode.add(subNode);
		return currNode;
	}

	/**
	 * Returns the same root with every 小样, then every 图片, appended; a null root comes back
	 * unchanged.
	 */
	Element translateNode(Element currNode, List<Element> artList,
			List<Element> picList, String PageDate, String sourcename) {
		if (currNode == null)
			return currNode;
		// One ArticleTravel visits every element, and its removeElement runs only after both loops
		// end.
		ArticleTravel travel = new ArticleTravel();
		
		int j = artList.size();
		for (int i = 0; i < j; i++) {
			org.dom4j.Element art = artList.get(i);
			art.accept(travel);
			org.dom4j.Element dateNode = DocumentHelper
					.createElement("Nsdate");
			// Articles get Nsdate and Source as CDATA children; pictures below get only Nsdate.
			org.dom4j.CDATA dateData = DocumentHelper.createCDATA(PageDate);
			dateNode.add(dateData);
			art.add(dateNode);

			dateNode = DocumentHelper.createElement("Source");
			dateData = DocumentHelper.createCDATA(sourcename);
			dateNode.add(dateData);
			art.add(dateNode);
			// dom4j refuses to add a node that still has a parent, so this link is cleared before
			// the move.
			art.setParent(null);
			currNode.add(art);
		}

		j = picList.size();
		for (int i = 0; i < j; i++) {
			org.dom4j.Element art = picList.get(i);
			art.accept(travel);
			org.dom4j.Element dateNode = DocumentHelper
					.createElement("Nsdate");
			org.dom4j.CDATA dateData = DocumentHelper.createCDATA(PageDate);
			dateNode.add(dateData);
			art.add(dateNode);
			art.setParent(null);
			currNode.add(art);
		}

		travel.removeElement();

		return currNode;

	}
	
	public static void main(String[] args) {
		FitFileFormat fit = new FitFileFormat();
		fit.decypt("F:/yyy/WB111605.xml");
	}

	public boolean finish(ConfigParam param, String xmlfile) {
		return false;
	}
}
