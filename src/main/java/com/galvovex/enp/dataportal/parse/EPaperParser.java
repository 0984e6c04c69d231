/*
 * Reads an XML package file into an EnpModel. parse builds a DOM with external entities and
 * external DTD loading turned off, and may delete the source file depending on the configured
 * source system. It then fills an Operation from the Package element, a PageInfo from the Page
 * element, and one Article for each top-level Article element. Picture elements become Attachment
 * objects plus HTML img paragraphs placed before the article text, and for some source systems the
 * picture files are copied under new names beside the XML. parse stores the file path and config
 * in instance fields that later helpers read, so one instance only holds the state of its latest
 * call.
 */
package com.galvovex.enp.dataportal.parse;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.model.ExtraField;
import com.galvovex.enp.dataportal.model.Operation;
import com.galvovex.enp.dataportal.model.PageInfo;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.StringUtils;
import com.galvovex.enp.dataportal.util.StringValueUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeUtility;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * <p>Description: </p> parse the xml data to java object
 *
 */
public class EPaperParser implements Parser {
	//日志记录器
	private Log log = LogFactory.getLog(EPaperParser.class);
	
	/**
	 * Config from the latest parse call; setPageInfo reads the CMS data directory from here, so
	 * parse must set it first.
	 */
	private ConfigParam param;
	
	/**
	 * Full path of the XML being parsed; changeFileName takes everything before the last '/' as
	 * the folder where attachment files are found and copied.
	 */
	private String XML_FILE="";

	/**
	 * Adds one ExtraField for each element whose FieldName has non-blank text; unnamed entries are
	 * skipped, and a missing Value becomes "" because elementTextTrim returns "" for absent
	 * children.
	 */
	private void setExtraFields(Article article,NodeList nodeList){
		ExtraField ef=null;
		Element node=null;
		int j = nodeList.getLength();
		for (int i = 0; i < j; i++) {
			 node = (Element) nodeList.item(i);
			 String name=elementTextTrim(node,"FieldName");
			 String value=elementTextTrim(node,"Value");
			 if(name != null && name.trim().length() > 0){
				 ef = new ExtraField(name, value);
				 article.addExtraField(ef);
			 }
		}
	}
	
