/*
 * Rebuilds an XML file into a new document shaped by a mapping file. The source is loaded in the
 * configured encoding, and run walks the mapping tree recursively. For each mapping element, run
 * reads the jtype and jstat attributes and chooses single or repeated creation. addTextNormal
 * copies the mapping element's own text, while addTextXML treats a leaf's text as a path into the
 * source and copies the text or attribute it selects. The index field is shared across the
 * recursion: a repeat loop sets it per match so that nested leaves pick the same-numbered source
 * node, then restores it.
 */
package com.galvovex.enp.dataportal.Mapping;

import com.galvovex.enp.dataportal.exception.DataPortalException;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 基于dom4j的普通稿件映射
 *
 */
public class NormalArticleMapping extends Mapping {

	/**
	 * 循环创建时当前的序号: 叶子节点取源路径的第index个匹配节点
	 */
	private int index = 0;

	/*
	 * (non-Javadoc)
	 * @see com.galvovex.enp.dataportal.Mapping.Mapping#execute(java.lang.String, com.galvovex.enp.dataportal.param.ConfigParam)
	 */
	@Override
	public void execute(String xmlFile, ConfigParam param)throws DataPortalException{
		// The mapping file path and the source encoding both come from the config.
		String mappingxml = param.getMappingurl();
		String encode = param.getMappingEncode();
		this.execute(xmlFile, mappingxml, encode, param);
	}
	
