/*
 * Stores one parsed EnpModel into the source library, the release library or both, or deletes its
 * articles. It first resolves the site id and can skip an already imported article by its import
 * mark or import id. It then resolves or creates the target columns: nodeList index 0 is the
 * source library column and index 1 is the release library column. Finally it inserts, updates or
 * deletes each article and its attachments inside one manual transaction on a single connection.
 * store sets the instance field siteId, which the column-sync and attachment-path methods read, so
 * store must run first on an instance; callers get their own copy through getStorerProrotype.
 */
package com.galvovex.enp.dataportal.store;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.exception.StoreException;
import com.galvovex.enp.dataportal.cache.NodeTree;
import com.galvovex.enp.dataportal.cache.NodeTree.Tree_Node;
import com.galvovex.enp.dataportal.functions.AttachmentProcesser;
import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.DBAttach;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.model.Operation;
import com.galvovex.enp.dataportal.model.PageInfo;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.scan.TaskProcessor;
import com.galvovex.enp.dataportal.util.ArticleUtil;
import com.galvovex.enp.dataportal.util.AttachUtil;
import com.galvovex.enp.dataportal.util.ColumnUtil;
import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.dataportal.util.DisplayOrderCreator;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.PathUtil;
import com.galvovex.enp.dataportal.util.StringUtils;
import com.galvovex.enp.dataportal.util.StringValueUtils;
import com.galvovex.enp.util.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnonArticleStorer implements Storer, Cloneable {
	/**
	 * Prototype that getStorerProrotype clones; it keeps siteId at -1 because store is never
	 * called on it directly.
	 */
	private static ConnonArticleStorer storer = new ConnonArticleStorer();

	/**
	 * Per-instance state set at the start of each store call and read by syncTypeStruct,
	 * findReleaselibNode, findNode and parseAttachement.
	 */
	private int siteId = -1;
	private Log log = LogFactory.getLog(ConnonArticleStorer.class);
	/**
	 * Static lock shared by every instance and clone, so the database check-and-create of a
	 * release library column in syncTypeStruct runs for one thread at a time; the parameter named
	 * obj in store hides this field there.
	 */
	private static Object obj = new Object();

	public ConnonArticleStorer() {
	}

	public static void main(String[] args) {
	}

	@SuppressWarnings("unchecked")
	public long[] store(Object obj, ConfigParam param, int threadNum, String xmlPath, String dateStr) throws Exception {
		long t1 = System.currentTimeMillis();

		EnpModel enp = (EnpModel) obj;
		long[] artIds = new long[1];
		long[] nodeList = {
			-1, -1
		};
		// The operation's own site id wins when positive; otherwise the configured site id is
		// used.
		if (enp.getOperation().getSiteId() <= 0)
			siteId = param.getSiteID();
		else
			siteId = enp.getOperation().getSiteId();

		// Only the first article of the set is checked, so a match skips the whole model.
		if (param.getHasJabbarmark() == 1) {
			Iterator iter = enp.getArticles().iterator();
			String libtype = enp.getOperation().getLibType();
			if (iter.hasNext()) {
				Object item = iter.next();
				Article article = (Article) item;

				if (checkJabmark(libtype, article.getJabbarMark(), article.getDocID())) {
					log.info("稿件  " + article.getArticleid() + "--" + article.getTitle() + "  已经存在,跳过这篇稿件的入库");
					return new long[] {
						-2
					};
				}
			}
		}

		if (enp.getArticles().size() == 0 && enp.getOperation().getObjType() == Constants.OBJECTTYPE_ARTICLE) {
			return new long[] {
				-2
			};
		}
		// nodeList是一个只有两个元素的数组，分别代表源板块与发布板块
		long t2 = System.currentTimeMillis();
		// Action 3 is the delete path, which keeps nodeList at {-1, -1}, so no columns are looked
		// up or created for deletes.
		if (enp.getOperation().getAction() != 3) {
			nodeList = findNode(enp.getOperation(), enp.getPage(), param, true);
		}

		long t3 = System.currentTimeMillis();
		// Node-type operations return here only after findNode has already created any missing
		// columns, so they sync column structure without storing articles.
		if (enp.getOperation().getObjType() == Constants.OBJECTTYPE_NODE) {
			return new long[] {
				-1
			};
		}
		Connection conn = null;
		long t5 = System.currentTimeMillis();
		try {
			// The connection is closed in finally even when parseArticle throws, and the exception
			// still reaches the caller.
			conn = DBUtil.getConnection();
			artIds[0] = parseArticle(conn, enp, param, nodeList, xmlPath, dateStr);
		} finally {
			DBUtil.closeAll(conn);
		}
		long t6 = System.currentTimeMillis();

		long t7 = System.currentTimeMillis();

		return artIds;
	}

	/**
	 * Counts rows in the table that Globals maps from libtype, matching either a non-empty import
	 * mark or an import id other than '0'; any count above zero means the article already exists.
	 * String.valueOf turns a null argument into the text "null", and each quote is doubled, so A'B
	 * is compared as 'A''B'.
	 */
	public static boolean checkJabmark(String libtype, String jabbarmrk, String importid) {

		boolean res = false;
		StringBuffer sql = new StringBuffer(" select count(*) from ");
		sql.append(Globals.getTableName(StringValueUtils.getInt(libtype)));
		sql.append(" where ");
		// 单引号转义，防止拼接的值破坏SQL语句
		sql.append(" (importmark='" + String.valueOf(jabbarmrk).replace("'", "''") + "' and importmark<>'') ");
		sql.append(" or ");
		sql.append(" (importid='" + String.valueOf(importid).replace("'", "''") + "' and importid<>'0')");

		if (DBUtil.getIntFromDatabase(sql.toString()) > 0) {
			res = true;
		}

		return res;
	}

	/**
	 * Walks a "~"-separated path in the source library (column type 1) under patID, looking up
	 * each level and creating it when getNodeID gives -1; it returns the id of the deepest level.
	 * For "X~Y" under 0, X is found or created under 0, then Y under X.
	 */
	private long syncOriTypeStruct(String targetNode, int siteID, long patID, int sourceSys) throws Exception {
		System.out.println("parentID:" + patID);
		long parentID = patID;
		if (StringUtils.isNull(targetNode, true)) {
			// A blank path is retried with a fixed default name, which is not blank, so the
			// recursion ends after one step.
			return syncOriTypeStruct(new String("无分类".getBytes("UTF-8"), "UTF-8"), siteID, patID, sourceSys);
		}
		String[] nodes = targetNode.split("~");
		if (nodes != null) {
			for (int i = 0; i < nodes.length; i++) {
				long nodeID = ColumnUtil.getNodeID(parentID, nodes[i], siteID, 1);
				if (nodeID == -1) {
					parentID = ColumnUtil.createNode(parentID, 0, nodes[i], siteID, 1);

				} else {
					parentID = nodeID;
				}
			}
			return parentID;
		}
		return parentID;
	}

	/**
	 * Resolves a "~"-separated release library path (column type 2) through the site's cached
	 * NodeTree and returns the deepest column id. A blank path uses defaulValue, and a site with
	 * no cached tree raises StoreException.
	 */
	private long syncTypeStruct(String targetNode, int siteId, String defaulValue) throws Exception {
		long currID = -1;
		long rootId = -1;
		if ((targetNode == null) || (targetNode.trim().length() < 1)) {
			targetNode = defaulValue;
		}

		String[] nodes = targetNode.split("~");

		long parentid = 0;
		// 通过缓存的栏目树同步栏目结构
		NodeTree nodetree = TaskProcessor.findNodeTree(siteId);
		if (nodetree == null) {
			log.info("未发现站点：" + siteId + ",请检查后再入");
			throw new StoreException("未发现站点：" + siteId);
		}
		// Each level is searched among the children of the tree node found for the previous level,
		// starting at the root.
		Tree_Node tobeFindnode = nodetree.getRootNode();
		int j = nodes.length;
		for (int i = 0; i < j; i++) {
			String currNode = nodes[i].trim();
			Tree_Node curTreenode = getTree_NodeFromNodeTree(nodetree, tobeFindnode, currNode);
			// On a cache miss the database is checked again under the shared lock, and only a
			// still-missing column is created and added to the cached tree.
			if (curTreenode == null) {
				
				// 同步栏目结构时加锁，防止栏目结构重复生成
				synchronized(obj){
					// Another thread may have created this column after the cache lookup missed,
					// so the database lookup comes before any create.
					currID = ColumnUtil.getNodeID(parentid, currNode, siteId, 2);
					if (currID <= 0) {
						// 这期间目录可能已经被造了
						currID = ColumnUtil.createNode(parentid, rootId, currNode, siteId, 2);
						NodeTree.addTreeNode(siteId, currID); // 向tree中加进一个node
					}
					parentid = currID;
					// If the tree cannot find this id, tobeFindnode becomes null, so every deeper
					// level misses the cache and goes through this locked database path.
					tobeFindnode = nodetree.findNode((int) currID);
				}
				
			} else {
				currID = curTreenode.getValue().nodeid;
				parentid = curTreenode.getValue().nodeid;
				tobeFindnode = curTreenode;
			}
			// The first level's id becomes rootId, which createNode receives for every deeper
			// level; the first level itself is created with -1.
			if (i == 0) {
				rootId = currID;
			}
		}

		return currID;
	}

	/**
	 * Searches the children of parent, starting at its first child, for nodename; a null parent
	 * gives null, which the caller treats as a cache miss.
	 */
	private Tree_Node getTree_NodeFromNodeTree(NodeTree tree, Tree_Node parent, String nodename) {
		if (parent == null) {
			return null;
		} else {
			return tree.findNodeByNodename(parent.getFirstchild(), nodename);
		}
	}

	/**
	 * Returns 0 when isBuildNode is false; otherwise it finds or creates the release library path
	 * for the current siteId, with a fixed default name when blank.
	 */
	private long findReleaselibNode(Connection con, String targetNode, ConfigParam para, boolean isBuildNode)
			throws Exception {
		long nodeid = 0;
		if (isBuildNode)
			nodeid = syncTypeStruct(targetNode, siteId, "无分类");
		return nodeid;
	}

	/**
	 * Fills index 0 with the source library column and index 1 with the release library column,
	 * leaving -1 where nothing resolves. With libType "12" both are resolved; with "2" only index
	 * 1.
	 */
	long[] findNode(Operation oper, PageInfo pageinfo, ConfigParam para, boolean isBuildNode) throws Exception {
		long[] lResult = {
			-1, -1
		};
		long currId = oper.getTargetNodeId();
		String typeList = oper.getLibType();
		// The source column is built from names only when the operation has no target id; errors
		// from syncOriTypeStruct are logged and leave index 0 at -1.
		if (currId <= 0 && typeList.indexOf("1") >= 0) {
			if (isBuildNode) {
				// 多级栏目是以"~"分隔的字符串
				if (para.getSourceLibTargetType() == 2) {
					try {
						currId = syncOriTypeStruct(new String(oper.getSourceSystem().getBytes("UTF-8"), "UTF-8") + "~"
								+ oper.getTargetNode(), siteId, 0, para.getSourceSys());
					} catch (Exception e) {
						log.error("", e);
					}

				} else {
					try {
						// The fixed top-level column is looked up by name; if it is missing, the
						// -1 result is used as the parent id.
						long parentid = ColumnUtil.getNodeID(0, new String("自采稿".getBytes("UTF-8"), "UTF-8"), siteId, 1);
						currId = syncOriTypeStruct(oper.getTargetNode(), siteId, parentid, para.getSourceSys());
					} catch (Exception e) {
						log.error("", e);
					}
				}
				if (currId > 0)
					lResult[0] = currId;
			}
		}
		if (typeList.indexOf("2") >= 0) {
			currId = oper.getTargetNodeId();
			// With neither a target id nor a target name, the configured column must exist in the
			// release library, or a RuntimeException stops the store.
			if (currId < 1 && (oper.getTargetNode() == null || "".equals(oper.getTargetNode().trim()))) {// org源表没有对应到发布库栏目
				currId = para.getNodeID();// 取配置文件中的栏目
				try {
					if (!ColumnUtil.nodeExists(currId, 2)) {
						throw new Exception("发布库不存在这个栏目,配置文件填写正确？:" + currId);
					}
				} catch (Exception e) {

					throw new RuntimeException(e);
				}
			}
			// Reached when a target name was given; the source system name is the default path
			// when the name is blank.
			if (currId < 1) {
				currId = syncTypeStruct(oper.getTargetNode(), siteId, oper.getSourceSystem());
			}
			lResult[1] = currId;
		}

		return lResult;
	}

	/*
	 * 对具体文章的处理函数 其中对板块及期次的相关信息已经完成
	 */
	private long parseArticle(Connection conn, EnpModel enp, ConfigParam param, long[] nodeList, String xmlPath,
			String dateStr) throws Exception {
		// Handles every article of the model on one connection with autocommit off, so all
		// inserts, updates and deletes commit together or roll back together.
		@SuppressWarnings("unused")
		long t1 = System.currentTimeMillis();
		// Holds the id generated for the last article inserted; it stays -1 when nothing is
		// inserted, for example on the delete path.
		long articleID = -1;
		int maxVersNum = 0; // 目前默认版本号为0
		Iterator artIt = null;
		Set artSet = enp.getArticles();
		if (artSet != null) {
			artIt = artSet.iterator();
		}
		Article art;
		PageInfo pageinfo = null;
		Set attachs;
		Iterator it;
		long t2;
		long t3;
		long t4;
		try {

			pageinfo = enp.getPage();
			// 设置事务提交为手动
			conn.setAutoCommit(false);

			// 当某特殊情况下需要对某一天某一版面文章重新入版时，先清除其原有版面上的文章
			if (pageinfo != null && nodeList[1] > 0) {
				// The page id is replaced by the release column id before clearPage runs, so the
				// clear targets that column and the page date.
				pageinfo.setPageId((int) nodeList[1]);
				clearPage(pageinfo,param, conn);
			}

			t2 = 0;
			t3 = 0;
			t4 = 0;

			// 遍历文章
			while ((artIt != null && artIt.hasNext())) {
				art = (Article) artIt.next();
				// 入库
				if (enp.getOperation().getAction() != 3
						&& (enp.getOperation().getAction() == 1 || enp.getOperation().getAction() == 2)) {
					int retu = -2;
					// When both libraries are targets, the same Article gets a new id and masterid
					// for each; the release library values overwrite the source ones, so
					// attachments are then linked to the release library row.
					if (nodeList[0] > 0) { // 采集库
						articleID = ArticleUtil.generateArticleId(conn, 1);
						art.setArticleid(articleID);
						art.setMasterid(nodeList[0]);
						retu = this.insertArticle(conn, 1, art, enp, param, maxVersNum, xmlPath);
					}
					t2 = System.currentTimeMillis();

					if (nodeList[1] > 0) { // 发布库
						articleID = ArticleUtil.generateArticleId(conn, 2);
						art.setArticleid(articleID);
						art.setPublishstate(art.getPublishstate());

						// 根据稿件日期生成排序值
						if (art.getDisplayOrder() == 0) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(StringUtils.parseDate(art.getNsDate()));
							art.setDisplayOrder(-DisplayOrderCreator.createDisplayOrder(calendar, 0, 0, 0L));
						}

						art.setMasterid(nodeList[1]);
						retu = this.insertArticle(conn, 2, art, enp, param, maxVersNum, xmlPath);
					}
					t3 = System.currentTimeMillis();
					if (articleID != -1) {
						log.debug("开始保存附件。。。。");
						attachs = art.getAttachments();

						it = attachs.iterator(); // xml文件中的稿件附件

						// A positive retu means insertArticle found an existing article row, so
						// its old attachment links are removed before the new ones are saved.
						if (retu > 0) { // 存在稿件，先删除原有附件信息
							deleteAttachement(conn, param, art, enp);
						}
						parseAttachement(conn, param, art, enp, it, xmlPath);
					}
					t4 = System.currentTimeMillis();

				}
				// 删除稿件包含附件
				else if (enp.getOperation().getAction() == 3) {
					// Here the library type must equal "1" exactly, unlike findNode, which only
					// checks whether the type contains "1".
					if (enp.getOperation().getLibType().equals("1")) {// 采集库方式删除
						AttachUtil.deleteAttachments(conn, art.getDocID(), 1); // 删除附件数据库保存的信息
						log.info("删除数据库附件：" + art.getDocID());
						// 删除稿件数据
						ArticleUtil.deleteArticle(conn, art, param.getSourceSys());
						log.info("删除稿件：" + art.getTitle());
					}
					if (enp.getOperation().getLibType().equals("2")) {// 联机版方式删除
						// The release library article is found by docid; 0 means no such article,
						// and nothing is deleted.
						art.setArticleid(ArticleUtil.isNewReleaselibArticle(conn, art.getDocID(), 2));
						if (art.getArticleid() != 0) {
							List attlist = AttachUtil.getAttachments(art.getArticleid(), conn);
							if (attlist != null) {
								Iterator<DBAttach> it1 = attlist.iterator();
								while (it1.hasNext()) {
									DBAttach attatrachement = it1.next();
									// Stored file names carry the "/data" prefix that
									// parseAttachement adds, so stripping it gives the path under
									// the CMS data dir: "/data/a/b.jpg" becomes "/a/b.jpg".
									String filename = attatrachement.getFileName().substring(("/data").length());
									log.info("删除附件文件:" + filename);
									FileUtils.deleteFile(param.getCMSDataDir() + filename);
									AttachmentProcesser.add(AttachmentProcesser.SRC_FILE, AttachmentProcesser.OP_DELETE, (param.getCMSDataDir() + filename), "");
								}
							}
							log.info("删除数据库附件artid：" + art.getArticleid() + " docid:" + art.getDocID());
							AttachUtil.deleteAttachment(art.getArticleid(), conn); // 删除附件数据库保存的信息
							// 删除稿件数据

							ArticleUtil.deleteReleaselibArticle(conn, art);
							log.info("删除稿件：" + art.getTitle());
						} else {
							log.info("未找到删除稿件 docid：" + art.getDocID());
						}
					}
				}
			}
			// One commit for all articles; any exception before it rolls back the whole model and
			// is rethrown.
			conn.commit();
			log.info("入库成功");
			long t6 = System.currentTimeMillis();
		} catch (Exception ex) {
			log.error("入库错误", ex);
			try {
				log.warn("rollback===================");
				conn.rollback();
			} catch (Exception ex1) {
				log.info("rollbackexception", ex1);
			}
			throw ex;
		} finally {
			// 设置事务提交为自动
			conn.setAutoCommit(true);
		}
		return articleID;
	}

	/**
	 * Removes every attachment link row of the article; a failure is only logged, so the
	 * surrounding transaction goes on.
	 */
	private void deleteAttachement(Connection conn, ConfigParam param, Article art, EnpModel enp) {
		String sql = "delete from articleatt where articleid=?";

		Object[] params = new Object[] {
			art.getArticleid()
		};

		try {
			DBUtil.executeSql(conn, sql, params);
		} catch (Exception e) {
			log.error("删除附件关系表错误：", e);
		}

	}

	/**
	 * For each attachment, picks a stored path and a placement type from the modes listed in
	 * param.getAtt(), saves the attachment row and rewrites references in the content. If at least
	 * one attachment exists, it then writes the attachment count and the new content to the table
	 * chosen by getTargetlib. nsDate must have at least ten characters, because its first ten are
	 * used as the date part of the path.
	 */
	private void parseAttachement(Connection conn, ConfigParam param, Article art, EnpModel enp, Iterator it,
			String xmlPath) throws Exception {
		String dateStr = art.getNsDate().substring(0, 10);

		int type;
		long articleID = art.getArticleid();
		String content = art.getContent();
		boolean haveAttache = false;
		int piccount = 0;
		while (it.hasNext()) {
			piccount++;
			haveAttache = true;
			Attachment attach = (Attachment) it.next();
			String cmsFile = null;
			String attachMD5 = attach.getMd5();
			String attpath = attach.getNewfilename();

			type = attach.getType();
			// The modes are tried in the order 1, 2, 3, 4, and only the first match applies. Mode
			// 1 copies attachments given as code into a dated path under the CMS data dir.
			if (param.getAtt().indexOf("1") > -1 && attach.isIsreadcode()) {

				// 生成CMS的文件存放路径
				cmsFile = PathUtil.getCMSFile(param.getCMSDataDir(), siteId, dateStr, attach.getNewfilename());
				// 统一路径分隔符
				cmsFile = StringUtils.replace(cmsFile, "\\", "/");
				// Both paths are made canonical, so a file name with ".." that resolves outside
				// the data dir stops the article, and the transaction rolls back.
				if (!isInsideDir(param.getCMSDataDir(), cmsFile)) {
					throw new Exception("附件路径不在CMS数据目录内:" + attach.getNewfilename());
				}

				// 生成其父目录
				File parentFile = new File(cmsFile).getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				// 生成数据库中实际的附件的文件名
				attpath = "/data" + cmsFile.substring((param.getCMSDataDir()).length());
				AttachmentProcesser.add(AttachmentProcesser.SRC_CODE, AttachmentProcesser.OP_COPY, attach.getFilecode(),cmsFile);
			} else if (param.getAtt().indexOf("2") > -1) {
				// Mode 2 takes the MD5 of file-based attachments from their local path and forces
				// type 1; on failure the stack trace is printed and the original MD5 is kept.
				if (attach.isIsreadcode() == false) {
					try {
						type = 1;
						attachMD5 = FileUtils.getFileMD5(attach.getAttpath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (param.getAtt().indexOf("3") > -1 && attach.getFilePath() != null && attach.isIsreadcode()) {
				attpath = attach.getFilePath();
			} else if (param.getAtt().indexOf("4") > -1 && attach.getFileWebPath() != null
					&& attach.isIsreadcode()) {
				attpath = attach.getFileWebPath();
			}

			// 附件放置的位置类型type不为1时，根据内容判断
			if (type != 1) {
				if (art != null) {
					type = AttachUtil.getContentAttach(art.getContent(), attach.getFileName());
				} else {
					type = AttachUtil.getContentAttach(enp.getGazette().getContent(), attach.getFileName());
				}
			}
			// Library 2 unless the operation's library type lacks "2".
			int lib = 2;

			if (enp.getOperation().getLibType().indexOf("2") < 0)
				lib = 1;
			if (attpath != null)
				attpath = attpath.replaceAll("\\\\", "/");
			// 第一个附件作为稿件标题图

			if (("1").equals(art.getHasTitlePic()) && piccount == 1) {
				// 单引号转义，防止附件路径破坏SQL语句
				String picLink = String.valueOf(attpath).replace("'", "''");
				// When the article has a title picture, the first attachment becomes its piclinks
				// value and skips the content-based type changes below.
				if (param.getTargetlib() == 1) {// 采集库
					DBUtil.executeSql(conn, "update sourcelib set piclinks = '" + picLink + "' where articleid="
							+ articleID);
				} else if (param.getTargetlib() == 2) {// 发布库
					DBUtil.executeSql(conn, "update releaselib set piclinks = '" + picLink + "' where articleid="
							+ articleID);
				}
			} else {
				// 如果内容中不存在附件文件名，type置为0
				if (content.indexOf(attach.getFileName()) == -1) {
					// An attachment whose file name is absent from the content gets type 0.
					type = 0;
				}

				// 当附件的xml存放路径在内容中作为类似src="xxxxorigfile.jpg"已经显示时,不再显示出来
				if (content.indexOf(attach.getNewfilename()) > 0) {
					// An index above zero is required, so a new file name at the very start of the
					// content does not set type 1.
					type = 1;
				}
			}
			// 保存附件到数据库

			AttachUtil.saveAttachments(conn, articleID, attpath, type, attachMD5, attach.getExt(), lib,
					AttachUtil.getAttFileName(attach.getNewfilename()), attach.getCaption());
			// Modes 3 and 4 log attpath; the other cases log cmsFile, which is null unless mode 1
			// applied.
			if (param.getAtt().indexOf("3") > -1 && attach.getFilePath() != null && attach.isIsreadcode()) {
				log.info("保存附件：" + attpath);
			} else if (param.getAtt().indexOf("4") > -1 && attach.getFileWebPath() != null && attach.isIsreadcode()) {
				log.info("保存附件：" + attpath);
			} else
				log.info("保存附件：" + cmsFile);
			// 将附件链接的地址重新组入文章内容中，为显示时用
			content = content.replaceAll("src=[\\s]*[\"]?[^=]*" + Pattern.quote(attach.getFileName()) + "[\"]?[']?[\\s]", "src=\""
					+ attpath + "\" ");
			// 稿件预览页面显示附件信息
			content = content.replaceAll("input_url=[\\s]*[\"]?[^=]*" + Pattern.quote(attach.getFileName()) + "[\"]?[']?[\\s]",
					"input_url=\"" + attpath + "\" ");
			// Every literal "<p>img</p>" gets the current attachment's path, so the first
			// attachment handled fills all such placeholders.
			content = content.replaceAll("<p>img</p>", "<p><img src='" + attpath + "'/></p>");
		}
		// piccount counts every attachment processed, whatever its type.
		if (haveAttache) {
			if (param.getTargetlib() == 1) {
				ArticleUtil.updatePiccounts("sourcelib", articleID, piccount, conn);
				ArticleUtil.writeContent("sourcelib", articleID, content, conn);
			} else if (param.getTargetlib() == 2) {
				ArticleUtil.updatePiccounts("releaselib", articleID, piccount, conn);
				ArticleUtil.writeContent("releaselib", articleID, content, conn);
			}
		}
	}

	/**
	 * Canonicalizes both paths so ".." and links resolve, then walks up the parents of path; it is
	 * true only when base is path itself or one of its ancestors. Base "/cms" and path
	 * "/cms/../other/x" resolve to "/other/x", whose ancestors never equal "/cms".
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		for (File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 返回清除文章存储文件列表
	 */
	@SuppressWarnings("unchecked")
	private List clearPage(PageInfo pageinfo, ConfigParam param, Connection conn) throws Exception {
		// Deletes the attachments, attachment links, layout rows and release library articles for
		// the page's column and date, inside the caller's transaction and without committing. It
		// returns the attachment paths it found.
		PreparedStatement psstmt = null;
		List delFileList = new ArrayList();
		String sSQL;
		String attidStr = "";
		ResultSet res = null;
		try {
			// 获得要删除的文章 附件
			sSQL = "select d.attid, d.attpath,a.articleid  from articleatt a, typestruct b, pagelayout c ,attachement d , releaselib e"
					+ " where a.articleid =  c.articleid  and a.articleid = e.articleid and e.createtime = ?"
					+ " and c.nodeid = b.nodeid and b.specialnode = 0  and a.attid = d.attid "
					+ " and b.nodeid = ?";

			psstmt = conn.prepareStatement(sSQL);
			psstmt.setDate(1, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.setInt(2, pageinfo.getPageId());
			res = psstmt.executeQuery();
			while (res.next()) {
				// Builds ",1,2"-style text; the leading comma is cut before the IN lists are
				// formed.
				attidStr = attidStr + "," + res.getString("attid");
				delFileList.add(res.getString("attpath"));
			}
			// The first statement is closed before the variable is reused; finally closes whatever
			// is open last.
			DBUtil.closeAll(psstmt, res);

			// 删除附件
			if (attidStr.trim().length() > 0) {
				attidStr = attidStr.substring(1);
				sSQL = "delete from attachement where attid in(" + attidStr + ")";
				psstmt = conn.prepareStatement(sSQL);
				psstmt.execute();
				DBUtil.closeAll(psstmt);

				sSQL = "delete from articleatt where attid in (" + attidStr + ")";
				psstmt = conn.prepareStatement(sSQL);
				psstmt.execute();
				DBUtil.closeAll(psstmt);
			}

			// 删除组版关系
			sSQL = " delete from pagelayout where articleid in (select articleid from releaselib where masterid=? and createtime=?)";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setInt(1, pageinfo.getPageId());
			psstmt.setDate(2, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.execute();
			DBUtil.closeAll(psstmt);
			// 删除发布库稿件 releaselib;
			sSQL = "delete from releaselib where masterid=? and createtime=?";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setInt(1, pageinfo.getPageId());
			psstmt.setDate(2, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.execute();
			DBUtil.closeAll(psstmt);
			return delFileList;
		} catch (Exception ex) {
			log.error("", ex);
			throw ex;
		} finally {
			DBUtil.closeAll(psstmt, res);
		}
	}

	private int insertArticle(Connection conn, int libType, Article art, EnpModel enp, ConfigParam param, int maxVersNum,
			String xmlpath) throws Exception {

		// Returns tempid, the existing article id that isNewArticle found by docid and column. An
		// existing row is updated only when the source system is DN and tempid is positive;
		// otherwise a new row is inserted. articleID ends as the row whose content is written.
		String targetTable = "";
		int tempid = -1;
		long articleID = art.getArticleid();
		if (libType == Constants.SOURCE_LIB_ID) {
			targetTable = "sourceLib";
			tempid = ArticleUtil.isNewArticle(conn, art.getDocID(), art.getMasterid(), libType);
			// 已存在对应稿件时更新采集库对应文章数据，否则插入
			if (  param.getSourceSys() == Constants.SOURCE_SYSTEM_DN && tempid > 0) {
				art.setArticleid(tempid);
				ArticleUtil.updateSourceLib(art.getMasterid(), art, art.getArticleType(), param.getSourceSys(), conn);
				articleID = tempid;
			} else {
				articleID = ArticleUtil.insertSourceLib(art.getMasterid(), art, param.getSourceSys(),
						enp.getOperation().getArticleType(), maxVersNum, 0, conn, param);
			}

		} else {
			targetTable = "releaselib";
			// Without the app flag, no lookup is made: tempid stays 0, the article is always
			// inserted and related columns are processed.
			if (!ConfigManager.bIsApp)
				tempid = 0;
			else
				tempid = ArticleUtil.isNewArticle(conn, art.getDocID(), art.getMasterid(), libType);
			if ( param.getSourceSys() == Constants.SOURCE_SYSTEM_DN && tempid > 0) {
				art.setArticleid(tempid);
				ArticleUtil.updateReleaseLib(art.getMasterid(), art, art.getArticleType(), conn);
				articleID = tempid;
			} else {
				articleID = ArticleUtil.insertReleaseLib(art.getMasterid(), art, conn, param);
			}
			// 稿件未指定关联栏目时，取操作中的关联栏目
			String relatedNode = StringUtils.isNull(art.getRelatedNode(), true) ? (StringUtils.isNull(enp.getOperation()
					.getRelatedNode(), true) ? null : enp.getOperation().getRelatedNode()) : art.getRelatedNode();
			// Related columns are linked only when tempid is 0. With relatedNode "A||B" and
			// relatedTitle "T1", A uses T1, and B uses the link title or the title.
			if (tempid == 0 && !StringUtils.isNull(relatedNode, true)) {
				String[] nodes = relatedNode.split("\\|\\|");
				// 各关联栏目下使用的稿件标题
				String[] relatedTitles = art.getRelatedTitle() == null ? new String[0] : art.getRelatedTitle().split("\\|\\|");
				for (int i = 0; i < nodes.length; i++) {
					// Blank entries and the operation's own target node name are skipped.
					if (StringUtils.isNull(nodes[i], true)||nodes[i].equals(enp.getOperation().getTargetNode()))// 已经存在
						continue;
					// 查找或创建发布库栏目
					long nodeid = this.findReleaselibNode(conn, nodes[i], param, true);
					if (nodeid <= 0) {// 未找到
						log.warn("没有查找到栏目并且创建失败: " + nodes[i]);
					} else {
						String linktitle = StringUtils.isNull(art.getLinkTitle(), true) ? art.getTitle() : art
								.getLinkTitle();
						if (i + 1 <= relatedTitles.length) {
							// 有对应的关联标题时使用该标题
							if (!StringUtils.isNull(relatedTitles[i], true)) {
								linktitle = relatedTitles[i];
							}
						}
						// 已经存在的不报错
						try {
							ArticleUtil.insertPagelayout(nodeid, linktitle, art, conn);
						} catch (Exception e) {
							log.warn("已存在的关系:" + nodeid + "  " + linktitle);
						}
					}
				}
			}
		}

		// Null content becomes empty before the CLOB write.
		if (art.getContent() == null)
			art.setContent("");

		DBUtil.writeOracleClobCMS(targetTable, "articleid", String.valueOf(articleID), "content", art.getContent(),
				conn);
		return tempid;
	}

	/**
	 * A shallow copy: the clone shares the log and carries its own siteId.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Each caller gets its own copy of the prototype, so the siteId set by store is not shared
	 * between copies; a new instance is the fallback if cloning fails.
	 */
	public static ConnonArticleStorer getStorerProrotype() {
		try {
			return (ConnonArticleStorer) storer.clone();
		} catch (CloneNotSupportedException e) {
			return new ConnonArticleStorer();
		}
	}

}
