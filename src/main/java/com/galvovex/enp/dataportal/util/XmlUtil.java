package com.galvovex.enp.dataportal.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XmlUtil {
	/**
	 * 加载XML文件，返回DOM
	 * 
	 * @param filename
	 *            文件名
	 * @return Document Dom树
	 **/
	public static Document loadXML(String filename) throws FileNotFoundException,
			UnsupportedEncodingException, DocumentException, Exception {
		return loadXML(filename, "utf-8");
	}

	/**
	 * 加载XML文件，返回DOM
	 * 
	 * @param filename
	 *            文件名
	 * @param xmlEncoding
	 *            文件的字符编码
	 * @return Document Dom树
	 **/
	public static Document loadXML(String filename, String xmlEncoding)
			throws FileNotFoundException, UnsupportedEncodingException,
			DocumentException, Exception {
		Document doc = null;
		FileInputStream fis = null;
		InputStreamReader isd = null;
		SAXReader builder = new SAXReader();
		// 不解析外部实体和外部DTD
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			fis = new FileInputStream(filename);
			// The reader decodes with xmlEncoding, so the encoding named in the XML declaration is
			// not used for decoding.
			isd = new InputStreamReader (fis,xmlEncoding);
			doc = builder.read(isd);
		} catch (FileNotFoundException ex1) {
			throw (ex1);
		} catch (UnsupportedEncodingException ex2) {
			throw (ex2);
		} catch (DocumentException ex3) {
			throw (ex3);
		} finally {
			// Close errors are swallowed so the parsed document or the original exception is what
			// reaches the caller.
			try {
				fis.close();
				fis = null;
				isd.close();
			} catch (Exception e) {
			};
		}
		return doc;
	}

	/**
	 * 将DOM写出到XML文件
	 * 
	 * @param context
	 *            Dom树
	 * @param filename
	 *            文件名
	 * @return 总是返回false
	 **/
	public static boolean writeXML(Document context, String filename)
			throws FileNotFoundException, UnsupportedEncodingException,
			IOException {
		return writeXML(context, filename, "utf-8");
	}

	/**
	 * 将DOM写出到XML文件，内容始终以utf-8写出
	 * 
	 * @param context
	 *            Dom树
	 * @param filename
	 *            文件名
	 * @param xmlEncoding
	 *            文件编码
	 * @return 总是返回false
	 **/
	public static boolean writeXML(Document context, String filename,
			String xmlEncoding) throws FileNotFoundException,
			UnsupportedEncodingException, IOException {
		boolean bResult = false;
		OutputFormat of = OutputFormat.createPrettyPrint();
		of.setEncoding (xmlEncoding);
		FileOutputStream fos = null;
		XMLWriter xmlout = null;
		try {
			fos = new FileOutputStream(filename);
			// The file always holds asXML() as UTF-8 bytes, unformatted, whatever xmlEncoding is.
			fos.write(context.asXML().getBytes("utf-8"));
			xmlout = new XMLWriter(new OutputStreamWriter(fos,xmlEncoding),of);
			of = null;
		} catch (FileNotFoundException ex1) {
			throw (ex1);
		} catch (UnsupportedEncodingException ex2) {
			throw (ex2);
		} catch (IOException ex3) {
			throw (ex3);
		} finally {
			try {
				of = null;
				xmlout.close();
			} catch (Exception e1) {
			};
			try {
				fos.close();
			} catch (IOException e1) {
			};
		}
		return bResult;
	}
	/**
	 * Rewrites the file in place with control characters replaced. It is read and written byte for
	 * byte (ISO-8859-1), so a file in any encoding keeps its other characters, and any exception
	 * returns silently.
	 */
	public static void filterFile(String filename) {
		FileInputStream fis = null;
		byte[] bContent = null;
		String sContent = "";
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(filename);
			// For a local file, available() is the remaining length, so one read fills the whole
			// buffer.
			bContent = new byte[fis.available()];
			fis.read(bContent);
			fis.close();
			sContent = new String(bContent, "ISO-8859-1");
			sContent = XmlUtil.filterChar(sContent);

			fos = new FileOutputStream(filename);
			fos.write(sContent.getBytes("ISO-8859-1"));
			fos.flush();
			fos.close();
		} catch (Exception e) {
			return;
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			};
			fos = null;
			bContent = null;
			sContent = null;
		}
	}

	public static String filterChar(String sContent) {
		char tt = ' ';
		for (int i = 0; i < filterChar.length; i++) {
			sContent = sContent.replace(filterChar[i], tt);
		}
		return sContent;
	}

	private static char[] filterChar = { 0x0, // NULL
			0x1, // START OF HEADING
			0x2, // START OF TEXT
			0x3, // END OF TEXT
			0x4, // END OF TRANSMISSION
			0x5, // ENQUIRY
			0x6, // ACKNOWLEDGE
			0x7, // BEEP
			0x8, // BACKSPACE
			0x9, // HORIZONTAL TABULATION
			0xB, // VERTICAL TABULATION
			0xC, // FORM FEED
			0xE, // SHIFT OUT
			0xF, // SHIFT IN
			0x10, // DATA LINK ESCAPE
			0x11, // DEVICE CONTROL ONE
			0x12, // DEVICE CONTROL TWO
			0x13, // DEVICE CONTROL THREE
			0x14, // DEVICE CONTROL FOUR
			0x15, // NEGATIVE ACKNOWLEDGE
			0x16, // SYNCHRONOUS IDLE
			0x17, // END OF TRANSMISSION BLOCK
			0x18, // CANCEL
			0x19, // END OF MEDIUM
			0x1A, // SUBSTITUTE
			0x1B, // ESCAPE
			0x1C, // FILE SEPARATOR
			0x1D, // GROUP SEPARATOR
			0x1E, // RECORD SEPARATOR
			0x1F, // UNIT SEPARATOR
			0xF,
	};
}
