/*
 * Persists a parsed EnpModel into the CMS database and its data and backup directories. store
 * opens a connection and, for actions 1 and 2, asks createNode for two category node ids: slot 0
 * in the type-1 tree, used for source-library rows, and slot 1 in the type-2 tree, used for
 * release-library rows. It then hands both ids to parseArticle. parseArticle clears the page's
 * earlier release rows, inserts each article into one or both libraries depending on the source
 * system, and saves attachments through parseAttachement, all in one transaction. After
 * committing, it moves the page image, PDF and CEB files. Category look-up-then-create runs under
 * a static lock.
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
import java.io.FileInputStream;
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
 * Storer implementation used as a process-wide singleton through getInstance.
 */
public class DataportalStorer implements Storer {
	private Log log = LogFactory.getLog(DataportalStorer.class);
	/**
	 * Static lock held by syncOriTypeStruct so its look-up-then-create sequence for category nodes
	 * runs for one thread at a time across all instances.
	 */
	private static Object obj = new Object();
	private static Object articleObj = new Object();

	private static Storer instance;
	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static Storer getInstance(){
		if(instance==null)
			instance = new DataportalStorer();
		return instance;
	}

	/* ******************解析EnpModel对象********************* */
	public synchronized long[] store(Object obj, ConfigParam param,
			int threadNum, String xmlPath, String dateStr) throws Exception {
		// The obj argument must be an EnpModel, or the cast throws ClassCastException; this
		// parameter hides the static lock field of the same name inside this method.
		EnpModel enp = (EnpModel) obj;
		// Slot 0 is the type-1 (source) node and slot 1 the type-2 (release) node; -1 means no
		// node was resolved.
		long[] nodeList = { -1, -1 };
		Connection con = null;

		try {
			con = DBUtil.getConnection();
			// Only actions 1 and 2 resolve nodes and store articles; for any other action the
			// method just closes the connection and the model.
			if (enp.getOperation().getAction() == 1
					|| enp.getOperation().getAction() == 2) {
				// Locking on param serialises every store that shares this ConfigParam, on top of
				// the method being synchronized on this instance.
				synchronized (param) {
					nodeList = createNode(enp.getOperation(), enp.getPage(),
							param);
					// parseArticle commits or rolls back the transaction itself; this method only
					// closes the connection afterwards.
					this.parseArticle(con, enp, param, nodeList, xmlPath,
							dateStr);
				}

			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The exception is logged and rethrown so the caller sees the failure, and the finally
			// block still releases the connection and the model.
			throw e;
		} finally {
			DBUtil.closeAll(con);
			enp.close();
			enp = null;
		}
		// Returns an empty array whatever nodes were resolved, so callers cannot read node ids
		// from the result.
		return new long[] {};
	}

	/**
	 * For every attachment of every article, it copies the working file into the CMS data
	 * directory unless the action is 3. It then copies the file into the backup directory, keeping
	 * its path relative to the work directory, and deletes the working copy. Returns at once when
	 * the model has no article set.
	 */
	private void parseAttachment(int towhere, ConfigParam param, EnpModel enp,
			String dateStr, String xmlPath) {
		String destDir = "";
		Set arts = enp.getArticles();
		if (arts == null) {
			return;
		}

		Iterator artIt = arts.iterator();
		Article art;

		while (artIt.hasNext()) {
			art = (Article) artIt.next();
			Set attachs = art.getAttachments();
			Iterator it = attachs.iterator();
			while (it.hasNext()) {
				// 生成附件存放路径
				Attachment attach = (Attachment) it.next();
				if(enp.getOperation().getAction()!=3){
					String cmsFile = PathUtil.getCMSFile(param.getCMSDataDir(),
							param.getSiteID(), dateStr, attach.getFileName());
					cmsFile = StringUtils.replace(cmsFile, "\\\\", "/");
					// Rejects any name whose resolved path leaves the CMS data directory, such as
					// one containing "..". The file is then neither created nor copied into the
					// CMS tree.
					if (isInsideDir(param.getCMSDataDir(), cmsFile)) {
						File xmlDir = new File(cmsFile.substring(0, cmsFile
								.lastIndexOf("/")));
						xmlDir.mkdirs();
						FileUtils.copyFile(xmlPath+File.separator+attach.getFileName(), cmsFile);
					} else {
						log.error("附件文件名无效：" + attach.getFileName());
					}
				}
				
				String filename = attach.getFileName();
				// Strips everything up to and including the first "_change_". For example
				// "a_change_b.jpg" becomes "b.jpg". The test is > 0, so a name that starts with
				// "_change_" is kept whole.
				if(filename.indexOf("_change_")>0){
					filename = filename.substring(filename.indexOf("_change_")+"_change_".length());
				}
				// 复制附件到备份目录
				String wholename=xmlPath+File.separator+attach.getFileName();
				String temp = xmlPath+File.separator+filename;
				// The regex matches one backslash, so Windows separators become "/" on both paths
				// before the plain-text prefix removal below. Example: "D:\work\in\x.jpg" with
				// work dir "D:\work" gives the relative path "/in/x.jpg".
				temp=temp.replaceAll("\\\\","/");
				String temp2 = param.getWorkDir();
				temp2=temp2.replaceAll("\\\\","/");
				String relativePath_dest = temp.replace(temp2,"");
				if(null!=param.getBackupDir() && !("").equals(param.getBackupDir())){

					// The source is the full working name, with any "_change_" prefix, while the
					// destination is built from the stripped name.
					FileUtils.copyFile(wholename, param.getBackupDir()+ File.separator+relativePath_dest);
					log.info("备份附件："+xmlPath+ File.separator + filename);
				}
				// With the CAIBIAN source system and the reserve flag set, the working file is
				// kept and the delete below is skipped.
				if(param.getSourceSys()==Constants.SOURCE_SYSTEM_CAIBIAN && param.getIsReserveWorkDirFiles()){
					continue;
				}
				FileUtils.deleteFile(xmlPath+File.separator+attach.getFileName());
				log.info("删除附件："+xmlPath+ File.separator + filename);
				
			}
		}
	}

	/**
	 * 同步分类表结构
	 * 
	 * @param targetNode
	 *            详细的分类结构，以~分隔
	 * @return 返回最末一级分类的nodeID
	 */
	private static long syncOriTypeStruct(String targetNode, int siteID,
			long patID, int sourceSys) throws Exception {
		// Walks the "~"-separated path below patID in the type-1 tree, reusing each existing level
		// or creating it, and returns the deepest node id. Example: "A~B" under 5, where A is
		// missing and gets id 12 and B already exists as 20, returns 20. A null or empty path
		// recurses once with a fixed non-empty default name, so the recursion ends there.
		long parentID = patID;
		synchronized (obj) {

			if (targetNode == null || "".equals(targetNode))
				return syncOriTypeStruct(
						new String("无分类".getBytes("UTF-8"), "UTF-8"),
						siteID, patID, sourceSys);
			String[] nodes = targetNode.split("~");
			long nodeID;
			if (nodes != null) {
				for (int i = 0; i < nodes.length; i++) {
					nodeID = ColumnUtil.getNodeID(parentID, nodes[i], siteID, 1);
					if (nodeID == -1)
						parentID = ColumnUtil.createNode(parentID, 0,
								nodes[i], siteID, 1);
					else
						parentID = nodeID;
				}
				return parentID;
			}
		}
		return parentID;
	}
	/**
	 * 同步分类结构
	 * 
	 * @param targetNode
	 *            详细的分类结构，以~分隔
	 * @param siteId
	 *            站点ID
	 * @return 返回传入类型结构的nodeID
	 */
	long syncTypeStruct(String targetNode, int siteId, String defaulValue) {
		// Builds the "~"-separated path in the type-2 tree starting at parent 0. The first level's
		// id becomes rootid, which is passed to createNode for every deeper level; the first level
		// itself is created with rootid -1. Example: "P~Q" where P exists as 3 and Q is missing
		// gives createNode(3, 3, "Q") and returns Q's id. An exception at one level is logged and
		// the loop goes on with parentid unchanged, so later levels hang under the last level that
		// succeeded.
		long currID = -1;
		long rootid = -1;
		if (targetNode == null || targetNode.trim().length() < 1) {
			targetNode = defaulValue;
		}
		String[] nodes = targetNode.split("~");
		long parentid = 0;
		int j = nodes.length;
		for (int i = 0; i < j; i++) {
			String currNode = nodes[i];
			try {
				currID = ColumnUtil.getNodeID(parentid, currNode,
						siteId, 2);
				// Any id of 0 or less counts as missing here, whereas syncOriTypeStruct only
				// treats -1 as missing.
				if (currID <= 0) {
					currID = ColumnUtil.createNode(parentid, rootid, currNode, siteId, 2);
				}
				if(i==0){
					rootid=currID;
				}
				parentid = currID;
			} catch (Exception ex) {
				log.error("", ex);
			}
		}
		return currID;
	}
	/**
	 * 获取对象的Type
	 * 
	 * @param oper
	 * @return 返回获取的TypeNode结构数组
	 */
	synchronized long[] createNode(Operation oper, PageInfo pageinfo,
			ConfigParam para) {
		// libType is searched as text: containing "1" fills slot 0 and containing "2" fills slot
		// 1, so "12" fills both. A targetNodeId of 1 or more on the operation is used as is for
		// every requested slot. Only a value below 1 makes this method resolve the node by name.
		long[] lResult = { -1, -1 };
		long currId = -1;
		long parentid = 0;
		String typeList = oper.getLibType();
		if (typeList.indexOf("1") >= 0) {
			if (oper.getUserName() != null && !"".equals(oper.getUserName())) {

				try {
					currId = oper.getTargetNodeId();
					if (currId < 1) {
						// With a user name, the parent is a fixed top-level category found by name
						// under node 0. It is only looked up, never created here, so it may be -1.
						parentid = ColumnUtil.getNodeID(0,
								new String("自采稿".getBytes("UTF-8"), "UTF-8"), para
										.getSiteID(),1);
						currId = syncOriTypeStruct(oper.getTargetNode(), para
								.getSiteID(), parentid, para.getSourceSys());
					}
				} catch (Exception ex1) {
					log.error("", ex1);
				}

			} else {
				try {
					currId = oper.getTargetNodeId();
					if (currId < 1) {
						// Without a user name, the configured node of the ConfigParam is the
						// parent of the category path.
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
				// For the type-2 tree, the operation's source system string is the fallback path
				// when targetNode is blank.
				currId = syncTypeStruct(oper.getTargetNode(),
						para.getSiteID(), oper.getSourceSystem());
			}
			lResult[1] = currId;
		}
		return lResult;
	}

	long parseArticle(Connection conn, EnpModel enp, ConfigParam param,
			long[] nodeList, String xmlPath, String dateStr) throws Exception {
		// Returns the id most recently generated while storing, or -1 when none was generated.
		// maxVersNum stays 0 except for the UPLOAD source system.
		long articleID = -1;
		int maxVersNum = 0;
		Set artSet = enp.getArticles();
		Iterator artIt = null;
		Article art;
		if (artSet != null)
			artIt = artSet.iterator();
		PageInfo pageinfo = null;
		try {
			pageinfo = enp.getPage();
			// Autocommit is off, so clearPage, every insert and the attachment rows commit
			// together below or are all rolled back.
			conn.setAutoCommit(false);
			
			// When page data and a release node both exist, the page id becomes that node id.
			// Release rows for that node and page date are deleted first, so resending a page
			// replaces its content.
			if (pageinfo != null && nodeList[1] > 0) {
					pageinfo.setPageId((int)nodeList[1]);
					clearPage(pageinfo, param, conn);
			}
			while (artIt != null && artIt.hasNext()) {
				art = (Article) artIt.next();

				if (enp.getOperation().getAction() != 1
						&& enp.getOperation().getAction() != 2) {
					// Action 3 deletes the article's attachment rows and then the article itself;
					// every other action except 1 and 2 skips the article.
					if (enp.getOperation().getAction() == 3) {
						AttachUtil.deleteAttachments(conn, art.getDocID(), 1);
						log.info("删除数据库附件："+art.getDocID());
						ArticleUtil.deleteArticle(conn, art, param
								.getSourceSys());
						log.info("删除稿件："+art.getTitle());
					}
					continue;
				}

				// UPLOAD and TRS write only the source library through slot 0. UPLOAD first reads
				// the highest version number and calls updateArticleDisplay before the insert.
				if (param.getSourceSys() == Constants.SOURCE_SYSTEM_UPLOAD || param.getSourceSys() == Constants.SOURCE_SYSTEM_TRS) {
					if (param.getSourceSys() == Constants.SOURCE_SYSTEM_UPLOAD) {
						maxVersNum = ArticleUtil.getMaxVersNum(conn, art, param
								.getSourceSys());
						ArticleUtil.updateArticleDisplay(art, param
										.getSourceSys(), conn);
					}
					if (nodeList[0] > 0) {
						articleID = ArticleUtil.generateArticleId(conn, 1);
						art.setArticleid(articleID);

						art.setMasterid(nodeList[0]);
						insertArticle(conn, 1, art, enp, param, maxVersNum, xmlPath);
					}
					long nodeId = nodeList[1];

				}
				// ADEXP, DN and XINHUA write to each library whose slot is set. The same Article
				// object is reused, so when both are set its id and masterid end up holding the
				// release values.
				if (param.getSourceSys() == Constants.SOURCE_SYSTEM_ADEXP || param.getSourceSys() == Constants.SOURCE_SYSTEM_DN
						|| param.getSourceSys() == Constants.SOURCE_SYSTEM_XINHUA) {
					if (nodeList[0] > 0) {
						articleID = ArticleUtil.generateArticleId(conn,1);

						art.setArticleid(articleID);
						art.setMasterid(nodeList[0]);
						insertArticle(conn, 1, art, enp, param, maxVersNum, xmlPath);
					}
					if (nodeList[1] > 0) {
						articleID = ArticleUtil.generateArticleId(conn, 2);
						art.setArticleid(articleID);
						art.setPublishstate(StringValueUtils.getInt(param
								.getPublishState(), 2));
						art.setDisplayOrder(ArticleUtil.createDisplayOrder(
								conn, art));
						art.setMasterid(nodeList[1]);
						insertArticle(conn, 2, art, enp, param, maxVersNum, xmlPath);
					}
				}
				// CHANGE, FIT and CAIBIAN write only the release library. pageinfo must be
				// non-null whenever slot 1 is set, because its page id and article positions are
				// set on it.
				if (param.getSourceSys() == Constants.SOURCE_SYSTEM_CHANGE || param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT
						|| param.getSourceSys() == Constants.SOURCE_SYSTEM_CAIBIAN) {
					long nodeId = nodeList[0];
					if (nodeList[1] > 0) {
						articleID = ArticleUtil.generateArticleId(conn,
								2);
						if (param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT) {
							String content;
							try {
								// If the XHTML reformat throws, only the message is logged and the
								// original content is stored.
								content = HtmlTool.formatXHTML(art.getContent());
								art.setContent(content);
							} catch (Exception e) {
								log.error(e.getMessage());
							}
						}
						art.setArticleid(articleID);
						art.setPublishstate(StringValueUtils.getInt(param
								.getPublishState(), 2));
						art.setMasterid(nodeList[1]);
						pageinfo.setPageId((int)nodeList[1]);
						pageinfo.addArticlePos(art.getPointListStr(pageinfo));
						art.setDisplayOrder(ArticleUtil.createDisplayOrder(
								conn, art));
						insertArticle(conn, 2, art, enp, param, maxVersNum, xmlPath);
					}
				}
				
				if(articleID!=-1){
	                System.out.println("开始保存附件。。。。");
	                Set attachs = art.getAttachments();
					Iterator it = attachs.iterator();
	                //保存附件
	                parseAttachement(conn, param, art, enp, it, dateStr, xmlPath);
				}

			}
			// Page files are moved only after the commit, so a rolled-back import leaves them in
			// the working directory.
			conn.commit();
			log.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			if (pageinfo != null) {
				movePageFile(pageinfo, param, xmlPath, dateStr);
			}

		} catch (Exception ex) {
			log.error("入库错误", ex);
			try {
				log.info("rollback===================");
				// A failing rollback is only printed; the original exception is still rethrown to
				// store.
				conn.rollback();
			} catch (SQLException ex1) {
				ex1.printStackTrace();
			}
			throw ex;
		}
		return articleID;
	}
	
	void parseAttachement(Connection conn, ConfigParam param, Article art, EnpModel enp, Iterator it, String dateStr, String xmlPath) throws Exception{
		// For each attachment it resolves the CMS path and obtains the bytes: read from the
		// working file for FIT, Base64-decoded from the model otherwise. It takes their MD5,
		// writes the file and inserts an attachment row. Then it points matching src and input_url
		// references in the content at the new web path. Finally it writes the rewritten content
		// back only when at least one attachment was seen.
		long articleID = art.getArticleid();
		String content = art.getContent();
        boolean haveAttache = false;
        while (it.hasNext()) {
            haveAttache = true;
            // 生成附件存放路径
            Attachment attach = (Attachment) it.next();
            String cmsFile = PathUtil.getCMSFile(
                    param.getCMSDataDir(), param.getSiteID(), dateStr,
                    attach.getFileName());
            cmsFile = StringUtils.replace(cmsFile, "\\", "/");
            if (!isInsideDir(param.getCMSDataDir(), cmsFile)) {
                log.error("附件文件名无效：" + attach.getFileName());
                continue;
            }
            File xmlDir = new File(cmsFile);

            // Creates the parent folders of the target file; cmsFile itself is written further
            // down.
            xmlDir.getParentFile().mkdirs();
            String attachMD5 = null;
            byte[] filecode = null;
            FileInputStream fips = null;
            if (param.getSourceSys() == Constants.SOURCE_SYSTEM_FIT) {
                try {
                    fips = new FileInputStream(xmlPath + "/"
                            + attach.getFileName());
                    // available() is taken as the file size, and a single read call fills the
                    // buffer. Only RuntimeException is caught, so an IOException leaves this
                    // method and makes parseArticle roll back.
                    filecode = new byte[fips.available()];
                    fips.read(filecode, 0, fips.available());
                } catch (RuntimeException e) {
                    log.error(e.getMessage());
                } finally {
                    try {
                        fips.close();
                    } catch (Exception ex) {
                    }
                }
            } else {
                filecode = Base64.decode(attach.getFilecode());
            }
            attachMD5 = FileUtils.encryptByMD5(filecode);
            // Extension is the text after the last dot: "pic.big.jpg" gives "jpg", and a name
            // without a dot yields the whole name.
            String ext = attach.getFileName().substring(
                    attach.getFileName().lastIndexOf(".") + 1);
            int type = 0;
            if (art != null) {
                type = AttachUtil.getContentAttach(art.getContent(), attach
                        .getFileName());
            } else {
                type = AttachUtil.getContentAttach(enp.getGazette()
                        .getContent(), attach
                        .getFileName());
            }
            // Swaps the CMS data directory prefix for "/data" to get the web path. Example: data
            // dir "/cms" and file "/cms/s/a.jpg" give "/data/s/a.jpg".
            String attpath = "/data"
                    + cmsFile.substring(param.getCMSDataDir()
                            .length());

            // Attachment rows are tagged library 2 unless libType has no "2", in which case they
            // are tagged 1.
            int lib = 2;
            if (enp.getOperation().getLibType().indexOf("2") < 0) {
                lib = 1;
            }
            FileOutputStream fops = null;
            try {
                byte[] wr = filecode;
                fops = new FileOutputStream(new File(cmsFile));
                // A write failure is only logged, so the attachment row below is still inserted.
                for (int i = 0; i < wr.length; i++)
                    fops.write(wr[i]);
            } catch (Exception e) {
                log.info("存储附件失败~" + e.getMessage());
            }finally{
                try {
                    fops.close();
                } catch (Exception ex) {
                }
            }
            AttachUtil.saveAttachments(conn, articleID, attpath, type,
                    attachMD5, ext, lib, "附件标题", "");
            log.info("保存附件1111："+cmsFile);
            // Pattern.quote makes dots in the file name match literally. The match needs a
            // whitespace character after the reference, so src="../img/a.jpg" alt becomes
            // src="/data/.../a.jpg" alt. A reference followed directly by ">" is left unchanged.
            content = content.replaceAll("src=[\\s]*[\"]?[^=]*"
                    + Pattern.quote(attach.getFileName()) + "[\"]?[']?[\\s]",
                    "src=\"" + attpath + "\" ");
            // Same rewrite for input_url references, after which the working file is moved into
            // the backup directory under the date string.
            content = content.replaceAll("input_url=[\\s]*[\"]?[^=]*"
                    + Pattern.quote(attach.getFileName()) + "[\"]?[']?[\\s]",
                    "input_url=\""
							+ attpath + "\" ");

			// 移动到备份目录
			FileUtils.moveFile(xmlPath, param.getBackupDir() + File.separator
					+ dateStr, attach.getFileName());

		}
        // 源系统1、2的稿件只存在源库中
        if (haveAttache) {
            // Content goes to sourcelib for UPLOAD and TRS, matching where parseArticle stored
            // those articles, and to releaselib for every other source system.
            DBUtil.writeOracleClobCMS(param.getSourceSys() == Constants.SOURCE_SYSTEM_UPLOAD || param.getSourceSys() == Constants.SOURCE_SYSTEM_TRS ? "sourcelib"
                    : "releaselib", "articleid", String.valueOf(articleID), "content", content, conn);
        }
	}
	/**
	 * 删除指定的版面
	 * @param pageinfo
	 * @param param
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	List clearPage(PageInfo pageinfo, ConfigParam param, Connection conn) throws Exception {
		// Looks up attachments of release articles laid out on the given page node for the page
		// date, limited to nodes with specialnode 0. It deletes those attachment rows, then the
		// layout rows, then the release rows for that node and date. The attachment query runs
		// first because it joins on the release rows deleted afterwards. It returns the attachment
		// paths; the files themselves are not removed here.
		boolean bResult = false;
		pageinfo.getPageId();
		PreparedStatement psstmt = null;
		List delFileList = new ArrayList();
		String attidStr = "";
		ResultSet res=null;
		try {
			String 	sSQL = "select d.attid, d.attpath,a.articleid " +
					" from articleatt a, typestruct b, pagelayout c ,attachement d , releaselib e where a.articleid =  c.articleid  and" +
					" a.articleid = e.articleid and" +
					" e.createtime = ? and"+
					" c.nodeid = b.nodeid and b.specialnode = 0  and"+
					" a.attid = d.attid  and b.nodeid = ?";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setDate(1, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.setInt(2, pageinfo.getPageId());
			res = psstmt.executeQuery();
			while(res.next()){
				// The ids collect as ",7,9" and the leading comma is cut below, giving "7,9" for
				// the IN lists. When nothing is found, both attachment deletes are skipped.
				attidStr+=","+res.getString("attid");
				delFileList.add(res.getString("attpath"));
			}
			if(attidStr.trim().length()>0){
				attidStr = attidStr.substring(1);
				//删除无用的附件表记录
				 sSQL = "delete from attachement where attid in("+attidStr+")";
				psstmt = conn.prepareStatement(sSQL);
				psstmt.execute();
				sSQL = "delete from articleatt where attid in ("+attidStr+")";
				psstmt = conn.prepareStatement(sSQL);
				psstmt.execute();
			}
		
			sSQL = " delete from pagelayout where articleid in (select articleid from releaselib where masterid=? and createtime=?)" ;
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setInt(1, pageinfo.getPageId());
			psstmt.setDate(2,StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.execute();
			sSQL = "delete from releaselib where masterid=? and createtime=?";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setInt(1, pageinfo.getPageId());
			psstmt.setDate(2,StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.execute();

		} catch (Exception ex) {
			log.error("", ex);
			throw ex;
		}finally{
			DBUtil.closeAll(psstmt, res);
		}
		return delFileList;
	}

	/**
	 * 创建并更新版面信息
	 * 
	 * @return boolean
	 * @param pageinfo
	 *            PageInfo
	 * @param param
	 *            ConfigParam
	 */
	boolean createPage(PageInfo pageinfo, ConfigParam param, Connection conn) throws Exception{
		// Upserts the issue row in periodinfo and then the page row in pageinfo for the page's
		// paper and date. It returns true only for a null pageinfo and false after finishing the
		// work.
		boolean bResult = false;
		PreparedStatement pstmt = null;
		ResultSet res = null;
		
		if (pageinfo == null)
			return true;
		// 插入并更新 版面信息

		try {
			String sSQL = "select SEQ_PeriodInfo.nextval from dual ";

			// A sequence value is drawn on every call; it is replaced by the existing PeriodNo
			// whenever the period row already exists.
			long periodid = DBUtil.getLongFromDatabase(sSQL,conn);
			
			sSQL = "select parentid from typestruct where nodeid = "+pageinfo.getPageId();
			 
			// The paper id is the parent node of the page's category node.
			long paperid = DBUtil.getLongFromDatabase(sSQL, conn);
			// 检测期信息是否存在，如不存在，则创建,否则直接更新
			sSQL = "select PeriodNo from periodinfo where paperid=? and PeriodDate=?";
			pstmt = conn.prepareStatement(sSQL);
			pstmt.setLong(1, paperid);
			pstmt.setDate(2,StringUtils.str2Date(pageinfo.getPageDate()));
			res = pstmt.executeQuery();
			if (!res.next()) {
				sSQL = "insert into periodinfo(PaperID,PeriodNo,SerialNo,PeriodTotal,PeriodName,PeriodDate,Editioncount) values(?,?,?,?,?,?,?)";
				pstmt = conn.prepareStatement(sSQL);
				pstmt.setLong(1, paperid);
				pstmt.setLong(2, periodid);
				pstmt.setString(3, pageinfo.getSerialNo());
				pstmt.setString(4, pageinfo.getPeriodTotal());
				pstmt.setString(5, pageinfo.getPeriodName());
				pstmt.setDate(6,StringUtils.str2Date(pageinfo.getPageDate()));
				pstmt.setInt(7, pageinfo.getEditionCount());
				pstmt.execute();
			} else {
				periodid = res.getLong(1);
				sSQL = "update periodinfo set SerialNo=?,PeriodTotal=?,PeriodName=?,Editioncount=? where PeriodNo=?";
				pstmt = conn.prepareStatement(sSQL);
				pstmt.setString(1, pageinfo.getSerialNo());
				pstmt.setString(2, pageinfo.getPeriodTotal());
				pstmt.setString(3, pageinfo.getPeriodName());
				pstmt.setInt(4, pageinfo.getEditionCount());
				pstmt.setLong(5, periodid);
				pstmt.execute();
			}

			sSQL = "select count(1) from pageinfo where paperid=? and pageid=? and PeriodNo=?";
			pstmt = conn.prepareStatement(sSQL);
			pstmt.setLong(1, paperid);
			pstmt.setInt(2, pageinfo.getPageId());
			pstmt.setLong(3, periodid);
			res = pstmt.executeQuery();
			if (res.next()) {
				if (res.getInt(1) < 1) {
					sSQL = "insert into pageinfo(PaperID,PageId,PeriodNo,PageNumber,PageName,PageCNName,PageImgSmallUrl,PageImgLink, PageImgHeight,PageImgWidth,Content,PDFLink,PDFSize,DutyEditor,E_DutyEditor,DisplayOrder,CEBUrl,CEBSize,PageMaker,PageDepartment,PageApprovaler)"
						+" values(?,?,?,?,?,?,?,?,?,?,empty_clob(),?,?,?,?,?,?,?,?,?,?)";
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
					pstmt.setString(11, caclPageAttachePath(pageinfo
							.getPdfLink(), param, pageinfo));
					pstmt.setString(12, pageinfo.getPdfSize());

					pstmt.setString(13, pageinfo.getDutyEditor());
					pstmt.setString(14, pageinfo.getE_DutyEditor());
					pstmt.setFloat(15, pageinfo.getDisplayOrder());
					pstmt.setString(16, caclPageAttachePath(pageinfo
							.getCebUrl(), param, pageinfo));
					pstmt.setString(17, pageinfo.getCebSize());
					pstmt.setString(18, pageinfo.getPageMaker());
					pstmt.setString(19, pageinfo.getPageDepartment());
					pstmt.setString(20, pageinfo.getPageApprovaler());
					pstmt.execute();
				} else {
					sSQL = "update pageinfo set  PageNumber=?,PageName=?,PageCNName=?,PageImgSmallUrl=?,PageImgLink=?, PageImgHeight=?,PageImgWidth=?,PDFLink=?,PDFSize=?,DutyEditor=?,E_DutyEditor=?,DisplayOrder=?,CEBUrl=?,CEBSize=?,PageMaker=?,PageDepartment=?,PageApprovaler=? where  PaperID=? and PageId=? and PeriodNo=?";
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
					pstmt.setString(8, caclPageAttachePath(pageinfo
							.getPdfLink(), param, pageinfo));
					pstmt.setString(9, pageinfo.getPdfSize());
					pstmt.setString(10, pageinfo.getDutyEditor());
					pstmt.setString(11, pageinfo.getE_DutyEditor());
					pstmt.setFloat(12, pageinfo.getDisplayOrder());
					pstmt.setString(13, caclPageAttachePath(pageinfo
							.getCebUrl(), param, pageinfo));
					pstmt.setString(14, pageinfo.getCebSize());
					pstmt.setString(15, pageinfo.getPageMaker());
					pstmt.setString(16, pageinfo.getPageDepartment());
					pstmt.setString(17, pageinfo.getPageApprovaler());
					pstmt.setLong(18, paperid);
					pstmt.setInt(19, pageinfo.getPageId());
					pstmt.setLong(20, periodid);
					pstmt.execute();
				}
				if (pageinfo.getContent() != null) {
					DBUtil.writeOracleClobCMS("pageinfo",
							"PaperID,PageId,PeriodNo", paperid + ","
									+ pageinfo.getPageId() + "," + periodid,
							"Content", pageinfo.getContent(), conn);
				}
			}

		} catch (Exception ex) {
			log.error("", ex);
			throw ex;
		} finally{
			DBUtil.closeAll(pstmt, res);
		}
		
		return bResult;
	}

	void insertArticle(Connection conn, int libType, Article art,
			EnpModel enp, ConfigParam param, int maxVersNum, String xmlpath) throws Exception {
		String targetTable = "";
		// The CLOB below is keyed by the id the insert or update call returns, which can differ
		// from the id set on art before the call.
		long articleID = art.getArticleid();
		if (libType == Constants.SOURCE_LIB_ID) {
			targetTable = "sourceLib";
			articleID = ArticleUtil.insertSourceLib(art.getMasterid(), art,
					param.getSourceSys(), enp.getOperation().getArticleType(), maxVersNum,
					0, conn, param);
		} else {
			int tempid;
			targetTable = "releaselib";
			// For DN and UPLOAD, an existing release row found for this docID under the same
			// masterid is updated in place. Every other source system always inserts a new release
			// row.
			tempid = ArticleUtil.isNewArticle(conn, art.getDocID(), art
					.getMasterid(), 2);
			if((param.getSourceSys()==Constants.SOURCE_SYSTEM_DN || param.getSourceSys()==Constants.SOURCE_SYSTEM_UPLOAD) && tempid>0){
				art.setArticleid(tempid);
				ArticleUtil.updateReleaseLib(art.getMasterid(), art, art.getArticleType(),conn);
				articleID = tempid;
			}else{
				articleID = ArticleUtil.insertReleaseLib(art.getMasterid(), art,
						conn, param);
			}
		}
		
		DBUtil.writeOracleClobCMS(targetTable, "articleid", String
				.valueOf(articleID), "content", art.getContent(), conn);
	}

	/**
	 * Handles the page image, PDF and CEB files one after another. Each name is cut to the part
	 * after its last "/", copied from the working directory into backup/dateStr/<relative path>,
	 * and copied again into the page attachment directory. The working copy is deleted last.
	 * Example: "img/p1.jpg" is read as xmlpath/p1.jpg.
	 */
	void movePageFile(PageInfo pageinfo, ConfigParam param, String xmlpath, String dateStr) {
		String pagefile = "";
		String destfile = "";
		String srcfile = "";
		// Plain-text removal of the work-directory prefix, giving the sub-path used inside the
		// backup directory.
		String relativePath = xmlpath.replace(param.getWorkDir(), "");
		pagefile = pageinfo.getPageImgLink();
		if (pagefile != null && pagefile.trim().length() > 0) {
			if (pagefile.indexOf("/") >= 0) {
				pagefile = pagefile
						.substring(pagefile.lastIndexOf("/") + 1);
			}
			destfile = param.getBackupDir() + File.separator +dateStr + File.separator + relativePath+File.separator + pagefile;
			srcfile = xmlpath + File.separator + pagefile;
			FileUtils.copyFile(srcfile, destfile);
			// 复制版面文件到版面附件目录
			destfile = caclPageAttachePath(pagefile, param, pageinfo, false);
			FileUtils.copyFile(srcfile, destfile);
			FileUtils.deleteFile(srcfile);
		}

		pagefile = pageinfo.getPdfLink();
		if (pagefile != null && pagefile.trim().length() > 0) {
			if (pagefile.indexOf("/") >= 0) {
				pagefile = pagefile
						.substring(pagefile.lastIndexOf("/") + 1);
			}
			destfile = param.getBackupDir() + File.separator +dateStr + File.separator + relativePath+File.separator + pagefile;
			srcfile = xmlpath + File.separator + pagefile;
			FileUtils.copyFile(srcfile, destfile);
			// 复制版面文件到版面附件目录
			destfile = caclPageAttachePath(pagefile, param, pageinfo, false);
			FileUtils.copyFile(srcfile, destfile);
			FileUtils.deleteFile(srcfile);
		}

		pagefile = pageinfo.getCebUrl();
		if (pagefile != null && pagefile.trim().length() > 0) {
			if (pagefile.indexOf("/") >= 0) {
				pagefile = pagefile
						.substring(pagefile.lastIndexOf("/") + 1);
			}
			destfile = param.getBackupDir() + File.separator +dateStr + File.separator + relativePath+File.separator + pagefile;
			srcfile = xmlpath + File.separator + pagefile;
			FileUtils.copyFile(srcfile, destfile);
			// 复制版面文件到版面附件目录
			destfile = caclPageAttachePath(pagefile, param, pageinfo, false);
			FileUtils.copyFile(srcfile, destfile);
			FileUtils.deleteFile(srcfile);
		}
	}

	/**
	 * Web-path form of the page attachment path, used for the database columns.
	 */
	String caclPageAttachePath(String filename, ConfigParam param,
			PageInfo pageinfo) {
		return caclPageAttachePath(filename, param, pageinfo, true);
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
	 * checking. Only a path strictly below baseDir passes: with base "/cms", "/cms/a/b.jpg" passes
	 * while "/cms" itself and "/cms/../x" fail. Resolution errors count as outside, and a null
	 * base means the current directory.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
			File f = new File(path).getCanonicalFile();
			for (File p = f.getParentFile(); p != null; p = p.getParentFile()) {
				if (p.equals(base))
					return true;
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A blank or null file name yields "". Otherwise the hyphens are dropped from the page date,
	 * so yyyy-MM-dd becomes yyyyMMdd. mkdirs runs for both forms, so the web form also creates
	 * that relative directory on the local file system.
	 */
	String caclPageAttachePath(String filename, ConfigParam param,
			PageInfo pageinfo, boolean isWeb) {
		String sResult = "";
		if (filename == null || filename.trim().length() < 1)
			return sResult;

		String datestr = pageinfo.getPageDate();
		datestr = datestr.replaceAll("-", "");
		pageinfo.getPaperName();
		String cmsroot = param.getCMSDataDir();
		if (!isWeb) {
			sResult = cmsroot + File.separator + "attachement"
					+ File.separator + "pageAttache" + File.separator
					+ pageinfo.getPageId() + File.separator + datestr;
		} else {

			sResult = "/data/attachement/pageAttache/" + pageinfo.getPageId()
					+ "/" + datestr;
		}
		try {
			File file = new File(sResult);
			file.mkdirs();
			sResult = sResult + "/" + filename;
		} catch (Exception ex) {
			log.error("", ex);
		}
		return sResult;
	}

	/**
	 * Creates a temporary folder named after the article id and has XinhuaUtil write the main
	 * document, listing each attachment as "file:caption" with the file name standing in for a
	 * missing caption. It then collects the attachment files present in xmlPath and removes the
	 * missing ones from the article's attachment set. The file list ends with the main document.
	 * It sets the MIME file name on the article, deletes the temporary folder, and always returns
	 * "".
	 */
	String makeMime(ConfigParam param, Article art, String xmlPath) {
		String subDir = "";
		String sResult = "";

		String mainDocFile = "";

		List attaches = new ArrayList();
		int currpos;
		currpos = 0;

		subDir = param.getTempDir() + File.separator + art.getArticleid();
		File file = new File(subDir);
		file.mkdirs();
		file = null;

		mainDocFile = subDir + File.separator + Constants.MIME_MAIN_NAME;
		Set attachs = art.getAttachments();
		attaches.clear();
		Iterator it = attachs.iterator();

		while (it.hasNext()) {
			Attachment attach = (Attachment) it.next();
			if (attach.getCaption() != null && !"".equals(attach.getCaption())) {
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
			int i=0;
			ArrayList loseAtt=new ArrayList();
			it = attachs.iterator();
			while (it.hasNext()) {
				Attachment attach = (Attachment) it.next();
				// Blank file names are neither collected nor treated as missing.
				if (attach.getFileName().trim().length() > 0) {
					if (FileUtils.fileExists(xmlPath + File.separator
							+ attach.getFileName())) 
					{
						attachFile.add(xmlPath + File.separator
								+ attach.getFileName());
					}
					else {
						log.error("稿件:"+art.getTitle()+"的附件文件不存在!文件名:"+xmlPath + File.separator
								+ attach.getFileName());
						loseAtt.add(attach);
					}
				}
				currpos++;
			}
			int loseCount=loseAtt.size();
			for(int i1=0;i1<loseCount;i1++){
				// Every attachment whose file was not found leaves the set returned by
				// getAttachments.
				attachs.removeAll(loseAtt);
			}
			attachFile.add(mainDocFile);
			String mimeFile = subDir + File.separator + Constants.MIME_FILE_NAME;
			String[] filearr = new String[attachFile.size()];
			for (int i1 = 0; i1 < filearr.length; i1++)
				filearr[i1] = (String) attachFile.get(i1);

			art.setMimeFileName(mimeFile);
			FileUtils.deleteDir(subDir);
		} catch (Exception ex) {
			log.error("", ex);
		}
		return sResult;
	}
}
