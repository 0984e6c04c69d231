/*
 * Imports one manuscript file through a fixed sequence of steps: optional mapping, format
 * conversion, parsing into a Model, then storing. The parser, storer and format come from
 * FormatFactory and are handed back to the param's pool in the finally block. After an attempt,
 * the format's finish step runs, followed by either a backup and a success count, or failure
 * handling and a failure count. getAttachements collects the attachment paths of a parsed model.
 */
package com.galvovex.enp.dataportal.imp;

import com.galvovex.enp.dataportal.Mapping.MappingFactory;
import com.galvovex.enp.dataportal.format.AbstractFormat;
import com.galvovex.enp.dataportal.format.FormatFactory;
import com.galvovex.enp.dataportal.format.XmlFormat;
import com.galvovex.enp.dataportal.functions.StatThread;
import com.galvovex.enp.dataportal.model.ApabiArticle;
import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.Model;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.parse.Parser;
import com.galvovex.enp.dataportal.store.Storer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 入库一个稿件文件: 按任务的映射文件映射, 按来源系统转换格式, 解析, 存储, 成功后备份, 失败时移入失败目录
 */
public class EnpXmlImporter implements Importer {
	private static Log log = LogFactory.getLog(EnpXmlImporter.class);

	/**
	 * Exceptions inside the import steps are caught and logged rather than thrown, so a failure
	 * shows up as failure handling plus the failure counter.
	 */
	public void imp(String xmlFile, ConfigParam param, int threadNum) throws Exception {
		// One "yyyyMMdd" string is computed per call and passed to parse, store, backup and
		// failure handling, so all of them use the same day even across midnight.
		String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
		FormatFactory factory = FormatFactory.getInstance();
		XmlFormat format = factory.getFormat(param);
		Parser parser = null;
		Storer storer = null;
		Model model = null;
		boolean stored = false;
		try {
			try {
				// 任务配置了映射时, 先把源文件映射为FounderEnpML
				if (param.getMappingurl() != null) {
					MappingFactory.getMapping(param.getMappingtype()).execute(xmlFile, param);
				}
				// The result is either the converted file's path, null to keep the original path,
				// or a "return" marker checked below.
				String destXmlFile = AbstractFormat.convert(param, format, xmlFile);
				// 转换失败, 或CNML稿件尚未传完
				if ("return".equals(destXmlFile) || "return;".equals(destXmlFile)) {
					// An early return still runs the finally block, so the pooled objects go back.
					// finish, backup and failure handling are all skipped, and neither counter
					// changes.
					return;
				}
				if (destXmlFile != null) {
					xmlFile = destXmlFile;
				}
				parser = factory.getParser(param);
				model = (Model) parser.parse(xmlFile, param, dateStr);
				storer = factory.getStorer(param);
				// The storer receives the parent directory of the file actually parsed, which is
				// the converted file when conversion produced one.
				storer.store(model, param, threadNum, new File(xmlFile).getParent(), dateStr);
				stored = true;
			} catch (Exception e) {
				log.error("入库失败:" + xmlFile, e);
			}
			// 先还原转换时改名的源文件(TXT、CNML), 备份或移入失败目录的是源文件而不是转换结果
			format.finish(param, xmlFile);
			if (stored) {
				format.bakcup(param, model, dateStr, xmlFile);
				StatThread.incrSuccessFileNum();
				log.info("入库成功:" + xmlFile);
			} else {
				// model is still null when mapping, conversion, getParser or parse itself threw.
				if (model == null) {
					// 没有解析出稿件, 附件未知, 只移走稿件文件
					((AbstractFormat) format).failprocessWithoutAtt(param, xmlFile, dateStr);
				} else {
					format.failprocess(param, model, xmlFile, dateStr);
				}
				StatThread.incrFailFileNum();
			}
		} finally {
			// parser and storer are null when the failure came before they were obtained; they are
			// handed to the pool regardless.
			param.getPool().returnParser(parser);
			param.getPool().returnStorer(storer);
			param.getPool().returnFounderFormat(format);
		}
	}

	/**
	 * 稿件中各附件相对稿件所在目录的路径
	 */
	public static List getAttachements(Model model) {
		// Returns an empty list, never null, for a null model or a model without articles. Only
		// Article and ApabiArticle entries contribute; their attachments' getAttpath values are
		// added in iteration order, and duplicates are kept.
		List attachments = new ArrayList();
		Set articles = model == null ? null : model.getArticles();
		if (articles == null) {
			return attachments;
		}
		for (Iterator it = articles.iterator(); it.hasNext();) {
			Object article = it.next();
			Set atts = null;
			if (article instanceof Article) {
				atts = ((Article) article).getAttachments();
			} else if (article instanceof ApabiArticle) {
				atts = ((ApabiArticle) article).getAttachments();
			}
			if (atts != null) {
				for (Iterator ait = atts.iterator(); ait.hasNext();) {
					attachments.add(((Attachment) ait.next()).getAttpath());
				}
			}
		}
		return attachments;
	}
}
