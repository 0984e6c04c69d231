/*
 * Imports one article document received through an Axis web service. The caller's IP address picks
 * a work directory, and the XML is parsed and checked for required Package and Article fields. The
 * output is named from a database sequence number, image src references in the content are
 * rewritten to "sequence_attachment", and base64 attachments are decoded into the work directory.
 * The rewritten XML is then written there, followed by an empty .ok marker file. The trs work
 * directory takes its own path: line breaks become paragraphs, AttachUtil rewrites the images,
 * HtmlTool converts the content, and DocID is not checked. imp returns "1" on success, an error
 * text when a check fails, or the exception message after saving the raw XML to a fixed failure
 * directory.
 */
package com.galvovex.enp.dataportal.web;

import com.galvovex.enp.dataportal.param.ParamReader;
import com.galvovex.enp.dataportal.util.AttachUtil;
import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.dataportal.util.DataUtil;
import com.galvovex.enp.dataportal.util.HtmlTool;
import com.galvovex.enp.dataportal.util.IPUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

import org.apache.axis.MessageContext;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class DataImport {

	public DataImport() {
	}

	public String imp(String srcFileName, String xmlContent) {

		String ret = "-1";

		try{
		// IP过滤
		MessageContext context = MessageContext.getCurrentContext();
		// IPUtil.getWorkDir maps the caller's address to a directory. A null result means the
		// address is refused, before any parsing.
		String remoteIP = context.getStrProp("remoteaddr");
		String workDir = IPUtil.getWorkDir(remoteIP);

		if (workDir == null) {
			return "access not authorized.cccccc";
		}

		SAXReader sreader = new SAXReader(); // 生成dom树
		// 不解析外部实体和外部DTD
		sreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = sreader.read(new ByteArrayInputStream(xmlContent.getBytes("UTF-8")), "UTF-8");

		Element root = doc.getRootElement();
		// Without a Package element, pkg is null and the next check throws a NullPointerException.
		// The outer catch handles it.
		Element pkg = root.element("Package");
		Element art;

		// 校验必填项 SourceSystem不能为空
		if (pkg.element("SourceSystem") == null || "".equals(pkg.elementTextTrim("SourceSystem")))
			return "Error: SourceSystem tag is null.";

		// ObjectType不能为空
		if (pkg.element("ObjectType") == null || "".equals(pkg.elementTextTrim("ObjectType")))
			return "Error: ObjectType tag is null.";

		// Article is read from the root, not from Package.
		art = root.element("Article");

		// DocID是号码，非trs目录时校验，不合格只打印提示
		if (!workDir.equals(ParamReader.trsWorkDir)) {
			try {
				// The parsed value is discarded. A bad DocID is only logged, and the import goes
				// on.
				Integer.parseInt(art.elementTextTrim("DocID"));
			} catch (Exception ex) {
				System.out.println("Error: DocID tag is null or is not number.hehehe");
			}

		}

		// WordCount是号码
		try {
			// An absent or blank WordCount passes, while "12a" returns the error. Importance below
			// follows the same rule.
			if (art.elementText("WordCount") != null && !"".equals(art.elementTextTrim("WordCount")))
				Integer.parseInt(art.elementTextTrim("WordCount"));
		} catch (Exception ex) {
			return "Error: WordCount tag is not number.";
		}

		// Importance是号码
		try {
			if (art.elementText("Importance") != null && !"".equals(art.elementTextTrim("Importance")))
				Integer.parseInt(art.elementTextTrim("Importance"));
		} catch (Exception ex) {
			return "Error: Importance tag is not number.";
		}

		// Title不能为空
		if (art.element("Title") == null || (art.elementText("Title") == null || "".equals(art.elementTextTrim("Title"))))
			return "Error: Title tag is null.";

		// 文件名取自数据库序列，正文中图片的src改为 序列号_附件名
		String fileName = getDataID() + ".xml";
		// For sequence value 1234, fileName is "1234.xml" and fname is "1234". fname prefixes
		// every stored attachment name.
		String fname = fileName.substring(0, fileName.lastIndexOf("."));
		String content = art.elementText("Content");

		// trs目录：换行转为段落
		if (workDir.equals(ParamReader.trsWorkDir)) {
			// "\r\n" is replaced before "\n", or a stray "\r" would stay before each break. For
			// example, "a\r\nb" ends up as "<P>a</P><P>b</P>".
			content = content.replaceAll("\r\n", "</P><P>");
			content = content.replaceAll("\n", "</P><P>");
			content = "<P>" + content + "</P>";
		}

		if (art.element("Attachement") != null) {
			// Every file element needs a non-blank filename. Because attachments are written only
			// in the later loop, a failure here leaves nothing on disk.
			List files = art.element("Attachement").elements("file");
			Element file;
			String attFileName;
			for (int i = 0; i < files.size(); i++) {
				file = (Element) files.get(i);
				if (file.element("filename") == null || file.element("filename").getText() == null
						|| "".equals(file.element("filename").getTextTrim())) {
					return "Error:Attachement-filename tag is null.";
				}

				if (workDir.equals(ParamReader.trsWorkDir)) {
					attFileName = file.elementTextTrim("filename");
					content = AttachUtil.convertContentImage(content, fname, attFileName);

				}
				else {
					attFileName = file.elementTextTrim("filename");
					// 替换正文中的图片路径
					content = convertUploadContentImage(content, fname, attFileName);

				}
			}
			// 非trs目录: 改写了图片路径的正文写回稿件(trs目录的正文在下面转为xhtml后写回)
			if (!workDir.equals(ParamReader.trsWorkDir)) {
				// Clearing first leaves only the rewritten content, stored as a single CDATA
				// section.
				art.element("Content").clearContent();
				art.element("Content").addCDATA(content);
			}
		}

		// 替换为xhtml--begin
		if (workDir.equals(ParamReader.trsWorkDir)) {
			// The trs content goes through HtmlTool, then replaces the Content text as CDATA.
			String xhtmlCont = HtmlTool.getXmlString(content);
			art.element("Content").setText("");
			art.element("Content").addCDATA(xhtmlCont);
		}
		// 替换为xhtml--end

		// 解码附件写入工作目录，并改写filename节点
		Element contentNode = (Element) doc.selectSingleNode("//FounderEnpML/Article/Attachement");
		// The XPath is absolute, so attachments are decoded only when the root element is
		// FounderEnpML.
		if (contentNode != null) {
			Iterator files = contentNode.elementIterator("file");
			while (files.hasNext()) {
				Element file = (Element) files.next();
				String attFileName = file.elementTextTrim("filename");
				String fileCode = file.elementText("filecode");

				// Base64 text is ASCII, so the platform charset used by getBytes does not change
				// it.
				ByteArrayInputStream in = new ByteArrayInputStream(fileCode.getBytes());
				InputStream bin = MimeUtility.decode(in, "base64");

				if (workDir.equals(ParamReader.trsWorkDir)) {
					// The attachment is stored as fname_filename inside workDir, for example
					// "1234_a.jpg". filename is updated to that stored name so the written XML
					// points to it.
					write(bin, fileInDir(workDir, fname + "_" + attFileName).getPath());
					file.element("filename").setText(fname + "_" + attFileName);
				} else {
					write(bin, fileInDir(workDir, fname + "_" + attFileName).getPath());
					file.element("filename").setText(fname + "_" + attFileName);
				}

				// 附件写出后清空filecode节点
				file.element("filecode").setText("");

			}
		}

		// The whole document, with its rewritten content and filename nodes, is written
		// pretty-printed as UTF-8.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");

		// 输出工作稿-begin
		XMLWriter xmlOut = null;
		try {
			System.out.println("工作目录:" + workDir);
			// An existing file of the same name is overwritten.
			xmlOut = new XMLWriter(new FileOutputStream(workDir + File.separator + fileName), format);
			xmlOut.write(doc);

		} finally {
			if (xmlOut != null)
				xmlOut.close();
		}

		// 附件和xml写完后生成.ok标记文件
		write("", workDir + File.separator + fileName.substring(0, fileName.lastIndexOf(".")) + ".ok");

		// The .ok marker has already been written at this point, after the XML and the
		// attachments.
		ret = "1";
		return ret;
		}catch(Exception e){
			// Files written before the failure stay in the work directory. Only the raw request is
			// saved to the failure directory.
			e.printStackTrace();
			try {
				// srcFileName also goes through fileInDir, so a name that resolves outside the
				// failure directory throws, and that exception is only printed.
				write(xmlContent, fileInDir("/weblogic/datacollect/trs/srcfail/", srcFileName).getPath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The caller receives the exception's own message in place of "1".
			ret=e.getMessage();
			return ret;
		}
	}

	/**
	 * Both paths are made canonical, and the target's parents are walked upward. The target is
	 * returned only if base is one of them. With base /w, "a/b.jpg" gives /w/a/b.jpg, whose
	 * ancestor /w matches. "../x" gives /x and throws, as does "." because the target then equals
	 * base itself.
	 */
	private static File fileInDir(String baseDir, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base))
				return target;
		}
		throw new IOException("Invalid file name: " + name);
	}

	/**
	 * Copies the decoded stream into the file in 1 KB chunks. It closes the file and then the
	 * source stream, printing rather than throwing any close failure.
	 */
	private void write(InputStream in, String file) throws Exception {

		BufferedInputStream bin = new BufferedInputStream(in);
		byte[] content = new byte[1024];
		RandomAccessFile out = null;
		try {
			out = new RandomAccessFile(file, "rw");
			int amount;
			while ((amount = bin.read(content, 0, content.length)) != -1) {
				out.write(content, 0, amount);
			}

		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception ex) {
				System.out.println("out close error.");
			}
			try {
				if (bin != null)
					bin.close();
			} catch (Exception ex) {
				System.out.println("in close error.");
			}

		}

	}

	/**
	 * Creates or truncates the file and writes the text as UTF-8. An empty string gives the
	 * zero-length .ok marker.
	 */
	private static void write(String content, String file) throws Exception {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));

		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception ex) {
				System.out.println("out close error.");
			}
		}
	}

	private String readString(String file) throws Exception {
		String content = "";
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int amount = -1;
		byte[] cont = new byte[1024];
		while ((amount = in.read(cont)) != -1) {
			out.write(cont, 0, amount);
		}
		in.close();
		out.close();
		content = new String(out.toByteArray(), "UTF-8");
		return content;
	}

	/**
	 * Each call takes the next value of SEQ_DATAPORTAL, so two imports never share a file name
	 * prefix.
	 */
	private long getDataID() throws Exception {
		return DBUtil.getLongFromDatabase("select SEQ_DATAPORTAL.nextVal from dual");
	}

	/**
	 * Matches src in any letter case, with optional spaces around "=", and a single- or
	 * double-quoted value exactly equal to attFileName. Pattern.quote makes dots and other
	 * characters in the name literal. For example, src = 'a.jpg' becomes src="1234_a.jpg", while
	 * "img/a.jpg" is left unchanged.
	 */
	public static String convertUploadContentImage(String content, String fname, String attFileName) {

		String quotedName = Pattern.quote(String.valueOf(attFileName));
		return Pattern.compile("(s|S)(r|R)(c|C)[\\s]*=[\\s]*(\"" + quotedName + "\"|'" + quotedName + "')")
				.matcher(content).replaceAll(Matcher.quoteReplacement("src=\"" + fname + "_" + attFileName + "\""));
	}

	/**
	 * 输出extrafield
	 * @param nodeid
	 * @return
	 */
	public String getExtraFeild(String nodeid) {
		// A non-numeric or non-positive nodeid, or any exception from DataUtil, yields the empty
		// string.
		String sResult = "";
		int inodeid = -1;
		try{
			inodeid = Integer.parseInt(nodeid);
		}catch(Exception e){
			
		}
		try{
			if (inodeid > 0) {
				sResult = DataUtil.getExtraFieldStr(inodeid);
			}
		}catch(Exception e){
			
		}
		return sResult;
	}
}
