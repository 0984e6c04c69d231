/*
 * Reads an XML article package, from a file or an already parsed dom4j Document, and builds an
 * EnpModel holding one Operation from the Package header and one Article for each Article element.
 * The header is read first, then the site id used for every CMS path is chosen, then the articles
 * are walked. For each article, the fields are copied, cut to length and optionally screened for
 * sensitive words. Its attachments are then turned into new CMS file names and paths, and its body
 * is cleaned, reduced to the body part and rewritten to point at the new files. File copies are
 * queued through AttachmentProcesser, not done here.
 */
package com.galvovex.enp.dataportal.parse;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.exception.DataPortalDataErrorException;
import com.galvovex.enp.dataportal.exception.DataPortalNotSonException;
import com.galvovex.enp.dataportal.functions.AttachmentProcesser;
import com.galvovex.enp.dataportal.functions.Sensitive;
import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.model.Operation;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.HtmlTool;
import com.galvovex.enp.dataportal.util.PathUtil;
import com.galvovex.enp.dataportal.util.StringUtils;
import com.galvovex.enp.dataportal.util.StringValueUtils;
import com.galvovex.enp.dataportal.util.UUID;
import com.galvovex.enp.dataportal.util.XMLDom4jUtil;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 *稿件解析--通用
 */
public class CommonArticleParser implements Parser, WebParser, Cloneable {

	private static Log log = LogFactory.getLog(CommonArticleParser.class);

	/**
	 * Shared prototype. getClone copies it so that each caller can hold its own siteId.
	 */
	public static CommonArticleParser parser = new CommonArticleParser();
	/**
	 * Site used in every CMS path. It stays -1 until parse or parser sets it, from the header's
	 * SiteId or, when that is zero or less, from the config.
	 */
	private int siteId = -1;

