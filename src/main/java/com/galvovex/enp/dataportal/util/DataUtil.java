/*
 * Reads typed values from a JDBC ResultSet and substitutes the caller's default when a value is
 * SQL NULL or the read throws SQLException. It also builds an XML string from a node's rows in the
 * extrafield table, in display order.
 */
package com.galvovex.enp.dataportal.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 读取查询结果的字段, 字段为空或不存在时取默认值
 */
public class DataUtil {

	public static int getInt(ResultSet rs, String column, int defaultValue) {
		try {
			int value = rs.getInt(column);
			// getInt yields 0 for SQL NULL, so wasNull must be checked right after the read to
			// tell a stored 0 from NULL.
			return rs.wasNull() ? defaultValue : value;
		} catch (SQLException e) {
			return defaultValue;
		}
	}

	public static String getString(ResultSet rs, String column, String defaultValue) {
		try {
			String value = rs.getString(column);
			return value == null ? defaultValue : value;
		} catch (SQLException e) {
			return defaultValue;
		}
	}

	public static Date getDate(ResultSet rs, String column, Date defaultValue) {
		try {
			Timestamp value = rs.getTimestamp(column);
			// The Timestamp's millisecond time becomes a plain java.util.Date, so any nanosecond
			// fraction beyond the millisecond is dropped.
			return value == null ? defaultValue : new Date(value.getTime());
		} catch (SQLException e) {
			return defaultValue;
		}
	}

	/**
	 * 栏目的扩展字段, 每个字段一个稿件中的ExtraField元素(FieldName和Value), 如
	 * &lt;ExtraField&gt;&lt;FieldName&gt;版别&lt;/FieldName&gt;&lt;Value&gt;A&lt;/Value&gt;&lt;/ExtraField&gt;
	 */
	public static String getExtraFieldStr(int nodeid) throws SQLException {
		StringBuilder sb = new StringBuilder();
		Iterator<Object[]> rows = DBUtil.query(
				"select fieldname, fieldvalue from extrafield where nodeid = ? order by displayorder",
				SqlUtil.getSqlParams(Integer.valueOf(nodeid))).iterator();
		while (rows.hasNext()) {
			Object[] row = rows.next();
			Element field = DocumentHelper.createElement("ExtraField");
			field.addElement("FieldName").setText(String.valueOf(row[0]));
			field.addElement("Value").setText(row[1] == null ? "" : row[1].toString());
			// Each row is serialized as its own element and appended, so the result has no single
			// root element, and a node with no rows gives an empty string.
			sb.append(field.asXML());
		}
		return sb.toString();
	}
}
