/*
 * Static helpers for a data portal: null-tolerant closing of JDBC and HTTP resources, logged
 * commit and rollback, plain-text and binary HTTP downloads, query-string and escaped-text
 * decoding, several string splitters, string-to-date conversions, XML output of a result set, and
 * full-text SQL conditions built from user input. The class keeps no per-call state; it shares
 * only a logger, two compiled separator patterns and four entity constants. Several methods build
 * on one another: split trims with rtrim first and feeds the convert2* date parsers, getTextCond
 * splits on OR separators and passes each group to getTextAndCond, and parseFilename and parsePath
 * normalise backslashes with replaceString.
 */
package com.galvovex.enp.dataportal.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppTools {
	/**
	 * Receives warnings from the commit, rollback and auto-commit helpers and printXMLResultSet,
	 * and errors from getGeneratedKey.
	 */
	private static Log log = LogFactory.getLog(AppTools.class);

	/**
	 * Strips leading and trailing slashes; null or empty input is returned as is. For "//a/b/",
	 * the first loop gives "a/b/" and the second gives "a/b".
	 */
	public static String removePathChar(String uri) {
		String ret = uri;
		if (ret == null || ret.length() <= 0) {
			return ret;
		}

		// The length guard leaves a single "/" here, so the trailing loop below turns "/" into "".
		while (ret.startsWith("/") && ret.length() > 1) {
			ret = ret.substring(1);
		}
		while (ret.endsWith("/") && ret.length() > 0) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * 下载链接内容
	 */
	public static String download(String url) {
		// Returns the body decoded as UTF-8, or null for a null URL or any exception during
		// connect or read.
		String strRet = null;
		if (url == null) {
			return strRet;
		}

		BufferedReader reader = null;
		HttpURLConnection httpTarget = null;
		try {
			URL target = new URL(url);
			httpTarget = (HttpURLConnection) target.openConnection();
			httpTarget.setDoInput(true);
			reader = new BufferedReader(new InputStreamReader(httpTarget.getInputStream(), "UTF-8"));
			String line = null;
			StringBuffer strBuffer = new StringBuffer(1024);
			line = reader.readLine();
			while (line != null) {
				// Each line gets "\n" whatever terminator it had, so the result always ends with a
				// newline when the body is not empty.
				strBuffer.append(line + "\n");
				line = reader.readLine();
			}
			strRet = strBuffer.toString();
		} catch (Exception ex) {
			strRet = null;
		} finally {
			// The reader is closed before the connection is disconnected, and both calls accept
			// null if the open step failed.
			closeReader(reader);
			closeHttpConnection(httpTarget);
		}
		return strRet;
	}

	/**
	 * 下载跳转后的真实文件，而不是目录下所有文件
	 */
	public static String downloadFile(String url, String path) {
		// Returns the stored file name on success and "" on an empty URL or any failure; url must
		// be non-null because length() is called on it first.
		String strRet = "";
		String strTemp = "";
		if (url.length() > 0) {
			StringBuffer strFileName = new StringBuffer();
			StringBuffer strPath = new StringBuffer();
			strPath.append(path);
			// The saved name is the fixed prefix followed by the last URL path segment.
			strFileName.append("fromjabbar");
			// For a URL ending in `/a.pdf"`, the segment is `a.pdf"`; the quote check below cuts
			// it to "a.pdf", so the file is named "fromjabbara.pdf".
			strTemp = url.substring(url.lastIndexOf("/") + 1);
			if (strTemp.indexOf("\"") > 0) {// 去除掉多余的字符
				strTemp = strTemp.substring(0, strTemp.indexOf("\""));
			}
			strFileName.append(strTemp);

			DataInputStream urlIn = null;
			HttpURLConnection httpTarget = null;
			// Creates the target directory and any missing parents first, so the FileOutputStream
			// below can create the file.
			new File(strPath.toString()).mkdirs();
			File file = new File(strPath.toString(), strFileName.toString());
			FileOutputStream fileoutputstream = null;
			// A two-byte buffer, so each read copies at most two bytes.
			byte[] fileContent = new byte[2];
			try {
				fileoutputstream = new FileOutputStream(file);
				URL target = new URL(url);
				httpTarget = (HttpURLConnection) target.openConnection();
				httpTarget.setDoInput(true);
				urlIn = new DataInputStream(httpTarget.getInputStream());
				int readCnt = 2;
				// The loop ends when read returns -1 at end of stream; a zero-byte read also stops
				// it, since readCnt > 0 is the condition.
				while (readCnt > 0) {
					try {
						readCnt = urlIn.read(fileContent);
						if (readCnt > 0) {
							fileoutputstream.write(fileContent, 0, readCnt);
						}
					} catch (Exception ex) {
						System.out.println("写入文件过程出错");
						throw ex;
					} finally {
						// Flushes after every read, whether or not that read succeeded, before the
						// error is rethrown to the outer handler.
						fileoutputstream.flush();
					}
				}
				fileoutputstream.close();

				// The name is returned without the directory; callers combine it with path
				// themselves.
				strRet = strFileName.toString();
			} catch (Exception ex) {
				strRet = "";
				ex.printStackTrace();
			} finally {
				try {
					if (fileoutputstream != null)
						fileoutputstream.close();
					if (urlIn != null)
						urlIn.close();
				} catch (IOException e) {
				}
				closeHttpConnection(httpTarget);
			}
		}
		return strRet;
	}

	/**
	 * Null-tolerant and swallows any close error, so it can be called from a finally block without
	 * masking the original exception.
	 */
	public static void closeReader(Reader reader) {
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		} catch (Exception e) {
		}

	}

	public static void closeStatement(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
		}

	}

	public static void closeResultSet(ResultSet result) {
		try {
			if (result != null) {
				result.close();
				result = null;
			}
		} catch (Exception e) {
		}

	}

	public static void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * This and the next two helpers log failures as warnings instead of throwing, so callers get
	 * no signal that the transaction step failed; a null conn is caught and logged the same way.
	 */
	public static void setAutoCommit(Connection conn, boolean bValue) {
		try {
			conn.setAutoCommit(bValue);
		} catch (Exception e) {
			log.warn("", e);
		}
	}

	public static void rollback(Connection conn) {
		try {
			conn.rollback();
		} catch (Exception e) {
			log.warn("", e);
		}
	}

	public static void commit(Connection conn) {
		try {
			conn.commit();
		} catch (Exception e) {
			log.warn("", e);
		}
	}

	/**
	 * Accepts null so it can run in finally blocks after a failed openConnection.
	 */
	public static void closeHttpConnection(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
			conn = null;
		}
	}

	/**
	 * 返回文本中指定name的字符串
	 */
	public static String getParameter(String strQueryString, String strName, boolean IsEncodeing) {
		// Returns null for a null query string or a missing name, otherwise the raw or decoded
		// value.
		if (strQueryString == null) {
			return null;
		}

		String strRet = null;
		String strFind = strName + "=";
		int strlen = strQueryString.length();
		int beginindex = strQueryString.indexOf(strFind);
		char tmp_char;
		// A match at index 0 is taken as is; a later match counts only if it follows '&'. For
		// "xa=1&a=2" and name "a", the first hit at 1 follows 'x', the next search finds index 5
		// after '&', and the result is "2".
		if (beginindex > 0) {
			tmp_char = strQueryString.charAt(beginindex - 1);
			while (tmp_char != '&') // 若存在多个同名参数，取连接符'&'后的那一个
			{
				beginindex = strQueryString.indexOf(strFind, beginindex + strFind.length());
				if (beginindex <= 0)
					break;
				tmp_char = strQueryString.charAt(beginindex - 1);
			}
		}
		// The value runs up to the next '&' or the end of the string, so "a=" at the end yields
		// "".
		if (beginindex > -1) {
			beginindex += strFind.length();
			int endindex = strQueryString.indexOf("&", beginindex);
			if (endindex == -1)
				endindex = strlen;
			strRet = strQueryString.substring(beginindex, endindex);
			if (IsEncodeing)
				strRet = unescapestring(strRet);
		}
		return strRet;
	}

	/**
	 * 解码
	 */
	public static String unescapestring(String strin) {
		// Decodes '+' to a space, %XX to one byte and %uXXXX to the GBK bytes of that UTF-16 unit,
		// then decodes the byte array as GBK. For "a%41+b" the bytes are 'a', 0x41, ' ', 'b',
		// giving "aA b".
		if (strin == null)
			return "";

		int length = strin.length();
		if (length == 0)
			return "";

		int bytelen = 0;
		// Sized to the input length, which is enough: %XX uses three characters for one byte and
		// %uXXXX uses six for at most two bytes.
		byte[] bytes = new byte[length];

		for (int i = 0; i < length; i++) {
			char tempChar = strin.charAt(i);
			if (tempChar == '+')
				bytes[bytelen++] = ' ';
			else if (tempChar == '%') {
				// The hex digits are read by index without a length check, so a '%' too close to
				// the end throws StringIndexOutOfBoundsException.
				i++;
				tempChar = strin.charAt(i);
				if (tempChar != 'u') {
					int tempB1 = Character.digit(tempChar, 16);
					i++;
					tempChar = strin.charAt(i);
					int tempB2 = Character.digit(tempChar, 16);
					bytes[bytelen++] = (byte) (tempB1 * 16 + tempB2);
				} else {
					i++;
					// char a '%u' is yet another encoded char.
					tempChar = strin.charAt(i);
					int tempB1 = Character.digit(tempChar, 16);
					i++;
					tempChar = strin.charAt(i);
					tempB1 = tempB1 * 16 + Character.digit(tempChar, 16);
					i++;
					tempChar = strin.charAt(i);
					tempB1 = tempB1 * 16 + Character.digit(tempChar, 16);
					i++;
					tempChar = strin.charAt(i);
					tempB1 = tempB1 * 16 + Character.digit(tempChar, 16);
					// Four hex digits build one 16-bit value, e.g. %u0041 gives 0x41, the
					// character 'A'.
					tempChar = (char) tempB1;
					byte[] tempbytes = null;
					try {
						tempbytes = String.valueOf(tempChar).getBytes("GBK");
					} catch (UnsupportedEncodingException f) {
						tempbytes = String.valueOf(tempChar).getBytes();
					}
					// Every byte of the GBK encoding is stored: one for ASCII, two for Chinese.
					for (int k = 0; k < tempbytes.length; k++)
						bytes[bytelen++] = tempbytes[k];
				}
			} else {
				// A plain character is stored as its low eight bits.
				bytes[bytelen++] = (byte) tempChar;
			}
		}

		// Escapes shrink the output, so the array is cut to the filled length before decoding.
		if (bytelen < length) {
			byte[] trimValue = new byte[bytelen];
			System.arraycopy(bytes, 0, trimValue, 0, bytelen);
			bytes = trimValue;
		}
		try {
			// Falls back to the platform charset if GBK is unavailable, matching the fallback used
			// for %u sequences.
			return new String(bytes, "GBK");
		} catch (UnsupportedEncodingException ex) {
			return new String(bytes);
		}

	}

	/**
	 * Returns the text between the first opening tag and the first closing tag, or "" if either
	 * tag is missing or an argument is null.
	 */
	public static String getTagValue(String sContent, String sTagName) {
		String sTagValue = "";

		if ((sContent == null) || (sTagName == null))
			return sTagValue;

		String sTemp = "<" + sTagName + ">";
		int nPosBegin = sContent.indexOf(sTemp);
		if (nPosBegin < 0)
			return sTagValue;

		sTemp = "</" + sTagName + ">";
		int nPosEnd = sContent.indexOf(sTemp);
		if (nPosEnd < 0)
			return sTagValue;

		// Skips the "<", the name and the ">": for "<a>x</a>" the start is 0 + 1 + 2 = 3 and the
		// end is 4, giving "x".
		sTagValue = sContent.substring(nPosBegin + sTagName.length() + 2, nPosEnd);

		return sTagValue;
	}

	/**
	 * Returns null for a null or empty text or separator; otherwise the pieces between separators,
	 * with one trailing separator ignored.
	 */
	public static String[] splitStringToArray(String strToSplit, String separator) {
		if ((strToSplit == null) || (strToSplit.length() == 0))
			return null;
		if ((separator == null) || (separator.length() == 0)) {
			return null;
		}
		int count = 0;
		int pos = 0;
		int index = 0;
		int lastIndex = strToSplit.lastIndexOf(separator);
		// Appends the separator so the last piece is also closed by a match: "a,b" with ","
		// becomes "a,b,", matches at 1 and 3, and the result is ["a","b"].
		if (lastIndex + separator.length() < strToSplit.length()) {
			strToSplit = strToSplit + separator;
		}
		// The same condition is used for counting and for filling, so count always equals the
		// number of slots written below.
		while ((pos = strToSplit.indexOf(separator, index)) > 0) {
			count++;
			index = pos + separator.length();
		}
		if (count == 0) {
			return new String[] { strToSplit };
		}
		String[] retStrArray = new String[count];
		index = 0;
		int i = 0;
		while ((pos = strToSplit.indexOf(separator, index)) > 0) {
			retStrArray[i] = strToSplit.substring(index, pos);
			index = pos + separator.length();
			i++;
		}
		return retStrArray;
	}

	/**
	 * Date.toString gives the yyyy-mm-dd form; null becomes "".
	 */
	public static String sqlDate2String(Date dateValue) {
		String sRet;
		if (dateValue == null)
			sRet = "";
		else {
			sRet = dateValue.toString();
		}
		return sRet;
	}

	/**
	 * Date.valueOf accepts only the yyyy-[m]m-[d]d form; anything else throws
	 * IllegalArgumentException and is returned as null.
	 */
	public static Date string2SqlDate(String sDateValue) {
		Date dateRet = null;
		if (sDateValue == null)
			dateRet = null;
		else {
			try {
				dateRet = Date.valueOf(sDateValue);
			} catch (Exception e) {
				dateRet = null;
			}
		}
		return dateRet;
	}

	public static java.util.Date string2Date(String sDateValue) {
		java.util.Date dateRet = null;
		if (sDateValue == null)
			dateRet = null;
		else {
			try {
				dateRet = new java.util.Date(Date.valueOf(sDateValue).getTime());
			} catch (Exception e) {
				dateRet = null;
			}
		}
		return dateRet;
	}

	public static int boolean2Int(boolean bValue) {
		int nRet;
		if (bValue)
			nRet = 1;
		else {
			nRet = 0;
		}
		return nRet;
	}

	public static boolean int2Boolean(int nValue) {
		boolean bRet;
		if (nValue == 0)
			bRet = false;
		else {
			bRet = true;
		}
		return bRet;
	}

	public static String boolean2checkBox(boolean bValue) {
		String sRet;
		if (bValue)
			sRet = "checked";
		else {
			sRet = "";
		}
		return sRet;
	}

	/**
	 * Treats any submitted value, even "", as checked, because browsers send a checkbox field only
	 * when it is ticked.
	 */
	public static boolean checkBox2Boolean(String sValue) {
		boolean bRet;
		if (sValue == null)
			bRet = false;
		else {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Delegates with isMySql set to false.
	 */
	public static int printXMLResultSet(ResultSet dataSet, String dsName, Writer out) throws SQLException {
		return printXMLResultSet(dataSet, dsName, out, false);
	}

	/**
	 * Writes rows from the cursor's current position to its end and returns the row count; an
	 * IOException resets the count to 0 and is logged, while SQLException propagates.
	 */
	public static int printXMLResultSet(ResultSet dataSet, String dsName, Writer out, boolean isMySql)
			throws SQLException {
		int count = 0;
		if ((dataSet == null) || (out == null)) {
			return 0;
		}
		// The wrapper is flushed but not closed, so the caller's Writer stays open after the call.
		BufferedWriter writer = new BufferedWriter(out);

		ResultSetMetaData metaData = dataSet.getMetaData();
		int colNum = metaData.getColumnCount();

		String data = null;
		int type = -1;
		try {
			writer.write("<xml id=\"" + dsName + "\">\n");
			writer.write("<data>\n");
			while (dataSet.next()) {
				count++;
				writer.write("\t\t<row>\n");
				for (int i = 1; i <= colNum; i++) {
					writer.write("\t\t\t<");
					// Element names are the column names in lower case, so the opening and closing
					// tags match.
					writer.write(metaData.getColumnName(i).toLowerCase());
					writer.write(">");
					type = metaData.getColumnType(i);
					// Only VARCHAR and CHAR values are wrapped in CDATA; a null value of any type
					// leaves an empty element.
					if ((type == Types.VARCHAR) || (type == Types.CHAR)) {
						writer.write("<![CDATA[");
					}
					data = dataSet.getString(i);
					if (data != null) {
						writer.write(data);
					}
					if ((type == Types.VARCHAR) || (type == Types.CHAR)) {
						writer.write("]]>");
					}
					writer.write("</");
					writer.write(metaData.getColumnName(i).toLowerCase());
					writer.write(">\n");
				}
				writer.write("\t\t</row>\n");
			}
			writer.write("</data>\n");
			writer.write("</xml>\n");
			writer.flush();
		} catch (IOException ex) {
			count = 0;
			log.warn("", ex);
		}
		return count;
	}

	/**
	 * Returns the previous day, the given day and the next day as "yyyy-M-d" without zero padding;
	 * a null input uses today.
	 */
	public static String[] getDate(String currentDate) {
		String[] retVal = new String[3];

		Calendar calendar = Calendar.getInstance();

		if (currentDate != null) {
			// Expects "yyyy-M-d", optionally followed by a space and a time; the month is read
			// from index 5 up to the last '-'.
			int year = Integer.parseInt(currentDate.substring(0, 4));
			int month = Integer.parseInt(currentDate.substring(5, currentDate.lastIndexOf("-")));

			int day = 1;
			int timepos = currentDate.lastIndexOf(" ");
			if (timepos > 0) {
				day = Integer.parseInt(currentDate.substring(currentDate.lastIndexOf("-") + 1, timepos));
			} else {
				day = Integer.parseInt(currentDate.substring(currentDate.lastIndexOf("-") + 1));
			}

			// Only year, month and day are set; the time of day stays that of the current instant,
			// which the day arithmetic below does not depend on.
			calendar.set(year, month - 1, day);
		}

		retVal[1] = new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-")
				.append(calendar.get(Calendar.MONTH) + 1).append("-").append(calendar.get(Calendar.DAY_OF_MONTH))
				.toString();

		// add rolls over month and year boundaries, so the first day of March gives the last day
		// of February.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		retVal[0] = new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-")
				.append(calendar.get(Calendar.MONTH) + 1).append("-").append(calendar.get(Calendar.DAY_OF_MONTH))
				.toString();

		// Adds two because the calendar was already moved back one day, which lands on the day
		// after the given one.
		calendar.add(Calendar.DAY_OF_MONTH, 2);
		retVal[2] = new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-")
				.append(calendar.get(Calendar.MONTH) + 1).append("-").append(calendar.get(Calendar.DAY_OF_MONTH))
				.toString();

		return retVal;
	}

	/**
	 * Returns the date one month before the given or current date, as "yyyy-M-d" without zero
	 * padding.
	 */
	public static String getMonthago(String currentDate) {
		String retval = null;

		Calendar calendar = Calendar.getInstance();

		if (currentDate != null) {
			int year = Integer.parseInt(currentDate.substring(0, 4));
			int month = Integer.parseInt(currentDate.substring(5, currentDate.lastIndexOf("-")));

			int day = 1;
			int timepos = currentDate.lastIndexOf(" ");
			if (timepos > 0) {
				day = Integer.parseInt(currentDate.substring(currentDate.lastIndexOf("-") + 1, timepos));
			} else {
				day = Integer.parseInt(currentDate.substring(currentDate.lastIndexOf("-") + 1));
			}

			calendar.set(year, month - 1, day);
		}

		// add clamps the day to the target month's length, so the 31st of a month whose previous
		// month has 30 days gives the 30th.
		calendar.add(Calendar.MONTH, -1);

		retval = new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-")
				.append(calendar.get(Calendar.MONTH) + 1).append("-").append(calendar.get(Calendar.DAY_OF_MONTH))
				.toString();

		return retval;
	}

	/**
	 * Offset zero: the given date, or today when none parses.
	 */
	public static String getFormatDate(String currentDate) {
		return getFormatDate(currentDate, 0);
	}

	/**
	 * 根据传入的反年月日得到格式化日期
	 */
	public static String getFormatDate(String currentDate, int nDay) {
		// Starts from today shifted by nDay days, which is the result whenever the input is empty,
		// fails to parse or has year 1900.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, nDay);
		if (currentDate != null && currentDate.length() > 0) {
			try {

				int year = Integer.parseInt(currentDate.substring(0, 4));
				int month = Integer.parseInt(currentDate.substring(5, currentDate.lastIndexOf("-")));
				int day = Integer.parseInt(currentDate.substring(currentDate.lastIndexOf("-") + 1));

				// 如果年份为1900则不设置日期
				if (year != 1900) {
					// set replaces year, month and day, so the nDay offset is not applied to an
					// explicit date; the lenient Calendar rolls values out of range, so month 13
					// moves into the next year.
					calendar.set(year, month - 1, day);
				}
			} catch (Exception ex) {
				// Any parse failure restarts from today plus nDay, discarding partial changes.
				calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, nDay);
			}
		}
		java.util.Date date = calendar.getTime();
		// Unlike getDate, the output is zero-padded yyyy-MM-dd.
		Format format = new SimpleDateFormat("yyyy-MM-dd");
		return (format.format(date));

	}

	/**
	 * Method for escaping various HTML Tag Characters with its equivelent entity
	 * reference
	 * 
	 * @param string
	 *            input string of characters to be formatted, which is null safe
	 * @return output Formatted String with optimized buffer size
	 */
	public static final String escapeForXML(String string) {
		// Replaces the double quote, ampersand and the two angle brackets with entity references
		// and copies every other character unchanged; null stays null and "" is returned as is.
		if (string == null) {
			return null;
		}
		char ch;
		int i = 0;
		char[] input = string.toCharArray();
		int len = input.length;
		if (len == 0) {
			return string;
		}
		// Presizes the buffer to 1.3 times the input length to limit regrowth when entities expand
		// the text.
		StringBuffer out = new StringBuffer((int) (len * 1.3));
		for (; i < len; i++) {
			ch = input[i];
			switch (ch) {
				case '"': {
					out.append(QUOT_ENCODE);
					break;
				}
				case '&': {
					out.append(AMP_ENCODE);
					break;
				}
				case '<': {
					out.append(LT_ENCODE);
					break;
				}
				case '>': {
					out.append(GT_ENCODE);
					break;
				}
				default: {
					out.append(ch);
				}
			}
		}
		return out.toString();
	}

	/**
	 * Entity references used by escapeForXML.
	 */
	private static final String QUOT_ENCODE = "&quot;";
	private static final String AMP_ENCODE = "&amp;";
	private static final String LT_ENCODE = "&lt;";
	private static final String GT_ENCODE = "&gt;";

	/**
	 * Builds a parenthesised list such as "(1,2)" from ["1","2"] and ","; the array needs at least
	 * one element, because index 0 is read unconditionally.
	 */
	public static String concatIDs(String[] nIDs, String concat) {

		StringBuffer sb = new StringBuffer(100);
		sb.append('(').append(nIDs[0]);

		for (int i = 1; i < nIDs.length; i++) {
			sb.append(concat).append(nIDs[i]);
		}
		sb.append(')');
		return sb.toString();
	}

	public static String concatIDs(long[] nIDs, String concat) {

		StringBuffer sb = new StringBuffer(100);
		sb.append('(').append(nIDs[0]);

		for (int i = 1; i < nIDs.length; i++)
			sb.append(concat).append(nIDs[i]);
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Joins only entries that parse as long, without parentheses: ["1","x","3"] with "," gives
	 * "1,3", and an array with no valid entry gives "".
	 */
	public static String concatLongIDs(String[] nIDs, String concat) {

		StringBuffer sb = new StringBuffer(100);
		for (int i = 0; i < nIDs.length; i++) {
			try {
				// Used only as a check; the original string is appended, not the parsed value.
				Long.parseLong(nIDs[i]);
			} catch (NumberFormatException ex) {
				continue;
			}
			if (sb.length() > 0)
				sb.append(concat);
			sb.append(nIDs[i]);
		}
		return sb.toString();
	}

	/**
	 * Joins each element's toString with no numeric check and no parentheses.
	 */
	public static String concatLongIDs(List nIDs, String concat) {

		StringBuffer sb = new StringBuffer(100);
		for (int i = 0; i < nIDs.size(); i++) {
			if (sb.length() > 0)
				sb.append(concat);
			sb.append(nIDs.get(i).toString());
		}
		return sb.toString();
	}

	/**
	 * Replaces every non-overlapping occurrence from left to right, without regular expressions.
	 * For "aaa", "aa" and "b", the first match at 0 is replaced, the search resumes at 2, and the
	 * tail "a" is appended, giving "ba".
	 */
	public static String replaceString(String strSource, String strOld, String strNew) {
		// if it's null
		if (strSource == null)
			return null;

		int length = strSource.length();
		if (length < 1)
			return strSource;

		int offset = 0;
		int index = strSource.indexOf(strOld, offset);
		// if it's not in the string to be found.
		if (index < 0)
			return strSource;

		int oldLength = strOld.length();
		// An empty search string would match at every position, so the source is returned
		// unchanged instead.
		if (oldLength < 1)
			return strSource;

		StringBuffer strBuff = new StringBuffer();
		while (index > -1) {
			// append first part to old part
			strBuff.append(strSource.substring(offset, index));
			offset = index + oldLength;
			strBuff.append(strNew);
			index = strSource.indexOf(strOld, offset);
		}

		if (offset < length)
			strBuff.append(strSource.substring(offset, length));

		return strBuff.toString();
	}

	/**
	 * Remove the right flag of java string
	 * 
	 * 删除源字符串右边flag字符串。 例如，string为“abcZHiaciizh”， flag为“zh”，那么返回结果是“abcZHiaci
	 * 1.如果遇到特殊情况："a" ～ "a"，返回空（""）； 2.
	 * 如果string为null，则返回为null，flag为null或""则返回字符串本身； 3.如果string为""
	 * （空），则返回字符串本身(""，空)
	 * 
	 * @parram string 要做分割的字符串 "abcZHiaciizh"
	 * @parram flag 分割符号 ，即需删除末尾的字符串
	 * 
	 */
	public static final String rtrim(String string, String flag) {
		// Removes repeated copies of flag from the end, case-sensitively: "abczhzh" with "zh"
		// gives "abc", and "a" with "a" gives "".
		int lenSrc = 0;
		int lenFlag = 0;
		String tmpStr = null;
		boolean hasNext = true;

		if (string == null)
			return null;

		if (flag == null || flag.equals(""))
			return string;

		if (string.equals(""))
			return "";

		lenSrc = string.length();
		lenFlag = flag.length();

		// 若源字符串长度小于标志字串长度,返回空串
		if (lenFlag > lenSrc)
			return "";

		// 循环处理string
		while (lenSrc >= lenFlag && hasNext) {
			// 取string最右的字符串和flag比较
			tmpStr = string.substring(lenSrc - lenFlag);

			// Each removal shortens string and lenSrc, and the loop repeats until the tail no
			// longer matches or the string is shorter than flag.
			if (tmpStr.equals(flag)) {
				hasNext = true;

				// 截取string
				string = string.substring(0, lenSrc - lenFlag);
				lenSrc = string.length();
				continue;

			} else {
				hasNext = false;
			}
		}

		return string;
	}

	/**
	 * 分割源字符串，把它按分割符号分割为字符数组。 例如，string为“abc,d,ef,d”,
	 * flag为“,”，那么回结果是["abc","d","ef","d"]。
	 * 
	 * 如果string为 null 返回 null; 如果string为 "" 返回空数组
	 * 
	 * @parram string 要做分割的字符串
	 * @parram flag 分割符号
	 * 
	 * @return 返回处理后的字符数组
	 */
	public static final String[] split(String string, String flag) {

		// Returns null for null, an empty array for "", otherwise the pieces after trailing
		// separators are removed.
		if (string == null)
			return null;

		if (string.equals(""))
			return new String[0];

		// 去掉源字符串右端的分割符号
		string = rtrim(string, flag);

		// 得到分割后数组的大小
		int size = 1;
		// Starts at one because n separators delimit n + 1 pieces; the count is taken with indexOf
		// over the whole flag.
		int i = 0;
		int len = string.length();
		while (i < len && i != -1) {
			i = string.indexOf(flag, i);
			if (i != -1) {
				size++;
				i++;
			}
		}

		String[] resultArray = new String[size];

		// StringTokenizer skips empty tokens, so for "a,,b" the array has size 3 but holds "a",
		// "b" and a null last slot, and the convert2* parsers then fail on the null with
		// NumberFormatException and use their fallbacks.
		StringTokenizer tokenizer = new StringTokenizer(string, flag);
		i = 0;

		while (tokenizer.hasMoreTokens()) {
			resultArray[i] = tokenizer.nextToken();
			i++;
		}

		return resultArray;
	}

	/**
	 * 将一个按flag分隔的年月日字符串转换成该日期的最后时刻，如“1998-2-19 23点59分59秒999毫秒”。
	 * 
	 * @param ymd
	 *            String "yyyymmd"
	 * @param flag
	 *            String
	 * @return Calendar
	 * @see #split
	 */
	public static final Calendar convert2Calendar(String ymd, String flag) {
		// Null or empty input returns the current instant unchanged, without the end-of-day time.
		if (ymd == null || flag == null || "".equals(ymd) || "".equals(flag))
			return Calendar.getInstance(Locale.getDefault());

		String[] dates = split(ymd, flag);

		int year = 1970;
		int month = 1;
		int date = 1;

		// A string that does not split into exactly three parts keeps the fallback fields set
		// above.
		if (dates != null && dates.length == 3) {
			try {
				year = Integer.parseInt(dates[0]);
				month = Integer.parseInt(dates[1]) - 1;
				// Month is checked as the zero-based value, so input months 1 to 12 pass; the day
				// is checked only against 1 to 31, and the lenient Calendar rolls an impossible
				// day into the next month.
				if (month < Calendar.JANUARY || month > Calendar.DECEMBER) {
					throw new Exception();
				}
				date = Integer.parseInt(dates[2]);
				if (date < 1 || date > 31) {
					throw new Exception();
				}
			} catch (Exception ex) {
				year = 1970;
				month = 1;
				date = 1;
			}
		}

		Calendar ret = Calendar.getInstance(Locale.getDefault());
		// Sets the last moment of the day: 'Y-2-19' gives the 19th of February at 23:59:59.999.
		ret.set(year, month, date, 23, 59, 59);
		ret.set(Calendar.MILLISECOND, 999);

		return ret;
	}

	/**
	 * 将一个以“-”分隔的年月日字符串转换成该日期的最后时刻，如“1998-2-19 23点59分59秒999毫秒”。
	 * 
	 * @param ymd
	 *            String "yyyymmdd"
	 * @return Calendar
	 */
	public static final Calendar convert2Calendar(String ymd) {
		// Uses "-" as the separator.
		return convert2Calendar(ymd, "-");
	}

	/**
	 * 生成date
	 */
	public static final java.util.Date convert2Date(String ymd, String flag) {
		// Same date at 23:59:59.999, as a java.util.Date.
		Calendar cal = convert2Calendar(ymd, flag);
		return cal.getTime();
	}

	public static final java.util.Date convert2Date(String ymd) {
		return convert2Date(ymd, "-");
	}

	/**
	 * 将一个格式为 yyyymmdd,hms 形式的字符串转换成该日期的具体时刻，如”1998-2-19 11点49分37秒”。 <br>
	 * 
	 * @param ymd
	 *            String formate date "yyyymmdd"
	 * @param ymdFlag
	 *            String flag of ymd
	 * @param hms
	 *            String "hh,mm,ss"
	 * @param hmsFlag
	 *            String flag of hms
	 * @return Calendar
	 */
	public static final Calendar convert2DateTimeCalendar(String ymd, String ymdFlag, String hms, String hmsFlag) {
		// Starts from the current instant and overwrites only the parts that parse; with a date
		// and no time, the clock time stays current, and milliseconds are always kept from now.
		Calendar now = Calendar.getInstance(Locale.PRC);

		boolean haveYMD = true;
		boolean haveHMS = true;

		if (ymd == null || ymd.length() == 0 || ymdFlag == null || ymdFlag.length() == 0)
			haveYMD = false;

		if (hms == null || hms.length() == 0 || hmsFlag == null || hmsFlag.length() == 0)
			haveHMS = false;

		String[] tmpHMS = null;
		String[] tmpYMD = null;

		if (haveYMD) {
			tmpYMD = split(ymd, ymdFlag);
		}
		// Both null and a wrong part count turn the date part off here, so tmpYMD is never indexed
		// unless it has three entries.
		if (tmpYMD == null || tmpYMD.length != 3)
			haveYMD = false;

		if (haveHMS) {
			tmpHMS = split(hms, hmsFlag);
		}
		if (tmpHMS == null || tmpHMS.length != 3)
			haveHMS = false;

		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;

		if (haveYMD) {
			try {
				year = Integer.parseInt(tmpYMD[0]);
				month = Integer.parseInt(tmpYMD[1]) - 1;
				day = Integer.parseInt(tmpYMD[2]);
			} catch (NumberFormatException ex) {
				haveYMD = false;
			}
		}
		if (haveHMS) {
			try {
				hour = Integer.parseInt(tmpHMS[0]);
				minute = Integer.parseInt(tmpHMS[1]);
				second = Integer.parseInt(tmpHMS[2]);
			} catch (NumberFormatException ex) {
				haveHMS = false;
			}
		}

		// Month was already made zero-based; the day is not range-checked, so the lenient Calendar
		// rolls values out of range.
		if (haveYMD) {
			now.set(Calendar.YEAR, year);
			now.set(Calendar.MONTH, month);
			now.set(Calendar.DATE, day);
		}

		if (haveHMS) {
			now.set(Calendar.HOUR_OF_DAY, hour);
			now.set(Calendar.MINUTE, minute);
			now.set(Calendar.SECOND, second);
		}

		return now;
	}

	/**
	 * 将一个格式为 hh:mm:ss 的时间字符串转换成该日期的具体时刻，如“11:49:37”。 <br>
	 * 
	 * @param hms
	 *            String "hh:mm:ss"
	 * @return Calendar
	 */
	public static final Calendar convert2TimeCalendar(String hms) {
		// Returns null for empty input, a part count other than three, or a non-numeric part.
		if (hms == null || "".equals(hms))
			return null;

		String[] tmp = split(hms, ":");
		if (tmp == null || tmp.length != 3)
			return null;

		int h = 0;
		int m = 0;
		int s = 0;
		try {
			h = Integer.parseInt(tmp[0]);
			m = Integer.parseInt(tmp[1]);
			s = Integer.parseInt(tmp[2]);
		} catch (Exception ex) {
			return null;
		}

		// Uses today's date with the parsed clock time; milliseconds stay those of the current
		// instant.
		Calendar today = Calendar.getInstance();

		Calendar cal = Calendar.getInstance();
		cal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), h, m, s);

		return cal;
	}

	/**
	 * 将一个格式为 hh:mm:ss 的时间字符串转换成今天的该时刻。 <br>
	 * 
	 * @param hms
	 *            String "hh:mm:ss"
	 * @return java.util.Date
	 */
	public static final java.util.Date convert2Time(String hms) {
		Calendar cal = convert2TimeCalendar(hms);
		if (cal == null)
			return null;

		return cal.getTime();
	}

	/*
	 * 将一个格式为"y,m,d,h,m,s"的字符串转换成java.util.Date
	 */
	public static java.util.Date convert2DateTime(String datetime) {
		// Expects six comma-separated numbers with a one-based month, e.g. "Y,2,19,11,49,37"; any
		// missing or non-numeric part yields null.
		if (datetime == null || "".equals(datetime))
			return null;

		String[] tmp = split(datetime, ",");
		if (tmp == null || tmp.length != 6)
			return null;

		int year = 0;
		int month = 0;
		int date = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		try {
			year = Integer.parseInt(tmp[0]);
			month = Integer.parseInt(tmp[1]);
			date = Integer.parseInt(tmp[2]);
			hour = Integer.parseInt(tmp[3]);
			minute = Integer.parseInt(tmp[4]);
			second = Integer.parseInt(tmp[5]);
		} catch (Exception ex) {
			return null;
		}

		Calendar ret = Calendar.getInstance();
		// Month is made zero-based here; milliseconds keep the current instant's value.
		ret.set(year, month - 1, date, hour, minute, second);

		return ret.getTime();
	}

	/**
	 * Runs of '#', ';' or the full-width semicolon separate OR groups.
	 */
	private static Pattern orpattern = Pattern.compile("[#;；]+");

	/**
	 * Runs of ',' or the full-width comma separate AND terms within a group.
	 */
	private static Pattern andpattern = Pattern.compile("[,，]+");

	/**
	 * Builds a full-text condition from search input: OR groups joined with " OR ", each an AND of
	 * CONTAINS(col,'term')>0 tests; returns null when no term remains.
	 */
	public static String getTextCond(String colname, String cond) {
		// Both ideographic and ASCII spaces become commas, so a space means AND.
		cond = cond.replaceAll("　", ",");
		cond = cond.replaceAll(" ", ",");

		if (colname == null || cond == null || colname.length() <= 0 || cond.length() <= 0)
			return null;

		String s = cond;
		// Trims separators from both ends so the OR split below does not produce leading or
		// trailing empty groups.
		while ((s.startsWith("#") || s.startsWith(",") || s.startsWith(";") || s.startsWith("，") || s
				.startsWith("；")))
			s = s.substring(1);
		while ((s.endsWith("#") || s.endsWith(",") || s.endsWith(";") || s.endsWith("，") || s.endsWith("；"))) {
			s = s.substring(0, s.length() - 1);
		}
		if (s.length() <= 0)
			return null;

		String ret = "";

		// A group made only of separators, e.g. the "," in "a#,#b", trims to nothing in
		// getTextAndCond and is skipped.
		String[] conds = orpattern.split(s);
		String tmpcond = null;
		for (int i = 0; i < conds.length; i++) {
			tmpcond = getTextAndCond(colname, conds[i]);
			if (tmpcond == null || tmpcond.length() <= 0)
				continue;

			// No parentheses are added; SQL evaluates AND before OR, so each group still combines
			// as a unit. For the first call in main the result is two CONTAINS tests joined by
			// AND, then OR, then two more joined by AND.
			if (ret.length() > 0) {
				ret = ret + " OR ";
			}
			ret = ret + tmpcond;
		}

		return ret;
	}

	/**
	 * Returns null when the group has no term left after trimming, otherwise its comma-separated
	 * terms as CONTAINS tests joined with " AND ".
	 */
	private static String getTextAndCond(String colname, String cond) {
		if (colname == null || cond == null || colname.length() <= 0 || cond.length() <= 0)
			return null;

		String s = cond;
		while ((s.startsWith("#") || s.startsWith(",") || s.startsWith(";") || s.startsWith("，") || s
				.startsWith("；")))
			s = s.substring(1);
		while ((s.endsWith("#") || s.endsWith(",") || s.endsWith(";") || s.endsWith("，") || s.endsWith("；"))) {
			s = s.substring(0, s.length() - 1);
		}
		if (s.length() <= 0)
			return null;

		String ret = "";

		// Consecutive commas collapse into one separator, and the empty strings left by a leading
		// comma are skipped below.
		String[] conds = andpattern.split(cond);
		for (int i = 0; i < conds.length; i++) {
			if (conds[i].length() <= 0)
				continue;

			// The column name is inserted unquoted, so callers supply it from their own code, not
			// from user input.
			if (ret.length() > 0) {
				ret = ret + " AND ";
			}
			// 单引号转义，避免拼接进SQL字面量时被截断
			ret = ret + "CONTAINS(" + colname + "," + "'" + conds[i].replace("'", "''") + "'" + ")>0";
		}

		return ret;
	}

	/**
	 * Returns the bare file name without directory or last extension: "C:\dir\report.tar.gz" gives
	 * "report.tar"; null and "" are returned as is.
	 */
	public static String parseFilename(String s) {
		if (s == null || s.length() <= 0)
			return s;

		String ret = s;

		// Normalises Windows separators so one lastIndexOf("/") handles both styles.
		ret = replaceString(ret, "\\", "/");

		int index = ret.lastIndexOf("/");
		if (index >= 0)
			ret = ret.substring(index + 1);

		// Only the last extension is removed, and a name starting with '.' becomes "".
		index = ret.lastIndexOf(".");
		if (index >= 0)
			ret = ret.substring(0, index);

		return ret;
	}

	/**
	 * Returns the directory part of a file path, or the path itself with trailing slashes removed
	 * when it has no '.' after index 0: "a\b\c.txt" gives "a/b", "a/b/" gives "a/b", and "c.txt"
	 * gives null.
	 */
	public static String parsePath(String s) {
		if (s == null || s.length() <= 0)
			return s;

		String ret = s;
		ret = replaceString(ret, "\\", "/");

		int index = ret.lastIndexOf(".");
		// The dot test looks at the whole path, so "dir.v1/sub" is treated as a file path and cut
		// to "dir.v1".
		if (index > 0) {
			index = ret.lastIndexOf("/");
			if (index <= 0)
				return null;
			else
				ret = ret.substring(0, index);
		}

		// Removes any number of trailing slashes, so "a//" becomes "a".
		while (ret.endsWith("/")) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * 获取数据库中插入数据后表自增长id的值。
	 * 
	 * @param pstmt
	 *            数据插入对象
	 * @return 自增长id，获取失败时为0
	 * @throws SQLException
	 */
	public static Long getGeneratedKey(PreparedStatement pstmt) throws SQLException {
		// Reads the first column of the first generated-key row; the statement must have been
		// prepared with generated keys requested, and 0 is returned when there is no row or any
		// error, which is logged.
		ResultSet rs = null;
		Long id = 0L;
		try {
			rs = pstmt.getGeneratedKeys();

			// Only one key is read, so a multi-row insert reports just the first id.
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			log.error("获取插入数据后的自增长id值异常", e);
		} finally {
			closeResultSet(rs);
		}
		return id;
	}

	/**
	 * Prints the conditions for two sample inputs; the second adds an ASCII space and an
	 * ideographic space, which both turn into AND separators.
	 */
	public static void main(String[] args) {
		System.out.println(getTextCond("title", "中国,中华;台网，风 "));
		System.out.println(getTextCond("title", "中国,中华;台网，风 香港　澳门"));
	}
}