	/**
	 * 解析入口
	 */
	public Object parse(String xmlFile, ConfigParam param, String dateStr)
			throws Exception {
		EnpModel enp = EnpModel.getEnpModelPrototype();
		// Only the part after the last "/" is stored, so "in/pkg/a.xml" stores "a.xml".
		enp.setXmlFile(xmlFile
				.substring(xmlFile.lastIndexOf("/") + 1));

		try {
			Document requestDoc = null;
			try {
				/**
				 * 先使用XmlUtil加载，出错时改用SAXReader解析
				 */
				requestDoc = XmlUtil.loadXML(xmlFile);
			} catch (Exception e) {
				// Fallback reader for the same file. The stream is closed in finally whether or
				// not reading succeeds, and a failure here leaves through the outer catch.
				SAXReader builder = new SAXReader();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(xmlFile);
					requestDoc = builder.read(fis);
				} finally {
					IOUtils.closeQuietly(fis);
					fis = null;
				}
			}

			final Element founderEnpML = requestDoc.getRootElement();

			// The header must be read first, because the site id, library type and object type
			// checked below all come from the Operation it stores.
			parserHead(enp, founderEnpML);

			if (enp.getOperation().getSiteId() <= 0) {
				this.siteId = param.getSiteID();
			} else {
				this.siteId = enp.getOperation().getSiteId();
			}
			// A blank TargetLib in the header falls back to the configured target library, turned
			// into a string.
			if (StringUtils.isNull(enp.getOperation().getLibType(), true)) {
				enp.getOperation().setLibType(
						param.getTargetlib() + "");
			}

			// ObjectType 1 means the package carries articles. For any other value a single null
			// entry is added to the model instead.
			if (enp.getOperation().getObjType() == 1) {
				parserArticles(enp, founderEnpML, param, dateStr, xmlFile);
			} else {
				enp.addArticle(null);
			}

			return enp;
		} catch (Exception e) {
			// Every failure is logged with its stack trace and rethrown unchanged.
			log.error("解析稿件错误", e);
			throw e;
		}
	}

	/**
	 * 解析所有稿件
	 * 
	 * @param enp
	 * @param founderEnpML
	 * @param param
	 * @param dateStr
	 * @throws DataPortalDataErrorException
	 */
	private void parserArticles(EnpModel enp, final Element founderEnpML,
			ConfigParam param, String dateStr, String xmlFile)
			throws DataPortalDataErrorException {
		Element els = null;
		// Only direct Article children of the root are visited, in document order, and
		// parserArticle appends each one to enp.
		Iterator ite = founderEnpML.elementIterator("Article");
		while (ite.hasNext()) {
			els = (Element) ite.next();
			parserArticle(enp, els, param, dateStr, xmlFile);
		}
	}

	/**
	 * 解析单篇稿件
	 * 
	 * @param enp
	 * @param article
	 * @param param
	 * @param dateStr
	 * @param xmlFile
	 * @throws DataPortalDataErrorException
	 */
	private void parserArticle(EnpModel enp, Element article,
			ConfigParam param, String dateStr, String xmlFile)
			throws DataPortalDataErrorException {
		// Each optional child is read in its own try, so a missing element, signalled by
		// DataPortalNotSonException, leaves only that field at the prototype's value.
		// Sensitive-word hits throw DataPortalDataErrorException instead, which these catches do
		// not stop, so one flagged article ends the whole parse.
		Article article_ = Article.art.getArticlePrototype();

		try {
			String docid = XMLDom4jUtil.getSonValuebyname(article, "DocID");

			// Example: "12" is kept, while "", "0", or any value that getInt reads as 0 all store
			// "0".
			if (docid != null && !"".equals(docid) && !"0".equals(docid)
					&& StringValueUtils.getInt(docid) != 0) {
				article_.setDocID(docid);
			} else {
				article_.setDocID("0");
			}
		} catch (DataPortalNotSonException e) {
		}

		try {
			article_.setJabbarMark(XMLDom4jUtil.getSonValuebyname(article,
					"JabbarMark"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setIntroTitle(filterLength("Introtitle",
					XMLDom4jUtil.getSonValuebyname(article, "Introtitle")));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setSubTitle(filterLength("Subtitle",
					XMLDom4jUtil.getSonValuebyname(article, "Subtitle")));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setAbstrt(filterLength("Abstract",
					XMLDom4jUtil.getSonValuebyname(article, "Abstract")));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			article_.setAttr(XMLDom4jUtil.getSonValuebyname(article, "Attr"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setWordCount(XMLDom4jUtil.getSonValueIntbyname(article,
					"WordCount"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setImportance(XMLDom4jUtil.getSonValuebyname(article,
					"Importance"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setKeyword(filterLength("keyword",
					XMLDom4jUtil.getSonValuebyname(article, "keyword")));
			// Screening runs only when HasSensitive is 1, and it checks the value after
			// truncation.
			if (param.getHasSensitive() == 1
					&& Sensitive.check(article_.getKeyword())) {
				throw new DataPortalDataErrorException("【"
						+ article_.getKeyword() + "】关键字中包含敏感字");
			}
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			article_.setPicCount(XMLDom4jUtil.getSonValueIntbyname(article,
					"piccount"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			String temp = XMLDom4jUtil.getSonValuebyname(article, "Nsdate");
			Date nsDate = null;
			String nsDateStr = "";
			try {
				if (!StringUtils.isNull(temp, true)) {
					temp = temp.trim();
				}
				nsDate = StringUtils.parseDate(temp);
			} catch (ParseException e) {
				// Fixed fallback used when the text cannot be parsed. Its time is not midnight, so
				// the check below leaves it as it is.
				nsDate = new Date(105, 0, 1, 1, 1);
				log.error(e.getMessage());
			}
			Calendar c = Calendar.getInstance();
			c.setTime(nsDate);
			// A time of exactly 00:00:00 keeps its date but takes the current hour, minute and
			// second from the clock.
			if (c.get(Calendar.HOUR_OF_DAY) == 0
					&& c.get(Calendar.MINUTE) == 0
					&& c.get(Calendar.SECOND) == 0) {
				Calendar now = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
				c.set(Calendar.SECOND, now.get(Calendar.SECOND));
				nsDate = c.getTime();
			}
			try {
				nsDateStr = DateFormatUtils.format(nsDate,
						"yyyy-MM-dd HH:mm:ss");
			} catch (Exception e) {
			}
			log.debug("NsDate = " + nsDateStr);
			// Stored as "yyyy-MM-dd HH:mm:ss". The path code later takes its first ten characters
			// as the date folder, so this block must run before attachments are read.
			article_.setNsDate(nsDateStr);
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			article_.setDisplayOrder(XMLDom4jUtil.getSonValueDoublebyname(
					article, "DisplayOrder"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setSource(filterLength("sourcename",
					XMLDom4jUtil.getSonValuebyname(article, "Source")));
			if (param.getHasSensitive() == 1
					&& Sensitive.check(article_.getSource())) {
				throw new DataPortalDataErrorException("【"
						+ article_.getSource() + "】来源中包含敏感字");
			}
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setAuthor(filterLength("Author",
					XMLDom4jUtil.getSonValuebyname(article, "Author")));
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			article_.setEditor(filterLength("Editor",
					XMLDom4jUtil.getSonValuebyname(article, "Editor")));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setLiability(filterLength("Liability",
					XMLDom4jUtil.getSonValuebyname(article, "Liability")));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setMultiattach(filterLength("Multiattach",
					XMLDom4jUtil.getSonValuebyname(article, "Multiattach")));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setTitle(filterLength("Title",
					XMLDom4jUtil.getSonValuebyname(article, "Title")));
			if (param.getHasSensitive() == 1
					&& Sensitive.check(article_.getTitle())) {
				throw new DataPortalDataErrorException("【"
						+ article_.getTitle() + "】标题包含敏感字");
			}
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}
		try {
			article_.setLinkTitle(filterLength("LinkTitle",
					XMLDom4jUtil.getSonValuebyname(article, "LinkTitle")));
			if (param.getHasSensitive() == 1
					&& Sensitive.check(article_.getLinkTitle())) {
				throw new DataPortalDataErrorException("【"
						+ article_.getLinkTitle() + "】主栏目链接标题包含敏感字");
			}
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setRelatedNode(XMLDom4jUtil.getSonValuebyname(article,
					"RelatedNode"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setRelatedTitle(filterLength("RelatedTitle",
					XMLDom4jUtil.getSonValuebyname(article, "RelatedTitle")));
			if (param.getHasSensitive() == 1
					&& Sensitive.check(article_.getRelatedTitle())) {
				throw new DataPortalDataErrorException("【"
						+ article_.getRelatedTitle() + "】关联栏目链接标题包含敏感字");
			}
		} catch (DataPortalNotSonException e) {
		}
		try {
			article_.setUrl(XMLDom4jUtil.getSonValuebyname(article, "Url"));
		} catch (DataPortalNotSonException e) {
		}
		// SourceUrl is left unset when the project setting is 1.
		if (param.getProject() != 1) {
			try {
				article_.setSourceUrl(filterLength("SourceUrl",
						XMLDom4jUtil.getSonValuebyname(article, "SourceUrl")));
			} catch (DataPortalNotSonException e) {
			}
		}
		try {
			article_.setHasTitlePic(XMLDom4jUtil.getSonValuebyname(article,
					"hasTitlePic"));
		} catch (DataPortalNotSonException e) {
		}
		// Publish state is copied from the package header, not read from the article.
		article_.setPublishstate(enp.getOperation().getPublishState());

		try {
			article_.setIstop(XMLDom4jUtil.getSonValueIntbyname(article,
					"IsTop"));
		} catch (DataPortalNotSonException e) {
		}

		String pichead = "";
		// Each file element is resolved by parserAttachments, and its non-null returns are joined
		// into pichead, which is placed in front of the body. A file missing a required field is
		// logged and skipped, and the remaining files still run.
		if (article.element("Attachement") != null) {
			Iterator<Element> ite = article.element("Attachement")
					.elementIterator("file");
			while (ite.hasNext()) {
				Element attachments = ite.next();
				try {
					String att = parserAttachments(article_, attachments,
							param, xmlFile, pichead);
					if (att != null) {
						pichead += att;
					}
				} catch (DataPortalNotSonException e) {
					log.error(e.getMessage());
				}
			}
		}

		try {
			String content = XMLDom4jUtil.getSonValuebyname(article, "Content");
			if (param.getHasSensitive() == 1 && Sensitive.check(content)) {
				throw new DataPortalDataErrorException("【" + content
						+ "】正文中包含敏感字");
			}
			// For sources other than these two systems, every space becomes &nbsp; and then spaces
			// inside tags are put back. Example: <p class="a">x y first becomes
			// <p&nbsp;class="a">x&nbsp;y. One pass of the loop restores <p class="a"> and finds
			// nothing more, so x&nbsp;y stays in the text.
			if (param.getSourceSys() != Constants.SOURCE_SYSTEM_CNML && param.getSourceSys() != Constants.SOURCE_SYSTEM_DN) {
				content = StringUtils.replace(content, " ", "&nbsp;");
				// [^>]+ is greedy and cannot pass a '>', so each match ends at the last &nbsp;
				// inside one tag. Rescanning after each replacement handles tags that hold several
				// spaces.
				Pattern p = Pattern.compile("(<[^>]+)&nbsp;+");
				Matcher m = p.matcher(content);
				// 每次还原标签中的一个空格, 再从头查找, 直到标签中没有&nbsp;
				while (m.find()) {
					content = m.replaceFirst("$1 ");
					m = p.matcher(content);
				}
			}
			// After normalising to XHTML only the inner body is kept, then the attachment prefix
			// goes in front. Inline images are rewritten only when the Att setting contains "2".
			content = HtmlTool.formatXHTML(content);
			content = getBodyContent(content);
			content = pichead + content;
			if (param.getAtt().indexOf("2") > -1) {
				content = parseContent(article_, content, param, dateStr);
			}
			article_.setContent(content);
		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		// Must run after the content is set, because it rewrites names found in that content for
		// every attachment added to the article so far.
		parsePic(article_, param);

		enp.addArticle(article_);

	}

	/**
	 * 将正文中的附件文件名替换为新的附件地址
	 * 
	 * @param article_
	 * @param param
	 */
	private void parsePic(Article article_, ConfigParam param) {
		// Takes the date part of NsDate, so NsDate must be at least ten characters long here.
		String dateStr = article_.getNsDate().substring(0, 10);

		String content = article_.getContent();

		Set attset = article_.getAttachments();
		Iterator it = attset.iterator();
		while (it.hasNext()) {
			Attachment att = (Attachment) it.next();

			// Each attachment's original file name, with backslashes turned to slashes, is
			// replaced everywhere in the content by its CMS path built with an empty base
			// directory.
			String newfileurl = PathUtil.getCMSFile("", this.siteId, dateStr,
					att.getNewfilename());
			content = content.replace(att.getFileName().replaceAll("\\\\",
					"/"), newfileurl.replaceAll("\\\\", "/"));
		}
		article_.setContent(content);
	}

	/**
	 * 解析单个附件
	 * 
	 * @param article_
	 * @param attachments
	 * @param param
	 * @param xmlFile
	 * @param pichead
	 * @return
	 * @throws DataPortalNotSonException
	 * @throws DataPortalDataErrorException
	 */
	private String parserAttachments(Article article_, Element attachments,
			ConfigParam param, String xmlFile, String pichead)
			throws DataPortalNotSonException, DataPortalDataErrorException {
		// The Att setting picks one mode, checked in the order "1", "3", "4". A setting containing
		// none of them throws DataPortalNotSonException, which parserArticle logs before skipping
		// the file. The method returns "" when the attachment is added and null when mode 3 skips
		// it.
		String dateStr = article_.getNsDate().substring(0, 10);

		String rev = "";
		Attachment attachment = Attachment.att.getAttachmentPrototype();
		try {
			attachment.setFileName(XMLDom4jUtil.getSonValuebyname(attachments,
					"filename"));
		} catch (DataPortalNotSonException e) {
			// filename is required, so its absence is passed up and the whole attachment is
			// skipped.
			throw e;
		}
		try {
			attachment.setCaption(filterLength("attdesc",
					XMLDom4jUtil.getSonValuebyname(attachments, "attdesc")));
		} catch (DataPortalNotSonException e) {
			// A missing attdesc gives an empty caption rather than skipping the file.
			attachment.setCaption("");
		}
		// Mode 1 only names the file and derives its paths; no copy is queued. The extension
		// defaults to ".jpg" when the original name has no dot.
		if (param.getAtt().indexOf("1") > -1) {
			try {
				if ("".equals(attachment.getFileName())) {
					attachment.setFileName("");
				}
				String ext = ".jpg";
				int lastp;
				if ((lastp = attachment.getFileName().lastIndexOf(".")) != -1) {
					ext = attachment.getFileName().substring(lastp);
				}
				String newfile = UUID.getUUID() + ext;
				attachment.setFilecode(XMLDom4jUtil.getSonValuebyname(
						attachments, "filecode"));
				attachment.setNewfilename(newfile);
				log.debug("ext = " + ext + "\tnewfile = " + newfile);
				String cmsFile = PathUtil.getCMSFile(
						param.getCMSDataDir(), this.siteId, dateStr, newfile);
				cmsFile = StringUtils.replace(cmsFile, "\\", "/");
				// The full CMS path, with backslashes made slashes, has the data-directory prefix
				// cut off and "/data" put in its place. Ext is stored in lowercase without its
				// dot, so ".JPG" becomes "jpg".
				String attpath = "/data"
						+ cmsFile.substring(param
								.getCMSDataDir().length());
				attpath = StringUtils.replace(attpath, "\\", "/");
				attachment.setFilePath(attpath);
				attachment.setExt(ext.toLowerCase().substring(1));
			} catch (Exception e) {
				// Errors here are only logged, so the attachment is still added with whatever was
				// set before the failure.
				log.error("解析附件错误", e);
			}
		} else if (param.getAtt().indexOf("3") > -1) {
			try {
				// Mode 3: FilePath is resolved against the directory of the XML file.
				String filepath = XMLDom4jUtil.getSonValuebyname(attachments,
						"FilePath");
				String xmlpath = xmlFile.substring(0,
						xmlFile.lastIndexOf("/"));
				File file = new File(xmlpath + "/" + filepath);
				// The last four characters are compared case-insensitively, and a .cdr file
				// returns null without being added.
				if (filepath.substring(filepath.length() - 4)
						.equalsIgnoreCase(".cdr")) {
					log.info("检测到cdr文件：" + filepath);
					return null;
				}
				// Rejects paths that resolve outside the XML directory, for example ones climbing
				// out with "..".
				if (!isInsideDir(new File(xmlpath), file)) {
					log.error("附件路径不在xml目录内:" + filepath);
					return null;
				}
				// A missing file is still added, but it gets only a new name. An extension of
				// ".jg" is turned into ".jpg".
				if (!file.exists()) {
					String ext = filepath.substring(
							filepath.lastIndexOf("."), filepath.length());
					if (ext.equals(".jg")) {
						ext = ".jpg";
					}
					attachment.setNewfilename(UUID.getUUID() + ext);
					log.error("文件不存在:" + filepath + "   xml内容："
							+ filepath);
				} else {
					String ext = "";
					if (filepath.indexOf(".") >= 0) {
						ext = filepath.substring(filepath.lastIndexOf("."),
								filepath.length());
					}
					String newfile = UUID.getUUID() + ext;

					String newfileurl = PathUtil.getCMSFile("", this.siteId,
							dateStr, newfile);
					String savefileurl = PathUtil.getCMSFile(
							param.getCMSDataDir(), this.siteId, dateStr,
							newfile);
					// Queues a copy of the source into the CMS data directory. FilePath stores the
					// path built with an empty base, and Attpath keeps the path as given in the
					// XML.
					AttachmentProcesser.add(AttachmentProcesser.SRC_FILE, AttachmentProcesser.OP_COPY, xmlpath + "/" + filepath,
							savefileurl);

					String attachMD5 = FileUtils.getFileMD5(savefileurl);
					attachment.setMd5(attachMD5);
					attachment.setNewfilename(newfile);
					attachment.setFilePath(newfileurl);
					attachment.setAttpath(filepath);
					attachment.setExt(ext.toLowerCase().substring(1));
				}
			} catch (DataPortalNotSonException e) {
				throw e;
			}
		} else if (param.getAtt().indexOf("4") > -1) {
			try {
				// Mode 4: FileWebPath is relative to the configured web file path. A name without
				// a dot gets ".misc". The download is queued through getImgContent, and the
				// target's parent directory is created.
				String filepath = XMLDom4jUtil.getSonValuebyname(attachments,
						"FileWebPath");

				String ext = "jpg";
				if (filepath.indexOf(".") >= 0) {
					ext = filepath.substring(filepath.lastIndexOf("."),
							filepath.length());
				} else {
					ext = ".misc";
				}
				String newfile = UUID.getUUID() + ext;

				String newfileurl = PathUtil.getCMSFile("", this.siteId, dateStr, newfile);
				String savefileurl = PathUtil.getCMSFile(param.getCMSDataDir(),
						this.siteId, dateStr, newfile);

				filepath = param.getWebfilepath() + filepath;
				getImgContent(filepath, savefileurl);
				File parent = new File(savefileurl).getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				String attachMD5 = FileUtils.getFileMD5(savefileurl);
				attachment.setMd5(attachMD5);
				attachment.setNewfilename(newfile);
				attachment.setFileWebPath(newfileurl);
				attachment.setExt(ext.toLowerCase().substring(1));
			} catch (DataPortalNotSonException e) {
				throw e;
			}
		} else {
			throw new DataPortalNotSonException("这个附件不符合现在的协议");
		}
		try {
			// The type and length attributes are optional, and a missing one leaves the
			// attachment's default.
			attachment.setType(XMLDom4jUtil.getAttributeValueIntbyname(
					attachments, "type"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			attachment.setLength(XMLDom4jUtil.getAttributeValueIntbyname(
					attachments, "length"));
		} catch (DataPortalNotSonException e) {
		}

		article_.addAttachment(attachment);
		return rev;
	}

	/**
	 * 解析头
	 * 
	 * @param enp
	 * @param founderEnpML
	 */
	private void parserHead(EnpModel enp, final Element founderEnpML) {
		Element root = founderEnpML;
		EnpModel enp1 = enp;
		try {
			enp1.setVersion(XMLDom4jUtil.getSonValuebyname(root, "Version"));

		} catch (DataPortalNotSonException e) {
			log.error(e.getMessage());
		}

		// The Package element holds all the operation fields, and initPackage replaces enp's
		// Operation with one built from it.
		Element Package = root.element("Package");
		initPackage(enp1, Package);
	}

	private void initPackage(EnpModel enp, Element package1) {
		// Each element is optional, and a missing one leaves the new Operation's default value for
		// that field.
		Operation operation = new Operation();

		try {
			operation.setSourceSystem(XMLDom4jUtil.getSonValuebyname(package1,
					"SourceSystem"));
		} catch (DataPortalNotSonException e) {
		}

		try {
			operation.setLibType(XMLDom4jUtil.getSonValuebyname(package1,
					"TargetLib"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			operation.setArticleType(XMLDom4jUtil.getSonValueIntbyname(package1,
					"ArticleType"));
		} catch (DataPortalNotSonException e) {
		}

		try {
			operation.setTargetNodeId(XMLDom4jUtil.getSonValueIntbyname(
					package1, "TargetNodeId"));
		} catch (DataPortalNotSonException e) {
		}

		try {
			operation.setTargetNode(XMLDom4jUtil.getSonValuebyname(package1,
					"TargetNode"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			operation.setRelatedNode(XMLDom4jUtil.getSonValuebyname(package1,
					"RelatedNode"));
		} catch (DataPortalNotSonException e) {
		}

		try {
			operation.setPublishState(XMLDom4jUtil.getSonValueIntbyname(
					package1, "PublishState"));
		} catch (DataPortalNotSonException e) {
		}
		try {
			operation.setObjType(XMLDom4jUtil.getSonValueIntbyname(package1,
					"ObjectType"));
		} catch (DataPortalNotSonException e) {
		}

		try {
			operation.setAction(XMLDom4jUtil.getSonValueIntbyname(package1,
					"Action"));
		} catch (DataPortalNotSonException e) {
		}

		try {
			operation.setSiteId(XMLDom4jUtil.getSonValueIntbyname(package1,
					"SiteId"));
		} catch (DataPortalNotSonException e) {
		}

		enp.setOperation(operation);
	}

	private String parseContent(Article article_, String content,
			ConfigParam param, String dateStr) {
		int off = -1;
		// Picks the earliest of "<img" and "<IMG": if both are found, the smaller index; if only
		// one is found, that one; if neither is found, -1 and the loop does not run. Only these
		// two exact spellings are looked for.
		int offtemp = content.indexOf("<img");
		int offTemp = content.indexOf("<IMG");
		if (offtemp > off && offTemp > off) {
			off = offtemp < offTemp ? offtemp : offTemp;
		} else if (offtemp > off) {
			off = offtemp;
		} else {
			off = offTemp;
		}
		while (off > -1) {
			Attachment att = new Attachment();
			// Reads the first src=" after the tag, up to the next quote. Example: src="img/b.png"
			// gives filename b.png, ext ".png", and a new name made of a UUID plus ".png".
			int urlbegin = content.indexOf("src=\"", off);
			int urlend = content.indexOf("\"", urlbegin + 5);
			String fileurl = content.substring(urlbegin + 5, urlend);
			String filename = fileurl.substring(fileurl.lastIndexOf("/") + 1,
					fileurl.length());
			String ext = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."),
					filename.length());
			String newfile = UUID.getUUID() + ext;
			String newfileurl = PathUtil.getCMSFile("", this.siteId, dateStr,
					newfile);
			String savefileurl = PathUtil.getCMSFile(
					param.getCMSDataDir(), this.siteId, dateStr, newfile);
			getImgContent(fileurl, savefileurl);
			newfileurl = newfileurl.replaceAll("\\\\", "/");
			// Pattern.quote and quoteReplacement make the URL literal. Only the first occurrence
			// is replaced, so an image used twice gets its own new file each time it is met.
			content = content.replaceFirst(Pattern.quote("src=\"" + fileurl + "\""), Matcher.quoteReplacement("src=\""
					+ newfileurl + "\""));
			// newfilename holds the site URL and attpath the save location of the queued copy.
			att.setNewfilename(newfileurl);
			att.setFileName(filename);
			att.setIsreadcode(false);
			att.setAttpath(savefileurl);
			article_.addAttachment(att);

			// The search restarts at off+1. The replacement lies after off, so the next tag is
			// found and the tag just handled is not found again.
			offtemp = content.indexOf("<img", off + 1);
			offTemp = content.indexOf("<IMG", off + 1);
			if (offtemp > off && offTemp > off) {
				off = offtemp < offTemp ? offtemp : offTemp;
			} else if (offtemp > off) {
				off = offtemp;
			} else {
				off = offTemp;
			}
		}
		return content;
	}

	private static boolean isInsideDir(File base, File file) {
		try {
			// The added separator keeps "/a/bc" from counting as inside "/a/b". Canonical paths
			// resolve ".." before comparing, and an IOException counts as outside.
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private String getImgContent(String fileurl, String newfileurl) {
		// Only queues a copy from a URL to the save path, and always returns an empty string.
		AttachmentProcesser.add(AttachmentProcesser.SRC_URL, AttachmentProcesser.OP_COPY, fileurl, newfileurl);
		return "";
	}

	public EnpModel parser(Document requestDoc, ConfigParam param,
			String dateStr) throws Exception {
		// Same flow as parse for an already loaded Document. Here the header TargetLib is not
		// defaulted, ObjectType is not checked, xmlFile is passed as "", and errors are logged by
		// message only.
		EnpModel enp = EnpModel.getEnpModelPrototype();
		try {
			final Element founderEnpML = requestDoc.getRootElement();

			parserHead(enp, founderEnpML);

			if (enp.getOperation().getSiteId() <= 0) {
				this.siteId = param.getSiteID();
			} else {
				this.siteId = enp.getOperation().getSiteId();
			}

			parserArticles(enp, founderEnpML, param, dateStr, "");

			return enp;
		} catch (Exception e) {
			log.error("解析稿件错误" + e);
			throw e;
		}
	}

	public String getBodyContent(String content) {
		// Example: <html><body class="x">Hi</body></html> gives "Hi". A <body with no '>' after it
		// gives "", and a missing </body> keeps everything to the end.
		int npos = content.indexOf("<body");
		if (npos == -1) {
			return content;
		} else {
			npos = content.indexOf('>', npos + 1) + 1;
			if (npos == 0) {
				return "";
			}
			int endpos = content.indexOf("</body>", npos);
			if (endpos == -1) {
				endpos = content.length();
			}
			return content.substring(npos, endpos);
		}
	}

	/**
	 * 判断字段是否超长，超长则截断
	 * 
	 * @param fieldName
	 * @param value
	 * @return
	 */
	private static String filterLength(String fieldName, String value) {
		// Limits are counted in UTF-8 bytes and matched by field name, ignoring case. Names not
		// listed here, such as keyword, LinkTitle and RelatedTitle, are returned unchanged, and a
		// null value returns null.
		if (fieldName == null || value == null) {
			return null;
		}
		String warn = "【字段过长，已截断】: ";
		int length = 0;
		try {
			length = value.getBytes("utf-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if ("introtitle".equalsIgnoreCase(fieldName)) {
			if (length > 800) {
				log.warn(warn + fieldName);
				value = cutLength(value, 800);
			}
		} else if ("title".equalsIgnoreCase(fieldName)) {
			if (length > 1500) {
				log.warn(warn + fieldName);
				value = cutLength(value, 1500);
			}
		} else if ("subtitle".equalsIgnoreCase(fieldName)) {
			if (length > 800) {
				log.warn(warn + fieldName);
				value = cutLength(value, 800);
			}
		} else if ("author".equalsIgnoreCase(fieldName)) {
			// Example: a 120-byte Author exceeds 100, so cutLength keeps 97 bytes.
			if (length > 100) {
				log.warn(warn + fieldName);
				value = cutLength(value, 100);
			}
		} else if ("abstract".equalsIgnoreCase(fieldName)) {
			if (length > 2000) {
				log.warn(warn + fieldName);
				value = cutLength(value, 2000);
			}
		} else if ("sourcename".equalsIgnoreCase(fieldName)) {
			if (length > 100) {
				log.warn(warn + fieldName);
				value = cutLength(value, 100);
			}
		} else if ("sourceurl".equalsIgnoreCase(fieldName)) {
			if (length > 100) {
				log.warn(warn + fieldName);
				value = cutLength(value, 100);
			}
		} else if ("attdesc".equalsIgnoreCase(fieldName)) {
			if (length > 512) {
				log.warn(warn + fieldName);
				value = cutLength(value, 512);
			}
		} else if ("multiattach".equalsIgnoreCase(fieldName)) {
			if (length > 512) {
				log.warn(warn + fieldName);
				value = cutLength(value, 512);
			}
		} else if ("Liability".equalsIgnoreCase(fieldName)) {
			if (length > 40) {
				log.warn(warn + fieldName);
				value = cutLength(value, 40);
			}
		} else if ("editor".equalsIgnoreCase(fieldName)) {
			if (length > 40) {
				log.warn(warn + fieldName);
				value = cutLength(value, 40);
			}
		}
		return value;
	}

	/**
	 * 字符串截断
	 * 
	 * @param value
	 * @param length
	 * @return
	 */
	private static String cutLength(String value, int length) {
		// Keeps the first length-3 bytes and decodes them as UTF-8. filterLength only calls this
		// when the value is longer than the limit.
		length -= 3;
		byte[] u8 = null;
		byte[] tmp = null;
		String rv = null;
		try {
			u8 = value.getBytes("utf-8");
			tmp = new byte[length];
			for (int i = 0; i < length; i++) {
				tmp[i] = u8[i];
			}
			rv = new String(tmp, "utf-8");
		} catch (UnsupportedEncodingException e) {
			log.error("", e);
		}
		return rv;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Returns a shallow copy of the prototype, whose siteId is an independent int, so parses on
	 * the copy leave the prototype's site unchanged. If cloning fails, a fresh instance is
	 * returned.
	 */
	public static CommonArticleParser getClone() {
		Object o = null;
		try {
			o = parser.clone();
		} catch (CloneNotSupportedException e) {
			return new CommonArticleParser();
		}
		return (CommonArticleParser) o;
	}
}
