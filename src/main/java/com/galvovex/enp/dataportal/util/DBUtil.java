/*
 * Wraps JDBC access. getConnection opens a new connection from config properties. executeSql and
 * query prepare a statement, bind parameters by position through setParams, and close the
 * statement in a finally block. Overloads without a Connection open their own and close it
 * afterwards, while overloads that take one leave it open for the caller. The get…FromDatabase
 * helpers read the first cell of a result, log errors, and return 0 instead of throwing.
 */
package com.galvovex.enp.dataportal.util;

import com.galvovex.enp.util.ConfigManager;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据库访问. 驱动、地址、用户和密码取自config.xml的Database.Driver、Database.URL、
 * Database.User和Database.Password
 */
public class DBUtil {
	private static Log log = LogFactory.getLog(DBUtil.class);

	/**
	 * 连接逐个打开: 打开连接时建表的数据库(H2替身)不会同时建两次
	 */
	public static synchronized Connection getConnection() throws Exception {
		// Loading the configured driver class registers it before DriverManager is asked for a
		// connection.
		Class.forName(ConfigManager.getConfigProperty("Database.Driver"));
		return DriverManager.getConnection(ConfigManager.getConfigProperty("Database.URL"),
				ConfigManager.getConfigProperty("Database.User"),
				ConfigManager.getConfigProperty("Database.Password"));
	}

	public static void closeAll(Connection conn) {
		AppTools.closeConnection(conn);
	}

	public static void closeAll(Statement stmt) {
		AppTools.closeStatement(stmt);
	}

	public static void closeAll(Statement stmt, ResultSet rs) {
		AppTools.closeResultSet(rs);
		AppTools.closeStatement(stmt);
	}

	public static void releaseConnection(Connection conn, Statement stmt, ResultSet rs) {
		closeAll(stmt, rs);
		closeAll(conn);
	}

	/**
	 * 执行一条SQL
	 * 
	 * @return 更新的行数
	 */
	public static int executeSql(Connection conn, String sql) throws SQLException {
		// Passing null params makes setParams bind nothing, so the SQL must contain no
		// placeholders.
		return executeSql(conn, sql, null);
	}

	/**
	 * 按参数执行一条SQL
	 * 
	 * @return 更新的行数
	 */
	public static int executeSql(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			setParams(pstmt, params);
			return pstmt.executeUpdate();
		} finally {
			closeAll(pstmt);
		}
	}

	/**
	 * 用新连接按参数执行一条SQL
	 */
	public static int executeSql(String sql, Object[] params) throws Exception {
		// The connection opened here is closed in the finally block, even when executeSql throws.
		Connection conn = getConnection();
		try {
			return executeSql(conn, sql, params);
		} finally {
			closeAll(conn);
		}
	}

	/**
	 * 按参数查询
	 * 
	 * @return 每行为一个Object[]
	 */
	public static List<Object[]> query(String sql, Object[] params) throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			return query(conn, sql, params);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			// Non-SQL failures from getConnection, such as a missing driver class, are wrapped so
			// that callers only have to handle SQLException.
			throw new SQLException(e);
		} finally {
			closeAll(conn);
		}
	}

	/**
	 * 在给定连接上按参数查询
	 * 
	 * @return 每行为一个Object[]
	 */
	public static List<Object[]> query(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		ResultSet rs = null;
		try {
			setParams(pstmt, params);
			rs = pstmt.executeQuery();
			List<Object[]> rows = new ArrayList<Object[]>();
			// Each row is copied into its own Object[] of column-count size, so the returned list
			// stays usable after the ResultSet is closed.
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		} finally {
			// The ResultSet is closed before its statement.
			closeAll(pstmt, rs);
		}
	}

	/**
	 * @return query结果第一行第一列的字符串, 没有结果时为null
	 */
	public static String getFirstObjStringFromList(List<Object[]> rows) {
		// A null list, an empty list and a null first cell all give null; any other first cell
		// gives its toString.
		if (rows == null || rows.isEmpty() || rows.get(0)[0] == null) {
			return null;
		}
		return rows.get(0)[0].toString();
	}

	/**
	 * @return 查询结果第一行第一列的数值, 没有结果或出错时为0
	 */
	public static long getLongFromDatabase(String sql, Connection conn) {
		Number value = getNumber(sql, conn);
		// No row, a null first cell or a logged error all give null here, which becomes 0.
		return value == null ? 0 : value.longValue();
	}

	public static long getLongFromDatabase(String sql) {
		Number value = getNumber(sql);
		return value == null ? 0 : value.longValue();
	}

	public static int getIntFromDatabase(String sql) {
		Number value = getNumber(sql);
		return value == null ? 0 : value.intValue();
	}

	public static double getDoubleFromDatabase(String sql) {
		Number value = getNumber(sql);
		return value == null ? 0 : value.doubleValue();
	}

	private static Number getNumber(String sql) {
		Connection conn = null;
		try {
			conn = getConnection();
			return getNumber(sql, conn);
		} catch (Exception e) {
			log.error(sql, e);
			return null;
		} finally {
			closeAll(conn);
		}
	}

	private static Number getNumber(String sql, Connection conn) {
		try {
			List<Object[]> rows = query(conn, sql, null);
			// The first cell is cast to Number. A SQLException is logged together with the SQL and
			// turned into null, which the public helpers then map to 0.
			return rows.isEmpty() ? null : (Number) rows.get(0)[0];
		} catch (SQLException e) {
			log.error(sql, e);
			return null;
		}
	}

	/**
	 * 写入大文本字段(CLOB). 多列主键以逗号分隔列名和值, 如"PaperID,PageId"和"1,2"
	 */
	public static void writeOracleClobCMS(String table, String keyColumns, String keyValues,
			String clobColumn, String content, Connection conn) throws SQLException {
		String[] keys = keyColumns.split(",");
		String[] values = keyValues.split(",");
		// With keyColumns "PaperID,PageId" the WHERE clause becomes "PaperID=? and PageId=?". The
		// key values are split on commas in the same order and bound from index 2, after the CLOB
		// at index 1.
		String where = org.apache.commons.lang.StringUtils.join(keys, "=? and ") + "=?";
		PreparedStatement pstmt = conn.prepareStatement("update " + table + " set " + clobColumn
				+ "=? where " + where);
		try {
			// The text is passed as a character stream with its length, so the driver reads it in
			// as the CLOB value rather than as an inline string.
			pstmt.setCharacterStream(1, new StringReader(content), content.length());
			for (int i = 0; i < values.length; i++) {
				pstmt.setString(i + 2, values[i]);
			}
			pstmt.executeUpdate();
		} finally {
			closeAll(pstmt);
		}
	}

	private static void setParams(PreparedStatement pstmt, Object[] params) throws SQLException {
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameter indexes start at 1. setObject leaves the choice of SQL type to
				// the driver, based on each value's Java class.
				pstmt.setObject(i + 1, params[i]);
			}
		}
	}
}
