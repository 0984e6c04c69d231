/*
 * Static JDBC helpers for attachment rows: each save takes a new ID from SEQ_ATTACHEMENT, then
 * inserts an attachement row and an articleatt row linking it to the article. Other helpers read,
 * update and delete those rows. String helpers check whether article HTML refers to a file and
 * rewrite src references to a prefixed file name.
 */
package com.galvovex.enp.dataportal.util;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.model.DBAttach;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttachUtil {
	private static String Insert_Attachment = "insert into attachement (attid, attpath, type, attmd5, extraname) values(?,?,?,?,?)";
	/**
	 * Used only by the overload that stores title and description; the other save overloads use
	 * the three-column form below.
	 */
	private static String insertArticleAtt = "insert into articleatt (libid, articleid, attid,title,description) values(?,?,?,?,?)"; 
	private static String Insert_ArticleAtt = "insert into articleatt (libid, articleid, attid) values(?,?,?)";
	private static String Update_Attachment = "update attachement set attmd5=? where attid = ? ";
	private static String Delete_ArticleAtt = "delete from articleatt where articleid=? and libid=?";	
	
	/**
	 * 插入附件
	 * @throws Exception
	 */
	public static void saveAttachments(Connection conn,
			long articleID, String cmsFile, int attachType,String attachMD5, String ext, int libID) throws Exception {
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		try {
			// All three save overloads draw the ID on the caller's connection, and it is reused in
			// both inserts.
			long attID = DBUtil.getLongFromDatabase( "select SEQ_ATTACHEMENT.nextVal from dual",conn);
			pstmt = conn.prepareStatement(Insert_Attachment);
			pstmt.setLong(1, attID);
			pstmt.setString(2, cmsFile);
			pstmt.setInt(3, attachType);
			pstmt.setString(4, attachMD5);
			pstmt.setString(5, ext);
			// The attachment row is inserted before the link row that refers to its ID.
			pstmt.execute();

			pstmt1 = conn.prepareStatement(Insert_ArticleAtt);
			pstmt1.setInt(1, libID);
			pstmt1.setLong(2, articleID);
			pstmt1.setLong(3, attID);
			pstmt1.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			// The error is printed and then rethrown so the caller still sees the failure.
			throw ex;
		} finally {
			DBUtil.closeAll(pstmt);
			DBUtil.closeAll(pstmt1);
		}
	}
	
	/**
	 * 插入附件（带标题和说明）
	 * @throws Exception
	 */
	public static void saveAttachments(Connection conn,
			long articleID, String cmsFile, int attachType,String attachMD5, String ext, int libID, String title, String caption) throws Exception {
		try {
			long attID = DBUtil.getLongFromDatabase( "select SEQ_ATTACHEMENT.nextVal from dual",conn);
			Object[] insertParam = new Object[]{attID, cmsFile, attachType, attachMD5, ext};
			DBUtil.executeSql(conn, Insert_Attachment, insertParam);
			
			insertParam = new Object[]{libID, articleID, attID, title,caption};
			DBUtil.executeSql(conn, insertArticleAtt, insertParam);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Does the same as the first overload with the connection as the last argument, but does not
	 * print the exception.
	 */
	public static void saveAttachments(long articleID, String cmsFile, int attachType,String attachMD5, String ext, int libID, Connection conn) throws Exception {
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		try {
			long attID = DBUtil.getLongFromDatabase( "select SEQ_ATTACHEMENT.nextVal from dual",conn);
			pstmt = conn.prepareStatement(Insert_Attachment);
			pstmt.setLong(1, attID);
			pstmt.setString(2, cmsFile);
			pstmt.setInt(3, attachType);
			pstmt.setString(4, attachMD5);
			pstmt.setString(5, ext);
			pstmt.execute();

			pstmt1 = conn.prepareStatement(Insert_ArticleAtt);
			pstmt1.setInt(1, libID);
			pstmt1.setLong(2, articleID);
			pstmt1.setLong(3, attID);
			pstmt1.execute();
		} finally {
			DBUtil.closeAll(pstmt);
			DBUtil.closeAll(pstmt1);
		}
	}	

	/**
	 * 获得稿件的附件
	 * @throws Exception
	 */
	public static List getAttachments(long articleID, Connection conn) throws Exception {
		// An ID of 0 returns null, not an empty list, so callers must check for null.
		if(articleID == 0) return null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List ret = new ArrayList();
		try {
			pstmt = conn.prepareStatement("select att.attid, att.attpath, att.attmd5 from attachement att, articleatt aa where att.attid=aa.attid and aa.articleid = ? ");
			pstmt.setLong(1, articleID);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				DBAttach att = new DBAttach();
				att.setAttID(rs.getLong(1));
				att.setFileName(rs.getString(2));
				att.setMd5(rs.getString(3));
				ret.add(att);
			}
			return ret;
		} finally {
			DBUtil.closeAll(pstmt, rs);
		}
	}
	


	/**
	 * 删除稿件的一个附件
	 * @throws Exception
	 */
	public static void deleteAttachment(long attrID, Connection conn) throws Exception {
		DBUtil.executeSql(conn, "delete from attachement where attid = ?", SqlUtil.getSqlParams(Long.valueOf(attrID)));
		DBUtil.executeSql(conn, "delete from articleatt where attid = ?", SqlUtil.getSqlParams(Long.valueOf(attrID)));
	}

	/**
	 * 拼接删除指定批次稿件附件的SQL（不执行）
	 * @throws Exception
	 */
	public static void deleteAttachments(Connection conn, String importID,int libID) throws Exception {
		String sql = "delete from attachement where attid in (select attid from articleatt where articleid in (";

		// For the source library, only articles with status 5 in the given import, and only links
		// with this libid, are selected.
		if(libID == Constants.SOURCE_LIB_ID) {
			sql += "select articleid from sourcelib where importid='" + importID +"' and status=5) and libid=" + libID;
		} else if (libID == Constants.RELEASE_LIB_ID) {
			sql += "select articleid from releaselib where importid='" + importID + "'";
		}

		sql += "))";
	}
	
	/**
	 * 更新附件的信息
	 * @throws Exception
	 */
	public static void updateAttachment(long attrID, String md5,Connection conn) throws Exception {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(Update_Attachment);
			pstmt.setString(1,md5);
			pstmt.setLong(2, attrID);
			pstmt.execute();
		} finally {
			DBUtil.closeAll(pstmt);
		}
	}
	/**
	 * 判断正文中是否引用了指定附件，引用返回1，否则返回0
	 */
	public static int getContentAttach(String content, String fileName) {
		int type = 0;
		
		// Matches src, case-insensitive letter by letter, with optional spaces around "=" and the
		// exact quoted file name; for example "<img SRC = 'a.jpg'>" with "a.jpg" gives 1.
		// Pattern.quote makes dots in the name literal.
		Pattern p = Pattern.compile("(s|S)(r|R)(c|C)[\\s]*=[\\s]*(\"" + Pattern.quote(fileName) + "\"|'" + Pattern.quote(fileName) + "')");
		Matcher m = p.matcher(content);
		boolean exist = m.find();
		if (exist) {
			return 1;
		} else {
			return type;
		}

	}
	
	public static String getAttachType(String fileName){
		// The text after the last dot, lowercased, is the extension; a name with no dot is used
		// whole.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		if (ext.equals("wmv") || ext.equals("avi") || ext.equals("mpg") || ext.equals("mpeg")) {
			return "Vedio";
		} else if (ext.equals("mp3") || ext.equals("wma") || ext.equals("wav")) {
			return "Audio";
		} else {
			return "Other";
		}
	}
	
	public static String convertContentImage(String content, String fname, String attFileName) {
		// Case-sensitive and rewrites only the prefix, so with fname "123", '<IMAGE SRC="a.jpg">'
		// becomes '<img src="123_a.jpg">'.
		Pattern p = Pattern.compile("<IMAGE[\\s]*SRC[\\s]*=[\\s]*\"" + Pattern.quote(attFileName));
		Matcher m = p.matcher(content);
		return m.replaceAll("<img src=\"" + fname + "_" + attFileName);
	}
	
	public static String convertUploadContentImage(String content, String fname, String attFileName) {
		Pattern p = Pattern.compile("(s|S)(r|R)(c|C)[\\s]*=[\\s]*(\"" + Pattern.quote(attFileName) + "\"|'" + Pattern.quote(attFileName) + "')");
		Matcher m = p.matcher(content);
		// Uses the same match as getContentAttach, but the replacement always writes double
		// quotes.
		return m.replaceAll("src=\"" + fname +"_"+ attFileName +"\"");
	}
	
	public static String getAttFileName(String name) {
		if (name == null || name.length() < 4)
			return name;
		// Only a three-letter extension is stripped: "a.jpg" gives "a", but "a.jpeg" stays
		// unchanged.
		char extCh = name.charAt(name.length() - 4);
		if (extCh == '.')
			name = name.substring(0, name.length() - 4);
		return name;
	}
}
