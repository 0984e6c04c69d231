/*
 * Reads one package XML file into an EnpModel. parse loads the DOM, fills an Operation from the
 * Package element and an optional PageInfo from the Page element, then passes the Article children
 * to setArticle. For each article, setArticle copies the text fields, extra fields and page
 * polygon, and getPicDisplayStr with getPicStr turns inline and attached images into Attachment
 * objects. Every lookup goes through getSubNode and the elementText helpers, which follow direct
 * children only. parse stores the file path and configuration in fields before anything else,
 * because setPageInfo and changeFileName read them; changeFileName may rename image files next to
 * the XML file on disk.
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
import com.galvovex.enp.dataportal.util.StringValueUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeUtility;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 
 * <p>Description: 此类用来解析xml文件</p> 
 */
public class EnpXmlParser implements Parser {
	private Log log = LogFactory.getLog(EnpXmlParser.class);
    /**
     * Set by parse on each call; setPageInfo reads CMSDataDir from here, so it only works after
     * parse has assigned it.
     */
    private ConfigParam param;
    /**
     * Full path of the XML being parsed, set by parse; changeFileName takes its directory up to
     * the last "/".
     */
    private String XML_FILE = "";
	public EnpXmlParser() {
		super();
	}
	
	/**
	 * Pairs each ExtraField's FieldName and Value; getElementsByTagName matches descendants at any
	 * depth, not just direct children.
	 */
	private void setExtraFields(Article article, NodeList nodeList)
	{
		int j = nodeList.getLength();
		for(int i=0; i < j; ++i){
			Element node = (Element)nodeList.item(i);
			String name = elementTextTrim(node, "FieldName");
			String value = elementTextTrim(node, "Value");
			// Entries with a blank name are dropped, while an empty or missing Value is kept as
			// "".
			if(name != null && name.trim().length() > 0)
			{
				ExtraField ef = new ExtraField(name, value);
				article.addExtraField(ef);
			}
		}
	}
	/**
	 * Builds one Article per element in artList and adds it to enp in list order, returning the
	 * same enp.
	 */
	private EnpModel setArticle(List artList,EnpModel enp,
	        ConfigParam param) throws Exception {
        // Holds the lock on param for the whole loop, so parses that share one ConfigParam object
        // build their articles one at a time.
        synchronized(param){
            Operation oper   = enp.getOperation();
    		// Any other article type, including the -1 that elementInt gives for a non-numeric
    		// ArticleType, leaves enp without articles.
    		if(oper.getArticleType() == 1 || oper.getArticleType() == 2 || oper.getArticleType() == 3){
    		    Element       art      = null;
    	        int           j        = artList.size();
    	        for(int i=0; i < j; ++i){
    	            Article article = new Article();
    	            art = (Element)artList.get(i);
    	            // For source system 7, a Content of 50 characters or fewer skips this article;
    	            // the later ones are still read.
    	            if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN && elementTextTrim(art, "Content").length() <= 50){
    	                log.info("内容长度小于50不作为稿件：" + elementTextTrim(art, "Content"));
    	                continue;
    	            }
    	            //得到docid
    	            if((getSubNode(art, "DocID") == null || "".equals(elementTextTrim(art, "DocID")))
    	                    && param.getSourceSys()==Constants.SOURCE_SYSTEM_UPLOAD){ //当解析稿件时,如果没有docID则抛出异常
    	                // Aborts the whole parse for uploads; articles added earlier in this loop
    	                // stay in enp, but parse rethrows, so the caller never gets it.
    	                throw new Exception("稿件没有ID");
    	            }
    	            //看是否有存在节点,如果不存在赋值0
    	            if(getSubNode(art, "DocID") == null|| "".equals(elementTextTrim(art, "DocID"))){
    	               // Other source systems accept an article without an ID and mark it with
    	               // "0".
    	               article.setDocID("0");// if doc is null then set it equal '0'
    	            }else{
    	               article.setDocID(elementTextTrim(art, "DocID"));// if doc's not null set it's value
    	            }
                    article.setIntroTitle(elementTextTrim(art, "Introtitle")); //肩题
                    article.setSubTitle(elementTextTrim(art,"Subtitle")); //副标题
                    article.setAbstrt(elementTextTrim(art, "Abstract")); //摘要
                    article.setAttr(elementTextTrim(art, "Attr")); //体裁
                    if(getSubNode(art, "WordCount") !=null && !"".equals(elementTextTrim(art, "WordCount"))){
                        article.setWordCount(StringValueUtils.getInt(elementTextTrim(art, "WordCount"),0));//字数
                    }
                    if(getSubNode(art, "Importance") !=null && !"".equals(elementTextTrim(art, "Importance"))){
                        article.setImportance(elementTextTrim(art, "Importance"));//级别
                    }
                    if(getSubNode(art, "keyword") != null)
                        article.setKeyword(elementTextTrim(art, "keyword"));//关键字
                    if(getSubNode(art, "piccount") != null && !"".equals(elementText(art, "piccount"))){
                        article.setPicCount(StringValueUtils.getInt(elementTextTrim(art, "piccount"),0));//图片数
                    }
                    article.setNsDate(elementTextTrim(art, "Nsdate")); //写稿日期
                    article.setSource(elementTextTrim(art, "Source")); //来源
                    article.setAuthor(elementTextTrim(art, "Author")); //作者
                    log.info("*-*-*->找到稿件:"+elementTextTrim(art, "Title"));
                    article.setTitle(elementTextTrim(art, "Title")); //标题
                    article.setUrl(elementTextTrim(art, "Url")); //页内位置
                    article.setIstop(StringValueUtils.getInt(elementTextTrim(art, "istop"),1)); //头条标志 0:为头条。1或空：不是头条
                    article.setContent(elementTextTrim(art, "Content")); //正文
                    article.setPublishstate(StringValueUtils.getInt(param.getPublishState(),2));
                    article.setPageImgPoly( getPolyArray(art));
                    // 额外字段内容
        			NodeList extraFieldList = art.getElementsByTagName("ExtraField");
        			// Only tags named exactly "ExtraField" count; see setExtraFields.
        			setExtraFields(article, extraFieldList);
                    article.setSourceUrl(elementTextTrim(art, "SourceUrl"));
                    // getPicDisplayStr fills this set with the article's images and appends
                    // attachment polygons to the article.
                    Set attachments = new HashSet();
                    System.out.println("(()()()()()(())(()()(");
                    
                    //根据配置信息处理稿件中的附图
                    getPicDisplayStr(art, article, attachments, param, enp);
                    
                    if(param.getSourceSys() == Constants.SOURCE_SYSTEM_UPLOAD){
                    }
                    article.setAttachments(attachments);
                    enp.addArticle(article);
    		        log.info("稿件:"+article.getTitle()+" parse完毕!共有附件:"+attachments.size());
    		        log.info("--------------------------------------------------------------");
    	        }//for
    		}//if
        }
	    return enp;
	}
	
	/**
	 * 取得稿件的附图显示HTML代码
	 * @param art 稿件节点
	 * @param article 稿件实体
	 * @param attachments 附件集合
	 * @return 附图HTML加上稿件正文
	 */
	private String getPicDisplayStr(Element art, Article article, Set attachments,ConfigParam param,EnpModel enp) {
	    // Tag spelled "Attachement"; these are searched at any depth under the article.
	    NodeList attList = art.getElementsByTagName("Attachement");
	    String temp_Content = "";
	    // The article node itself goes first with isAtt false, so only its DraftPic images are
	    // read; each attachment then adds its file and DraftPic images.
	    temp_Content = temp_Content + getPicStr(art, article,attachments, false, param, enp);
        int bb = attList.getLength();
        for (int aa = 0; aa < bb; aa++) {
            Element attNode = (Element) attList.item(aa);
            temp_Content = temp_Content + getPicStr(attNode, article, attachments, true, param, enp);
        }
        // The returned string is the image HTML of all nodes followed by the article body.
        temp_Content += article.getContent();
        return temp_Content;
	}
	
    /**
     * 得到稿件的附图显示HTML
     * @param attNode 附图接点
     * @param article 稿件实体
     * @param attachments 附件集合
     * @param isAtt 是否为附件中的图片
     * @return 返回附图的HTML。
     */
    private String getPicStr(Element attNode, Article article, Set attachments, boolean isAtt,ConfigParam param,EnpModel enp) {
        // Empty when attNode is null or carries no images.
        String temp_Content = "";
        List files = null;
        if (attNode != null) {
            //先判断附件中是否有附图
            if (isAtt) { //如果是附件中的图片
                // Appends this attachment's PageImgPoly points to the article's polygon list, even
                // if it has no files.
                article.appendPoly(getPolyArray(attNode));
                // Only direct "file" children of the attachment are read.
                files = getSubNodeListByName(attNode, "file");
                for (int k = 0; k < files.size(); k++) {
                    Element file = (Element) files.get(k);
                    String filename = elementText(file, "filename");
                    log.info("@-@-@->找到稿件附图,稿件为:"+article.getTitle()+",图片为:"+filename);
                    // For these three source systems the image is renamed on disk so it cannot
                    // clash with images in the article body.
                    if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CHANGE ||
                       param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT ||
                       param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN ){
                        //附件中的图片需改名,把附图和正文里的图片区分开来
                        filename = changeFileName(filename,enp.getPage());
                        log.info("$-$-$->电子报附件,需要改名为:"+filename);
                    }
				    Attachment attach = new Attachment();
				    // Only the DN source system records filecode.
				    if(param.getSourceSys() == Constants.SOURCE_SYSTEM_DN) {
				        String filecode = elementText(file,"filecode");
				        attach.setFilecode(filecode);
					    log.info("debug for tester==>>增加稿件内容:"+filename);
					}
				    String caption = elementTextTrim(file,"caption");
				    attach.setFileName(filename);
				    // Only setCaption depends on this check; the HTML below is built for every
				    // file, and caption is "" when the tag is missing.
				    if(getSubNode(file,"caption") != null && !"".equals(elementTextTrim(file,"caption")))
				        attach.setCaption(caption);
                        // Each image becomes a centred paragraph, followed by a left-aligned
                        // caption paragraph when the caption is not blank.
                        temp_Content += "<p align=center><img border=0 src=\""
                                + filename + "\"/>";
                        //如果有图片说明,则增加图片说明
                        if (caption.trim().length() > 0) {
                            temp_Content += "</p><p align=left>" + caption;
                        }
                        temp_Content += "</p>";
        			attachments.add(attach);
                }
            }
            // DraftPic is read for both the article node and attachment nodes.
            if (getSubNode(attNode, "DraftPic") != null) {
                files = getSubNodeListByName(getSubNode(attNode, "DraftPic"),
                        "filename");

                // Each pass reads its own filename under DraftPic.
                for (int k = 0; k < files.size(); k++) {
                    String filename = ((Element) files.get(k)).getTextContent();
                    // Case-insensitive suffix test, so "A.JPG" and "b.jpeg" pass, while a name
                    // like "c.png" adds nothing.
                    if (filename.toLowerCase().endsWith("jpg")
                            || filename.toLowerCase().endsWith("gif")
                            || filename.toLowerCase().endsWith("jpeg")) {
                        if (isAtt) {
                            log.info("&-&-&->找到稿件附图,稿件为:"+article.getSubTitle()+",图片为:"+filename);
                            if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CHANGE ||
                               param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT ||
                               param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN ){
                                //附件中的图片需改名,把附图和正文里的图片区分开来
                                filename = changeFileName(filename,enp.getPage());
                                log.info("$-$-$->电子报附件,需要改名为:"+filename);
                            }
                            // For an attachment, the node's polygon is appended once more for each
                            // qualifying DraftPic image.
                            article.appendPoly(getPolyArray(attNode));
                        }else{
                            log.info("&-&-&->找到图片稿件,图片为:"+filename);
                            if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CHANGE ||
                                    param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT ||
                                    param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN ){
                                    //附件中的图片需改名,把附图和正文里的图片区分开来
                                    filename = changeFileName(filename,enp.getPage());
                                    log.info("$-$-$->电子报附件,需要改名为:"+filename);
                                }
                        }
        			    Attachment attach = new Attachment();
        			    // The caption and the sizes come from attNode, so all images under one
        			    // DraftPic share them.
        			    String caption = elementTextTrim(attNode,"caption"); 
        			    attach.setFileName(filename);
        			    if(!"".equals(caption)){
        			        attach.setCaption(elementTextTrim(attNode,"caption"));
        			    }
                        String imgsrcStr;
                        // elementInt gives -1 for a missing or non-numeric value.
                        int height = elementInt(attNode,"Draft/Height");
                        int width  = elementInt(attNode,"Draft/Width");
                        imgsrcStr = "<img border=0 src=\"" + filename
                        + "\" height=\"330\" width=\"500\"/>";
                        // Height 400 and width 600 give a tag with those sizes; a -1 or 0 on
                        // either side gives a tag without sizes.
                        if (height > 0 && width > 0) {
                            imgsrcStr = "<img border=0 src=\"" + filename
                                    + "\" height=\"" + height + "\" width=\""
                                    + width
                                    + "\"/>";
                        }else{//高宽无效时不指定尺寸
                            imgsrcStr = "<img border=0 src=\""
                                    + filename + "\" />";
                        }
                        attach.setHeight(height);
                        attach.setWidth(width);
                        temp_Content += "<p align=center>" + imgsrcStr;
                        // 如果有图片说明,则增加图片说明
                        if (caption.trim().length() > 0) {
                            temp_Content += "</p><p align=left>" + caption;
                        }
                        temp_Content += "</p>";
                        attachments.add(attach);
                    }
                }
                // Returns the HTML of the file and DraftPic images gathered for this node.
                return temp_Content;
            }
        }
        return temp_Content;
    }
    
    /**
     * Renames filename in the XML's directory and returns the new bare name, or the old name when
     * it skips the rename.
     */
    private String changeFileName(String filename,PageInfo page){ //把附图改名,与正文里的图片区分开来
        String sResult = filename;
        String destfile = "";
        // A name already carrying "_change_" after its first character is taken as renamed and
        // returned as is.
        if(filename.indexOf("_change_")>0)
            return sResult;
        if(page != null){
            // With page number "A001" and time 1700000000000, "a.jpg" becomes
            // "A0011700000000000_change_a.jpg".
            destfile = page.getPageNo()+System.currentTimeMillis()+"_change_" + filename;
        }else{
            destfile = System.currentTimeMillis()+"_change_" + filename;
        }
        // XML_FILE must contain "/"; the directory is everything before its last one.
        String xmlpath = XML_FILE.substring(0,XML_FILE.lastIndexOf("/"));
        String wholeSrc = xmlpath+"/"+filename;
        String wholeDest = xmlpath+"/"+destfile;
        File src = new File(wholeSrc);
        File dest = new File(wholeDest);
        File baseDir = new File(xmlpath);
        // Names that resolve outside the XML directory, such as "../x.jpg", keep their name and
        // are not moved.
        if(!isInsideDir(baseDir, src) || !isInsideDir(baseDir, dest)){
            log.info("附图路径不在工作目录内,不作改名:" + filename);
            return sResult;
        }
        // The return value of renameTo is not checked, so destfile is returned whether or not the
        // move happened.
        src.renameTo(dest);
        src   =   null;
        dest   =   null;
        return destfile;
    }
    
    /**
     * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
     */
    private boolean isInsideDir(File dir, File file){
        try{
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator keeps "/work2/x" from counting as inside "/work".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        }catch(IOException e){
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }
    
    /**
     * Turns the direct PageImgPoly child of the given node into pairs of fractions, one row per
     * Point.
     */
    private float[][] getPolyArray(Element art){
    	/*
    	 *<PageImgPoly>
    	 *	<Point>0%,0</Point>
    	 *	<Point>25%,0</Point>
    	 *	<Point>100%,100%</Point>
    	 *	<Point>0%,0</Point>
    	 *</PageImgPoly>
    	 * */
    	
    	Element PageImgPoly = getSubNode(art, "PageImgPoly");

    	// An empty array means no polygon; callers append it as is.
    	if(PageImgPoly == null) return new float[0][0];
    	
    	NodeList pointList = PageImgPoly.getElementsByTagName("Point");
    	if(pointList == null || pointList.getLength() < 1) return new float[0][0];

    	float[][] postionArray = new float[pointList.getLength()][2];

    	int jj = pointList.getLength();
    	for (int ii = 0; ii < jj; ++ii){
    		String pointStr = elementTextTrim((Element)pointList.item(ii), "");
    		String[] aPoint = pointStr.split(",");
    		// The "%" is stripped and the number divided by 100: "25%,0" gives 0.25 and 0, and
    		// "100%,100%" gives 1.0 and 1.0.
    		postionArray[ii][0] = StringValueUtils.getFloat(aPoint[0].replaceAll("%", ""), 0) / 100;
    		postionArray[ii][1] = StringValueUtils.getFloat(aPoint[1].replaceAll("%", ""), 0) / 100;
    	}
    	
        return postionArray;
    }
	
	/**
	 * Copies the Page element into a new PageInfo and sets it on enp; needs the param field set.
	 */
	private EnpModel setPageInfo(Element pageNode,EnpModel enp)
	{
		PageInfo page = new PageInfo();
		page.setPaperName(elementTextTrim(pageNode, "PaperName")); //报纸名称
		page.setPageNo(elementTextTrim(pageNode, "PageNo")); //版次代码 包含版码和期号 20060118A001
		page.setPageName(elementTextTrim(pageNode, "PageName")); //版面名称 标题
		page.setSerialNo(elementTextTrim(pageNode, "SerialNo")); //期号
		page.setPageDate(elementTextTrim(pageNode, "PageDate")); //版次日期20060118
        page.setPeriodTotal(elementTextTrim(pageNode, "PeriodTotal")); //总期数
        page.setPeriodName(elementTextTrim(pageNode, "PeriodName")); //期名
		// 报纸某一期发布的版面数量
		page.setEditionCount(elementInt(pageNode, "EditionCount"));
		String pageImgName = elementTextTrim(pageNode, "PageImage/FileName");
		//先把磁盘路径改头换面
		pageImgName = "/data"+pageImgName.replace(param.getCMSDataDir(),"").replaceAll("\\\\","/");
		page.setPageImgLink(pageImgName);
		int hegiht = 0;
		try{
			// A missing or non-numeric height leaves the PageInfo height unset; the width below
			// works the same way.
			hegiht = Integer.parseInt(elementTextTrim(pageNode, "PageImage/Height"));
			page.setPageImgHeight(hegiht);
		}catch(Exception e){
			
		}
		
		int width = 0;
		try{
			width = Integer.parseInt(elementTextTrim(pageNode, "PageImage/Width"));
			page.setPageImgWidth(width);
		}catch(Exception e){
			
		}
		
		String CEBName = elementTextTrim(pageNode, "CEB/FileName");
		//改头换面 CEB的保存路径和PageImg在一起
		CEBName = CEBName.replace(param.getCMSDataDir(),"").replaceAll("\\\\","/");
		page.setCebUrl(CEBName);
		// 设置pdf附件
        String PDFName = elementTextTrim(pageNode, "PDF/FileName");
        //改头换面 PDF的保存路径和PageImg在一起
        PDFName = PDFName.replace(param.getCMSDataDir(),"").replaceAll("\\\\","/");
		page.setPdfLink(PDFName);
		enp.setPage(page);
		return enp;
	}
	/**
	 * Returns the trimmed text of every child node joined together; a null or blank subName reads
	 * the element itself, and a missing node gives "".
	 */
	private String elementTextTrim(Element element, String subName){
	    Element subnode = element;
	    if(subName!= null && subName.trim().length() >0){
	        subnode = getSubNode(element, subName);
	    }
	    
	    // A missing or childless node gives "" rather than null, so callers can compare with "" or
	    // call trim safely.
	    if(subnode == null || subnode.getChildNodes()==null || subnode.getChildNodes().getLength() < 1) return "";

		NodeList tt = subnode.getChildNodes();
	    String sContent = "";
	    int j = tt.getLength();
	    for(int i=0; i < j; ++i){
	        // Each text piece is trimmed before joining, so "a " and " b" give "ab".
	        sContent +=tt.item(i).getNodeValue().trim();
	    }
		return sContent;
	}
	
	/**
	 * Parses the trimmed text as an int; missing, empty or non-numeric text gives -1.
	 */
	private int elementInt(Element element, String  subName){
	    int iResult = -1;
        String text = elementTextTrim(element, subName);
	    try{
	        iResult = Integer.parseInt(text);
	    }catch(Exception e){
	    	
	    }
	    return iResult;
	}
	
	/**
	 * Unlike elementTextTrim, returns only the first child's value, untrimmed; a missing or empty
	 * node gives "".
	 */
	private String elementText(Element element, String subName){
	    Element subnode = getSubNode(element,subName);
	    if(subnode == null ||  subnode.getChildNodes()==null || subnode.getChildNodes().getLength() < 1) return "";
	    return subnode.getChildNodes().item(0).getNodeValue();
	}
	
	
	/**
	 * Follows a "/"-separated path one direct child at a time, taking the first match at each
	 * step; null if any step is missing.
	 */
	private Element getSubNode(Element element, String subName){
	    if(subName.indexOf("/") < 0 ) return getSubNodeByName(element, subName);
	    String[] nodeArray = subName.split("/");
	    
	    Element currNode = element;
	    // Once a step returns null, the remaining segments are skipped and null is returned.
	    for(int i=0; i < nodeArray.length; ++i){
	        if(currNode != null){
	        	currNode = getSubNodeByName(currNode, nodeArray[i]);
	        }
	    }
	    return currNode;
	}
	
	/**
	 * Decodes MIME encoded-words in content and writes the result to filename; any exception from
	 * decoding or writing is caught and dropped.
	 */
	private void decodeFile(String filename,String content){
	    String decodeContent = null;
        try {
            decodeContent = MimeUtility.decodeText(content);
            FileUtils.writeStringToFile(filename,decodeContent);
        } catch (Exception e) {
            
        }
	}
	
	/**
	 * Collects the direct children whose node name equals subnodename, in document order; nested
	 * matches are not included.
	 */
	private List getSubNodeListByName(Element node,String subnodename){
		List lResult;
		NodeList templist;
		try{
			lResult = new ArrayList();
			// A null node fails here, and the catch below rethrows the error with the tag name in
			// its message.
			templist = node.getChildNodes();
			int j = templist.getLength();
			for (int i = 0; i < j; ++i){
				if(templist.item(i).getNodeName().equals(subnodename)){
					lResult.add(templist.item(i));
				}
			}
		}
		catch(RuntimeException e){
			e.printStackTrace();
			throw new RuntimeException("解析" + subnodename + "出现异常",e);
		}
		
		templist   =   null;
		return lResult;
	}
	/**
	 * First direct child with that name, or null.
	 */
	private Element getSubNodeByName(Element node,String subnodename)
	{
		List templist = getSubNodeListByName(node,subnodename);
		if(templist.size()>0){
		    return (Element)templist.get(0);
		}else{
			return null;
		}
	}

	/**
	 * Parses xmlFile and returns the filled EnpModel; dateStr is not read.
	 */
	public Object parse(String xmlFile, ConfigParam param,String dateStr) throws Exception {
	    // Both fields must be set first, because setPageInfo reads param and changeFileName reads
	    // XML_FILE.
	    this.XML_FILE = xmlFile;
	    this.param = param;
		Element        root   = null;
		EnpModel       enp    = new EnpModel();
		enp.setXmlFile(xmlFile.substring(xmlFile.lastIndexOf("/")+1));
		FileInputStream fis = null;
		InputStreamReader isreader = null;
		DocumentBuilderFactory factory = null;
		try{
		    // Loads the Xerces factory by class name, so that library must be on the classpath.
		    factory = (DocumentBuilderFactory)Class.forName("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl").newInstance();
		    // 禁止加载外部实体
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	fis = new FileInputStream(xmlFile);
	    	Document doc = builder.parse(fis);
	    	// The DOM is already in memory, so the source file can be deleted; CAIBIAN keeps it
	    	// only when reserving work-directory files is configured.
	    	if(param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT || param.getSourceSys() == Constants.SOURCE_SYSTEM_CHANGE){
	    		new File(xmlFile).delete();
	    	}else if(param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN){
	    	    if(!param.getIsReserveWorkDirFiles()){
	    	        new File(xmlFile).delete();
	    	    }
	    	}
			// The root is the first Element child of the Document, which skips comments and
			// processing instructions before it.
			NodeList childlist = doc.getChildNodes();
			int j = childlist.getLength();
			for(int i=0; i < j; ++i){
				if(childlist.item(i) instanceof Element){					
					root = (Element)childlist.item(i);
					break;
				}
			}
			enp.setVersion(elementText(root,"Version"));
			//取得operation信息设置给enp对象
			Operation oper = new Operation();
			// Package is required; when it is missing, the lookups below fail with a
			// RuntimeException.
			Element pkg = getSubNode(root, "Package");
			if(getSubNode(pkg, "SourceSystem") !=null)
			    oper.setSourceSystem(elementText(pkg, "SourceSystem"));
			//得到稿件类型
			if(getSubNode(pkg, "ArticleType") == null || "".equals(elementTextTrim(pkg, "ArticleType"))){
			    // An empty or missing ArticleType falls back to the general type; a non-numeric
			    // one becomes -1.
			    oper.setArticleType(Constants.ENPXML_ARTICLETYPE_GENERAL);    //如果是空的,就设置为1（普通稿件）
			}else{
			    oper.setArticleType(elementInt(pkg, "ArticleType"));
			}
			if(getSubNode(pkg, "TargetNode") !=null)
			    oper.setTargetNode(elementTextTrim(pkg,"TargetNode")); //目标节点编号
			if(getSubNode(pkg, "ObjectType") != null && !"".equals(elementTextTrim(pkg, "ObjectType"))){
			    oper.setObjType(elementInt(pkg, "ObjectType")); //对象类型
			}
			// An empty or missing Action defaults to 1.
			if(getSubNode(pkg, "Action")== null || "".equals(elementTextTrim(pkg, "Action"))){
			    oper.setAction(1);    // 如果取出的Action为null，设置为1（新增）
			}else{
			    oper.setAction(elementInt(pkg,"Action"));
			    System.out.println(oper.getAction());
			}
			if(getSubNode(pkg, "TargetNodeId")== null || "".equals(elementTextTrim(pkg, "TargetNodeId"))){
			    // A missing TargetNodeId leaves the Action read above as it is.
			}else{
			    oper.setTargetNodeId(elementInt(pkg,"TargetNodeId"));
			}
			if(getSubNode(pkg, "UserName") !=null)
			    oper.setUserName(elementTextTrim(pkg,"UserName"));
			if(getSubNode(pkg, "TargetLib") !=null)
			    oper.setLibType(elementTextTrim(pkg,"TargetLib"));
			enp.setOperation(oper);
			//取得业务信息
			Element pageInfo = getSubNode(root, "Page");
			// Page is optional; without it enp has no PageInfo, and renamed images get no page
			// prefix.
			if(pageInfo != null) enp = setPageInfo(pageInfo,enp);
			
			// Only Article elements directly under the root are read.
			List artList = getSubNodeListByName(root,"Article");
			enp = setArticle(artList,enp,param);
		}catch(Exception ex){
		    // Every failure is printed and then rethrown unchanged.
		    ex.printStackTrace();
		    throw ex;
		}finally{
			// The stream is closed whether parsing succeeded or not; a failed close is only
			// printed.
			try {
                if(fis != null)
                    fis.close();
            } catch ( IOException e) {
                e.printStackTrace();
            }
			try {
			    if(isreader != null)
			        isreader.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
		}
		return enp;
	}
}
