/*
 * Converts a CNML news file into a FounderEnpML XML document that holds a Version, a Package and
 * an Article, and writes it as UTF-8 to the destination path. convert loads the source with dom4j,
 * parses it again through the CNML API, and builds a yyyy-MM-dd page date from the first item's
 * date id. It then passes the parsed CNML to CreatePackage and CreatePage. setParameter must run
 * before convert, because both steps read the encoding, paper name and publish state from m_param.
 * After a conversion, finish swaps the source file for its .cnmlf companion.
 */
package com.galvovex.enp.dataportal.format;

import cnml.apiengine.baseException.CNMLException;
import cnml.apifactory.CNMLAPI;
import cnml.apifactory.CNMLAPIFactory;
import cnml.node.Abstract;
import cnml.node.CNML;
import cnml.node.ContentItem;
import cnml.node.DataContent;
import cnml.node.Item;
import cnml.node.Keywords;
import cnml.node.WordCount;

import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.StringValueUtils;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.Base64;

public class CNMLFileFormat extends AbstractFormat{

	private static Log log = LogFactory.getLog(CNMLFileFormat.class);

	/**
	 * Set by setParameter and read by convert and CreatePackage; stays null until setParameter is
	 * called.
	 */
	ConfigParam m_param;
	
	/**
	 * Parses a sample CNML file and prints its envelope transfer time as date and time, from
	 * characters 0–9 and 11–18 of the text.
	 */
	public static void main(String[] args) {
		String file = "D:/user/workspace/ImportDB/doc/CNML样例/cuitext/CcrbeeE000057_20090308_GWTFN1.xml";
		CNMLAPI api = CNMLAPIFactory.getInstance();
		CNML cnml1;
		try {
			cnml1 = api.parse(new File(file));
		
		String pd = cnml1.getEnvelop().getTransferTime().getText();
		System.out.println(pd.substring(0, 10)+" "+pd.substring(11, 19));
		} catch (CNMLException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Returns true once the destination is written and false if any step throws; the exception is
	 * logged.
	 */
	public boolean convert(String srcFile, String destFile) {
		try {

			Document srcDoc;
			// The load tries the configured encoding, then utf-8, then gbk, and only a failure on
			// gbk reaches the outer catch.
			try {
				srcDoc = XmlUtil.loadXML(srcFile, m_param.getXmlEncoding());
			} catch (Exception ex) {
				try {
					srcDoc = XmlUtil.loadXML(srcFile, "utf-8");
				} catch (Exception ex1) {
					srcDoc = XmlUtil.loadXML(srcFile, "gbk");
				}
			}
			Document destDoc = DocumentHelper.createDocument();
			Element root = DocumentHelper.createElement("FounderEnpML");
			Element currNode = GenerateElement("Version", "2.0.2");
			root.add(currNode);

			
			CNMLAPI api = CNMLAPIFactory.getInstance();
			// Every field the builders read comes from this CNML API parse, and only the first
			// entry of the items list is used.
			CNML cnml1 = api.parse(new File(srcFile));
	
			Item item = cnml1.getItems().getItem(0);
			
			String PageDate = null;
			PageDate =item.getMetaInfo().getAdministrationMetaGroup().getId().getDateId().getText();
			
			// Normalizes the date id to yyyy-MM-dd. Eight digits such as 20090308 and fourteen
			// such as 20090308120000 both give 2009-03-08 from their first eight characters. Any
			// other length is read as already separated, taking characters 0–3, 5–6 and 8–9, so
			// 2009/03/08 gives 2009-03-08. A null or blank id is passed on unchanged.
			if (PageDate != null && PageDate.trim().length() > 0) {
				if (PageDate.length() == 8) {
					PageDate = PageDate.substring(0, 4) + "-" + PageDate.substring(4, 6)
							+ "-" + PageDate.substring(6, 8);
				}else if(PageDate.length() == 14){
					PageDate = PageDate.substring(0, 4) + "-" + PageDate.substring(4, 6)
					+ "-" + PageDate.substring(6, 8);
				}else {
					PageDate = PageDate.substring(0, 4) + "-" + PageDate.substring(5, 7)
							+ "-" + PageDate.substring(8, 10);
				}
			}
			currNode = CreatePackage(srcDoc, cnml1);
			if (currNode != null) {
				root.add(currNode);
			}
			currNode = CreatePage(srcDoc, srcFile, cnml1, PageDate);
			if (currNode != null) {
				root.add(currNode);
			}
			

			destDoc.add(root);
			// The output encoding is fixed to UTF-8, whatever encoding is configured for reading.
			XmlUtil.writeXML(destDoc, destFile, "UTF-8");
			
			return true;
		} catch (Exception ex) {
			log.error("格式化错误", ex);
			return false;
		}
	}

	public void setParameter(ConfigParam para) {

		m_param = para;
	}

	/**
	 * Builds the Package header. TargetNode joins the configured paper name, or CNML when that is
	 * blank, with a tilde and a recipient name. The name is tried first from the first group
	 * recipient, then from the first single recipient's first name topic, and is errorSent when
	 * neither can be read. So paper X with group recipient A gives X~A.
	 */
	private Element CreatePackage(Document srcDoc, CNML cnml1) {
		Element root = GenerateElement("Package", null);
		String targetnode ="";
		String papername = "";
		try{
			targetnode = "~"+cnml1.getEnvelop().getSentTo().getGroupRecipient(0).getName(0).getText();
		}catch (Exception e) {
			try{
				targetnode = "~"+cnml1.getEnvelop().getSentTo().getSingleRecipient(0).getRecipientInfo(0).getRecipient().getNameTopic(0).getName(0).getText();
			}catch (Exception ex) {
				targetnode = "~errorSent";
			}
		}
			
		Element currNode = GenerateElement("SourceSystem", "新华社供稿");
		root.add(currNode);
		
		currNode = GenerateElement("TargetLib", "2");
		root.add(currNode);
		
		currNode = GenerateElement("ArticleType", "1");
		root.add(currNode);
		
		papername = m_param.getPaperName();
		
		
		
		if (papername == null || papername.trim().length() < 1) {
			papername = "CNML";
		}
		currNode = GenerateElement("TargetNode", papername+targetnode);
		root.add(currNode);
		
		currNode = GenerateElement("PublishState", m_param.getPublishState());
		root.add(currNode);
		
		currNode = GenerateElement("ObjectType", "1");
		root.add(currNode);
		
		currNode = GenerateElement("Action", "1");
		root.add(currNode);
		

		return root;
	}

	/**
	 * Builds the Article element with children in the order they are appended. Optional CNML
	 * fields that are missing fall back to empty text, 0 or fixed defaults.
	 */
	Element CreatePage(Document srcDoc, String srcFile, CNML cnml1, String PageDate) {
		Item item = cnml1.getItems().getItem(0);
		Element element = GenerateElement("Article", null);
		
		
		element.addElement("DocID").addCDATA("-1");
		
		element.addElement("Introtitle").addCDATA("");
		element.addElement("Subtitle").addCDATA("");
		Abstract abs = item.getMetaInfo().getDescriptionMetaGroup().getAbstract(0);
		if(abs!=null){
			element.addElement("Abstract").addCDATA(abs.getText());
		}else{
			element.addElement("Abstract").addCDATA("");
		}

		element.addElement("Attr").addCDATA("63");
		String wordCount=null;

		// Word count comes from the first content item's metadata and is "0" when it is absent or
		// cannot be read.
		try{
			WordCount wc = item.getContents().getContentItem(0).getMetaInfo().getCharacteristicMetaGroup().getWordCount();
			if(wc !=null){
				wordCount = wc.getText();
			}
			if(wordCount==null){
				wordCount = "0";
			}
		}catch (Exception e) {
			log.info("读取文件字数出错");
			wordCount = "0";
		}
		element.addElement("WordCount").addCDATA(wordCount);
		
		
		element.addElement("Importance").addCDATA("");
		Keywords ks = item.getMetaInfo().getDescriptionMetaGroup().getKeywords();
		StringBuffer keyword = new StringBuffer("");
		// Keywords are joined with semicolons and no trailing one, so [a, b, c] gives a;b;c; with
		// no Keywords the text is empty.
		if (ks != null) {
			List keywords = ks.getKeywordTextList();
			for (int i = 0; i < keywords.size(); i++) {
				if((i+1)==keywords.size()){
					keyword.append(keywords.get(i));
				}else{
					keyword.append(keywords.get(i)).append(";");
				}
			}
		}
		element.addElement("keyword").addCDATA(keyword.toString());

		element.addElement("piccount").addCDATA("0");

		// Nsdate is the transfer time cut to yyyy-MM-dd HH:mm:ss (characters 0–9 and 11–18,
		// skipping the separator at 10) and shifted by getCorrectTransferTime. If that text is
		// missing or too short, the normalized page date is used instead.
		try {
			String pd = cnml1.getEnvelop().getTransferTime().getText();
			element.addElement("Nsdate").addCDATA(getCorrectTransferTime(pd.substring(0, 10)+" "+pd.substring(11, 19)));
		} catch (Exception e) {
			element.addElement("Nsdate").addCDATA(PageDate);
		}
		
		String source = null;
		try{
			source = cnml1.getEnvelop().getSentFrom().getNameTopic(0).getName(0).getText();
		} catch(Exception e){
			source = "新华社";
		}

		element.addElement("Source").addCDATA(source);


		String typetitle =null;
		try{
			typetitle =item.getMetaInfo().getDescriptionMetaGroup().getCreators().getCreator(0).getName(0).getFullNameText(0);
		}catch (Exception e) {
			typetitle = ""; 
			log.info("作者为空");
		}
		if (typetitle == null) {
			typetitle = "";
		}
		element.addElement("Author").addCDATA(typetitle);

		String title = null;
		try{
			title = item.getMetaInfo().getDescriptionMetaGroup().getTitles().getHeadLine(0).getText();
		}catch (Exception e) {
			title = "";
			log.info("标题为空");
		}
		if(title==null){
			title = "";
		}
		element.addElement("Title").addCDATA(title);

		element.addElement("NodePath").addCDATA("");

		String Url = "";
		element.addElement("Url").addCDATA(Url);

		element.addElement("hasTitlePic").addText("0");

		element.addElement("SourceUrl").addText("");

		Element attachement_element = GenerateElement("Attachement", null);
		
		String content = "";
		String imgname = "";

		// Walks all content items. The first non-empty data text of any item becomes the body.
		// Items whose type is not 1 and that carry an href also add a file entry, using the href
		// as both filename and path.
		List cilist = null;
		try{
			cilist = item.getContents().getContentItemList();
		}catch (Exception e) {
			cilist = new ArrayList();
		}
		for (int i = 0; i < cilist.size(); i++) {
			ContentItem ci = ((ContentItem) cilist.get(i));
			
			int contenttype = ci.getType();
			if(contenttype!=1){
				imgname = ci.getHrefAttr();
				DataContent o = ci.getDataContent();
				if(o !=null&& ("".equals(content) ||content==null)){
					if(o.getText()!=null && !"".equals(o.getText())){
						content = o.getText();
					}
				}
				if (!(imgname == null || imgname.equals(""))) {
					Element file_element = GenerateElement("file", null);
					file_element.addElement("filename").addCDATA(imgname);
					file_element.addElement("FilePath").addCDATA(imgname);
					attachement_element.add(file_element);
				}
			}else{
				DataContent o = ci.getDataContent();
				if(o !=null&& ("".equals(content) ||content==null)){
					if(o.getText()!=null && !"".equals(o.getText())){
						content = o.getText();
					}
				}
			}
		}
		if(content==null){
			content = "";
		}else{
			// Each newline becomes a paragraph break, so "a\nb" gives "<p>a</p><p>b</p>"; an empty
			// body gives "<p></p>".
			content = "<p>"+content.replaceAll("\n", "</p><p>")+"</p>";
		}
		element.addElement("Content").addCDATA(content);

		// Takes the part of the path after the last forward slash and removes .cnmlf, so
		// /in/a.cnmlf gives a.
		element.addElement("JabbarMark").addCDATA(srcFile.substring(srcFile.lastIndexOf("/")+1).replaceAll(".cnmlf", ""));
		
		element.addElement("ExpirationTime").addCDATA("");
		element.addElement("IsTop").addCDATA("");
		
		element.add(attachement_element);
		
		return element;
	}

	

	/**
	 * Reads the whole file and returns it as MIME Base64, which breaks lines every 76 characters.
	 */
	public String readImg2base64(String imgPath){
		String str="";
		File f = new File(imgPath);	
		byte[] b = getBytesFromFile(f);
		Base64.Encoder encoder = Base64.getMimeEncoder();
		str = encoder.encodeToString(b);
		return str;
	}
	  /**
	   * Reads the file in 1000-byte chunks into memory; returns null for a null file or when
	   * reading throws an IOException.
	   */
	  public byte[] getBytesFromFile(File f) {
			if (f == null) {
	            return null;
	        }
	        try {
	            FileInputStream stream = new FileInputStream(f);
	            ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
	            byte[] b = new byte[1000];
	            int n;
	            while ((n = stream.read(b)) != -1)
	                out.write(b, 0, n);
	            stream.close();
	            out.close();
	            return out.toByteArray();
	        } catch (IOException e) {
	        }
	        return null;
	    }



	/**
	 * Expects "yyyy-MM-dd HH:mm:ss" and adds eight hours, carrying into the next day, month and
	 * year: "2009-03-31 18:30:00" gives "2009-04-01 02:30:00".
	 */
	public String getCorrectTransferTime(String nowTransferTime) {
		String hh = nowTransferTime.substring(11, 13);
		LocalDate day = LocalDate.parse(nowTransferTime.substring(0, 10));
		int h = StringValueUtils.getInt(hh)+8;
		if(h>=24){
			h=h-24;
			day = day.plusDays(1);
		}
		// Hours below ten are zero-padded, so 2 becomes "02".
		if(h<10){
			hh = "0"+h;
		}else{
			hh = String.valueOf(h);
		}
		// substring(13) keeps the minutes and seconds with their leading colon, and LocalDate
		// prints as yyyy-MM-dd.
		return day+" "+hh+nowTransferTime.substring(13);
	}
	
	
	/**
	 * True when a flag file exists at the path built by getFlagFilepath.
	 */
	public static boolean isTransOK(String xmlfile){
		return new File(getFlagFilepath(xmlfile)).exists();
	}
	
	/**
	 * Appends _name to the name of the file's grandparent directory inside the absolute path, so
	 * /data/news/in/a.xml gives /data/news_name/in/a.xml. String.replace changes every occurrence
	 * of that name anywhere in the path.
	 */
	private static String getFlagFilepath(String xmlfile){
		File xmlFile = new File(xmlfile);
		String typename = xmlFile.getParentFile().getParentFile().getName();
		String typeflag = typename+"_name";
		return xmlFile.getAbsolutePath().replace(typename, typeflag);
	}
	
	/**
	 * Deletes xmlFile through FileUtils and moves xmlFile.cnmlf into its place. A failed move is
	 * only logged, and true is returned either way.
	 */
	public boolean finish(ConfigParam param, String xmlFile) {
		FileUtils.deleteFile(xmlFile);
		try{
			FileUtils.move(xmlFile+".cnmlf", xmlFile);
		}catch (Exception e) {
			log.warn(xmlFile+".cnmlf"+"---"+xmlFile,e);
		}
		return true;
	}
}
