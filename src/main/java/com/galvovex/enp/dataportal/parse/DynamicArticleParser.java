/*
 * Turns one article XML file into an ApabiModel holding a single ApabiArticle, and copies the
 * files that article references into the CMS data directory. parse loads the document, records the
 * site ID from the ConfigParam, then hands the root element to parserArticle. parserArticle reads
 * the header, metadata and adminMD children field by field, then runs parseAttachments once for
 * each fileSec file. Catalog text comes from getCatalog and the recursive
 * getCatalogRowChapterName, and isInsideDir rejects attachment paths that resolve outside the XML
 * file's directory. The siteId field carries state from parse to the attachment copy, so parse
 * must set it first.
 */
package com.galvovex.enp.dataportal.parse;

import com.galvovex.enp.dataportal.exception.DataPortalDataErrorException;
import com.galvovex.enp.dataportal.exception.DataPortalNotSonException;
import com.galvovex.enp.dataportal.model.ApabiArticle;
import com.galvovex.enp.dataportal.model.ApabiModel;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.PathUtil;
import com.galvovex.enp.dataportal.util.StringUtils;
import com.galvovex.enp.dataportal.util.UUID;
import com.galvovex.enp.dataportal.util.XMLDom4jUtil;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DynamicArticleParser implements Parser, WebParser {

	private static Log log = LogFactory.getLog(DynamicArticleParser.class);

	/**
	 * Instance state written by parse and read by parseAttachments when building CMS paths; -1
	 * until parse has run.
	 */
	private int siteId = -1;

	/**
	 * Returns an ApabiModel whose xmlFile is the part after the last "/", e.g. "/data/in/a.xml"
	 * gives "a.xml"; a path with no "/" is kept whole, since lastIndexOf returns -1 and -1 + 1 is
	 * 0. Any failure is logged and rethrown to the caller.
	 */
	public Object parse(String xmlFile, ConfigParam param, String dateStr)
			throws Exception {

		ApabiModel enp = new ApabiModel();
		enp.setXmlFile(xmlFile.substring(xmlFile.lastIndexOf("/") + 1));
		try {
			Document requestDoc = null;
			try {
				requestDoc = XmlUtil.loadXML(xmlFile);
			} catch (Exception e) {
				SAXReader builder = new SAXReader();
				requestDoc = builder.read(new File(xmlFile));
			}

			Element FounderEnpML = requestDoc.getRootElement();
			// Must be set before parserArticle runs, because attachment copying reads siteId.
			siteId = param.getSiteID();
			this.parserArticle(enp, FounderEnpML, param, dateStr, xmlFile);

		} catch (Exception e) {
			log.error("解析稿件错误" + e);
			throw e;
		}
		return enp;
	}

	/**
	 * Each field is read in its own try block, so a missing child or attribute only logs and
	 * leaves that field unset; the other fields are still filled. Some targets share a source:
	 * Author and Creator both come from "creator", Editor and Reditor from "Reditor", Cebprice and
	 * Price from "Price", and Abstra and Content from "abstract".
	 */
	private void parserArticle(ApabiModel enp, Element article,
			ConfigParam param, String dateStr, String xmlFile)
			throws DataPortalDataErrorException {
		Element header = article.element("header");
		Element metadata = article.element("metadata");
		Element adminMD = article.element("adminMD");

		ApabiArticle apabiArticle = new ApabiArticle();

		try {
			apabiArticle.setAbstra(XMLDom4jUtil.getSonValuebyname(metadata,
					"abstract"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setAlternativeTitle(XMLDom4jUtil.getSonValuebyname(
					metadata, "AlternativeTitle"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setApabiClass(XMLDom4jUtil.getSonValuebyname(metadata,
					"ApabiClass"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setAuthor(XMLDom4jUtil.getSonValuebyname(metadata,
					"creator"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		// getCatalog can also throw DataPortalDataErrorException, which this block does not catch;
		// it propagates out of parserArticle.
		try {
			apabiArticle.setCatalog(this.getCatalog(adminMD));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setCebprice(XMLDom4jUtil.getSonValuebyname(metadata,
					"Price"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setClassCode(XMLDom4jUtil.getSonValuebyname(metadata,
					"ClassCode"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setContent(XMLDom4jUtil.getSonValuebyname(metadata,
					"abstract"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setContentNum(XMLDom4jUtil.getSonValueIntbyname(
					metadata, "ContentNum"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setContributor(XMLDom4jUtil.getSonValuebyname(
					metadata, "Contributor"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setContributorType(XMLDom4jUtil
					.getAttributeValuebyname(
							metadata.element("Contributor"),
							"ContributorType"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			// createdDate and identifier are read from header, unlike the other fields, which come
			// from metadata.
			apabiArticle.setCreateTime(XMLDom4jUtil.getSonValuebyname(header,
					"createdDate"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		try {
			apabiArticle.setCreator(XMLDom4jUtil
					.getSonValuebyname(metadata, "creator"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		try {
			apabiArticle.setCreatorType(XMLDom4jUtil.getAttributeValuebyname(
					metadata.element("creator"), "CreatorType"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		try {
			apabiArticle.setEditionNote(XMLDom4jUtil.getSonValuebyname(
					metadata, "EditionNote"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setEditionOrder(XMLDom4jUtil.getSonValuebyname(
					metadata, "EditionOrder"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setEditor(XMLDom4jUtil.getSonValuebyname(metadata,
					"Reditor"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		try {
			apabiArticle.setForeignPrice(XMLDom4jUtil.getSonValuebyname(
					metadata, "ForeignPrice"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setIdentifier(XMLDom4jUtil.getSonValuebyname(header,
					"identifier"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setIDType(XMLDom4jUtil
					.getAttributeValuebyname(
							metadata.element("Identifier"), "IDType"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		try {
			apabiArticle.setIllustration(XMLDom4jUtil.getSonValuebyname(
					metadata, "Illustration"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setIssuedDate(XMLDom4jUtil.getSonValuebyname(metadata,
					"IssuedDate"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		// Element names are case-sensitive in XML, so the lowercase "subject" used for Keyword and
		// the "Subject" used for setSubject below are different elements.
		try {
			apabiArticle.setKeyword(XMLDom4jUtil
					.getSonValuebyname(metadata, "subject"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		try {
			apabiArticle.setLanguage(XMLDom4jUtil.getSonValuebyname(metadata,
					"Language"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		// Articles parsed here always get news type 1.
		apabiArticle.setNewsType(1);
		try {
			apabiArticle.setNotes(XMLDom4jUtil
					.getSonValuebyname(metadata, "Notes"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setPaperPrice(XMLDom4jUtil.getSonValuebyname(metadata,
					"PaperPrice"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setPlace(XMLDom4jUtil.getAttributeValuebyname(
					metadata.element("publisher"), "Place"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setPressOrder(XMLDom4jUtil.getSonValuebyname(metadata,
					"PressOrder"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setPrice(XMLDom4jUtil
					.getSonValuebyname(metadata, "Price"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		try {
			apabiArticle.setPublisher(XMLDom4jUtil.getSonValuebyname(metadata,
					"publisher"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setRealISBN(XMLDom4jUtil.getSonValuebyname(metadata,
					"Identifier"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setReditor(XMLDom4jUtil.getSonValuebyname(metadata,
					"Reditor"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		try {
			apabiArticle.setRelation(XMLDom4jUtil
					.getSonValuebyname(metadata, "Relation"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		try {
			apabiArticle.setRelationType(XMLDom4jUtil
					.getAttributeValuebyname(metadata
							.element("Relation"), "RelationType"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setSubject(XMLDom4jUtil.getSonValuebyname(metadata,
					"Subject"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setTitle(XMLDom4jUtil.getSonValuebyname(metadata,
					"title"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			apabiArticle.setType(XMLDom4jUtil.getSonValuebyname(metadata,
					"Type"));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		String pichead = "";
		// Attachments are read only when adminMD has a fileSec. A file whose parseAttachments
		// throws DataPortalNotSonException is logged and skipped, and the loop continues with the
		// next file.
		if (adminMD.element("fileSec") != null) {
			Iterator ite = adminMD.element("fileSec").elementIterator("file");
			while (ite.hasNext()) {
				Element attachments = (Element) ite.next();

				try {
					String att = this.parseAttachments(apabiArticle,
							attachments, param, dateStr, xmlFile, pichead);
					if (att != null)
						pichead += att;
				} catch (DataPortalNotSonException e) {
					log.error(e.getMessage());
				}

			}
		}

		// Exactly one article is added per XML document.
		enp.addArticle(apabiArticle);
	}

	@SuppressWarnings("rawtypes")
	private String getCatalog(Element adminMD)
			throws DataPortalDataErrorException, DataPortalNotSonException {
		// Only files whose FileName ends in ".ceb", compared case-insensitively (so "Book.CEB"
		// matches), contribute. Their catalog texts are concatenated in document order.
		String ctl = "";
		// 没有文件段的稿件没有目录
		if (adminMD.element("fileSec") == null)
			return ctl;
		List files = adminMD.element("fileSec").elements("file");
		Element file;
		for (int i = 0; i < files.size(); i++) {
			file = (Element) files.get(i);
			String name = XMLDom4jUtil.getAttributeValuebyname(file, "FileName");
			if (name.substring(name.length() - 4).equalsIgnoreCase(".ceb")) {
				// A matching .ceb file must contain contenttableMD/Catalog.
				Element catalog = file.element("contenttableMD").element(
						"Catalog");
				ctl += this.getCatalogRowChapterName(catalog);
			}
		}
		return ctl;
	}

	@SuppressWarnings("rawtypes")
	private String getCatalogRowChapterName(Element catalogRow)
			throws DataPortalNotSonException {
		// Builds the catalog in depth-first order, with a newline before each row. Example: a
		// blank root name with leaf children A and B gives "\n" + "" + "\nA" + "\nB", which is
		// "\n\nA\nB".
		String chapterName = XMLDom4jUtil.getAttributeValuebyname(catalogRow,
				"chapterName");
		// A name that StringUtils.isNull flags is replaced by "", so only the row's newline is
		// emitted.
		if (StringUtils.isNull(chapterName, true)) {
			chapterName = "";
		}
		List ctlrows = catalogRow.elements("catalogRow");
		if (ctlrows.size() > 0) {
			for (int i = 0; i < ctlrows.size(); i++) {
				chapterName += this.getCatalogRowChapterName(((Element) ctlrows
						.get(i)));
			}
		}
		return "\n" + chapterName;
	}

	private String parseAttachments(ApabiArticle apabiArticle,
			Element attachments, ConfigParam param, String dateStr,
			String xmlFile, String pichead) throws DataPortalNotSonException,
			DataPortalDataErrorException {
		// rev is never reassigned, so every call returns "".
		String rev = "";

		Attachment attachment = new Attachment();

		// A missing FileName is rethrown, and the caller then skips this file. A missing FileDesc
		// only falls back to an empty caption.
		try {
			attachment.setFileName(XMLDom4jUtil.getAttributeValuebyname(
					attachments, "FileName"));
		} catch (DataPortalNotSonException e) {
			throw e;
		}
		try {
			attachment.setCaption(XMLDom4jUtil.getAttributeValuebyname(
					attachments, "FileDesc"));
		} catch (DataPortalNotSonException e) {
			attachment.setCaption("");
		}

		// Accepted whenever the att setting contains the character "3" anywhere (for example "3"
		// or "13"); anything else throws, and the file is skipped.
		if (param.getAtt().indexOf("3") > -1) {// 导入附件动态发布

			try {
				String filepath = XMLDom4jUtil.getAttributeValuebyname(
						attachments, "FilePath");
				// FilePath is relative to the XML file's directory; when FileFilePath is empty,
				// FileName is used as the path.
				if (StringUtils.isNull(filepath, true)) {
					filepath = XMLDom4jUtil.getAttributeValuebyname(
							attachments, "FileName");
				}
				String xmlpath = xmlFile.substring(0, xmlFile.lastIndexOf("/"));

				File file = new File(xmlpath + "/" + filepath);
				// A path such as "../x" that resolves outside the XML directory is rejected before
				// any existence check or copy.
				if (!isInsideDir(new File(xmlpath), file)) {
					throw new DataPortalNotSonException("附件路径不在稿件目录内:" + filepath);
				}
				// A missing source file still gets a fresh UUID name, mapping the ".jg" extension
				// to ".jpg". No file is copied, and no FilePath or attpath is set.
				if (!file.exists()) {
					String ext = "";
					if (filepath.indexOf(".") >= 0) {
						ext = filepath.substring(filepath.lastIndexOf("."),
								filepath.length());
					}
					if (ext.equals(".jg")) {
						ext = ".jpg";
					}
					attachment.setNewfilename(UUID.getUUID() + ext);
					log.error("文件不存在:" + filepath + "   xml内容：" + filepath);
				} else {
					// The extension is taken from the last "." in the path, e.g. "img/p.png" gives
					// ".png". The stored name is a new UUID plus that extension.
					String ext = "";
					if (filepath.indexOf(".") >= 0) {
						ext = filepath.substring(filepath.lastIndexOf("."),
								filepath.length());
					}

					String newfile = UUID.getUUID() + ext;
					// The same relative CMS path is built twice: once with an empty base for the
					// stored URL, and once under the CMS data directory for the file written to
					// disk.
					String newfileurl = PathUtil.getCMSFile("", siteId, dateStr,
							newfile);
					String savefileurl = PathUtil.getCMSFile(
							param.getCMSDataDir(), siteId, dateStr, newfile);

					// Missing parent directories are created first so that copyFile has a target
					// directory.
					File parent = new File(savefileurl).getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					FileUtils.copyFile(xmlpath + "/" + filepath, savefileurl);
					attachment.setMd5("");
					attachment.setNewfilename(newfile);
					attachment.setFilePath(newfileurl);
					attachment.setAttpath(filepath);
				}
			} catch (DataPortalNotSonException e) {
				throw e;
			}
			// Type and length are set to 0 for both missing and copied files.
			attachment.setType(0);
			attachment.setLength(0);
		} else {
			throw new DataPortalNotSonException("这个附件不符合动态发布附件协议：应置为3");
		}
		apabiArticle.addAttachment(attachment);

		return rev;
	}

	/**
	 * Both paths are compared in canonical form, which resolves ".." and symbolic links. A
	 * separator is appended to the directory so that "/a/b" does not match "/a/bc/...". A
	 * canonicalisation failure counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Part of the WebParser interface; here it returns null without reading its arguments.
	 */
	@Override
	public Object parser(Document requestDoc, ConfigParam param, String dateStr)
			throws Exception {
		return null;
	}
}
