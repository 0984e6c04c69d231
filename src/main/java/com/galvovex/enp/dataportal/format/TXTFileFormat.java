/*
 * Turns a text message file, whose labelled fields each end in a semicolon, into a FounderEnpML
 * XML document. convert reads the whole file and uses getField to pull out the send time, mobile
 * number and content by their labels. It then builds a Package element from the send date and
 * m_param, and an Article element from the content, and writes the result as UTF-8 XML.
 * setParameter must be called before convert, because CreatePackage reads m_param. accept admits
 * directories and .txt files, and finish puts the source file, kept under srcSuffix, back in place
 * of the written XML.
 */
package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.ColumnUtil;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TXTFileFormat extends AbstractFormat {

	private static Log log = LogFactory.getLog(TXTFileFormat.class);// 记录日志
    /**
     * getField accepts only these three labels; each field runs from its label to a following
     * semicolon.
     */
    private static String mobileLabel = "手机号码:";
    private static String sendTimeLabel = "发送时间:";
    private static String contentLabel = "内容:";
    
	/**
	 * Set by setParameter; CreatePackage reads the target library, paper name and publish state
	 * from it.
	 */
	ConfigParam m_param;

	/**
	 * 转换前源文件改名所加的后缀(见AbstractFormat.convert), finish时改回原名
	 */
	String srcSuffix = ".txtf";

	public boolean convert(String srcFile, String destFile) {
		try {
			Document destDoc = DocumentHelper.createDocument();// 首先建立一个空的文档对象
			// 结构1:Founder
			Element root = DocumentHelper.createElement("FounderEnpML");
			Element currNode = GenerateElement("Version", "2.0.2");
			root.add(currNode);
			// 结构1.1:Page/
			String PageDate = null;
			String filecontent = FileUtils.readFile(srcFile);
			// A file without the send time label makes getField throw IllegalArgumentException,
			// which the catch below turns into false.
			PageDate = getField(sendTimeLabel, filecontent);
			if (PageDate != null && PageDate.trim().length() > 0) {
				if (PageDate.length() == 8) {
					PageDate = PageDate.substring(0, 4) + "-" + PageDate.substring(4, 6) + "-" + PageDate.substring(6, 8);
				} else if (PageDate.length() == 14) {
					// A 14-character time such as "20240105093000" keeps only its first eight
					// digits, giving "2024-01-05".
					PageDate = PageDate.substring(0, 4) + "-" + PageDate.substring(4, 6) + "-" + PageDate.substring(6, 8);
                } else {
                	// Any other length is read as an already separated date, e.g. "2024/01/05
                	// 09:30" takes positions 0-4, 5-7 and 8-10 to give "2024-01-05".
                	PageDate = PageDate.substring(0, 4) + "-" + PageDate.substring(5, 7) + "-" + PageDate.substring(8, 10);
				}
			}
			// 结构1.2:Package 数据包信息
			currNode = CreatePackage(filecontent, PageDate);
			if (currNode != null) {
				root.add(currNode);
			}
			// 结构1.3:Page Page，文章信息。
			currNode = CreatePage(filecontent,PageDate);
			if (currNode != null) {
				root.add(currNode);
			}
			destDoc.add(root);
			XmlUtil.writeXML(destDoc, destFile, "UTF-8");
			return true;
		} catch (Exception ex) {
			// Any exception from reading, parsing or writing is logged, and convert reports
			// failure as false.
			log.error("格式化错误", ex);
			return false;
		}
	}

	public void setParameter(ConfigParam para) {
		m_param = para;
	}

	

	private Element CreatePackage(String filecontent, String PageDate) {
		Element root = GenerateElement("Package", null);
		String SourceSystenName = "军报短信";
		Element currNode = GenerateElement("SourceSystem", SourceSystenName);
		root.add(currNode);

		// String.valueOf turns whatever getTargetlib returns into element text.
		currNode = GenerateElement("TargetLib", String.valueOf(m_param.getTargetlib()));
		root.add(currNode);
		currNode = GenerateElement("ArticleType", "1");
		root.add(currNode);

		String papername = m_param.getPaperName();
		if (papername != null && papername.trim().length() >= 1) {
			// The node is named by the paper name and the send date as convert normalized it,
			// e.g. "20240105" gives "2024-01-05".
			papername = ColumnUtil.getNodename(papername + PageDate);
		} else {
			// Without a paper name, the fixed node name "TXT" is used.
			papername = "TXT";
		}
		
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

	Element CreatePage(String filecontent, String PageDate) {
		Element element = GenerateElement("Article", null);

		element.addElement("DocID").addCDATA("-1");
		element.addElement("Introtitle").addCDATA("");
		element.addElement("Subtitle").addCDATA("");
		element.addElement("Abstract").addCDATA("");
		element.addElement("Attr").addCDATA("63");

		// Content runs from the content label to the end of the file, whereas the Title below
		// stops at the next semicolon.
		String content=filecontent.substring(filecontent.indexOf(contentLabel) + contentLabel.length());
		// The count is taken on the raw text before paragraph tags are added, minus one; e.g.
		// "abc\n" gives 3.
		element.addElement("WordCount").addCDATA(String.valueOf(content.length() - 1));
		element.addElement("Importance").addCDATA("");
		element.addElement("keyword").addCDATA("");
		element.addElement("piccount").addCDATA("0");

		element.addElement("Nsdate").addCDATA(PageDate);
		element.addElement("Source").addCDATA(getField(mobileLabel, filecontent));//手机号 作为内容的来源
		element.addElement("Author").addCDATA("");
		String title=getField(contentLabel, filecontent);
		// Titles over 20 characters are cut to 20 and end with "......"; a 25-character field
		// keeps its first 20.
		if(title.length()>20)
			title=title.substring(0,20)+"......";
		element.addElement("Title").addCDATA(title);
		element.addElement("NodePath").addCDATA("");
		element.addElement("Url").addCDATA("");
		element.addElement("hasTitlePic").addText("0");
		element.addElement("SourceUrl").addText("");

		Element attachement_element = GenerateElement("Attachement", null);
		// Each newline becomes a paragraph break, so "a\nb" becomes "<p>a</p><p>b</p>".
		content="<p>"+content.replaceAll("\n", "</p><p>")+"</p>";
		element.addElement("Content").addCDATA(content);
		
		String jarbarmark = "";
		try {
			// MD5 of the title plus the tagged content; an encoding failure stores "0" and any
			// other failure stores "1".
			jarbarmark = FileUtils.encryptByMD5((title + content).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			jarbarmark = "0";
		} catch (Exception e) {
			jarbarmark="1";
		}
		element.addElement("JabbarMark").addCDATA(jarbarmark);
		element.addElement("ExpirationTime").addCDATA("2099-12-12");
		element.addElement("IsTop").addCDATA("");
		
		// The Attachement element stays empty and is added last.
		element.add(attachement_element);
		return element;
	}

	public  static String getField(String field, String filecontent) {
		String rv = null;
		if (sendTimeLabel.equals(field) || mobileLabel.equals(field) || contentLabel.equals(field)) {
			if (filecontent.indexOf(field) < 0)
				throw new IllegalArgumentException("没有" + field);
			// The search for ";" starts one character past the end of the label, so "内容:abc;"
			// gives "abc"; if no semicolon follows, substring throws.
			rv = filecontent.substring(filecontent.indexOf(field) + field.length(), filecontent.indexOf(";", filecontent.indexOf(field) + field.length()+1));
		}

		if (rv == null) {
			// Names other than the three labels return "无值".
			rv = "无值";
		}
		return rv;
	}

	/**
	 * Deletes the written XML and replaces it with the source file renamed with srcSuffix; a failed
	 * move is only logged, and the result is always true.
	 */
	public boolean finish(ConfigParam param, String xmlfile) {
		FileUtils.deleteFile(xmlfile);
		try {
			FileUtils.move(xmlfile+srcSuffix, xmlfile);
		} catch (Exception e) {
			log.warn(xmlfile+srcSuffix+"---"+xmlfile, e);
		}
		return true;
	}
	public boolean accept(File pathFile, String name) {
		boolean bl = false;
		File currFile = new File(pathFile, name);
		if (currFile.isFile()) {

			// matches() must cover the whole name and is case-sensitive, so "a.txt" passes while
			// "a.TXT" and "a.txt.bak" do not.
			Pattern p = Pattern.compile(".*\\.txt");
			Matcher m = p.matcher(name);
			bl = m.matches();
			if (bl) {
				bl = true;

			}
		} else {// 目录一律返回true
			bl = true;
		}
		return bl;
	}
}
