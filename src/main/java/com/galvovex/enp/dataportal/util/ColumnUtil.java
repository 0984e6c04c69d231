/*
 * Static helpers that create and look up column nodes in oritypestruct or typestruct. createNode
 * and getNodeID use DBUtil's own database access. createType, getTypeID and getID work on a
 * caller's connection, and new IDs come either from Oracle-style sequences or from a counter row
 * in cmspub.maxidadmin. Lookups first normalize "=" names through getNodename, so date
 * placeholders become real names.
 */
package com.galvovex.enp.dataportal.util;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.util.datetime.DateTimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColumnUtil {
	
	private static Log log = LogFactory.getLog(ColumnUtil.class);
	
	/**
	 * 创建栏目
	 * @param parentID 父栏目ID，如果是根栏目的时候，父栏目ID为0
	 * @param rootId 根栏目的ID
	 * @param nodeName 栏目名称
	 * @param siteID 子系统
	 * @param lib 数据库类型
	 * @return 栏目ID
	 * @throws Exception
	 */
	public static long createNode(long parentID,long rootId,String nodeName,int siteID,int lib) throws Exception {
		// lib 1 writes to oritypestruct; any other value writes to typestruct with a root and
		// display order.
		long nodeID = 0;
		String sSQL = "";
		try
		{
			Object[] params = null;
			if (lib == 1) {
				sSQL ="select SEQ_ORITYPESTRUCT.nextVal from dual";
				nodeID = DBUtil.getIntFromDatabase(sSQL);
				// A sequence value of zero or less is treated as a failure.
				if(nodeID <=0){					
					throw new Exception("从序列里获取栏目Id时出错，NodeId = "+nodeID);
				}

				sSQL = "insert into oritypestruct (nodeid, typename, parentid, oridate, siteid) values(?,?,?,sysdate,?)";
				params = new Object[]{nodeID,nodeName,parentID, siteID};
			} else {
				sSQL ="select SEQ_TYPESTRUCT.nextVal from dual";
				nodeID = DBUtil.getIntFromDatabase(sSQL);
				if( nodeID <= 0){					
					throw new Exception("从序列里获取栏目Id时出错，NodeId = "+nodeID);
				}

				// A top-level node with rootId -1 becomes its own root.
				if (parentID==0 && rootId==-1) {
					rootId = nodeID;
				}

				String sql = "SELECT max(DISPLAYORDER) AS MINDISPLAYORDER FROM TYPESTRUCT"+" WHERE PARENTID="+parentID;
				// The new node sorts after its siblings: a highest display order of 3 gives 4.
				double displayOrder = DBUtil.getDoubleFromDatabase(sql);
				displayOrder +=1;
				sSQL = "insert into typestruct (nodeid, nodename, parentid,rootid,displayorder, issuedate, siteid,specialnode) values(?,?,?,?,?,sysdate,?,0)";
				params = new Object[]{nodeID, nodeName,parentID, rootId,displayOrder, siteID};
			}
			DBUtil.executeSql(sSQL,params);

			return nodeID;
		}catch(Exception e){
			// The error is logged and rethrown, so the caller still sees the failure.
			log.error("",e);
			throw e;
		}
	}

	/**
	 * 创建栏目
	 * @param conn 数据库连接
	 * @param parentID 父栏目ID，如果是根栏目的时候，父栏目ID为0
	 * @param nodeName 栏目名称
	 * @param siteID 子系统
	 * @param lib 数据库类型
	 * @return 栏目ID
	 * @throws Exception
	 */
	public static long createType(Connection conn, long parentID,String nodeName,int siteID,int lib) throws Exception {
		long nodeID = 0;
		PreparedStatement pstmt = null;
		String sSQL = "";
		try {
			// Takes the ID from the counter table; getID throws if that lookup fails.
			nodeID = getID("cmsad.typestruct",conn);
			// deletetime is set to 2000-01-01, which the getTypeID filter (deletetime <= 2000-1-1)
			// counts as not deleted.
			sSQL = "insert into typestruct (nodeid, nodename, parentid, issuedate, siteid,specialnode,deletetime,falsenode) values(?,?,?,now(),?,0,date('2000-01-01'),'1')";
			pstmt = conn.prepareStatement(sSQL);
			pstmt.setLong(1, nodeID);
			pstmt.setString(2, nodeName);
			pstmt.setLong(3, parentID);
			pstmt.setInt(4, siteID);
			pstmt.execute();
		
		} finally {
			DBUtil.closeAll(pstmt);
		}

		return nodeID;
	}
	
	public static int getID(String tablename,Connection conn) throws Exception{
		int iRet = -1;
		Statement stat = null;
		java.sql.ResultSet res = null;
		String sSQL = null;

		try {

			// Increments before reading, so the returned value is the new ID. Throws on error or
			// when no row exists for the table name.
			sSQL = "update cmspub.maxidadmin set maxid = maxid+1 where tablename = '" + tablename + "'" ;
			stat = conn.createStatement();
			stat.executeUpdate(sSQL);

			sSQL = "SELECT maxid FROM cmspub.maxidadmin where tablename = '" + tablename + "'";
			res = stat.executeQuery(sSQL);

			if (res.next()) {
				iRet = res.getInt(1);
			} else {
				throw new SQLException("maxidadmin中没有" + tablename);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			DBUtil.closeAll(stat, res);
		}
		// iRet still holds -1 only on paths that throw, so a successful return is always a value
		// read from the counter.
		return iRet;
	}

	/**
	 * 获得指定名称在指定父栏目下栏目ID
	 * @param parentID 父栏目ID
	 * @param nodeName 栏目名称
	 * @param siteID 子系统ID
	 * @param lib 数据库类型
	 * @return 栏目ID
	 * @throws SQLException 
	 */
	public static long getNodeID(long parentID,String nodeName,int siteID,int lib) throws SQLException {
		// The name is normalized first, so "=date=" looks up a node named by today's date.
		nodeName = getNodename(nodeName);
		String sSQL = "";
		String parentStr = "";

		// A parent of zero or less means top level; then the parent placeholder and its parameter
		// are both left out.
		if (parentID<=0) {
			parentStr = " and (parentid <=0 or parentid is null)";
		}
		else
			 parentStr =" and parentid = ?";
		
		// lib 2 excludes deleted and special nodes; lib 3 applies no such filters.
		if (lib == 1) {
			sSQL = "select nodeid from oritypestruct where typename=? and delflag=0 and siteid = ? "+parentStr;
		} else if (lib == 2) {
			sSQL = "select nodeid from typestruct where (deletetime <= to_date('2000-1-1','yyyy-mm-dd') or deletetime is null) and specialnode = 0 and nodename=? and siteid = ? "+parentStr;
		} else if (lib == 3) {
			sSQL = "select nodeid from typestruct where nodename=? and siteid = ? "+parentStr;
		}
		Object[] param = null;
		if (parentID<=0)
			 param = new Object[] { nodeName,siteID };
		 else
			 param = new Object[] { nodeName,siteID,parentID};
		 // The first column of the first row is converted to a long.
		 return StringValueUtils.getLong(DBUtil.getFirstObjStringFromList(DBUtil.query(sSQL,param)));
	}

	/**
	 * 获得指定名称在指定父栏目下栏目ID
	 * @param conn 数据库连接
	 * @param parentID 父栏目ID
	 * @param nodeName 栏目名称
	 * @param siteID 子系统ID
	 * @param lib 数据库类型
	 * @return 栏目ID
	 */
	public static long getTypeID(Connection conn, long parentID,
			String nodeName, int siteID, int lib) throws Exception {
		long nodeID = 0;
		PreparedStatement pstmt = null;
		ResultSet rs = null;		
		String sSQL = "";
		String parentStr = "";

		if (parentID <= 0) {
			parentStr = " and (parentid <=0 or parentid is null)";
		} else {
			// Parent and site IDs are put directly into the SQL text; only the node name is bound.
			parentStr = " and parentid =" + parentID;
		}
		if (lib == 1) {
			sSQL = "select nodeid from oritypestruct where typename=?"
					+ " and siteid = " + siteID + parentStr;
			sSQL += " and delflag=0";
		} else {
			sSQL = "select nodeid from typestruct where nodename=?"
					+ " and siteid = " + siteID + parentStr;
			sSQL += " and (deletetime <= date('2000-1-1') or deletetime is null)";
			
		}
		try {
			pstmt = conn.prepareStatement(sSQL);
			pstmt.setString(1, nodeName);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				nodeID = rs.getLong(1);
			} 
		} catch (Exception ex) {
			// The exception is printed and not rethrown, so a failed query returns 0, the same as
			// not found.
			ex.printStackTrace();
		} finally {
			DBUtil.closeAll(pstmt,rs);
		}
		return nodeID;
	}

	
	
	
	/**
	 * 判断栏目ID是否存在栏目列表中 
	 * @param nodeid 栏目id
	 * @param libtype 数据库类型
	 * @return true or false	
	 * @throws Exception
	 */
	public static boolean nodeExists(long nodeid,int libtype) throws Exception{
		// Negative IDs return false without a query; zero is still looked up.
		if (nodeid < 0) {
			return false;
		}
		
		String tablename = "";
		// Only the source library uses oritypestruct; every other library type uses typestruct.
		if (libtype == Constants.SOURCE_LIB_ID) {	
			tablename = "oritypestruct";
		}else{
			tablename = "typestruct";
		}
		
		String sSQL ="select count(9) from "+tablename+" where nodeid="+nodeid;
		if (DBUtil.getLongFromDatabase(sSQL )>0L) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 当nodename为以"="开头的情况下返回系统日期或指定日期的名称
	 * @param name 栏目名称
	 * @return 处理后的栏目名称
	 */
	public static String getNodename(String name) {
		String nodename = name;
		// Only names that start with "=" are lowercased. "=DATE=" becomes today's date as
		// yyyy-MM-dd, and "=Date_Article=Sports" becomes "sports" once the marker is replaced with
		// empty text.
		if (name.startsWith("=")) {
			nodename = name.toLowerCase();
			if (nodename.startsWith("=date=")) {
				nodename = DateTimeUtils.dateFormat(System.currentTimeMillis(),
						"yyyy-MM-dd");
			} else if (nodename.startsWith("=date_article=")) {
				nodename = StringUtils.replace(nodename, "=date_article=", "");
			}
		}
		return nodename;
	}	 
}
