/*
 * Writes a parsed model into the source library. For actions 1 and 2 it first syncs the target
 * column path, then inserts each article's row, content and MIME text and records its attachments.
 * Action 3 instead deletes each article along with its attachment records. Column sync is
 * serialized on one static lock and the article loop on another, so only one model writes articles
 * at a time across threads. The result is always an empty array; the work shows only in the
 * database.
 */
package com.galvovex.enp.dataportal.store;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.ArticleUtil;
import com.galvovex.enp.dataportal.util.AttachUtil;
import com.galvovex.enp.dataportal.util.ColumnUtil;
import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.PathUtil;
import com.galvovex.enp.dataportal.util.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnpXmlStorer implements Storer {
	private Log log = LogFactory.getLog(EnpXmlStorer.class);
	
	/**
	 * Lock held by syncOriTypeStruct so two threads cannot both miss a column lookup and create
	 * the same column twice.
	 */
	private static Object obj = new Object();
	/**
	 * Lock around the whole article loop in store, shared by every instance.
	 */
	private static Object articleObj = new Object();
	
	public long[] store(Object obj, ConfigParam param, int threadNum, String xmlPath, String dateStr) throws Exception {
		EnpModel enp = (EnpModel)obj;
		Connection conn = null;
		long articleID = -1l;
		long nodeID = -1l;
		try{
			conn = DBUtil.getConnection();
			
			//同步栏目信息
			if(enp.getArticles() != null && enp.getArticles().size() > 0
					&& (enp.getOperation().getAction() == 1 || enp.getOperation().getAction() == 2)){
				long parentID = 0l;
				// With a user name, the column path is the user name, placed under a fixed root
				// column found at level 1. Otherwise the operation's target node is used.
				if(enp.getOperation().getUserName() != null && !"".equals(enp.getOperation().getUserName())){
					parentID = ColumnUtil.getNodeID(0l,new String("自采稿".getBytes("UTF-8"),"UTF-8"),param.getSiteID(),1);
					nodeID = EnpXmlStorer.syncOriTypeStruct(conn,enp.getOperation().getUserName(),param.getSiteID(),parentID,param.getSourceSys());
				}else{
					String targetNode = enp.getOperation().getTargetNode();
					if(targetNode != null && !"".equals(targetNode)){
						// Several targets may be separated by ';'. Each non-empty one is synced,
						// but only the first one's leaf id becomes the node the articles are filed
						// under; e.g. "A~B;C" files articles under B and only ensures C exists.
						String[] nodes = targetNode.split(";");
						if(nodes != null){
							boolean first = true;
							for(int i=0;i<nodes.length;i++){
								if(nodes[i] != null && !"".equals(nodes[i])){
									if(first){
										nodeID = EnpXmlStorer.syncOriTypeStruct(conn,nodes[i],param.getSiteID(),param.getNodeID(),param.getSourceSys());
										log.info("同步栏目："+nodes[i]);
										first = false;
									}else{
										EnpXmlStorer.syncOriTypeStruct(conn,nodes[i],param.getSiteID(),param.getNodeID(),param.getSourceSys());
										log.info("同步栏目："+nodes[i]);
									}
								}
							}
						}
					}else{
						// An empty or null target is passed on, and syncOriTypeStruct replaces it
						// with a fixed default column name.
						nodeID = EnpXmlStorer.syncOriTypeStruct(conn,targetNode,param.getSiteID(),param.getNodeID(),param.getSourceSys());
						log.info("同步栏目："+targetNode);
					}
				}
			}
			
			//执行操作
			Set artSet = enp.getArticles();
			Iterator artIt = artSet.iterator();
			synchronized (EnpXmlStorer.articleObj) {
				while (artIt.hasNext()) {
					Article art = (Article) artIt.next();
					if ((enp.getOperation().getAction() == 1) || (enp.getOperation().getAction() == 2)) {
						// Upload-sourced articles take their version from the current maximum, and
						// older versions are marked historical before the insert. Other sources
						// insert with version 0.
						if(param.getSourceSys() == Constants.SOURCE_SYSTEM_UPLOAD){
							//获取文档最大版本号
							int maxVersNum = ArticleUtil.getMaxVersNum(conn, art, param.getSourceSys());
							//更新以前版本号为历史版本
							ArticleUtil.updateArticleDisplay(art, param.getSourceSys(), conn);
							articleID = ArticleUtil.insertSourceLib(nodeID, art, param.getSourceSys(), enp.getOperation()
									.getArticleType(), maxVersNum, 0, conn, param);
							log.info("写上载稿件："+art.getTitle());
						}else{
							articleID = ArticleUtil.insertSourceLib(nodeID, art, param.getSourceSys(), enp.getOperation()
									.getArticleType(), 0, 0, conn, param);
							log.info("写TRS稿件："+art.getTitle());
						}
						log.info("写稿件内容："+art.getTitle());
						// Content and MIME are written as CLOB updates keyed by the new article
						// id, so they depend on the row inserted just before.
						DBUtil.writeOracleClobCMS("sourcelib", "articleid", String.valueOf(articleID), "content", art.getContent(), conn);
						log.info("写MIME："+art.getTitle());
						DBUtil.writeOracleClobCMS("sourcelib", "articleid", String.valueOf(articleID), "mime",FileUtils.readFile(art.getMimeFileName()), conn);
						log.info("写稿件内容和MIME完成："+art.getTitle());
						System.out.println("保存附件信息");
						// Attachments are recorded only when the insert returned a real id.
						if(articleID != -1){
							Set attachs = art.getAttachments();

							Iterator it = attachs.iterator();
							while (it.hasNext()) {
								Attachment attach = (Attachment) it.next();
								
								String cmsFile = PathUtil.getCMSFile(param.getCMSDataDir(), param.getSiteID(), dateStr, attach.getFileName());
								cmsFile = StringUtils.replace(cmsFile,"\\","/");
								
								// The MD5 is taken over the file's bytes in the XML directory, so
								// the file must exist there.
								String attachMD5 = FileUtils.encryptByMD5(FileUtils.readFileByte(xmlPath+File.separator+attach.getFileName()));
								// The extension is everything after the last dot, or the whole
								// name if there is none.
								String ext = (attach.getFileName()).substring(attach.getFileName().lastIndexOf(".")+1);
								int type = 0;
								////1代表文中2代表文后
								if(art != null){
									type = AttachUtil.getContentAttach(art.getContent(),attach.getFileName());
								}else{
									type = AttachUtil.getContentAttach(enp.getGazette().getContent(),attach.getFileName());
								}
								
								// The stored path drops a prefix as long as "/data" plus the CMS
								// data dir up to its last '/'. E.g. a dir of "/cms/site" gives
								// "/data/cms/", so the first 10 characters of cmsFile are removed.
								String attpath = "/data" + param.getCMSDataDir().substring(0,param.getCMSDataDir().lastIndexOf("/")+1);
								attpath = cmsFile.substring(attpath.length());
								AttachUtil.saveAttachments(conn, articleID, attpath, type, attachMD5, ext, 1);
								log.info("保存附件："+cmsFile);
							}
						}
					//删除操作
					} else if (enp.getOperation().getAction() == 3) {
						// Attachment records are removed by document id before the article itself.
						AttachUtil.deleteAttachments(conn, art.getDocID(), 1);
						log.info("删除数据库附件："+art.getDocID());
						ArticleUtil.deleteArticle(conn, art, param.getSourceSys());
						log.info("删除稿件："+art.getTitle());
					}
				}
			}
		}catch(Exception e){
			log.error("",e);
			throw e;
		}finally{
			DBUtil.closeAll(conn);
			enp.close();
			enp = null;
		}
		// Callers receive an empty array whatever the action.
		return new long[0];
	}
	
	/**
	 * Each '~' segment is looked up under the current parent, starting at patID, and a -1 lookup
	 * creates it. E.g. "A~B" under 5 finds or creates A under 5, then B under A, and returns B's
	 * id. Null or empty input recurses with a fixed default name, and the reentrant lock lets the
	 * nested call proceed.
	 */
	private static long syncOriTypeStruct(Connection conn, String targetNode, int siteID, long patID, int sourceSys) throws Exception {
		long parentID = patID;
		synchronized(obj){
			if(targetNode == null || "".equals(targetNode)){
				return syncOriTypeStruct(conn,new String("无分类".getBytes("UTF-8"),"UTF-8"),siteID,patID,sourceSys);
			}
			String[] nodes = targetNode.split("~");
			if(nodes != null){
				for(int i=0;i<nodes.length;i++){
					//栏目重名只取一个
					long nodeID = ColumnUtil.getNodeID(parentID, nodes[i], siteID, 1);
					if(nodeID == -1){
						parentID = ColumnUtil.createNode(parentID, 0l, nodes[i], siteID, 1);
					}else{
						parentID = nodeID;
					}
				}
				return parentID;
			}
		}
		return parentID;
	}
}
