/*
 * Stores one parsed e-paper model (a page plus its articles and attachments) into the database and
 * the CMS file tree. store opens a connection and, for actions 1 and 2, resolves or creates the
 * category nodes with createNode, then runs parseArticle while holding a lock on the ConfigParam.
 * parseArticle runs one transaction: it clears the page's earlier rows, writes each article
 * through insertArticle, saves attachments through parseAttachement, upserts the period and page
 * rows through createPage, commits, and then moves the page files with movePageFile. The node id
 * pair has the source-system tree node at index 0 and the release tree node at index 1;
 * release-side work runs only when index 1 is positive.
 */
package com.galvovex.enp.dataportal.store;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.model.Operation;
import com.galvovex.enp.dataportal.model.PageInfo;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.ArticleUtil;
import com.galvovex.enp.dataportal.util.AttachUtil;
import com.galvovex.enp.dataportal.util.ColumnUtil;
import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.HtmlTool;
import com.galvovex.enp.dataportal.util.PathUtil;
import com.galvovex.enp.dataportal.util.StringUtils;
import com.galvovex.enp.dataportal.util.StringValueUtils;
import com.galvovex.enp.dataportal.util.XinhuaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.axis.encoding.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lazily created singleton; its store method and the param lock serialize writes, while the static
 * obj monitor serializes source-tree node creation.
 */
public class EPaperStorer implements Storer {
	private Log log = LogFactory.getLog(EPaperStorer.class);
	/**
	 * Static monitor for syncOriTypeStruct, so each lookup-then-create of a tree node is not
	 * interleaved with another thread's.
	 */
	private static Object obj = new Object();
	private static Storer instance = null;

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized Storer getInstance() {
		if (instance == null)
			instance = new EPaperStorer();
		return instance;
	}

