/*
 * Stores a parsed model's articles into a database. It resolves or creates a target column path,
 * then inserts each article and copies its attachments into the CMS data directory. store opens
 * one connection, calls createNode to get the column id, then calls parseArticle, which runs
 * parseAttachement for each article before inserting its row. All article inserts share one
 * transaction on that connection, but attachment copies on disk are not undone by a rollback. Only
 * actions 1 and 2 do any work.
 */
package com.galvovex.enp.dataportal.store;

import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.model.Operation;
import com.galvovex.enp.dataportal.model.PageInfo;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.ArticleUtil;
import com.galvovex.enp.dataportal.util.ColumnUtil;
import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.dataportal.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DynamicnetStorer implements Storer {
	private Log log = LogFactory.getLog(DynamicnetStorer.class);

	/**
	 * Shared instance handed out by getInstance, created on the first call.
	 */
	private static Storer instance = null;

	public static Storer getInstance() {
		if (instance == null) {
			instance = (Storer) new DynamicnetStorer();
		}
		return instance;
	}

	public long[] store(Object obj, ConfigParam param, int threadNum, String xmlPath, String dateStr) throws Exception {
		EnpModel enp = (EnpModel) obj;

		// Stays {-1, -1} when the action is neither 1 nor 2, so callers get that value with no
		// database writes.
		long[] nodeList = new long[] { -1L, -1L };
		Connection con = null;
		try {
			con = DBUtil.getConnection();
			if (enp.getOperation().getAction() == 1 || enp.getOperation().getAction() == 2) {
				nodeList = createNode(con, enp.getOperation(), enp.getPage(), param);
				
				parseArticle(con, enp, param, nodeList, xmlPath, dateStr);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			// Runs on success and failure alike, releasing the connection and the model's
			// resources before any exception propagates.
			DBUtil.closeAll(con);
			enp.close();
			enp = null;
		}

		return nodeList;
	}

	/**
	 * Only slot 1 of the result is filled, with the column id, and slot 0 stays -1. A target id of
	 * 1 or more from the operation is used directly and skips any lookup.
	 */
	synchronized long[] createNode(Connection con, Operation oper, PageInfo pageinfo, ConfigParam para) throws Exception {
		long[] lResult = new long[] { -1L, -1L };
		long currId = -1L;
		long parentid = 0;

		currId = oper.getTargetNodeId();
		if (currId < 1) {
			currId = syncTypeStruct(con, oper.getTargetNode(), para.getSiteID(), oper.getSourceSystem());
		}
		lResult[1] = currId;
		return lResult;
	}

	/**
	 * Walks a '~'-separated path, looking up each segment under the previous one and creating it
	 * when the lookup returns 0 or less. E.g. "A~B" finds or makes A under root 0, then B under A,
	 * and returns B's id. A blank target falls back to the given default value.
	 */
	long syncTypeStruct(Connection con, String targetNode, int siteId, String defaulValue) throws Exception {
		long currID = 0L;
		if (targetNode == null || targetNode.trim().length() < 1)
			targetNode = defaulValue;

		String[] nodes = targetNode.split("~");
		long parentid = 0L;
		for (int i = 0, j = nodes.length; i < j; i++) {
			String currNode = nodes[i];

			try {
				currID = ColumnUtil.getTypeID(con, parentid, currNode, siteId, 2);
				if (currID <= 0L) {
					currID = ColumnUtil.createType(con, parentid, currNode, siteId, 2);
				}
				parentid = currID;
			} catch (Exception exTypeID) {
				throw exTypeID;
			}

		}

		return currID;
	}

	long parseArticle(Connection conn, EnpModel enp, ConfigParam param, long[] nodeList, String xmlPath,
			String dateStr) throws Exception {
		long articleID = -1L;

		Set artSet = enp.getArticles();
		Iterator artIt = null;
		if (artSet != null)
			artIt = artSet.iterator();
		try {

			// Autocommit is turned off so all articles of the model commit together or roll back
			// together.
			conn.setAutoCommit(false);
			while ((artIt != null) && (artIt.hasNext())) {

				Article art = (Article) artIt.next();
				if ((enp.getOperation().getAction() == 1) || (enp.getOperation().getAction() == 2)) {
					articleID = ColumnUtil.getID("cmsad.messageinfo", conn);
					art.setArticleid(articleID);

					// Attachments are handled before the insert so the article already carries its
					// piclinks when it is passed in.
					parseAttachement(param, art, art.getAttachments().iterator(), dateStr, xmlPath);

					ArticleUtil.insertMessageInfo(nodeList[1], art, param.getSourceSys(), conn, param.getExpdate());
				}

			}

			conn.commit();
		} catch (Exception ex) {
			log.error("", ex);
			// A rollback failure is ignored so that the original exception is the one rethrown.
			try {
				conn.rollback();
			} catch (SQLException sqlEx) {
			}
			throw ex;
		}

		// Returns the id of the last article inserted, or -1 if there were none.
		return articleID;
	}

	void parseAttachement(ConfigParam param, Article art, Iterator it, String dateStr, String xmlPath)
			throws Exception {
		String piclinks = "";
		while (it.hasNext()) {
			Attachment attach = (Attachment) it.next();

			// A name must resolve under both the XML directory and the dated CMS directory.
			// Failing either check aborts the model with an IOException before any later
			// attachment is copied.
			if (!isWithin(xmlPath, attach.getFileName())
					|| !isWithin(param.getCMSDataDir() + "/" + dateStr, attach.getFileName())) {
				throw new IOException("Invalid attachment file name: " + attach.getFileName());
			}

			String cmsFile = getDNFile(param.getCMSDataDir(), param.getSiteID(), dateStr, attach.getFileName());
			piclinks += ",/UploadPic" + cmsFile;

			String localfile = xmlPath + File.separator + attach.getFileName();

			this.log.fatal("开始保存附件文件了！本地文件名 ：" + localfile + "---->目标文件：" + param.getCMSDataDir() + cmsFile);

			FileUtils.copyFile(localfile, param.getCMSDataDir() + cmsFile);
			this.log.info("保存附件：" + cmsFile);
		}

		// Links are joined with a leading comma that is stripped here. E.g. a.jpg and b.png with
		// dateStr d1 give "/UploadPic/d1/a.jpg,/UploadPic/d1/b.png", and no attachments give an
		// empty string.
		if (piclinks.startsWith(",")) {
			piclinks = piclinks.substring(1);
		}

		art.setPiclinks(piclinks);
	}

	/**
	 * Canonicalizes both paths so '..' segments are resolved, then accepts only if the base is a
	 * strict ancestor of the target. A null name, "../x", or a name resolving to the base itself
	 * returns false.
	 */
	private static boolean isWithin(String dir, String name) throws IOException {
		if (name == null) {
			return false;
		}
		File base = new File(dir + File.separator).getCanonicalFile();
		File target = new File(dir + File.separator + name).getCanonicalFile();
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The result is built from dateStr and fileName alone; e.g. d1 and a.jpg give "/d1/a.jpg".
	 */
	public static String getDNFile(String cmsRoot, int siteID, String dateStr, String fileName) {
		String type = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();

		StringBuffer sb = new StringBuffer();

		sb.append("/");

		sb.append(dateStr).append("/").append(fileName);

		return sb.toString();
	}

}
