/*
 * Stores the articles of a parsed ApabiModel in the release library. store resolves the target
 * node from the configured PaperName path. parseArticle then inserts or updates each article's
 * releaselib row and its pagelayout row, and links its attachments through the attachement and
 * articleatt tables. All of this runs in one transaction on a connection that store opens and
 * closes. findNode reads the siteId field, which store sets first; store is synchronized and also
 * locks on the ConfigParam. Most attachment and pagelayout helpers log their failures instead of
 * throwing, so those failures do not roll back the transaction.
 */
package com.galvovex.enp.dataportal.store;

import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.exception.StoreException;
import com.galvovex.enp.dataportal.model.ApabiArticle;
import com.galvovex.enp.dataportal.model.ApabiModel;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.PageInfo;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.AppTools;
import com.galvovex.enp.dataportal.util.ColumnUtil;
import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.dataportal.util.DisplayOrderCreator;
import com.galvovex.enp.dataportal.util.StringUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ognl.Ognl;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DynamicArticleStorer implements Storer 
{
	/**
	 * Per-call state: store sets it from the ConfigParam before calling findNode, and
	 * syncTypeStruct uses it to look up nodes; -1 until the first store call.
	 */
	private int siteId = -1;
	private Log log = LogFactory.getLog(DynamicArticleStorer.class);
	/**
	 * Returns the releaselibID of every article after parsing, or an empty array when the model
	 * has no articles; StoreException is logged and rethrown, and any other exception propagates;
	 * the connection is closed in every case.
	 */
	public synchronized long[] store(Object obj, ConfigParam param, int threadNum,String xmlPath, String dateStr) throws Exception 
	{
		ApabiModel enp = (ApabiModel)obj;
		long[] artIds = new long[0];
		long nodeList[]={-1,-1};
		Connection con = null;
		try
		{
			siteId = param.getSiteID();
			con = DBUtil.getConnection();
			param.getHasJabbarmark();
			
			// Returning here skips node lookup entirely, so an empty model never needs a valid
			// PaperName.
			if(enp.getArticles().size() == 0)
			{
				return artIds;
			}
			
			synchronized (param) {
				// nodeList[1] holds the leaf node id that parseArticle uses as each article's
				// masterID; index 0 stays -1.
				nodeList = findNode(param, false); //找到节点对应关系
				String typeList = "2";
				// typeList is the constant "2", so parseArticle runs on every call that reaches
				// this point.
				if(typeList.indexOf("2")>=0)
				{					
					parseArticle(con,enp,param,nodeList,xmlPath,dateStr);
				}
				// Runs after parseArticle because insertArticle and updateArticle write the new or
				// matched releaselibID back onto each article.
				if (enp.getArticles()!= null && enp.getArticles().size() > 0) {
					Iterator it = enp.getArticles().iterator();
					while (it.hasNext()) {
						ApabiArticle art = (ApabiArticle) it.next();
						artIds = ArrayUtils.add(artIds, art.getReleaselibID());
					}
					log.info("artIds = " + ArrayUtils.toString(artIds));
				}
				
			}
			
		} 
		catch (StoreException e)
		{
			log.error(e.getMessage(),e);
			throw e;
		} 
		finally
		{
			DBUtil.closeAll(con);
		}
		return artIds;
	}
	
	
	/**
	 * 是否可以根据书号转
	 * @param con
	 * @param libtype
	 * @param jabbarmrk
	 * @return
	 */
	public static boolean checkJabmark(Connection con,String libtype,String jabbarmrk)
	{
		// A null or blank mark returns false without querying.
		if(jabbarmrk!=null&&jabbarmrk.trim().length()>0)
		{
			boolean res = false;
			String sql = null;
			// libtype "1" counts in sourcelib and "2" in releaselib; any other value leaves sql
			// null, so count stays 0 and the result is false.
			if(libtype.equals("1"))
			{
				// The column name comes from Globals.jabbarcolname and is concatenated in, while
				// the mark itself is bound as a parameter.
				sql = "select count(*) from sourcelib where "+Globals.jabbarcolname+"=?";
			}
			else if(libtype.equals("2"))
			{
				sql = "select count(*) from releaselib where "+Globals.jabbarcolname+"=?";				
			}
			int count = 0;
			if(sql!=null)
			{
				try
				{
					count = countRows(con, sql, jabbarmrk);
				}
				catch(Exception ex)
				{
					count = 0;
				}
			}
			if(count>0)res  = true;
			return res;
		}
		return false;
	}
	
	/**
	 * Returns the first column of the first row, or 0 when there are no rows; updateArticle relies
	 * on this to read a releaselibid rather than a count.
	 */
	private static int countRows(Connection con, String sql, String value) throws SQLException
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		try
		{
			pst = con.prepareStatement(sql);
			pst.setString(1, value);
			rs = pst.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
		finally
		{
			AppTools.closeResultSet(rs);
			AppTools.closeStatement(pst);
		}
	}
	
	/**
	 * Binds parameters in list order starting at index 1 and casts each value to String, so the
	 * list must hold only Strings in placeholder order.
	 */
	private static void setParameters(PreparedStatement pst, List values) throws SQLException
	{
		for (int i = 0; i < values.size(); i++)
		{
			pst.setString(i + 1, (String) values.get(i));
		}
	}
	
	/**
	 * The sql must have exactly two placeholders: the picture path first, then the article id.
	 */
	private void updatePiclinks(Connection conn, String sql, String attpath, int articleID) throws SQLException
	{
		PreparedStatement pst = null;
		try
		{
			pst = conn.prepareStatement(sql);
			pst.setString(1, attpath);
			pst.setInt(2, articleID);
			pst.executeUpdate();
		}
		finally
		{
			AppTools.closeStatement(pst);
		}
	}
	
	
	/**
	 * 同步分类架构
	 * @param targetNode
	 * @return
	 * @throws StoreException 
	 */
	private long  syncTypeStruct(String targetNode,int siteId) throws StoreException 
	{
		long currID=-1;
		long rootId = -1;
		if(targetNode==null||targetNode.trim().length()<1)
		{
			throw new StoreException("未配置PaperName");
		}
		
		// PaperName is a "~"-separated path walked from the root. For "A~B~C", A is looked up
		// under parent 0, B under A's id, and C under B's id; C's id is returned.
		String[] nodes = targetNode.split("~");
		
		long parentid=0;
		
		int nodecount = nodes.length;
		int j = nodecount;
		for(int i=0;i<j;i++)
		{
			String currNode = nodes[i];//当前节点名称
			try
			{
				currID = ColumnUtil.getNodeID(parentid, currNode, siteId, 3);
				// A missing level aborts the whole path with a StoreException, which the second
				// catch lets through unchanged.
				if(currID <= 0) 
				{
					//未找到节点
					throw new StoreException("请查看PaperName配置是否正确【"+targetNode+"】");
				}
				if(i==0)rootId = currID;
				parentid = currID;
			}
			catch(StoreException ex)
			{
				throw ex;
			}
			catch(Exception ex)
			{
				log.error("",ex);
			}
		}
		
		return currID;
	}
	/**
	 * 根据配置的PaperName找到文章要存放的节点
	 * @param para 
	 * @param isBuildNode
	 * @throws StoreException 
	 */
	synchronized long[] findNode(ConfigParam para,boolean isBuildNode) throws StoreException 
	{
		// Index 0 is never set here and stays -1; only index 1 carries the resolved node id.
		long[] lResult = {-1,-1};
		long currId=-1;
		String typeList = "2";
		
		if(typeList.indexOf("2")>=0)
		{
			//同步分类架构
			if(currId<1)currId = syncTypeStruct(para.getPaperName(),siteId);			
			lResult[1] = currId;			
		}
		
		return lResult;
	}
	
	/**
	 * 解析文章
	 * @param nodeList 文章要存放的节点，nodeList[1]为节点主键
	 * @throws Exception
	 */
	private long parseArticle(Connection conn,ApabiModel enp,ConfigParam param,long[] nodeList,String xmlPath,String dateStr)throws Exception
	{		
		int articleID = -1;
		int maxVersNum = 0;
		Set artSet = enp.getArticles();
		Iterator artIt = null;
		if(artSet!=null){
			artIt = artSet.iterator();
		}

		try
		{
			// Every article and attachment write below shares this one transaction, which is
			// committed once after the loop or rolled back on the first exception that reaches the
			// catch.
			conn.setAutoCommit(false);
			while(artIt!=null&&artIt.hasNext())
				{
				ApabiArticle art = (ApabiArticle)artIt.next();
				// -2 marks an article that was neither inserted nor updated; it differs from -1 so
				// that articleID != -1 still holds.
				int retu = -2;
				// When the node was not found, articleID keeps its value from the previous article
				// (or -1 for the first one), and that value decides whether attachments are
				// processed.
				if(nodeList[1]>0)
				{	
					//说明分类存在,存放数据
					art.setMasterID((int)nodeList[1]);
					// Only when the mark flag is 1 is an article written; in that case an existing
					// releaselib row with the same identifier is updated, otherwise a new row is
					// inserted.
					if(param.getHasJabbarmark()==1)
					{
						//有书号:根据书号替换数据
						
						if(countRows(conn, "select count(*) from releaselib where identifier=?", String.valueOf(art.getIdentifier()))>0)						
						{
							//已存在，更新
							log.info("已存在identifier为【"+art.getIdentifier()+"】的书籍，将进行更新操作");
							retu = this.updateArticle(conn, 2, art, enp, param, maxVersNum, xmlPath);
						}
						else retu = this.insertArticle(conn, 2, art, enp, param, maxVersNum, xmlPath);		
					}
					articleID = retu;
				}
				// With the flag not set, articleID is -2 here, so attachments are still saved, but
				// the delete step is skipped because retu is not positive.
				if(articleID!=-1)
				{
					log.info("开始保存附件。。。。");
					Set attachs = art.getAttachments();
					Iterator it = attachs.iterator();
					{
						// Existing link rows are removed before an updated article gets its
						// attachments again, so re-imports do not duplicate articleatt rows.
						if(retu>0)//先删除稿件附件关联数据
						{
							deleteAttachement(conn, param, art, enp);
						}
						parseAttachement(conn, param, art, enp, it,dateStr,xmlPath);
					}
					
				}
				
			}		
			conn.commit();
			log.info("入库成功");
		}
		catch(Exception ex)
		{
			log.error("入库错误",ex);
			try
			{
				log.info("rollback===================");
				conn.rollback();
			}
			catch(Exception ex1)
			{
				log.info("rollbackexception",ex1);
			}
			// The original exception is rethrown after the rollback attempt, so store sees the
			// failure even if the rollback itself fails.
			throw ex;
		}
		return articleID;
	}
	/**
	 * 先删除稿件附件关联数据
	 * @param conn
	 * @param param
	 * @param art
	 * @param enp
	 */
	private void deleteAttachement(Connection conn, ConfigParam param, ApabiArticle art, ApabiModel enp) {
		// Only the article-to-attachment link rows are removed; attachement rows themselves stay.
		String sql ="delete from articleatt where releaselibid=?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setLong(1, art.getReleaselibID());
			ps.executeUpdate();
		} catch (Exception e) {
			log.error("删除附件关系表错误：" + (art == null ? "null" : art.getReleaselibID()),e);
		}
		finally
		{
			try {
				ps.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 解析图片
	 * @param conn
	 * @param param
	 * @param art
	 * @param enp
	 * @param it
	 * @param dateStr
	 * @param xmlPath
	 * @throws Exception
	 */
	private void parseAttachement(Connection conn,ConfigParam param,ApabiArticle art,ApabiModel enp,Iterator it,String dateStr,String xmlPath)throws Exception
	{
		// releaselibID must already be set by insertArticle or updateArticle, since it keys the
		// piclinks updates and the link rows.
		int articleID = art.getReleaselibID();
		int piccount = 0;
		while(it.hasNext())
		{
			piccount ++;
			Attachment attach = (Attachment)it.next();
			String cmsFile = null;
			String attpath = attach.getNewfilename();
			int type = attach.getType();
			// When the att setting contains "3", an attachment with a file path and isIsreadcode
			// true uses that path instead of its new file name.
			if(param.getAtt().indexOf("3")>-1)
			{
				if(attach.getFilePath()!=null&&attach.isIsreadcode()) attpath =attach.getFilePath();
			}

			// The extension is the text after the last dot; a name without a dot yields the whole
			// name, which then counts as non-image.
			String ext = attach.getFileName().substring(attach.getFileName().lastIndexOf(".")+1);
			if(attpath!=null)attpath = attpath.replaceAll("\\\\", "/");
			ext = ext.toLowerCase();
			// Image extensions give type 1 and all others type 0; saveAttachement later writes
			// this type into isInclude.
			if(ext.equalsIgnoreCase("jpg")||ext.equalsIgnoreCase("gif")||ext.equalsIgnoreCase("png")||ext.equalsIgnoreCase("jpeg")||ext.equalsIgnoreCase("tif")||ext.equalsIgnoreCase("bmp"))
			{
				type = 1 ;
			}
			else type =0;
			attach.setType(type);
			// 第一个附件作为稿件的链接
			if (piccount == 1) {
				updatePiclinks(conn, "update releaselib set piclinks = ? where releaselibid=?", attpath, articleID);
				updatePiclinks(conn, "update pagelayout set piclinks = ? where releaselibid=?", attpath, articleID);
			}
		}
		// 保存附件及稿件附件关联
		saveAttachement(conn, new ArrayList(art.getAttachments()), articleID);
	}
	
	/**
	 * Returns the last attachment id written, or 0 when nothing was saved; an exception stops the
	 * remaining attachments and is only logged.
	 */
	public int saveAttachement(Connection conn, List m_listAttachment,int artid)
	{
		long attid = 0;
		String sql = null;
		PreparedStatement pst = null;
		try
		{
			if (m_listAttachment != null && m_listAttachment.size() > 0)
			{
				sql = "update attachement set  attpath=?, attType=0, extraName=?, isInclude=? where attid=?";
				
				for (Iterator it = m_listAttachment.iterator();it.hasNext();)
				{
					Attachment oAtt = (Attachment)it.next();
					// Attachments with a null attpath are skipped and get no attachement or
					// articleatt row.
					if(oAtt==null||oAtt.getAttpath()==null)continue;
					
					pst = conn.prepareStatement(sql);
					
					pst.setString(1, oAtt.getFilePath());
					// extraName is the last three characters of the file name, e.g. "photo.jpg"
					// gives "jpg" and "photo.jpeg" gives "peg"; a name shorter than three
					// characters throws and ends the loop.
					pst.setString(2, oAtt.getFileName().substring(oAtt.getFileName().length() - 3));
					pst.setInt(3,oAtt.getType());
					// A placeholder row is inserted first to obtain a generated key, and the
					// update above then fills that row with the real values.
					attid = getAttachementID(conn);
					
					pst.setLong(4,attid);
					pst.executeUpdate();
					pst.close();

					// Links the attachment to the article only after its attachement row exists.
					saveArticleAtt(conn,oAtt,attid,artid);
				}
			}
		}
		catch (Exception e)
		{
			log.warn("更新附件表信息出错",e);
		}
		finally
		{
			AppTools.closeStatement(pst);
		}
		return (int)attid;
	}

	/**
	 * Inserts a placeholder attachement row and returns its generated key, or 0 if the insert or
	 * key retrieval fails.
	 */
	public long getAttachementID(Connection conn)
	{
		long attachementid = 0;
		String sql = null;
		PreparedStatement pst = null;
		try
		{
			sql = " insert into attachement(attPath,attType,extraName) values(\"test\",0,\"test\")";

			pst = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			pst.executeUpdate();
			
			attachementid=AppTools.getGeneratedKey(pst).longValue();
		}
		catch (Exception e)
		{
			log.warn("获取附件id出错.",e);
		}
		finally
		{
			AppTools.closeStatement(pst);
		}
		return attachementid;
	}

	/**
	 * Errors are logged, not rethrown, so a missing link row does not roll back the article.
	 */
	public void saveArticleAtt(Connection conn,Attachment oAtt,long attid,long articleid)
	{
		String sql = null;
		PreparedStatement pst = null;
		
		try
		{
			sql = "insert into articleatt(title, description,releaselibID, attID)values(?,?,?,?)";
			
			pst = conn.prepareStatement(sql);

				pst.setString(1, oAtt.getFileName());
				pst.setString(2,oAtt.getCaption());
				
				pst.setLong(3,articleid);
				pst.setLong(4,attid);
			
			pst.execute();
			
		}
		catch (Exception e)
		{
			log.warn("更新稿件附件关联表信息出错",e);
		}
		finally
		{
			AppTools.closeStatement(pst);
		}

	}
	
	
	/**
	 * Deletes every stored row for one page node on one date and returns the attachment paths it
	 * found.
	 */
	private List clearPage(PageInfo pageinfo,ConfigParam param,Connection conn)throws Exception
	{
		PreparedStatement psstmt = null;
		List delFileList = new ArrayList();
		String attidStr="";
		ResultSet res= null;
		try
		{
			//1、根据分期时间+节点清除节点下的小版面所有数据	
			//2、根据分期时间+大版面下的所有小版面清除数据
			String sSQL =
				"select d.attid, d.attpath,a.articleid "
					+ " from articleatt a, typestruct b, pagelayout c ,attachement d , releaselib e"
					+ " where a.articleid =  c.articleid "
					+ " and a.articleid = e.articleid and e.createtime = ?"
					+ " and c.nodeid = b.nodeid and b.specialnode = 0 "
					+" and a.attid = d.attid "
					+ " and b.nodeid = ?";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setDate(1, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.setInt(2, pageinfo.getPageId());
			res = psstmt.executeQuery();
			while(res.next())
			{
				// The ids are built as ",5,9" for attids 5 and 9; the leading comma is removed
				// before use.
				attidStr += ","+res.getString("attid");
				delFileList.add(res.getString("attpath"));
			}
			DBUtil.closeAll(psstmt,res);
			
			if(attidStr.trim().length()>0)
			{
				attidStr= attidStr.substring(1);
				// The id list comes from the query above and is placed directly into the IN
				// clause.
				sSQL = "delete from attachement where attid in("+attidStr+")";
				psstmt = conn.prepareStatement(sSQL);
				psstmt.execute();
				DBUtil.closeAll(psstmt);
				
				sSQL = "delete from articleatt where attid in ("+attidStr+")";
				psstmt = conn.prepareStatement(sSQL);
				psstmt.execute();
				DBUtil.closeAll(psstmt);
			}
			
			// pagelayout is cleared before releaselib because its subquery selects article ids
			// from releaselib.
			sSQL = " delete from pagelayout where articleid in (select articleid from releaselib where masterid=? and createtime=?)";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setInt(1, pageinfo.getPageId());
			psstmt.setDate(2, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.execute();
			DBUtil.closeAll(psstmt);
			
			sSQL = "delete from releaselib where masterid=? and createtime=?";
			psstmt = conn.prepareStatement(sSQL);
			psstmt.setInt(1, pageinfo.getPageId());
			psstmt.setDate(2, StringUtils.str2Date(pageinfo.getPageDate()));
			psstmt.execute();
			DBUtil.closeAll(psstmt);
		}
		catch(Exception ex)
		{
			log.error("",ex);
			throw ex;
		}
		finally
		{
			DBUtil.closeAll(psstmt,res);
		}
		return delFileList;
	}
	/**
	 * 添加发布库 文章入库到稿件库
	 * @param libType 方便多库扩展 不用
	 * @param art
	 * @return
	 * @throws Exception
	 */
	private int insertArticle(Connection conn, int libType, ApabiArticle art, ApabiModel enp, ConfigParam param, int maxVersNum, String xmlpath) throws Exception {

		// 排除不使用在insert语句中的属性
		List articleFields = this.getBeanFields(art.getClass());
		Field field = null;
		String fieldName = null;
		int artId = -1;
		Object temp = null;
		String value = "";
		List values = new ArrayList();
		PreparedStatement pst = null;
		try {
			String table = "";
			int n = articleFields.size();
			for (int i = 0; i < n; i++) {
				field = (Field) articleFields.get(i);
				fieldName = field.getName();

				if ("releaselibID".equals(fieldName)
						||"createTime".equals(fieldName)
						||"abstra".equals(fieldName)
						||"attachments".equals(fieldName)
						||"publisher".equals(fieldName)) {
					// The abstra field maps to the abstract column and is always bound, even when
					// null.
					if("abstra".equals(fieldName))
					{
						table +="abstract,";
						value += "?,";
						values.add(this.escapeString((String) Ognl.getValue(fieldName, art)));
					}
					continue;
				}
				table += fieldName + ",";
				
				temp = Ognl.getValue(fieldName, art);
				// Null or empty values become a literal null in the SQL and add no parameter, so
				// values holds only the bound ones. For title "T" and empty author, this builds
				// "title,author," with "?,null,", and values gets only "T".
				if (temp == null || String.valueOf(temp).length() == 0) {
					value += "null,";
				} else {
					value += "?,";
					if ("issuedDate".equals(fieldName)) {
						values.add(Ognl.getValue(fieldName, art).toString());
					} else {
						values.add(this.escapeString(Ognl.getValue(fieldName, art).toString()));
					}
				}
			}

			// createTime is always the last column and the last parameter, appended after the
			// field loop.
			String sql = " insert into releaselib (" + table +" createTime) values (" + value + "?)";
			values.add(art.getCreateTime());
			pst = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			setParameters(pst, values);
			pst.executeUpdate();
			// The generated key becomes the article's releaselibID before insertPagelayout, which
			// uses it as releaselibID and for the display order.
			artId = (int) AppTools.getGeneratedKey(pst).longValue();

			art.setReleaselibID(artId);
			
			insertPagelayout(conn,art,art.getCreateTime());

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtil.closeAll(pst);
		}
		return art.getReleaselibID();
	}

	/**
	 * Same column building as insertArticle, but the row is matched by identifier, whose
	 * releaselibID the article then takes and returns.
	 */
	private int updateArticle(Connection conn, int libType, ApabiArticle art, ApabiModel enp, ConfigParam param, int maxVersNum, String xmlpath) throws Exception {

		// 排除不使用在update语句中的属性
		List articleFields = this.getBeanFields(art.getClass());
		Field field = null;
		String fieldName = null;
		StringBuilder sqlsb = new StringBuilder();
		Object temp = null;
		String value = "";
		List values = new ArrayList();
		PreparedStatement pst = null;
		try {
			String table = "";
			int n = articleFields.size();
			for (int i = 0; i < n; i++) {
				field = (Field) articleFields.get(i);
				fieldName = field.getName();

				if ("releaselibID".equals(fieldName)
						||"createTime".equals(fieldName)
						||"abstra".equals(fieldName)
						||"attachments".equals(fieldName)
						||"publisher".equals(fieldName)) {
					if("abstra".equals(fieldName))
					{
						values.add(this.escapeString((String) Ognl.getValue(fieldName, art)));
						sqlsb.append("abstract=?,");
					}
					continue;
				}
				sqlsb.append(fieldName + "=");
				
				temp = Ognl.getValue(fieldName, art);
				if (temp == null || String.valueOf(temp).length() == 0) {
					value = "null,";
				} else {
					value = "?,";
					if ("issuedDate".equals(fieldName)) {
						values.add(Ognl.getValue(fieldName, art).toString());
					} else {
						values.add(this.escapeString(Ognl.getValue(fieldName, art).toString()));
					}
				}
				sqlsb.append(value);
			}

			// Parameter order is: the field values in loop order, then createTime, then
			// identifier, matching the placeholders in this string.
			String sql = " update releaselib set " + sqlsb.toString() +" createTime=? where identifier=?";
			values.add(art.getCreateTime());
			values.add(Ognl.getValue("identifier", art).toString());
			pst = conn.prepareStatement(sql);
			setParameters(pst, values);
			pst.executeUpdate();
			// countRows returns the first column of the first row, so this reads the matched
			// releaselibid, or 0 when no row matches.
			art.setReleaselibID(countRows(conn, "select releaselibid from releaselib where identifier=?",
					Ognl.getValue("identifier", art).toString()));
			
			updatePagelayout(conn,art,art.getCreateTime());

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtil.closeAll(pst);
		}
		return art.getReleaselibID();
	}
	/**
	 * 维护文章和版的关系
	 * @param conn
	 * @param m_article
	 * @param pubtime
	 */
	public void updatePagelayout(Connection conn, ApabiArticle m_article, String pubtime) {
		String sql = "";
		PreparedStatement pst = null;
		Calendar cd = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// An empty publish time falls back to the current time; a value not in yyyy-MM-dd HH:mm:ss
		// format makes parse throw, which is then logged.
		if (pubtime == null || pubtime.length() == 0) {
			pubtime = sdf.format(new Date());
		}
		try {
			cd.setTime(sdf.parse(pubtime));
			// The display order is the negated value computed from the publish time and article
			// id.
			double dOrder = -DisplayOrderCreator.createDisplayOrder(cd, 0, 0, m_article.getReleaselibID());
			sql = "update pagelayout set " +
					"nodeID=?," +
					"releaselibID=?," +
					"publishstate=?," +
					"title=?," +
					"masterID=?," +
					"author=?," +
					"url=?," +
					"displayorder=?," +
					"pubTime=?," +
					"auditStatus=?," +
					"newstype=?," +
					"istop=?" +
					",piclinks=?," +
					"abstract=?" +
					" where nodeID=? and releaselibID=?";
			pst = conn.prepareStatement(sql);
			pst.setString(1, m_article.getMasterID() + "");
			pst.setString(2, m_article.getReleaselibID() + "");
			pst.setString(3, "1");
			pst.setString(4, escapeString(m_article.getTitle()));
			pst.setString(5, m_article.getMasterID() + "");
			pst.setString(6, escapeString(m_article.getAuthor()));
			pst.setString(7, "");
			// displayorder
			pst.setString(8, String.valueOf(dOrder));

			pst.setString(9, pubtime);
			pst.setInt(10, 10);
			pst.setString(11, m_article.getNewsType() + "");// 稿件类型
			pst.setString(12, "0");// 是否置顶
			pst.setString(13, "");
			pst.setString(14, m_article.getAbstra());
			
			// The row is matched on nodeID equal to the article's masterID and on its
			// releaselibID, so a pagelayout row under another node is left unchanged.
			pst.setString(15, m_article.getMasterID() + "");
			pst.setString(16, m_article.getReleaselibID() + "");
			pst.executeUpdate();
			
			
		} catch (Exception e) {
			log.warn("插入pagelayout表出错.", e);
		} finally {
			AppTools.closeStatement(pst);
		}
	}
	
	/**
	 * 维护文章和版的关系
	 * @param conn
	 * @param m_article
	 * @param pubtime
	 */
	public void insertPagelayout(Connection conn, ApabiArticle m_article, String pubtime) throws Exception {
		String sql = "";
		PreparedStatement pst = null;
		Calendar cd = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (pubtime == null || pubtime.length() == 0) {
			pubtime = sdf.format(new Date());
		}
		try {
			cd.setTime(sdf.parse(pubtime));
			double dOrder = -DisplayOrderCreator.createDisplayOrder(cd, 0, 0, m_article.getReleaselibID());
			sql = "insert into pagelayout(" +
					"nodeID," +
					"releaselibID," +
					"publishstate," +
					"title," +
					"masterID," +
					"author," +
					"url," +
					"displayorder," +
					"pubTime," +
					"auditStatus," +
					"newstype," +
					"istop" +
					",piclinks," +
					"abstract" +
					") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			pst = conn.prepareStatement(sql);
			pst.setString(1, m_article.getMasterID() + "");
			pst.setString(2, m_article.getReleaselibID() + "");
			pst.setString(3, "1");
			pst.setString(4, escapeString(m_article.getTitle()));
			pst.setString(5, m_article.getMasterID() + "");
			pst.setString(6, escapeString(m_article.getAuthor()));
			pst.setString(7, "");
			pst.setString(8, String.valueOf(dOrder));
			pst.setString(9, pubtime);
			pst.setInt(10, 10);
			pst.setString(11, m_article.getNewsType() + "");// 稿件类型
			pst.setString(12, "0");// 是否置顶
			pst.setString(13, "");
			pst.setString(14, m_article.getAbstra());
			
			pst.executeUpdate();
		} catch (Exception e) {
			log.warn("插入pagelayout表出错.", e);
			throw e;
		} finally {
			AppTools.closeStatement(pst);
		}
	}
	
	/**
	 * Returns its argument as given for every input, so values passed through it reach the
	 * statements unchanged.
	 */
	public String escapeString(String content) {
		if (content != null && "".equals(content)) {

		}
		return content;
	}

	/**
	 * 返回bean（包括基类）的所有属性
	 * @param beanClass
	 * @return
	 */
	public List getBeanFields(Class beanClass) {
		List ret = new ArrayList();
		if (!beanClass.getName().endsWith("java.lang.Object")) {
			Class superClass = beanClass.getSuperclass();
			ret.addAll(getBeanFields(superClass));
			Field[] fields = beanClass.getDeclaredFields();
			int n = fields.length;
			for (int i = 0; i < n; i++) {
				ret.add(fields[i]);
			}
		} else {
			return ret;
		}
		return ret;
	}

	/**
	 * 获取发行机构id
	 * @param conn
	 * @param company
	 * @return
	 */
	private int getPublisherid(Connection conn, String company) {
		int publisherid = 0;
		String sql = "select id from pubcompany where company=?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, company);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				publisherid = rs.getInt(1);
			}
		} catch (Exception e) {
			log.warn("获取单位id异常", e);
		} finally {
			AppTools.closeResultSet(rs);
			AppTools.closeStatement(pstmt);
		}
		return publisherid;
	}
	
	public static void main(String[] args)
	{
		// Prints a sample Windows-style path with each backslash turned into a forward slash, the
		// same replaceAll that parseAttachement applies to attpath.
		System.out.println( ("\\data\\attachement\\pic\\site1\\20070918\\5064689581224051009.jpg").replaceAll("\\\\","/"));
	}
}
