/*
 * Converts a GBK-encoded news XML file into a FounderEnpML document. convert loads the source,
 * normalizes News/Time to a yyyy-MM-dd date, and adds a Package element built from m_param and an
 * Article built by translateNode. It writes the result as UTF-8, and any exception is logged and
 * reported as false. When News/Image is present, the image and description files are resolved
 * inside the source file's directory. The image is then Base64-encoded into an Attachement, and
 * the description takes the place of the body text. tidyUpContent turns line-broken text into
 * paragraph markup, with ltrim and rtrim removing empty edge tags.
 */
package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.Base64;

/**
 * 新华社电稿格式化程序
 */
public class XinHuaGGFormat extends AbstractFormat {
	private Log log = LogFactory.getLog(XinHuaGGFormat.class);

	public boolean convert(String srcFile, String destFile) {
		try {
			Document srcDoc = XmlUtil.loadXML(srcFile, "GBK");
			Document destDoc = DocumentHelper.createDocument();// 首先建立一个空的文档对象
			// 结构1:Founder
			Element root = DocumentHelper.createElement("FounderEnpML");
			Element currNode = GenerateElement("Version", "2.0.2");
			root.add(currNode);
			// 结构1.1:Page/
			String PageDate = null;
			// Time is optional; without it PageDate stays null and is passed on unchanged.
			if (srcDoc.selectSingleNode("//News/Time") != null) {
			PageDate = srcDoc.selectSingleNode("//News/Time").getText();
			}
			// The same normalization as the text format: eight or fourteen digits give
			// "yyyy-MM-dd" from the first eight, and other lengths are read from positions 0-4,
			// 5-7 and 8-10.
			if (PageDate != null && PageDate.trim().length() > 0) {
				if (PageDate.length() == 8) {
					PageDate = PageDate.substring(0, 4) + "-"
							+ PageDate.substring(4, 6) + "-"
							+ PageDate.substring(6, 8);
				} else if (PageDate.length() == 14) {
					PageDate = PageDate.substring(0, 4) + "-"
							+ PageDate.substring(4, 6) + "-"
							+ PageDate.substring(6, 8);
                } else {
					PageDate = PageDate.substring(0, 4) + "-"
							+ PageDate.substring(5, 7) + "-"
							+ PageDate.substring(8, 10);
				}
			}
			// 结构1.2:Package 数据包信息
			currNode = CreatePackage(srcDoc);
			if (currNode != null) {
				root.add(currNode);
			}
			// 结构1.3:Page Page，文章信息。
			currNode = CreatePage(srcDoc, srcFile,PageDate);
			if (currNode != null) {
				root.add(currNode);
			}
			
			currNode=translateNode(srcDoc,PageDate,srcFile);
			// Added without a null check because translateNode always returns an element.
			root.add(currNode);
			destDoc.add(root);
			XmlUtil.writeXML(destDoc, destFile, "UTF-8");
			return true;
		} catch (Exception ex) {
			log.error("格式化错误", ex);
			return false;
		}

	}
	