	/**
	 * Every exception is printed and handed on as a DataPortalException, so the caller fails the
	 * file.
	 */
	private void execute(String xmlFile,String mappingxml,String encode, ConfigParam param)throws DataPortalException{
		try {
			//加载源文件
			Document srcDoc = XmlUtil.loadXML(xmlFile,encode);
			//加载映射文件
			Document mappingDoc = XmlUtil.loadXML(mappingxml);
			//创建一个新的XML
			Document destDoc = DocumentHelper.createDocument();
			Element mappingroot = mappingDoc.getRootElement();
			// run adds a copy of the mapping root under this wrapper, and the next steps take the
			// child with this same name as the document root, so the mapping file's root must
			// carry that name.
			Element root = DocumentHelper.createElement("FounderEnpML");
			this.run(srcDoc, mappingroot, root);
			destDoc.add(root.element("FounderEnpML"));
			// The result overwrites the source file in UTF-8.
			XmlUtil.writeXML(destDoc, xmlFile, "utf-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new DataPortalException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new DataPortalException(e);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new DataPortalException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataPortalException(e);
		}
	}
	
	/**
	 * 核心部分
	 * @param srcDoc
	 * @param mappingroot
	 * @param root
	 */
	@SuppressWarnings("unchecked")
	private void run(Document srcDoc,Element mappingroot,Element root){
		int jtype = NormalArticleMapping.JTYPE_NORMAL;
		int jstat =NormalArticleMapping.JSTAT_ONE;
		String url = null;
		if("xml".equals(mappingroot.attributeValue("jtype")))
			jtype = NormalArticleMapping.JTYPE_XML;
		else{
			jtype = NormalArticleMapping.JTYPE_NORMAL;
		}
		//01 判断是否需要循环
		
		if("many".equals(mappingroot.attributeValue("jstat"))){//循环
			jstat = NormalArticleMapping.JSTAT_MANY;
			jtype = NormalArticleMapping.JTYPE_XML;
			url = mappingroot.attributeValue("jurl");
		}
		else if("null".equals(mappingroot.attributeValue("jstat")))
			jstat = NormalArticleMapping.JSTAT_NULL;
		
		switch(jstat){
			case NormalArticleMapping.JSTAT_MANY:
				this.createElements(srcDoc, mappingroot, root, jtype, url);//按源文档中的匹配数量循环创建
				break;
			case NormalArticleMapping.JSTAT_ONE:
				this.createElement(srcDoc, mappingroot, root, jtype);
				break;
			default:
				break;
		}
	}
	/**
	 * 按源文档中匹配节点的数量循环创建元素
	 * @param srcDoc
	 * @param mappingroot
	 * @param root
	 * @param jtype
	 * @param url
	 */
	@SuppressWarnings("unchecked")
	private void createElements(Document srcDoc,Element mappingroot,Element root,int jtype,String url){
		switch(jtype){
			case NormalArticleMapping.JTYPE_NORMAL:
				// For the normal type, the mapping element's own text is the path counted; each
				// copy gets the same mapping text.
				String xmlurl = (String) mappingroot.getData();
				List list = srcDoc.selectNodes(xmlurl);
				if(list!=null)
				for(int i = 0 ;i< list.size();i++){//自动增加相应数量的元素
					this.addTextNormal(srcDoc, mappingroot, root);
				}
				break;
			case NormalArticleMapping.JTYPE_XML:
				list = srcDoc.selectNodes(url);
				// Example: if jurl matches three nodes, three copies are built with index 0, 1 and
				// 2. The outer value is restored afterwards so an enclosing loop keeps its
				// position.
				int outer = index;
				if(list!=null)
				for(int i = 0 ;i< list.size();i++){//自动增加相应数量的元素
					index = i;
					this.addTextXML(srcDoc, mappingroot, root);
				}
				index = outer;
				break;
			default:
				break;
		}
	}
	/**
	 * 直接创建
	 * @param srcDoc
	 * @param mappingroot
	 * @param root
	 * @param jtype
	 */
	private void createElement(Document srcDoc,Element mappingroot,Element root,int jtype){
		switch(jtype){
			case NormalArticleMapping.JTYPE_NORMAL:
				this.addTextNormal(srcDoc, mappingroot, root);
				break;
			case NormalArticleMapping.JTYPE_XML:
				this.addTextXML(srcDoc, mappingroot, root);
				break;
			default:
				break;
		}

	}
		
			/**
			 * 添加内容，普通类型
			 * @param srcDoc
			 * @param mappingroot
			 * @param root
			 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void addTextNormal(Document srcDoc,Element mappingroot,Element root){
		Element element = DocumentHelper.createElement(mappingroot.getName());
		List list = mappingroot.elements();
		// An element with children gets no text, a childless element with null data is added
		// empty, and otherwise the trimmed text is added as CDATA.
		if(list!=null&&list.size()!=0);//如果有子节点，就继续处理子节点
		else if(mappingroot.getData()==null);//没有内容则不添加
		else{ //是最底层子节点,开始添加内容
			String temp = (String) mappingroot.getData();
			if(temp!=null)
			temp = temp.trim();
			element.addCDATA(temp);
		}
		root.add(element);
		if(list!=null)
			for(int i = 0;i<list.size();i++){
				// Each child goes back through run, so it can set its own jtype and jstat.
				this.run(srcDoc, (Element)list.get(i), element);
			}
		else{
			return;
		}
	}
			
	/**
	 * 添加内容，XML类型（内容取自源文档）
	 * @param srcDoc
	 * @param mappingroot
	 * @param root
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void addTextXML(Document srcDoc,Element mappingroot,Element root){
		Element element = DocumentHelper.createElement(mappingroot.getName());
		List list = mappingroot.elements();
		if(list!=null&&list.size()!=0);//如果有子节点，就继续处理子节点
		else {//是最底层子节点,开始添加内容
			String xmlurl = (String) mappingroot.getData();
			String content = null;
			TempObject to = new TempObject();
			// Example: "article/title.id" becomes the path //article/title with the attribute id.
			this.checkTag(xmlurl, "/", ".",to);
			// 取第index个匹配节点; 源文档中没有该元素时内容为空
			List nodes = srcDoc.selectNodes(to.tag);
			// If there are fewer matches than index, the content is null.
			Node node = nodes.size() > index ? (Node) nodes.get(index) : null;
			if(to.att == null)
				content =  node == null ? null : node.getText();
			else{
				content =  node == null ? null : ((Element) node).attributeValue(to.att);
			}
			if(content!=null)
			content = content.trim();//剪切空格
			element.addCDATA(content);
		}
		root.add(element);
		if(list!=null)
			for(int i = 0;i<list.size();i++){
				this.run(srcDoc, (Element)list.get(i), element);
			}
		else{
			return;
		}
	}
	/**
	 * 拆出属性名，规范路径中的分隔符，并使路径以//开头
	 * @param xmlurl 源路径
	 * @param tag 分隔符
	 * @param atttag 属性分隔符
	 * @param to 保存结果
	 */
	private void checkTag(String xmlurl,String tag,String atttag,TempObject to){
		// Everything after the first dot becomes the attribute name. With "/" as the separator no
		// replacing happens; other separators have each of their characters turned into / and runs
		// of that length collapsed. The path is then prefixed with / until it starts with //, so
		// "article/title" becomes //article/title.
		String temptag = tag;
		if(xmlurl.indexOf(atttag)>-1){
			String att = xmlurl.substring(xmlurl.indexOf(atttag)+1, xmlurl.length());
			xmlurl = xmlurl.substring(0, xmlurl.indexOf(atttag));
			to.att = att;
		}
		
		if("/".equals(tag)) //tag为/时不需要替换
			{
			}
		else{
			xmlurl = xmlurl.replaceAll("["+tag+"]", "/");//将tag中的字符替换为/
			if (tag.length() > 1) {// 如果是长度多余一的情况,比如///
				temptag = "";
				for (int i = 0; i < tag.length(); i++) {
					temptag += "/";
				}
				xmlurl = xmlurl.replaceAll(temptag, "/");// 剪切连续的/
			}

		}
		while(true){
			if(xmlurl.indexOf("//")!=0){//不以//开头时
				xmlurl="/"+xmlurl;//补齐一个/	
			}
			else{
				break;
			}
		}
		to.tag = xmlurl;
	}
	/**
	 * Carries the two results of checkTag: the path, and the attribute name, which is null when
	 * there is none.
	 */
	private class TempObject{
		String tag;
		String att;
	}
	

	/**
	 * A sample run with GBK source encoding and type 1.
	 */
	public static void main(String[] aaa){
		String xmlFile = "C:/mapping/goal.XML";
		ConfigParam param = new ConfigParam();
		param.setMappingEncode("GBK");
		param.setMappingtype(1);
		param.setMappingurl("C:/mapping/founder_enp_simpleinterfacemapping.xml");
		try {
			new NormalArticleMapping().execute(xmlFile, param);
		} catch (DataPortalException e) {
			e.printStackTrace();
		}
	}
}