	//同步块
	private EnpModel setArticle(List artList,EnpModel enp,ConfigParam param) throws Exception{
		// Builds an Article from each element in artList and adds it to enp, holding the lock on
		// param for the whole loop.
		synchronized(param){
			Article article=null;
			Element art=null;
			Operation oper=enp.getOperation();
			// Any article type other than 1, 2 or 3 means no articles are read, so enp comes back
			// with only version, operation and page filled.
			if(oper.getArticleType()!=2 && oper.getArticleType()!=1 && oper.getArticleType()!=3){
				return enp;
			}
			
			int j = artList.size();
			for (int i = 0; i < j; i++) {
				article = new Article();
				art = (Element) artList.get(i);
				// For CAIBIAN sources, items whose trimmed Content is 50 characters or fewer are
				// skipped: a 50-character body is dropped and a 51-character one is kept.
				if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN
						&& elementTextTrim(art, "Content").length() <= 50){
					log.info("内容长度小于50不作为稿件："+elementTextTrim(art, "Content"));
					//“掌报”进来的数据内容过短时不再作为稿件处理
					continue;
				}
				// For upload sources, a missing or empty DocID throws and aborts the whole parse;
				// other sources fall back to DocID "0".
				if((this.getSubNode(art,"DocID")==null || "".equals(elementTextTrim(art,"DocID")))&& param.getSourceSys()==Constants.SOURCE_SYSTEM_UPLOAD){
					throw(new Exception("稿件没有ID"));
				}
				if((this.getSubNode(art,"DocID")==null || "".equals(elementTextTrim(art,"DocID")))){
					article.setDocID("0");
				}else{
					article.setDocID(elementTextTrim(art,"DocID"));
				}
				article.setIntroTitle(elementTextTrim(art,"Introtitle"));
				article.setSubTitle(elementTextTrim(art,"Subtitle"));
				article.setAbstrt(elementTextTrim(art,"Abstract"));
				article.setAttr(elementTextTrim(art,"Attr"));
				article.setCaption(elementTextTrim(art,"caption"));
				if(this.getSubNode(art,"WordCount")==null || "".equals(elementTextTrim(art,"WordCount"))){
					
				}else{
					article.setWordCount(StringValueUtils.getInt(elementTextTrim(art,"WordCount"),0));
				}
				if(this.getSubNode(art,"Importance")==null || "".equals(elementTextTrim(art,"Importance"))){
					
				}else{
					article.setImportance(elementTextTrim(art,"Importance"));
				}
				// Unlike the other optional fields, keyword is set whenever the element exists, so
				// an empty keyword element still yields "".
				if(this.getSubNode(art,"keyword")==null){
						
				}else{
					article.setKeyword(elementTextTrim(art,"keyword"));
				}
				// The emptiness test uses the untrimmed first text node, so whitespace-only text
				// passes the test and is then trimmed to "" before conversion.
				if(this.getSubNode(art,"piccount")==null || "".equals(this.elementText(art,"piccount"))){
			
				}else{
					article.setPicCount(StringValueUtils.getInt(elementTextTrim(art,"piccount"),0));
				}
				
				Date nsDate = null;
				String nsDateStr = elementTextTrim(art,"Nsdate");
				// If StringUtils.parseDate throws ParseException, the current date and time are
				// used instead.
				try{
					nsDate = StringUtils.parseDate(nsDateStr);
				}catch(ParseException e){
					nsDate = new Date();
					log.error(e.getMessage());
				}
				//日期没有时分秒时，默认使用当前的时分秒
				Calendar c = Calendar.getInstance();
				c.setTime(nsDate);
				// A value at exactly 00:00:00 is treated as having no time part and gets the
				// current hour, minute and second on the same day.
				if(c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0){
					Calendar now = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
					c.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
					c.set(Calendar.SECOND, now.get(Calendar.SECOND));
					nsDate = c.getTime();
				}
				try{
					// Reformatting gives NsDate one fixed pattern whatever the input format was;
					// if formatting throws, the raw input string is kept.
					nsDateStr = DateFormatUtils.format(nsDate, "yyyy-MM-dd HH:mm:ss");
				}catch(Exception e){
					
				}
				log.info("NsDate = " + nsDateStr);
				article.setNsDate(nsDateStr);
				
				article.setSource(elementTextTrim(art,"Source"));
				article.setAuthor(elementTextTrim(art,"Author"));
				log.info("*-*-*->找到稿件:"+elementTextTrim(art, "Title"));
				article.setTitle(elementTextTrim(art, "Title"));
				article.setUrl(elementTextTrim(art, "Url"));
				article.setIstop(StringValueUtils.getInt(elementTextTrim(art, "istop"),0));
				article.setContent(elementTextTrim(art, "Content"));
				// Publish state comes from the config rather than the XML, with 2 given as the
				// fallback.
				article.setPublishstate(StringValueUtils.getInt(param.getPublishState(),2));
				//添加稿件分栏投影图位置
				article.setPageImgPoly(getPolyArray(art));
				// getElementsByTagName matches ExtraField elements at any depth under the article,
				// not only direct children.
				NodeList extraFieldList=art.getElementsByTagName("ExtraField");
				setExtraFields(article,extraFieldList);
				article.setSourceUrl(elementTextTrim(art, "SourceUrl"));
				Set attachments=new HashSet();
				System.out.println("(()()()()()(())(()()(");
				// Returns picture HTML followed by the Content set above, so images appear before
				// the text.
				String temp_Content=getPicDisplayStr(art,article,attachments,param,enp);
				// For ADEXP sources the picture HTML is discarded and Content stays plain text,
				// but attachments are still collected.
				if(param.getSourceSys() != Constants.SOURCE_SYSTEM_ADEXP) {
					article.setContent(temp_Content);
				}
				// Because attachments is a HashSet, Attachment objects that are equal by their
				// equals method collapse into one, and insertion order is not kept.
				article.setAttachments(attachments);
				enp.addArticle(article);
				log.info("稿件:"+article.getTitle()+" parse完毕!共有附件:"+attachments.size());
				log.info("--------------------------------------------------------------");
			}
			return enp;
		}
	}
	
	/**
	 * Concatenates the HTML for the article's own DraftPic images, then the HTML for each
	 * Attachement element in document order, then the article's current content.
	 * getElementsByTagName searches all descendants of the article.
	 */
	private String  getPicDisplayStr(Element art, Article article, Set attachments, ConfigParam param, EnpModel enp) {
		NodeList attList=art.getElementsByTagName("Attachement");
		
	
		String temp_Content="";
		
		//先处理draf部分图片信息
		temp_Content+=getPicStr(art,article,attachments,false,param,enp);
		
		//获取所有附属图片	
		int bb=attList.getLength();		
		Element attNode;
		for(int aa=0;aa<bb;aa++){
			attNode=(Element)attList.item(aa);
			temp_Content+=getPicStr(attNode,article,attachments,true,param,enp);
			
		}
		temp_Content+=article.getContent();
		return temp_Content;
	}
	
	/**
	 * Returns an HTML fragment and adds one Attachment for each picture under attNode, or "" for a
	 * null node. With isAtt true it first handles the direct file children and appends the node's
	 * polygon; in both modes it then handles the DraftPic filename entries.
	 */
	private String getPicStr(Element attNode,  Article article, Set attachments,boolean isAtt,ConfigParam param,EnpModel enp) {
		String temp_Content="";
		List files=null;
		if (attNode != null) {
			// 前面是附属图片情况
			if (isAtt) {
				article.appendPoly(getPolyArray(attNode));
				files = getSubNodeListByName(attNode,"file");
				Element file = null;
				String filename = "";
				Attachment attach = null;
				// filename is the first text node taken untrimmed, while caption is the trimmed
				// concatenation of all text nodes.
				for (int k = 0; k < files.size(); k++) {
					file = (Element) files.get(k);
					filename = elementText(file, "filename");
					log.info("@-@-@->找到稿件附图,稿件为:"+article.getTitle()+",图片为:"+filename);
					//如果是电子报，修改填入项目的图片名
					if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CHANGE || param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT || param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN){
						filename = changeFileName(filename,enp.getPage());
						log.info("$-$-$->电子报附件,需要改名为:"+filename);
					}
					attach = new Attachment();
					if(param.getSourceSys() == Constants.SOURCE_SYSTEM_DN){
						String filecode = elementText(file, "filecode");
						attach.setFilecode(filecode);
						log.info("debug for testuser==>>增加稿件内容:"+filename);
					}
					String caption = this.elementTextTrim(file, "caption");
					attach.setFileName(filename);
					// The caption is stored only when non-blank; the HTML below uses the same
					// variable, which is "" when the caption element is absent.
					if (this.getSubNode(file, "caption") == null
							|| "".equals(this.elementTextTrim(file, "caption"))) {

					} else {
						attach.setCaption(caption);
					}
					// Each file yields a centred image paragraph and, when a caption exists, a
					// left-aligned caption paragraph, e.g. <p align=center><img border=0
					// src="a.jpg"/></p><p align=left>Cap</p>.
					temp_Content += "<p align=center><img border=0 src=\""
							+ filename + "\"/>";
					if (caption.trim().length() > 0) {
						temp_Content += "</p><p align=left>" + caption;
					}
					temp_Content += "</p>";
					attachments.add(attach);
				}
			}
			
			// 再处理draf部分图片信息
			if (this.getSubNode(attNode, "DraftPic") != null) {
				files = getSubNodeListByName(this.getSubNode(attNode,"DraftPic"),"filename");
				String filename = "";
				Attachment attach = null;
				for (int k = 0; k < files.size(); k++) {
					filename = ((Element) files.get(k)).getTextContent();
					if (filename.toLowerCase().endsWith("jpg")
							|| filename.toLowerCase().endsWith("gif")
							|| filename.toLowerCase().endsWith("jpeg")) {

						if (isAtt) {
							log.info("&-&-&->找到稿件附图,稿件为:"+article.getSubTitle()+",图片为:"+filename);
							//如果是电子报，修改填入项目的图片名
							if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CHANGE || param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT || param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN){
								filename = changeFileName(filename,enp.getPage());
								log.info("$-$-$->电子报附件,需要改名为:"+filename);
							}
							// In attachment mode the node's polygon is appended again for each
							// qualifying DraftPic image, on top of the append made when attachment
							// mode starts.
							article.appendPoly(getPolyArray(attNode));
						} else {
							log.info("&-&-&->找到图片稿件,图片为:"+filename);
							//如果是电子报，修改填入项目的图片名
							if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CHANGE || param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT || param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN){
								filename = changeFileName(filename,enp.getPage());
								log.info("$-$-$->电子报附件,需要改名为:"+filename);
							}
						}

						attach = new Attachment();
						// The caption comes from attNode's own caption child, so every DraftPic
						// image under one node shares it.
						String caption = this.elementTextTrim(attNode, "caption");
						attach.setFileName(filename);
						if (!"".equals(caption)) {
							attach.setCaption(caption);
						}

						String imgsrcStr = "";
						// elementInt returns -1 for a missing or non-numeric size, and explicit
						// height and width are written only when both are positive; the raw values
						// are still stored on the Attachment.
						int height = this.elementInt(attNode, "Draft/Height");
						int width = this.elementInt(attNode, "Draft/Width");
						if (height > 0 && width > 0) {
							imgsrcStr = "<img title=" + caption
									+ " alt=" + caption
									+ " border=0 src=\"" + filename
									+ "\" height=\"" + height + "\" width=\""
									+ width + "\"/>";
						} else {
							imgsrcStr = "<img title=" + caption + "  alt="
									+ caption + " border=0 src=\"" + filename
									+ "\" />";
						}
						attach.setHeight(height);
						attach.setWidth(width);

						// Unlike captions on file entries, DraftPic captions go into a centred
						// paragraph.
						temp_Content += "<p align=center>" + imgsrcStr;
						if (caption.trim().length() > 0) {

							temp_Content += "</p><p align=center>" + caption;
						}
						temp_Content += "</p>";
						attachments.add(attach);
					}
				}

			}
		} 
		
		return temp_Content;
	
	
	}

	
	/**
	 * 改文件名
	 * @param filename
	 * @param page
	 * @return
	 */
	private String changeFileName(String filename, PageInfo page){
		// Copies the file into a new file in the XML's folder and returns the new name. The
		// original name is returned unchanged when it already contains "_change_" after its first
		// character, or when either path would resolve outside that folder. A name beginning with
		// "_change_" at index 0 is still renamed. A failed copy is only printed, and the new name
		// is returned anyway.
		String sResult=filename;
		String destfile="";
		//如果已经改过名字了，就不再处理
		if(filename.indexOf("_change_")>0)return sResult;
		//新文件：版号+时间戳+_change_+文件名
		if(page!=null){
			// The page number is joined to the millisecond clock with no separator: page "A03" at
			// clock value 123 turns "p.jpg" into "A03123_change_p.jpg".
			destfile=page.getPageNo()+System.currentTimeMillis()+"_change_"+filename;
		}else{
			destfile=System.currentTimeMillis()+"_change_"+filename;
		}
		//复制当前文件生成新文件，旧文件保留
		String xmlpath=this.XML_FILE.substring(0, XML_FILE.lastIndexOf("/"));
		String wholeSrc=xmlpath+"/"+filename;
		String wholeDest=xmlpath+"/"+destfile;
		// Both paths are canonicalised and must stay under the XML folder, so a name like
		// "../x.jpg" is refused and returned as given.
		if(!isInsideDir(xmlpath+"/",wholeSrc) || !isInsideDir(xmlpath+"/",wholeDest)){
			log.error("附件文件名超出XML所在目录:"+filename);
			return sResult;
		}
		try {
			//复制文件
			FileUtils.copy(wholeSrc, wholeDest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return destfile;
	}
	
	/**
	 * Compares canonical paths. Adding the trailing separator keeps a sibling folder such as
	 * /data2 from matching a base of /data. Returns false when canonicalisation throws.
	 */
	private boolean isInsideDir(String dir, String path){
		try {
			String base=new File(dir).getCanonicalPath();
			String target=new File(path).getCanonicalPath();
			if(!base.endsWith(File.separator)){
				base=base+File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	//获取附图形状区域
	private float[][] getPolyArray(Element art){
		//获取PageImgPoly节点
		Element PageImgPoly=this.getSubNode(art,"PageImgPoly");
		
		// Returns an empty array when there is no direct PageImgPoly child or it contains no Point
		// descendants.
		if(PageImgPoly==null){
			return new float[0][0];
		}
		
		NodeList pointList=PageImgPoly.getElementsByTagName("Point");
		if(pointList==null || pointList.getLength()<1){
			return new float[0][0];
		}
		// Each Point holds "x,y" percentages with an optional '%'; dividing by 100 turns "25%,50%"
		// into {0.25, 0.5}.
		float[][] postionArray=new float[pointList.getLength()][2];
		String pointStr;
		String[] aPoint;
		Element tempPoint;
		int jj=pointList.getLength();
		for(int ii=0;ii<jj;ii++){
			tempPoint=(Element)pointList.item(ii);
			// An empty subName makes elementTextTrim read the Point element's own text.
			pointStr=this.elementTextTrim(tempPoint,"");
			aPoint=pointStr.split(",");
			postionArray[ii][0]=StringValueUtils.getFloat(aPoint[0].replaceAll("%", ""),0.0f)/100;
			postionArray[ii][1]=StringValueUtils.getFloat(aPoint[1].replaceAll("%", ""),0.0f)/100;
		}
		
		return postionArray;		
	}
	
	/**
	 * Builds a PageInfo from the Page element and sets it on enp, reading the data directory from
	 * the param field.
	 */
	private EnpModel setPageInfo(Element pageNode,EnpModel enp){
		PageInfo page=new PageInfo();
		
		page.setPaperName(elementTextTrim(pageNode,"PaperName"));
		page.setPageNo(elementTextTrim(pageNode,"PageNo"));
		page.setPageName(elementTextTrim(pageNode,"PageName"));
		page.setSerialNo(elementTextTrim(pageNode,"SerialNo"));
		page.setPageDate(elementTextTrim(pageNode,"PageDate"));
		page.setPeriodTotal(elementTextTrim(pageNode,"PeriodTotal"));
		page.setPeriodName(elementTextTrim(pageNode,"PeriodName"));
		// EditionCount becomes -1 when it is missing or non-numeric.
		page.setEditionCount(elementInt(pageNode,"EditionCount"));
		
		String pageImgName="";
		pageImgName=elementTextTrim(pageNode,"PageImage/FileName");
		// Turns a file path into a web path: removes the CMS data directory, turns backslashes
		// into '/', and prefixes "/data". With data dir "C:\cms", "C:\cms\img\p1.jpg" becomes
		// "/data/img/p1.jpg"; a missing element gives just "/data".
		pageImgName = "/data" + pageImgName.replace(param.getCMSDataDir(), "").replaceAll("\\\\","/");
		page.setPageImgLink(pageImgName);
		
		int hegiht=0;
		// Height and width are set only when they parse as integers; otherwise PageInfo keeps
		// whatever it already holds.
		try{
			hegiht=Integer.parseInt(elementTextTrim(pageNode,"PageImage/Height"));
			page.setPageImgHeight(hegiht);
		}catch(Exception e){
			
		}
		int width=0;
		try{
			width=Integer.parseInt(elementTextTrim(pageNode,"PageImage/Width"));
			page.setPageImgWidth(width);
		}catch(Exception e){
			
		}
		String CEBName="";
		CEBName=elementTextTrim(pageNode,"CEB/FileName");
		CEBName = "/data" + CEBName.replace(param.getCMSDataDir(), "").replaceAll("\\\\", "/");
		page.setCebUrl(CEBName);
		String PDFName="";
		PDFName=elementTextTrim(pageNode,"PDF/FileName");
		PDFName = "/data" + PDFName.replace(param.getCMSDataDir(), "").replaceAll("\\\\", "/");
		page.setPdfLink(PDFName);
		enp.setPage(page);
		return enp;
	}
	
	
	/**
	 * Resolves subName, which may be a '/' path, unless it is blank, then joins every child node's
	 * value after trimming each one. Returns "" when the node is missing or has no children. Text
	 * "A " followed by CDATA " B" gives "AB", so spaces at node boundaries are lost.
	 */
	private String elementTextTrim(Element element,String subName){
		Element subnode=element;
		if(subName!=null && subName.trim().length()>0){
			subnode=this.getSubNode(element,subName);
		}
		
		if(subnode==null || subnode.getChildNodes()==null || subnode.getChildNodes().getLength()<1){
			return "";
		}
		//节点中可能包含多个Node内容，需全部连接
		NodeList tt=subnode.getChildNodes();
		String sContent="";
		int j=tt.getLength();
		for(int i=0;i<j;i++){
			sContent+=tt.item(i).getNodeValue().trim();
		}
		return sContent;
	}
	
	/**
	 * -1 is the result for missing or non-numeric text; callers treat non-positive sizes as
	 * absent.
	 */
	private int elementInt(Element element,String subName){
		int iResult=-1;
		String text=elementTextTrim(element,subName);
		
		try{
			iResult=Integer.parseInt(text);
		}catch(Exception e){
			
		}
		
		return iResult;
	}
	
	/**
	 * Returns only the first child node's value, untrimmed, and ignores any later text or CDATA
	 * nodes.
	 */
	private String elementText(Element element,String subName){
		Element subnode=this.getSubNode(element,subName);
		
		if(subnode==null || subnode.getChildNodes()==null || subnode.getChildNodes().getLength()<1){
			return "";
		}
		return subnode.getChildNodes().item(0).getNodeValue();
	}
	
	/**
	 * Each '/'-separated step picks the first direct child with that name, so "PageImage/FileName"
	 * means Page's first PageImage and then that element's first FileName; once a step finds
	 * nothing, the result stays null.
	 */
	private Element getSubNode(Element element,String subName){
		if(subName.indexOf("/")<0){
			return getSubNodeByName(element,subName);
		}
		
		String[] nodeArray=subName.split("/");
		Element currNode=element;
		for(int i=0;i<nodeArray.length;i++){
			if(currNode!=null){
				currNode=getSubNodeByName(currNode,nodeArray[i]);
			}
		}
		return currNode;
	}
	
	/**
	 * Decodes MIME encoded-word text and writes it to filename; any exception is swallowed,
	 * leaving nothing written and nothing reported.
	 */
	private void decodeFile(String filename,String content){
		String decodeContent=null;
		try {
			decodeContent = MimeUtility.decodeText(content);
			FileUtils.writeStringToFile(filename, decodeContent);
		} catch (Exception e) {
			//do nothing
		}
	}
	
	/**
	 * Matches direct children only, by exact and case-sensitive node name. Returns an empty list
	 * rather than null when nothing matches. Runtime errors are rethrown with the tag name added.
	 */
	private List getSubNodeListByName(final Element node, final String subnodename){
		List lResult=null;
		NodeList templist=null;
		try{
			lResult=new ArrayList();
			templist=node.getChildNodes();
			int j=templist.getLength();
			for(int i=0;i<j;i++){
				if(templist.item(i).getNodeName().equals(subnodename)){
					lResult.add(templist.item(i));
				}
			}
		}catch(RuntimeException e){
			e.printStackTrace();
			throw new RuntimeException("解析"+subnodename+"出现异常",e);
		}
		templist=null;
		return lResult;
	}
	
	private Element getSubNodeByName(final Element node, final String subnodename)
	{
		List templist=this.getSubNodeListByName(node,subnodename);
		if(templist.size()>0){
			return (Element) (templist.get(0));
		}
		return null;
	}
	
	
	/**
	 * parse given xml file to java object model 
	 * 
	 * @param xmlFile: the xml file to parse
	 * @return instance of EnpModel class(java object model)
	 * @throws Exception
	 */
	public Object parse(String xmlFile,ConfigParam param,String dateStr) throws Exception{
		// These fields must be set before any helper runs, because changeFileName and setPageInfo
		// read them.
		XML_FILE=xmlFile;
		this.param=param;
		EnpModel enp=new EnpModel();
		// Keeps only the part after the last '/'; a path with no '/' is kept whole, since
		// lastIndexOf returns -1.
		enp.setXmlFile(xmlFile.substring(xmlFile.lastIndexOf("/")+1));
		
		DocumentBuilderFactory factory = null;
		
		FileInputStream fis = null;
		InputStreamReader isreader = null; 
		try {
			// Xerces is loaded by class name, so it must be on the classpath. Without it,
			// ClassNotFoundException aborts the parse.
			factory = (DocumentBuilderFactory) Class.forName(
					"org.apache.xerces.jaxp.DocumentBuilderFactoryImpl")
					.newInstance();
			// 不加载外部实体和外部DTD
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			fis = new FileInputStream(xmlFile);
			//!!!!!!!!!!!!!!!!根据不同项目处理!!!!!!!!!!!!!!!!
			Document doc = builder.parse(fis);
			// FIT and CHANGE sources delete the XML right after it is parsed into memory, and
			// CAIBIAN does so unless configured to keep work files. The deletion comes before the
			// rest of the processing.
			if(param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT || param.getSourceSys()==Constants.SOURCE_SYSTEM_CHANGE){
				new File(xmlFile).delete();
			}
			//掌上报按配置决定是否保留XML
			if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN){
				if(!param.getIsReserveWorkDirFiles()){
					new File(xmlFile).delete();
				}
			}
			
			Element root=null;
			//获取根节点
			NodeList childlist = doc.getChildNodes();
			int i;
			// Takes the first Element child of the document, skipping comments and processing
			// instructions.
			for (i = 0; i < childlist.getLength(); i++) {
				if (childlist.item(i) instanceof Element) {
					root = (Element) childlist.item(i);
					break;
				}
			}
			
			//获取版本
			enp.setVersion(elementText(root,"Version"));
			
			//获取操作节点
			Operation oper=new Operation();
			Element pkg = getSubNode(root,"Package");
			
			if(this.getSubNode(pkg,"SourceSystem")==null){
				
			}else{
				oper.setSourceSystem(elementText(pkg,"SourceSystem"));
			}
			
			// ArticleType defaults to ENPXML_ARTICLETYPE_GENERAL when it is missing or blank;
			// non-numeric text becomes -1, which setArticle treats as a type that has no articles.
			if(this.getSubNode(pkg,"ArticleType")==null || "".equals(elementTextTrim(pkg,"ArticleType"))){
				oper.setArticleType(Constants.ENPXML_ARTICLETYPE_GENERAL);
			}else{
				oper.setArticleType(elementInt(pkg,"ArticleType"));	
			}
			
			if(this.getSubNode(pkg,"TargetNode")==null){
			
			}else{
				oper.setTargetNode(elementTextTrim(pkg,"TargetNode"));
			}
			
			if(this.getSubNode(pkg,"ObjectType")==null || "".equals(elementTextTrim(pkg,"ObjectType"))){
			
			}else{
				oper.setObjType(elementInt(pkg,"ObjectType"));
			}
			
			// Action defaults to 1 when it is missing or blank.
			if(this.getSubNode(pkg,"Action")==null || "".equals(elementTextTrim(pkg,"Action"))){
				oper.setAction(1);
			}else{
				oper.setAction(elementInt(pkg,"Action"));
				System.out.println(oper.getAction());
				
			}
			
			if(this.getSubNode(pkg,"TargetNodeId")==null || "".equals(elementTextTrim(pkg,"TargetNodeId"))){
				// A missing TargetNodeId leaves the Action read above as it is.
			}else{
				oper.setTargetNodeId(elementInt(pkg,"TargetNodeId"));
			}
			
			if(this.getSubNode(pkg,"UserName")==null){
				
			}else{
				oper.setUserName(elementTextTrim(pkg,"UserName"));
			}
			if(this.getSubNode(pkg,"TargetLib")==null){
				
			}else{
				oper.setLibType(elementTextTrim(pkg,"TargetLib"));
			}
			
			enp.setOperation(oper);
			
			//获取板面信息节点
			Element pageInfo = getSubNode(root,"Page");
			// Page is optional; changeFileName copes with a null page by using only the clock
			// prefix.
			if (pageInfo != null) {
				enp = setPageInfo(pageInfo,enp);
			}
			
			//获取文章节点
			List artList = getSubNodeListByName(root,"Article");
			enp = setArticle(artList,enp,param);
		} catch (Exception ex) {
			// Exceptions are printed and rethrown unchanged; the finally block still closes the
			// input stream.
			ex.printStackTrace();
			throw ex;
		} finally{
			try{
				if(fis!=null){
					fis.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			try{
				if(isreader!=null){
					isreader.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return enp;
	}
}