	/**
	 * Builds the Article from fixed values and the News children, adding an Attachement only when
	 * an image resolves inside the source directory.
	 */
	private Element translateNode(Document srcDoc, String pageDate,String srcFile) {
		
			Element element = GenerateElement("Article", null);

			element.addElement("DocID").addCDATA("-1");
			element.addElement("Introtitle").addCDATA("");
			element.addElement("Subtitle").addCDATA("");
			element.addElement("Abstract").addCDATA("");
			element.addElement("Attr").addCDATA("63");

			String wordCount=null;
			// WordNumber, Keyword, TypeTitle, Title and Body must exist: for a missing one,
			// dom4j's selectSingleNode returns null, getText throws, and convert returns false.
			wordCount=srcDoc.selectSingleNode("//News/WordNumber").getText();
			if(wordCount==null){
				wordCount="0";
				log.info("读取文件字数出错");
			}
			element.addElement("WordCount").addCDATA(wordCount);
			element.addElement("Importance").addCDATA("");

			String keyword=null;
			keyword=srcDoc.selectSingleNode("//News/Keyword").getText();
			if(keyword==null){
				keyword="";
				log.info("关键字为空");
			}
			element.addElement("keyword").addCDATA(keyword);
			element.addElement("piccount").addCDATA("0");

			element.addElement("Nsdate").addCDATA(pageDate);
			// Source is fixed text rather than a value read from the file.
			element.addElement("Source").addCDATA("新华社电稿");
			String typetitle=null;
			// TypeTitle is stored as the Author.
			typetitle = srcDoc.selectSingleNode("//News/TypeTitle").getText();
			if(typetitle==null){
				typetitle="";
				log.info("作者为空");
			}
			element.addElement("Author").addCDATA(typetitle);
			String title=null;
			title=srcDoc.selectSingleNode("//News/Title").getText();
			if(title==null){
				title="";
				log.info("标题为空");
			}
			element.addElement("Title").addCDATA(title);
			element.addElement("NodePath").addCDATA("");
			String Url=null;
			
			// Url is optional and defaults to an empty string.
			if(srcDoc.selectSingleNode("//News/Url")!=null){
			Url = srcDoc.selectSingleNode("//News/Url")
					.getText();
			}
			if(Url==null){
				Url="";
			}
			element.addElement("Url").addCDATA(Url);
			String content=null;
			
			content=srcDoc.selectSingleNode("//News/Body").getText();
			String imgcode="";
			String imgname="";
			String description="";
			String descriptionname="";
			if(srcDoc.selectSingleNode("//News/Image")!=null){
				// The directory is everything before the last '/' in srcFile.
				String path=srcFile.substring(0, srcFile.lastIndexOf("/"));//图片所在路径
				// The image and description file names are read from News, where the check above
				// finds the Image.
				imgname=srcDoc.selectSingleNode("//News/Image").getText();//新华社电稿图片（jpg格式）
				// A name that resolves outside the directory is dropped by emptying imgname, so no
				// Attachement is written for it.
				String imgPath=resolveInDir(path, imgname);
				if(imgPath!=null){
					imgcode=readImg2base64(imgPath);//利用base64对jpg格式图片进行转码
				}else{
					log.warn("图片路径不在稿件目录内:"+imgname);
					imgname="";
				}
				// Description must exist whenever Image does, or getText throws.
				descriptionname=srcDoc.selectSingleNode("//News/Description").getText();//新华社电稿图片标题和图片来源(txt格式)
				String descriptionPath=resolveInDir(path, descriptionname);
				if(descriptionPath!=null){
					description=readText(descriptionPath);
				}else{
					log.warn("图片说明路径不在稿件目录内:"+descriptionname);
					description="";
				}
				// A non-empty description replaces the body with "<p>img</p>" plus the description
				// text; with an empty description, Body is kept as it is, without tidying.
				if(description!=null&&!description.equals("")){
					content="<p>img</p>"+description;
					content=tidyUpContent(content);
				}
			}else{
				if(content==null){
					content="";
					log.info("内容为空");
				}else{
					content=tidyUpContent(content);
				}
			}
			
			element.addElement("Content").addCDATA(content);

			element.addElement("ExpirationTime").addCDATA("");
			element.addElement("IsTop").addCDATA("");
			//新华社电稿的图片转码存成Base64之后，再添加到<attachement></attachement>相应的标签中file，用文件名标签和内容编码存储（filename，filecode）
			if (imgname!=null&&!imgname.equals("")) {// 附件如:图片
				Element file_element = GenerateElement("file", null);
				Element attachement_element = GenerateElement("Attachement", null);
				file_element.addElement("filename").addCDATA(imgname);
				file_element.addElement("filecode").addCDATA(imgcode);
				attachement_element.add(file_element);
				element.add(attachement_element);
			}
			
			return element;
		}

	
	/**
	 * 解析稿件目录下的文件路径，文件不在该目录内时返回null
	 */
	private String resolveInDir(String dir, String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			// Appending the separator means a base of "/data/a" accepts "/data/a/x.jpg" but not
			// "/data/ab/x.jpg"; canonical paths also resolve "..".
			String prefix = base.getPath();
			if (!prefix.endsWith(File.separator)) {
				prefix = prefix + File.separator;
			}
			if (target.getPath().startsWith(prefix)) {
				return target.getPath();
			}
		} catch (IOException e) {
			log.warn("解析文件路径出错:" + name, e);
		}
		return null;
	}

	/**
	 * 对文件内容格式化
	 */
	private String tidyUpContent(String content)
	{
		content = content.replace("\r\n", "\n");
		// A newline is removed unless the next line is indented by four spaces or two full-width
		// spaces, so only indented lines start new paragraphs.
		Pattern p = Pattern.compile("\\n(?! {4,}|　{2,})",Pattern.CASE_INSENSITIVE);  
		Matcher m = p.matcher(content);
		content = m.replaceAll(""); 
		// Spaces become &nbsp; before line breaks are turned into tags, so the tags themselves
		// hold no spaces.
		content = content.replaceAll(" ", "&nbsp;");
		content = content.replaceAll("\n", "</p><p>");
		// A kept line break at the very start or end leaves a stray "</p>" or "<p>", which these
		// calls strip before the outer tags are added.
		content = ltrim(content, "</p>");
		content = rtrim(content, "<p>");
		if (!content.startsWith("<p>"))
			content = "<p>" + content;
		if (!content.endsWith("</p>"))
			content = content + "</p>";
		return content;
	}
	
	private Element CreatePage(Document srcDoc, String srcFile,String pageDate) {
		return null;
	}

	/**
	 * Fixed source system and target library "2", with the node named by the paper name or a fixed
	 * default.
	 */
	private Element CreatePackage(Document srcDoc) {
		Element root = GenerateElement("Package", null);
		Element currNode = GenerateElement("SourceSystem", "新华社供稿");
		root.add(currNode);
		currNode = GenerateElement("TargetLib", "2");
		root.add(currNode);
		currNode = GenerateElement("ArticleType", "1");
		root.add(currNode);

		String papername = m_param.getPaperName();
		if (papername == null || papername.trim().length() < 1)
			papername = "新华社电稿";
		currNode = GenerateElement("TargetNode", papername);
		root.add(currNode);

		currNode = GenerateElement("PublishState", m_param.getPublishState());
		root.add(currNode);

		currNode = GenerateElement("ObjectType", "1");
		root.add(currNode);

		currNode = GenerateElement("Action", "1");
		root.add(currNode);

		return root;
	}

	@Override
	public void setParameter(ConfigParam para) {
		m_param = para;

	}
	//对文件内容中的图片进行编码存成Base64格式
	public String readImg2base64(String imgPath)  
    {  
        String result = "";  
        File f = new File(imgPath);  
        byte[] bytes = getBytesFromFile(f);  
        Base64.Encoder encoder = Base64.getMimeEncoder();  
        result = encoder.encodeToString(bytes);  

        return result;  
    }
	//读取txt文件中的文本内容
	public String readText(String txtPath) { 
		// Lines are joined with no separator, using FileReader's platform default charset; on an
		// error the stack trace is printed and the text read so far is returned.
		StringBuffer sb = new StringBuffer();  
        try  
        {  
            BufferedReader input1 = new BufferedReader(new FileReader(txtPath));  
            String inStr="";  
            while(inStr!=null){  
            	inStr=input1.readLine();  
                if (inStr != null) {
                    sb.append(inStr);  
                }
            }  
            input1.close();
        }  
        catch (FileNotFoundException e)  
        {  
            e.printStackTrace();  
        }  
        catch (IOException e)  
        {  
            e.printStackTrace();  
        }  

        return sb.toString(); 
    }  
	
	//获取图片的byte数组
	public byte[] getBytesFromFile(File f) {  
        // Reads in 1000-byte chunks; on null input or an IOException, which is logged, it returns
        // null.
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
            log.error("读取图片失败:" + f, e);
        }  
        return null;  
    }  
	//删除自定义开头的字符    
    public final static String ltrim(String src, String flag) {   
        // Removes flag from the start as many times as it repeats, e.g. ltrim("</p></p>x", "</p>")
        // gives "x". A null src gives null; a null or empty flag, or one longer than src, leaves
        // src unchanged.
        int lenSrc = 0;  // 源字符串长度   
        int lenFlag = 0; // 目的字符串长度   
        String tmpStr = null;   // 临时字符串   
        boolean hasNext = true; // 是否需要再次匹配   
        if (src == null) {   
            return null;   
        }   
        if (flag == null || flag.equals("")) {   
            return src;   
        }   
        if (src.equals("")) {   
            return "";   
        }   
    
        lenSrc = src.length();   
        lenFlag = flag.length();   
        if (lenFlag > lenSrc) {   
            return src;   
        }    
        while (lenSrc >= lenFlag && hasNext) {   
            // 截取当前字符串和目的字符串长度相同的字符串   
            tmpStr = src.substring(0, lenFlag);   
            // 如果匹配,则去掉当前字符串   
            if (tmpStr.equals(flag)) {   
                hasNext = true;   
                src = src.substring(lenFlag);    
                lenSrc = src.length();      
            } else { // 如果不匹配,则结束操作   
                hasNext = false;   
            }   
        }    
        return src;   
    }   
       
    // 删除自定义结尾的字符    
    public final static String rtrim(String src, String flag) {   
        // Mirror of ltrim at the end of the string, e.g. rtrim("x<p><p>", "<p>") gives "x", with
        // the same null, empty and length rules.
        int lenSrc = 0;  // 源字符串长度   
        int lenFlag = 0; // 目的字符串长度   
        String tmpStr = null;   // 临时字符串   
        boolean hasNext = true; // 是否需要再次匹配   
        if (src == null) {   
            return null;   
        }   
        if (flag == null || flag.equals("")) {   
            return src;   
        }   
        if (src.equals("")) {   
            return "";   
        }   
    
        lenSrc = src.length();   
        lenFlag = flag.length();   
        if (lenFlag > lenSrc) {   
            return src;   
        }   
    
        while (lenSrc >= lenFlag && hasNext) {   
            // 截取当前字符串和目的字符串长度相同的字符串   
            tmpStr = src.substring(lenSrc - lenFlag);   
            // 如果匹配,则去掉当前字符串   
            if (tmpStr.equals(flag)) {   
                hasNext = true;   
                src = src.substring(0, lenSrc - lenFlag);   
                lenSrc = src.length();      
            } else { // 如果不匹配,则结束操作   
                hasNext = false;   
            }   
        }    
        return src;   
    } 
	
	@Override
	public boolean finish(ConfigParam param, String xmlfile) {
		return false;
	}

}
