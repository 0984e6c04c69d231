/*
 * Decrypts a CaiBian page file with CaiBianCrypto and rewrites it as a FounderEnpML document. The
 * document holds a Package, a Page, and the source root's 小样 and 图片 children, each given an
 * Nsdate. convert first writes the decrypted file to the destination, or copies the source
 * unchanged if decryption reports failure. It then loads that destination in the configured
 * encoding, reads the page fields under //版面/大样, and overwrites the destination with the new
 * document. setParameter must run first, because m_param supplies the encoding, paper name and
 * publish state.
 */
package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.model.Model;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.param.ParamReader;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.XmlUtil;
import com.galvovex.enp.util.crypto.CaiBianCrypto;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CaiBianFileFormat extends AbstractFormat implements XmlFormat {
	private static Log log = LogFactory.getLog(CaiBianFileFormat.class);

	/**
	 * Stores the configuration in m_param, which this class does not declare and so inherits.
	 */
	public void setParameter(ConfigParam para) {
		m_param = para;
	}

	public boolean convert(String srcFile, String destFile) {
		boolean bl = false;
		// When source and destination are the same path, the result is decrypted into a _tmp file,
		// which then replaces the source by delete and rename.
		if (srcFile.equals(destFile)) {
			String tmp = srcFile + "_tmp";
			bl = CaiBianCrypto.decrypt(srcFile, tmp);
			
			File source = new File(srcFile);
			File tmpFile = new File(tmp);
			source.delete();
			tmpFile.renameTo(source);
		}else{
			bl = CaiBianCrypto.decrypt(srcFile, destFile);
		}
		// If decryption fails, the source is copied unchanged so the rest of convert can still
		// read the destination.
		if (!bl) {
			log.info("解密文件"+srcFile+"失败 直接用源文件入库");
			try{
				FileUtils.copy(srcFile, destFile);
			}catch (Exception ex1) {
				log.info("源文件copy:"+srcFile+"===>"+destFile,ex1);
			}
		}
		
		boolean isSuccess = false;
		try {

			Document srcDoc;
				srcDoc = XmlUtil.loadXML(destFile, m_param.getXmlEncoding());
			Document destDoc = DocumentHelper.createDocument();
			Element root = DocumentHelper.createElement("FounderEnpML");
			Element currNode = GenerateElement("Version", "2.0.2");
			root.add(currNode);
			// selectSingleNode returns null when the path is absent, so a file without this date
			// throws here and convert returns false.
			String PageDate = srcDoc.selectSingleNode("//版面/大样/日期").getText();

			// Eight digits such as 20090308 give 2009-03-08. Any other length is read as already
			// separated, taking characters 0–3, 5–6 and 8–9.
			if (PageDate != null && PageDate.trim().length() > 0) {
				if (PageDate.length() == 8) {
					PageDate = PageDate.substring(0, 4) + "-" + PageDate.substring(4, 6)
							+ "-" + PageDate.substring(6, 8);
				}else {
					PageDate = PageDate.substring(0, 4) + "-" + PageDate.substring(5, 7)
							+ "-" + PageDate.substring(8, 10);
				}
			}

			currNode = CreatePackage(srcDoc);
			if (currNode != null) {
				root.add(currNode);
			}
			currNode = CreatePage(srcDoc, srcFile, PageDate);
			if (currNode != null) {
				root.add(currNode);
			}
			// Only direct children of the source root are collected.
			List artList = srcDoc.getRootElement().elements("小样");
			List picList = srcDoc.getRootElement().elements("图片");

			root = translateNode(root, artList, picList, PageDate);

			destDoc.add(root);
			XmlUtil.writeXML(destDoc, destFile, m_param.getXmlEncoding());

			isSuccess = true;

		} catch (Exception ex) {
			log.info("转换xml出错",ex);
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * TargetNode joins the paper name, or 无名报纸 when it is blank, to the 版次 text with a tilde, such
	 * as X~A01. ObjectType is 0 here, where the CNML format writes 1.
	 */
	private Element CreatePackage(Document srcDoc) {
		Element root = GenerateElement("Package", null);


		Element currNode = GenerateElement("SourceSystem", "采编文件");
		root.add(currNode);

		currNode = GenerateElement("TargetLib", "2");
		root.add(currNode);
		currNode = GenerateElement("ArticleType", "1");
		root.add(currNode);
		
		String papername = m_param.getPaperName();
		if (papername == null || papername.trim().length() < 1) {
			papername = "无名报纸";
		}
		String pageno = 
			srcDoc.selectSingleNode("//版面/大样/版次").getText();
		currNode = GenerateElement("TargetNode", papername+"~"+pageno);
		root.add(currNode);
		
		currNode = GenerateElement("PublishState", m_param.getPublishState());
		root.add(currNode);

		currNode = GenerateElement("ObjectType", "0");
		root.add(currNode);

		currNode = GenerateElement("Action", "1");
		root.add(currNode);

		return root;
	}

	/**
	 * SerialNo, PeriodTotal, PeriodName and PageDate all carry the normalized page date.
	 * EditionCount is added only when 总版数 exists.
	 */
	Element CreatePage(Document srcDoc, String Xmlfile, String PageDate) {

		Element root = GenerateElement("Page", null);

		String papername = m_param.getPaperName();
		if (papername == null || papername.trim().length() < 1) {
			papername = "无名报纸";
		}
		Element currNode = GenerateElement("PaperName", papername);
		root.add(currNode);
		
		String pageno = 
			srcDoc.selectSingleNode("//版面/大样/版次").getText();
		currNode = GenerateElement("PageNo", pageno);
		root.add(currNode);

		String pagename =  srcDoc.selectSingleNode("//版面/大样/版名").getText();
		currNode = GenerateElement("PageName", pagename);
		root.add(currNode);

		currNode = GenerateElement("SerialNo", PageDate);
		root.add(currNode);		

		currNode = GenerateElement("PeriodTotal",PageDate );
		root.add(currNode);

		currNode = GenerateElement("PeriodName",
				 PageDate );
		root.add(currNode);

		if(srcDoc.selectSingleNode("//版面/大样/总版数")!=null){
			currNode = GenerateElement("EditionCount",
					srcDoc.selectSingleNode("//版面/大样/总版数").getText());
			root.add(currNode);
		}
		currNode = GenerateElement("PageDate", PageDate);
		root.add(currNode);

		// PageImage gets Width and Height from 版面图, defaulting to 350 and 500 when either is
		// missing. PDF and CEB are added only when their 文件名 node exists.
		currNode = addPageAttache(srcDoc, "PageImage", PageDate, Xmlfile);
		if (currNode != null) {
			String pageWidth = "350";
			try {
				pageWidth = srcDoc.selectSingleNode("//版面/大样/版面图/宽").getText();
			} catch (Exception e) {
			}
			String pageHeight = "500";
			try {
				pageHeight = srcDoc.selectSingleNode("//版面/大样/版面图/高").getText();
			} catch (Exception e) {
			}
			Element subNode = GenerateElement("Width", pageWidth);
			currNode.add(subNode);
			subNode = GenerateElement("Height", pageHeight);
			currNode.add(subNode);

			root.add(currNode);
		}
		
		currNode = addPageAttache(srcDoc, "PDF", PageDate, Xmlfile);
		if (currNode != null) {
			root.add(currNode);
		}
		currNode = addPageAttache(srcDoc, "CEB", PageDate, Xmlfile);
		if (currNode != null) {
			root.add(currNode);
		}
		return root;
	}

	/**
	 * Looks up //版面/大样/<name>/文件名, with PageImage mapped to 版面图, and returns null when it is
	 * absent.
	 */
	Element addPageAttache(Document srcDoc, String nodename, String PageDate,
			String Xmlfile) {
		String srcNodeName = nodename;
		if ("PageImage".equals(nodename)) {
			srcNodeName = "版面图";
		}

		Element currNode = GenerateElement(nodename, null);
		
		Element srcNode = (Element) srcDoc.selectSingleNode("//版面/大样/"+srcNodeName+"/文件名");
		if(srcNode==null){
			return null;
		}
		String filename = srcNode.getText();
		// The regex matches a single backslash, so a\b.jpg becomes a/b.jpg.
		filename = filename.replaceAll("\\\\", "/");
		Element subNode = GenerateElement("FileName", filename);
		currNode.add(subNode);
		subNode = GenerateElement("FileCode", "");
		currNode.add(subNode);

		return currNode;
	}

	/**
	 * Each article and picture element is visited by ArticleTravel, gets an Nsdate CDATA with the
	 * page date, and is moved under the output root. Pictures follow articles.
	 */
	Element translateNode(Element currNode, List artList, List picList,
			String PageDate) {
		if (currNode == null) {
			return currNode;
		}
		ArticleTravel travel = new ArticleTravel();

		for (int i = 0, j = artList.size(); i < j; i++) {
			
			Element art = (Element) artList.get(i);
			art.accept(travel);

			Element dateNode = DocumentHelper.createElement("Nsdate");
			CDATA dateData = DocumentHelper.createCDATA(PageDate);
			dateNode.add(dateData);
			art.add(dateNode);
			// Clearing the parent lets dom4j accept the element under the new root.
			art.setParent(null);
			currNode.add(art);
		}

		for (int i = 0, j = picList.size(); i < j; i++) {
			
			Element art = (Element) picList.get(i);
			art.accept(travel);

			Element dateNode = DocumentHelper.createElement("Nsdate");
			CDATA dateData = DocumentHelper.createCDATA(PageDate);
			dateNode.add(dateData);
			art.add(dateNode);
			art.setParent(null);
			currNode.add(art);
		}
		// Runs once, after all articles and pictures have been visited.
		travel.removeElement();
		return currNode;
	}
	
	
	/**
	 * Loads the parameters and, if there are any, converts a sample file using the first one.
	 */
	public  static void main(String args[]){
		CaiBianFileFormat tt = new CaiBianFileFormat();
		ParamReader aa = ParamReader.getParamReader();
		try{
			Iterator kk = aa.getParams().iterator();
			if(kk.hasNext()){
				tt.setParameter((ConfigParam)kk.next());
				tt.convert("D:\\tmp\\HB01A2.xml", "D:\\tmp\\HB01A2_1111111.xml");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}


	public boolean finish(ConfigParam param, String xmlfile) {
		return false;
	}
	
	/**
	 * Deletes xmlFile only when the configured source system equals the CaiBian constant and the
	 * path is not null; always returns true.
	 */
	public boolean failprocess(ConfigParam para,Model enp, String xmlFile,
			String dateStr) {
		if (para.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN && xmlFile!=null)
			new File(xmlFile).delete();
		return true;
	}
}