	/**
	 * Handles only actions 1 and 2; any other action does nothing here. Errors are logged and
	 * rethrown. The connection is closed and the model released in every case. The returned array
	 * is always empty; the node ids computed here are not passed back.
	 */
	public synchronized long[] store(Object obj, ConfigParam param,
			int threadNum, String xmlPath, String dateStr) throws Exception {
		// A non-EnpModel argument throws ClassCastException inside the try block, so it is logged
		// and rethrown like any other error.
		EnpModel enp = (EnpModel) obj;
		// Stays {-1, -1} when the action is neither 1 nor 2.
		long[] nodeList = { -1, -1 }; 
		Connection con = null;
		try {
			con = DBUtil.getConnection();
			if (enp.getOperation().getAction() == 1
					|| enp.getOperation().getAction() == 2) { 
				// 原始库、发布库同时存储
				synchronized (param) {
					// Locking param serializes node creation and page writing for every caller
					// that shares this ConfigParam instance.
					nodeList = createNode(enp.getOperation(), enp.getPage(),
							param); 
					parseArticle(con, enp, param, nodeList, xmlPath, dateStr);
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			DBUtil.closeAll(con);
			enp.close();
			enp = null;
		}
		return new long[] {};

	}

	/**
	 * Walks a "~"-separated path below patID in the type-1 tree, creating any missing level, and
	 * returns the deepest node id. Example: "A~B" with patID 10: getNodeID(10,"A") gives -1, so
	 * createNode(10,0,"A") returns say 11; getNodeID(11,"B") gives 12, which is returned. A null
	 * or empty path is replaced by the "无分类" node under patID; the recursive call re-enters the
	 * obj monitor, which Java intrinsic locks allow.
	 */
	private static long syncOriTypeStruct(String targetNode, int siteID,
			long patID, int sourceSys) throws Exception {
		long parentID = patID;
		synchronized (obj) {
			if (targetNode == null || "".equals(targetNode)) {
				return syncOriTypeStruct(new String("无分类".getBytes("UTF-8"),
						"UTF-8"), siteID, patID, sourceSys);
			}

			// 判断类别
			String[] nodes = targetNode.split("~");

			if (nodes != null) {
				for (int i = 0; i < nodes.length; i++) {
					// 判断子树
					long nodeID = ColumnUtil.getNodeID(parentID, nodes[i],
							siteID, 1);

					// Only -1 is treated as "not found" here.
					if (nodeID == -1) {
						parentID = ColumnUtil.createNode(parentID, 0l,
								nodes[i], siteID, 1);
					} else {
						parentID = nodeID;
					}
				}
				return parentID;
			} else
				return parentID;
		}

	}

	/**
	 * Type-2 (release tree) counterpart that always starts under parent 0. A blank target uses
	 * defaulValue as the path. The id of the first level becomes rootid and is passed into
	 * createNode for deeper levels, so the first level itself is created with rootid -1.
	 */
	long syncTypeStruct(String targetNode, int siteId, String defaulValue) {
		long currID = 0;
		long rootid = -1;
		if (targetNode == null || targetNode.trim().length() < 1)
			targetNode = defaulValue;
		String[] nodes = targetNode.split("~");
		// 首先判断第一个节点
		long parentid = 0;
		int nodeCount = nodes.length;
		for (int i = 0; i < nodeCount; i++) {
			String currNode = nodes[i];
			try {
				// 判断当前节点是否存在
				currID = ColumnUtil.getNodeID(parentid, currNode, siteId,
						2);

				// Any id <= 0 counts as missing here, unlike the -1 check in syncOriTypeStruct.
				if (currID <= 0) {
					// 创建新节点
					currID = ColumnUtil.createNode(parentid, rootid, currNode,
							siteId, 2);
				}

				if (i == 0)
					rootid = currID;
				parentid = currID;
			} catch (Exception ex) {
				log.error("", ex);
			}
		}
		return currID;
	}

	/**
	 * 创建父子树
	 * 
	 * @param oper
	 * @param pageinfo
	 * @param para
	 * @return
	 */
	synchronized long[] createNode(Operation oper, PageInfo pageinfo,
			ConfigParam para) {
		// Slot 0 is filled only when libType contains "1" and slot 1 only when it contains "2";
		// untouched slots stay -1. A targetNodeId of 1 or more is used as-is for both slots.
		// Example: libType "12", targetNodeId 0, targetNode "A~B" fills slot 0 from
		// syncOriTypeStruct and slot 1 from syncTypeStruct.
		long[] lResult = { -1, -1 };
		long currId = -1;
		long parentid = 0;

		String typeList = oper.getLibType();

		// 先处理源系统分类
		if (typeList.indexOf("1") >= 0) {
			// With a user name, the source path is rooted under the top-level "自采稿" node of the
			// type-1 tree; without one, it is rooted under the node configured in param.
			if (oper.getUserName() != null && !"".equals(oper.getUserName())) {
				try {
					currId = oper.getTargetNodeId();

					if (currId < 1) {
						parentid = ColumnUtil.getNodeID(0, new String(
								"自采稿".getBytes("UTF-8"), "UTF-8"), para
								.getSiteID(), 1);
						currId = syncOriTypeStruct(oper.getTargetNode(), para
								.getSiteID(), parentid, para.getSourceSys());
					}

				} catch (Exception ex1) {
					// Errors are logged but not rethrown, so slot 0 receives whatever currId held
					// at that point, possibly -1.
					log.error("", ex1);
				}
			} else {
				try {
					currId = oper.getTargetNodeId();
					if (currId < 1) {
						currId = syncOriTypeStruct(oper.getTargetNode(), para
								.getSiteID(), para.getNodeID(), para
								.getSourceSys());
					}

				} catch (Exception ex) {
					log.error("", ex);
				}
			}
			lResult[0] = currId;
		}

		if (typeList.indexOf("2") >= 0) {
			currId = oper.getTargetNodeId();
			if (currId < 1) {
				// When the target node is blank, the operation's source system string becomes the
				// default release path.
				currId = syncTypeStruct(oper.getTargetNode(), para.getSiteID(),
						oper.getSourceSystem());
			}
			lResult[1] = currId;
		}
		return lResult;
	}

	/**
	 * 解析稿件
	 * 
	 * @param conn
	 * @param enp
	 * @param param
	 * @param nodeList
	 * @param xmlPath
	 * @param dateStr
	 */
	long parseArticle(Connection conn, EnpModel enp, ConfigParam param,
			long[] nodeList, String xmlPath, String dateStr) throws Exception {
		// Holds the id of the last article stored to the release library and stays -1 if none was
		// stored; it also gates attachment saving below.
		long articleID = -1;
		int maxVersNum = 0;
		Set artSet = enp.getArticles();
		Iterator artIt = null;
		if (artSet != null)
			artIt = artSet.iterator();
		PageInfo pageinfo = null;
		try {

			pageinfo = enp.getPage();

			// Auto-commit is turned off so the page clear and the article writes can be rolled
			// back together.
			conn.setAutoCommit(false);
			if (pageinfo != null && nodeList[1] > 0) {
				pageinfo.setPageId((int) nodeList[1]);
				// 去掉原有文件
				clearPage(pageinfo, param, conn);
			}
			Article art;
			while ((artIt != null) && (artIt.hasNext())) {
				art = (Article) artIt.next();
				if (enp.getOperation().getAction() == 1
						|| enp.getOperation().getAction() == 2) {
					long sourceNodeId = nodeList[0];
					// 处理发布库
					if (nodeList[1] > 0) {
						articleID = ArticleUtil.generateArticleId(conn,
								2);
						// For FIT sources, content gets a leading "<p>" and is normalized to
						// XHTML; if that fails the error is logged and the unformatted content is
						// kept.
						if (param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT) {
							// 转换 content
							try {
								String content = "<p>" + art.getContent();
								content = HtmlTool.formatXHTML(content);
								art.setContent(content);
							} catch (Exception e) {
								log.error(e.getMessage());
							}
						}
						art.setArticleid(articleID);
						// The configured publish state is used, with 2 passed as the fallback.
						art.setPublishstate(StringValueUtils.getInt(param
								.getPublishState(), 2));
						// 设置主稿id(非源系统)
						art.setMasterid(nodeList[1]);
						pageinfo.setPageId((int) nodeList[1]);
						// Each article's position string is accumulated on the page object.
						pageinfo.addArticlePos(art.getPointListStr(pageinfo));

						// Display order is computed before the insert so that it is stored with
						// the row.
						art.setDisplayOrder(ArticleUtil.createDisplayOrder(
								conn, art));

						// 入库
						insertArticle(conn, 2, art, enp,
								param, maxVersNum, xmlPath);

					}
					// 处理附件
					// 处理发布库附件
					if (articleID != -1) {
						// Attachments are saved after insertArticle because parseAttachement
						// updates the releaselib row (piccount and content) that the insert
						// created.
						System.out.println("开始保存附件。。。。");
						Set attachs = art.getAttachments();
						Iterator it = attachs.iterator();
						parseAttachement(conn, param, art, enp, it, dateStr,
								xmlPath);
					}
				} else if (enp.getOperation().getAction() == 3) {
					// 删除附件
					AttachUtil.deleteAttachments(conn, art.getDocID(),
							1); // 删除数据库附件引用

					// Action 3 removes the article's attachment references (flag 1) before
					// deleting the article row, inside the same transaction.
					log.info("删除数据库附件：" + art.getDocID());
					// 删除稿件
					ArticleUtil.deleteArticle(conn, art, param.getSourceSys());

					log.info("删除稿件：" + art.getTitle());
				}

			}
			// 版面信息
			if (pageinfo != null)
				createPage(pageinfo, param, conn);
			// All article, attachment and page rows are committed together. Page files are moved
			// only after the commit, so a runtime exception from the move reaches the catch block
			// when nothing is left to roll back.
			conn.commit();
			log.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			if (pageinfo != null)
				movePageFile(pageinfo, param, xmlPath, dateStr);

		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("入库错误", ex);
			try {
				log.info("rollback===================");
				// A rollback failure is only printed; the original exception is still rethrown to
				// store.
				conn.rollback();
			} catch (SQLException ex1) {
				ex1.printStackTrace();
			}
			throw ex;
		}
		return articleID;
	}

	/**
	 * 附件保存
	 * */
	void parseAttachement(Connection conn, ConfigParam param, Article art,
			EnpModel enp, Iterator it, String dateStr, String xmlPath)
			throws Exception {
		Attachment attach;
		long articleID = art.getArticleid();
		String content = art.getContent();
		boolean haveAttache = false;
		int piccount = 0;
		while (it.hasNext()) {
			attach = (Attachment) it.next();
			// The target is the CMS path for site and date; backslashes are turned into "/" before
			// the containment check and the "/data" web path are derived from it.
			String cmsFile = PathUtil.getCMSFile(param.getCMSDataDir(), param
					.getSiteID(), dateStr, attach.getFileName());
			cmsFile = StringUtils.replace(cmsFile, "\\", "/");
			// A name that resolves outside the CMS data dir (for example one containing "../"), or
			// for FIT sources outside xmlPath, is logged and skipped. A skipped attachment is
			// neither stored nor counted in piccount.
			if (!isWithinDir(param.getCMSDataDir(), cmsFile)
					|| (param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT && !isWithinDir(xmlPath,
							xmlPath + "/" + attach.getFileName()))) {
				log.error("附件文件名无效: " + attach.getFileName());
				continue;
			}
			piccount++;
			haveAttache = true;
			File parentFile = new File(cmsFile).getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			String attachMD5 = null;
			byte[] filecode = null;
			// FIT attachments are hashed from the file in xmlPath, and a missing file yields an
			// empty MD5. Other sources carry the file as Base64 in the model, which is decoded
			// once and used both for the MD5 and for writing the file.
			if (param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT) {
				try {
					attachMD5 = FileUtils.getFileMD5(xmlPath + "/"
							+ attach.getFileName());
				} catch (Exception e) {
					log.error("没有找到文件: " + xmlPath + "/" + attach.getFileName());
					attachMD5 = "";
				}
			} else {
				filecode = Base64.decode(attach.getFilecode());
				attachMD5 = FileUtils.encryptByMD5(filecode);
			}

			// The extension is the text after the last dot: "a.jpg" gives "jpg", and a name with
			// no dot gives the whole name, because lastIndexOf returns -1 and -1 + 1 is 0.
			String ext = attach.getFileName().substring(
					attach.getFileName().lastIndexOf(".") + 1);
			int type = 0;
			if (art != null) {
				// The type flag depends on whether the content references this file name; the
				// meaning of its values is given on the saveAttachments call.
				type = AttachUtil.getContentAttach(art.getContent(), attach
						.getFileName());
			} else {
				type = AttachUtil.getContentAttach(enp.getGazette()
						.getContent(), attach.getFileName());
			}
			// Swaps the data-dir prefix for "/data": with data dir "/cms" and file
			// "/cms/5/x/a.jpg" the web path is "/data/5/x/a.jpg".
			String attpath = "/data" + cmsFile.substring(param.getCMSDataDir().length());
			int lib = 2;
			// The attachment is stored against the release library (2) unless the operation's
			// libType lacks "2".
			if (enp.getOperation().getLibType().indexOf("2") < 0) {
				lib = 1;
			}
			if (param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT) {
				FileUtils.copyFile(xmlPath + "/" + attach.getFileName(),
						cmsFile);
			} else {
				FileOutputStream fops = null;
				try {
					byte[] bytes = filecode;
					// A failed write is logged at info level, and the attachment row is still
					// saved below.
					fops = new FileOutputStream(new File(cmsFile)); // 生成文件
					for (int i = 0; i < bytes.length; i++) {
						fops.write(bytes[i]);
					}
				} catch (Exception e) {
					log.info("存储附件失败~" + e.getMessage());
				} finally {
					try {
						fops.close();
					} catch (Exception e) {
					}
				}
			}
			AttachUtil.saveAttachments(conn, articleID, attpath,
					type, // 1:正文中已使用的附件， 2： 单独存储在维稿中的附件
					attachMD5, ext, lib, attach.getCaption(),
					attach.getCaption());
			log.info("保存附件：" + cmsFile);

			// 如果是图片更改文章组件中 img的路径
			content = content.replaceAll(
					"src=[\\s]*[\"]?[^=]*" + Pattern.quote(attach.getFileName())
							+ "[\"]?[']?[\\s]", "src=\"" + attpath + "\" ");

			content = content.replaceAll("input_url=[\\s]*[\"]?[^=]*"
					+ Pattern.quote(attach.getFileName()) + "[\"]?[']?[\\s]", "input_url=\""
					+ attpath + "\" ");
		}
		// The content rewrites exist only in memory until this CLOB write; if every attachment was
		// skipped, neither piccount nor content is touched.
		if (haveAttache) {	
			DBUtil.executeSql(conn, "update releaselib set piccount="
					+ piccount + " where articleid=" + articleID);	
			
			DBUtil.writeOracleClobCMS("releaselib", "articleid", String
					.valueOf(articleID), "content", content, conn);
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator to
	 * the base keeps "/cms2/x" from counting as inside "/cms".
	 */
	private static boolean isWithinDir(String baseDir, String path)
			throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * 清除旧的版面
	 * 
	 * @param pageinfo
	 * @param param
	 * @param conn
	 * @throws Exception
	 */
	List clearPage(PageInfo pageinfo, ConfigParam param, Connection conn)
			throws Exception {
		// Deletes, for this page node and date, the attachment rows and links, then the layout
		// rows, then the releaselib articles. Layout rows go first because their delete finds
		// articles through releaselib. Attachments are matched only on non-special nodes
		// (specialnode = 0). The attachment paths are returned, but no files are deleted here.
		PreparedStatement psstmt = null;
		List delFileList = new ArrayList();
		String attidStr = "";// 须删除的附件
		ResultSet res = null;
		try {
			String sSQL = "select d.attid, d.attpath,a.articleid  from articleatt a, typestruct b, pagelayout c ,attachement d , releaselib e where a.articleid =  c.articleid  and a.articleid = e.articleid and e.createtime = ? and c.nodeid = b.nodeid and b.specialnode = 0  and a.attid = d.attid  and b.nodeid = ?";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setDate(1, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.setInt(2, pageinfo.getPageId());
			res = psstmt.executeQuery();
			// 取得要删除的附件
			while (res.next()) {
				// 保存要删除的文件列表
				attidStr = attidStr + "," + res.getString("attid");
				delFileList.add(res.getString("attpath")); // 添加文件到删除的文件列表
			}
			// Closed before psstmt is reassigned; the finally block closes whatever is open last.
			DBUtil.closeAll(psstmt, res);

			// 删除附件记录
			if (attidStr.trim().length() > 0) {
				attidStr = attidStr.substring(1); // 去掉第一个,
				// 删除附件
				sSQL = "delete from attachement where attid in(" + attidStr
						+ ")";
				DBUtil.executeSql(conn, sSQL);
				// 删除稿件附件关联
				sSQL = "delete from articleatt where attid in (" + attidStr
						+ ")";
				DBUtil.executeSql(conn, sSQL);
			}

			// 删除版面引用
			sSQL = " delete from pagelayout where articleid in (select articleid from releaselib where masterid=? and createtime=?)";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setInt(1, pageinfo.getPageId());
			psstmt.setDate(2, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.execute();
			DBUtil.closeAll(psstmt);

			// 删除关联文章
			sSQL = "delete from releaselib where masterid=? and createtime=?";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setInt(1, pageinfo.getPageId());
			psstmt.setDate(2, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.execute();
			DBUtil.closeAll(psstmt);

		} catch (Exception ex) {
			log.error("", ex);
			throw ex;
		} finally {
			DBUtil.closeAll(psstmt, res);
		}
		return delFileList;
	}

	/**
	 * 创建与修改版面信息
	 * 
	 * @param pageinfo
	 * @param param
	 * @param conn
	 * @throws Exception
	 * @return boolean
	 */
	boolean createPage(PageInfo pageinfo, ConfigParam param, Connection conn)
			throws Exception {
		// Returns true only for a null page; after a successful write it returns false.
		boolean bResult = false;
		PreparedStatement pstmt = null;
		ResultSet res = null;
		if (pageinfo == null)
			return true;
		try {
			// 生成periodInfo id
			String sSQL = "select SEQ_PeriodInfo.nextval from dual ";
			// A sequence value is drawn on every call but is used only when a new period row is
			// inserted; an existing period keeps its own PeriodNo.
			long periodid = DBUtil.getLongFromDatabase(sSQL, conn);

			// 得到报刊id
			sSQL = "select parentid from typestruct where nodeid = "
					+ pageinfo.getPageId();
			// The paper id is the parent of the page node in typestruct.
			long paperid = DBUtil.getLongFromDatabase(sSQL, conn);

			// 判断期是否存在
			sSQL = "select PeriodNo from periodinfo where paperid=? and PeriodDate=?";
			pstmt = conn.prepareStatement(sSQL);
			pstmt.setLong(1, paperid);
			pstmt.setDate(2, StringUtils.str2Date(pageinfo.getPageDate()));
			res = pstmt.executeQuery();
			// Periods are upserted, keyed by paper id and page date.
			if (!res.next()) {
				DBUtil.closeAll(pstmt, res);
				sSQL = "insert into periodinfo(PaperID,PeriodNo,SerialNo,PeriodTotal,PeriodName,PeriodDate,Editioncount) values(?,?,?,?,?,?,?)";
				pstmt = conn.prepareStatement(sSQL);
				pstmt.setLong(1, paperid);
				pstmt.setLong(2, periodid);
				pstmt.setString(3, pageinfo.getSerialNo());
				pstmt.setString(4, pageinfo.getPeriodTotal());
				pstmt.setString(5, pageinfo.getPeriodName());
				pstmt.setDate(6, StringUtils
						.str2Date(pageinfo.getPageDate()));
				pstmt.setInt(7, pageinfo.getEditionCount());
				pstmt.execute();
			} else {

				periodid = res.getLong(1);
				DBUtil.closeAll(pstmt, res);

				sSQL = "update periodinfo set SerialNo=?,PeriodTotal=?,PeriodName=?,Editioncount=? where PeriodNo=?";
				pstmt = conn.prepareStatement(sSQL);
				pstmt.setString(1, pageinfo.getSerialNo());
				pstmt.setString(2, pageinfo.getPeriodTotal());
				pstmt.setString(3, pageinfo.getPeriodName());
				pstmt.setInt(4, pageinfo.getEditionCount());
				pstmt.setLong(5, periodid);
				pstmt.execute();

			}
			DBUtil.closeAll(pstmt, res);

			// 查找版面是否存在pageinfo
			sSQL = "select count(1) from pageinfo where paperid=? and pageid=? and PeriodNo=?";
			pstmt = conn.prepareStatement(sSQL);
			pstmt.setLong(1, paperid);
			pstmt.setInt(2, pageinfo.getPageId());
			pstmt.setLong(3, periodid);

			res = pstmt.executeQuery();
			// count(1) always returns one row, so the insert-or-update branch always runs.
			if (res.next()) {
				boolean exists = res.getInt(1) > 0;
				DBUtil.closeAll(pstmt, res);
				if (!exists) // 版面不存在则插入
				{

					// Content is inserted as empty_clob() and filled afterwards through
					// writeOracleClobCMS on the composite key. When the page content is null, an
					// update keeps the stored content.
					sSQL = "insert into pageinfo(PaperID,PageId,PeriodNo,PageNumber,PageName,PageCNName,PageImgSmallUrl,PageImgLink, "
							+ "PageImgHeight,PageImgWidth,Content,PDFLink,PDFSize,DutyEditor,E_DutyEditor,DisplayOrder,CEBUrl,CEBSize,PageMaker,PageDepartment,PageApprovaler) values"
							+ "(?,?,?,?,?,?,?,?,?,?,empty_clob(),?,?,?,?,?,?,?,?,?,?)";
					pstmt = conn.prepareStatement(sSQL);
					pstmt.setLong(1, paperid);
					pstmt.setInt(2, pageinfo.getPageId());
					pstmt.setLong(3, periodid);
					pstmt.setString(4, pageinfo.getPageNo());
					pstmt.setString(5, pageinfo.getPageName());
					pstmt.setString(6, pageinfo.getPageCNName());
					pstmt.setString(7, caclPageAttachePath(pageinfo
							.getPageImgSmallUrl(), param, pageinfo));
					pstmt.setString(8, caclPageAttachePath(pageinfo
							.getPageImgLink(), param, pageinfo));

					pstmt.setInt(9, pageinfo.getPageImgHeight());
					pstmt.setInt(10, pageinfo.getPageImgWidth());
					pstmt
							.setString(11, caclPageAttachePath(pageinfo
									.getPdfLink(), param, pageinfo));
					pstmt.setString(12, pageinfo.getPdfSize());
					pstmt.setString(13, pageinfo.getDutyEditor());
					pstmt.setString(14, pageinfo.getE_DutyEditor());

					pstmt.setFloat(15, pageinfo.getDisplayOrder());

					pstmt.setString(16, caclPageAttachePath(pageinfo
							.getCebUrl(), param, pageinfo));
					pstmt.setString(17, pageinfo.getCebSize());
					pstmt.setString(18, pageinfo.getPageMaker());
					pstmt
							.setString(19, pageinfo
									.getPageDepartment());
					pstmt
							.setString(20, pageinfo
									.getPageApprovaler());

					pstmt.execute();

				} else {

					sSQL = "update pageinfo set  PageNumber=?,PageName=?,PageCNName=?,PageImgSmallUrl=?,PageImgLink=?, "
							+ "PageImgHeight=?,PageImgWidth=?,PDFLink=?,PDFSize=?,DutyEditor=?,E_DutyEditor=?,DisplayOrder=?,CEBUrl=?,"
							+ "CEBSize=?,PageMaker=?,PageDepartment=?,PageApprovaler=? where  PaperID=? and PageId=? and PeriodNo=?";

					pstmt = conn.prepareStatement(sSQL);
					pstmt.setString(1, pageinfo.getPageNo());
					pstmt.setString(2, pageinfo.getPageName());
					pstmt.setString(3, pageinfo.getPageCNName());
					pstmt.setString(4, caclPageAttachePath(pageinfo
							.getPageImgSmallUrl(), param, pageinfo));
					pstmt.setString(5, caclPageAttachePath(pageinfo
							.getPageImgLink(), param, pageinfo));

					pstmt.setInt(6, pageinfo.getPageImgHeight());
					pstmt.setInt(7, pageinfo.getPageImgWidth());
					pstmt
							.setString(8, caclPageAttachePath(pageinfo
									.getPdfLink(), param, pageinfo));
					pstmt.setString(9, pageinfo.getPdfSize());
					pstmt.setString(10, pageinfo.getDutyEditor());
					pstmt.setString(11, pageinfo.getE_DutyEditor());

					pstmt.setFloat(12, pageinfo.getDisplayOrder());

					pstmt.setString(13, caclPageAttachePath(pageinfo
							.getCebUrl(), param, pageinfo));
					pstmt.setString(14, pageinfo.getCebSize());
					pstmt.setString(15, pageinfo.getPageMaker());
					pstmt
							.setString(16, pageinfo
									.getPageDepartment());
					pstmt
							.setString(17, pageinfo
									.getPageApprovaler());

					pstmt.setLong(18, paperid);
					pstmt.setInt(19, pageinfo.getPageId());
					pstmt.setLong(20, periodid);

					pstmt.execute();

				}

				// 处理Clob字段
				if (pageinfo.getContent() != null) {
					DBUtil.writeOracleClobCMS("pageinfo",
							"PaperID,PageId,PeriodNo", paperid + ","
									+ pageinfo.getPageId() + "," + periodid,
							"Content", pageinfo.getContent(), conn);

				}

			}

			DBUtil.closeAll(pstmt, res);

		} catch (Exception ex) {
			log.error("", ex);
			throw ex;
		} finally {
			DBUtil.closeAll(pstmt, res);
		}
		return bResult;

	}

	/**
	 * 保存或更新稿件
	 * 
	 * @param conn
	 * @param libType
	 * @param art
	 * @param enp
	 * @param param
	 * @param maxVersNum
	 * @param xmlpath
	 * @throws Exception
	 */

	void insertArticle(Connection conn, int libType, Article art, EnpModel enp,
			ConfigParam param, int maxVersNum, String xmlpath) throws Exception {
		String targetTable = "";
		long articleID = art.getArticleid();
		// The source library inserts a new row through insertSourceLib. For release rows from DN
		// or UPLOAD sources, an existing article with the same doc id and master is updated in
		// place, and its id replaces the one generated in parseArticle. Every other source always
		// inserts. The CLOB is written last, to whichever row id results.
		if (libType == Constants.SOURCE_LIB_ID) {
			targetTable = "sourceLib";
			articleID = ArticleUtil.insertSourceLib(art.getMasterid(), art,
					param.getSourceSys(), enp.getOperation().getArticleType(),
					maxVersNum, 0, conn, param);
		} else {
			targetTable = "releaselib";
			int tempid = ArticleUtil.isNewArticle(conn, art.getDocID(), art
					.getMasterid(), 2);
			// 源系统为1或3且稿件已存在时，允许更新
			if (param.getSourceSys() == Constants.SOURCE_SYSTEM_DN || param.getSourceSys() == Constants.SOURCE_SYSTEM_UPLOAD) {
				if (tempid > 0) {
					art.setArticleid(tempid);
					ArticleUtil.updateReleaseLib(art.getMasterid(), art, art
							.getArticleType(), conn);
					articleID = tempid;
				} else {
					articleID = ArticleUtil.insertReleaseLib(art.getMasterid(),
							art, conn, param);
				}

			} else {

				articleID = ArticleUtil.insertReleaseLib(art.getMasterid(),
						art, conn, param);
			}

		}
		// 更新或保存正文
		DBUtil.writeOracleClobCMS(targetTable, "articleid", String
				.valueOf(articleID), "content", art.getContent(), conn);

	}

	/**
	 * 移动版面附件到备份目录
	 * 
	 * @param pageinfo
	 * @param param
	 * @param xmlpath
	 * @param dateStr
	 */
	void movePageFile(PageInfo pageinfo, ConfigParam param, String xmlpath,
			String dateStr) {
		String pagefile = "";
		String destfile = "";
		String srcfile = "";
		// xmlpath is made relative to the work dir so the backup keeps the same folder layout
		// under backupDir/dateStr. The work dir is cut off literally.
		String relativePath = xmlpath.replace(param.getWorkDir(), "");
		if (relativePath.startsWith("/"))
			relativePath = relativePath.substring(1);
		// The page image, PDF and CEB files are each handled the same way: the bare file name
		// after the last "/" is taken from xmlpath, copied to the dated backup folder, copied to
		// the site page-attachment folder, and then the source is deleted.
		pagefile = pageinfo.getPageImgLink();
		if (pagefile != null && pagefile.trim().length() > 0) {
			if (pagefile.indexOf("/") >= 0)
				pagefile = pagefile.substring(pagefile.lastIndexOf("/") + 1);

			// 复制原图
			FileUtils.makeDirs(param.getBackupDir() + File.separator + dateStr
					+ File.separator + relativePath);
			destfile = param.getBackupDir() + File.separator + dateStr
					+ File.separator + relativePath + File.separator + pagefile;
			srcfile = xmlpath + File.separator + pagefile;
			FileUtils.copyFile(srcfile, destfile);

			// 复制到网站目录
			destfile = caclPageAttachePath(pagefile, param, pageinfo, false);
			FileUtils.copyFile(srcfile, destfile);

			FileUtils.deleteFile(srcfile); // 移动后，删除源文件
		}
		pagefile = pageinfo.getPdfLink();
		if (pagefile != null && pagefile.trim().length() > 0) {
			if (pagefile.indexOf("/") >= 0)
				pagefile = pagefile.substring(pagefile.lastIndexOf("/") + 1);

			destfile = param.getBackupDir() + File.separator + dateStr
					+ File.separator + relativePath + File.separator + pagefile;
			srcfile = xmlpath + File.separator + pagefile;
			FileUtils.copyFile(srcfile, destfile);

			// 复制到网站目录
			destfile = caclPageAttachePath(pagefile, param, pageinfo, false);
			FileUtils.copyFile(srcfile, destfile);

			FileUtils.deleteFile(srcfile); // 移动后，删除源文件
		}

		pagefile = pageinfo.getCebUrl();
		if (pagefile != null && pagefile.trim().length() > 0) {
			if (pagefile.indexOf("/") >= 0)
				pagefile = pagefile.substring(pagefile.lastIndexOf("/") + 1);

			destfile = param.getBackupDir() + File.separator + dateStr
					+ File.separator + relativePath + File.separator + pagefile;
			srcfile = xmlpath + File.separator + pagefile;
			FileUtils.copyFile(srcfile, destfile);

			// 复制到网站目录
			destfile = caclPageAttachePath(pagefile, param, pageinfo, false);
			FileUtils.copyFile(srcfile, destfile);

			FileUtils.deleteFile(srcfile); // 移动后，删除源文件
		}

	}

	/**
	 * 计算版面中各种附件的路径
	 * 
	 * @param filename
	 * @param param
	 * @param pageinfo
	 * @return
	 */
	String caclPageAttachePath(String filename, ConfigParam param,
			PageInfo pageinfo) {
		return caclPageAttachePath(filename, param, pageinfo, true);
	}

	/**
	 * 计算版面中各种附件的路径 isWeb:true : 以/data开头的web路径 isWeb:false :
	 * cms的真实路径
	 * 
	 * @param filename
	 * @param param
	 * @param pageinfo
	 * @param isWeb
	 * @return
	 */
	String caclPageAttachePath(String filename, ConfigParam param,
			PageInfo pageinfo, boolean isWeb) {
		// Returns "" for a blank name. The directory is built with File.separator, but the file
		// name is appended with "/". mkdirs is called on the computed directory in both modes.
		// Example: pageId 42 and a page date with dashes give "/data/attachement/pageAttache/42/"
		// + the date without dashes + "/" + the file name.
		String sResult = "";
		if (filename == null || filename.trim().length() < 1)
			return sResult;

		String datestr = pageinfo.getPageDate();
		datestr = datestr.replaceAll("-", "");
		String cmsroot = param.getCMSDataDir();

		if (!isWeb) {
			sResult = cmsroot + File.separator + "attachement" + File.separator
					+ "pageAttache" + File.separator + pageinfo.getPageId()
					+ File.separator + datestr;
		} else {
			// web根地址
			sResult = "/data/attachement/pageAttache/" + pageinfo.getPageId()
					+ "/" + datestr;
		}
		try {
			File file = new File(sResult);
			file.mkdirs(); // 如果不存在目录，先创建目录
			sResult = sResult + "/" + filename; // 得到图片地址
		} catch (Exception ex) {
			log.error("", ex);
		}
		return sResult;
	}

	/**
	 * 生成稿件的maindoc.xml并记录mime文件名
	 * 
	 * @param param
	 * @param art
	 * @param xmlPath
	 * @return
	 */
	String makeMime(ConfigParam param, Article art, String xmlPath) {
		// Creates a temp folder named after the article id and writes the main doc into it,
		// listing each attachment as "file:caption". Attachment files missing from xmlPath are
		// dropped from the article's own set, and the mime file name is recorded on the article.
		// The temp folder is then deleted, and the method returns "".
		String subDir = "";
		String sResult = "";
		String mainDocFile = "";
		List attaches = new ArrayList();
		Iterator it;
		Attachment attach;

		int currpos = 0;

		subDir = param.getTempDir() + File.separator + art.getArticleid();
		File file = new File(subDir);
		file.mkdirs();
		file = null;

		mainDocFile = subDir + File.separator + Constants.MIME_MAIN_NAME;

		Set attachs = art.getAttachments();
		attaches.clear();
		it = attachs.iterator();
		while (it.hasNext()) {
			attach = (Attachment) it.next();
			if (attach.getCaption() != null
					&& !"".equals(attach.getCaption())) {
				// Pairs look like "a.jpg:Front photo"; without a caption the file name is
				// repeated, as in "a.jpg:a.jpg".
				attaches.add(attach.getFileName() + ":" + attach.getCaption());
			} else {
				attaches.add(attach.getFileName() + ":" + attach.getFileName());
			}
		}

		try {
			XinhuaUtil.generateMainDoc(mainDocFile, art.getTitle(), art
					.getSubTitle(), art.getContent(), attaches);

			log.info("生成MainDoc.xml:" + mainDocFile);

			ArrayList attachFile = new ArrayList();
			ArrayList loseAtt = new ArrayList();
			it = attachs.iterator();
			while (it.hasNext()) {
				attach = (Attachment) it.next();
				// 处理此附件
				if (attach.getFileName().trim().length() > 0) {
					if (FileUtils.fileExists(xmlPath + File.separator
							+ attach.getFileName())) {
						attachFile.add(xmlPath + File.separator
								+ attach.getFileName());
					} else {
						log
								.error("稿件:" + art.getTitle() + "的附件文件不存在!文件名:"
										+ xmlPath + File.separator
										+ attach.getFileName());
						loseAtt.add(attach);
					}
				}
				currpos++;
			}
			int loseCount = loseAtt.size();
			for (int pass = 0; pass < loseCount; pass++) {
				// Mutates the article's attachment set, so later users of the article see only the
				// attachments whose files exist.
				attachs.removeAll(loseAtt);
			}
			// 将maindoc.xml也添加至文件列表中
			attachFile.add(mainDocFile);

			String mimeFile = subDir + File.separator + Constants.MIME_FILE_NAME;
			// 转换成数组
			String[] filearr = new String[attachFile.size()];
			for (int idx = 0; idx < filearr.length; idx++) {
				filearr[idx] = (String) attachFile.get(idx);
			}
			// 保存mime文件名
			art.setMimeFileName(mimeFile);

			FileUtils.deleteDir(subDir);

			return sResult;
		} catch (Exception ex) {
			log.error("", ex);
		}
		return sResult;
	}

}
