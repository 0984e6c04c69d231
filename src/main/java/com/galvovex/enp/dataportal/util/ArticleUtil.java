/*
 * Builds and runs the SQL that writes articles to sourcelib and releaselib, and to the related
 * pagelayout, messageinfo and articleassociate tables. COLUMNS drives the insert column list, the
 * placeholder string and the update SET clause, and articleValues produces the matching values in
 * the same order. The insert and update methods therefore only prepend or append their extra
 * values. All methods run on the caller's Connection, and none of them commits or closes it.
 */
package com.galvovex.enp.dataportal.util;

import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Associate;
import com.galvovex.enp.dataportal.param.ConfigParam;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * 稿件在采集库(sourcelib)和发布库(releaselib)中的读写. 稿件的DocID存为importid,
 * 排重标记存为importmark, 稿件日期的当天存为createtime
 */
public class ArticleUtil {

	/**
	 * 两个库共有的列, 与articleValues的值一一对应
	 */
	private static final String[] COLUMNS = { "masterid", "importid", "importmark", "title",
			"introtitle", "subtitle", "abstract", "author", "source", "keyword", "wordcount",
			"piccount", "url", "sourceurl", "createtime", "pubtime", "displayorder",
			"publishstate", "istop" };

	/**
	 * articleid comes first, followed by the 19 COLUMNS, so every insert binds the article ID
	 * before the articleValues array.
	 */
	private static final String INSERT_COLUMNS = "articleid,"
			+ org.apache.commons.lang.StringUtils.join(COLUMNS, ',');

	/**
	 * repeat("?,", 19) plus "?" gives 20 placeholders: one for articleid and one per entry of
	 * COLUMNS.
	 */
	private static final String INSERT_VALUES = org.apache.commons.lang.StringUtils.repeat("?,",
			COLUMNS.length) + "?";

	/**
	 * Joining with "=?," and appending "=?" gives "masterid=?,importid=?,...,istop=?", with 19
	 * placeholders in COLUMNS order.
	 */
	private static final String UPDATE_SET = org.apache.commons.lang.StringUtils.join(COLUMNS, "=?,")
			+ "=?";

	/**
	 * Returns 19 values in COLUMNS order. The manuscript date feeds two columns: createtime is
	 * truncated to midnight as a java.sql.Date, and pubtime keeps the full time as a Timestamp.
	 * For example, a date at 14:30 stores that day at 00:00 in createtime and 14:30 in pubtime.
	 */
	private static Object[] articleValues(long nodeId, Article art) throws Exception {
		Date nsDate = StringUtils.parseDate(art.getNsDate());
		return new Object[] { Long.valueOf(nodeId), art.getDocID(), art.getJabbarMark(),
				art.getTitle(), art.getIntroTitle(), art.getSubTitle(), art.getAbstrt(),
				art.getAuthor(), art.getSource(), art.getKeyword(),
				Integer.valueOf(art.getWordCount()), Integer.valueOf(art.getPicCount()),
				art.getUrl(), art.getSourceUrl(),
				new java.sql.Date(DateUtils.truncate(nsDate, Calendar.DATE).getTime()),
				new Timestamp(nsDate.getTime()), Double.valueOf(art.getDisplayOrder()),
				Integer.valueOf(art.getPublishstate()), Integer.valueOf(art.getIstop()) };
	}

	/**
	 * The result is a new array holding values followed by more, which is how the extra SQL
	 * parameters are placed after the article values.
	 */
	private static Object[] append(Object[] values, Object... more) {
		return ArrayUtils.addAll(values, more);
	}

	/**
	 * 从库的序列(SEQ_SOURCELIB或SEQ_RELEASELIB)取新的稿件ID
	 * 
	 * @param libId
	 *            Constants.SOURCE_LIB_ID或RELEASE_LIB_ID
	 */
	public static long generateArticleId(Connection conn, int libId) {
		// Builds an Oracle-style "SEQ_<table>.nextval from dual" query. getLongFromDatabase logs
		// errors and returns 0 instead of throwing, so a failed lookup yields ID 0.
		return DBUtil.getLongFromDatabase("select SEQ_" + Globals.getTableName(libId)
				+ ".nextval from dual", conn);
	}

	/**
	 * 同一栏目下已有同一DocID的稿件时返回其ID, 否则返回0; DocID为0表示稿件没有ID, 总是新稿件
	 */
	public static int isNewArticle(Connection conn, String docID, long nodeId, int libId)
			throws SQLException {
		return firstInt(conn, "select articleid from " + Globals.getTableName(libId)
				+ " where importid=? and importid<>'0' and masterid=?", docID, Long.valueOf(nodeId));
	}

	/**
	 * 发布库中DocID对应的稿件ID, 没有时为0
	 */
	public static int isNewReleaselibArticle(Connection conn, String docID, int libId)
			throws SQLException {
		return firstInt(conn, "select articleid from " + Globals.getTableName(libId)
				+ " where importid=? and importid<>'0'", docID);
	}

	/**
	 * Reads the first column of the first row, which is null when there are no rows, and converts
	 * it with StringValueUtils.getInt.
	 */
	private static int firstInt(Connection conn, String sql, Object... params) throws SQLException {
		return StringValueUtils.getInt(DBUtil.getFirstObjStringFromList(DBUtil.query(conn, sql, params)));
	}

	/**
	 * 写入采集库, 稿件ID为art.getArticleid()
	 * 
	 * @return 稿件ID
	 */
	public static long insertSourceLib(long nodeId, Article art, int sourceSys, int articleType,
			int versNum, int status, Connection conn, ConfigParam param) throws Exception {
		// Parameters are bound in this order: articleid, the 19 article values, then sourceSys,
		// articleType, versNum and status. isdisplay is the literal 1, so the newly written
		// version is the visible one. art.getArticleid() must already hold the new ID, for example
		// from generateArticleId.
		DBUtil.executeSql(conn, "insert into sourcelib (" + INSERT_COLUMNS
				+ ",sourcesys,articletype,versnum,status,isdisplay) values (" + INSERT_VALUES
				+ ",?,?,?,?,1)", append(new Object[] { Long.valueOf(art.getArticleid()) },
				append(articleValues(nodeId, art), Integer.valueOf(sourceSys),
						Integer.valueOf(articleType), Integer.valueOf(versNum),
						Integer.valueOf(status))));
		return art.getArticleid();
	}

	/**
	 * 写入发布库, 稿件ID为art.getArticleid()
	 * 
	 * @return 稿件ID
	 */
	public static long insertReleaseLib(long nodeId, Article art, Connection conn,
			ConfigParam param) throws Exception {
		// Binds articleid followed by the 19 article values. The returned ID is the one the caller
		// set on art beforehand.
		DBUtil.executeSql(conn, "insert into releaselib (" + INSERT_COLUMNS + ") values ("
				+ INSERT_VALUES + ")", append(new Object[] { Long.valueOf(art.getArticleid()) },
				articleValues(nodeId, art)));
		return art.getArticleid();
	}

	public static void updateSourceLib(long nodeId, Article art, int articleType, int sourceSys,
			Connection conn) throws Exception {
		// Rewrites all 19 shared columns, including masterid and importid, then articletype and
		// sourcesys. The row is selected by the article's existing ID, which is the last
		// parameter.
		DBUtil.executeSql(conn, "update sourcelib set " + UPDATE_SET
				+ ",articletype=?,sourcesys=? where articleid=?", append(articleValues(nodeId, art),
				Integer.valueOf(articleType), Integer.valueOf(sourceSys),
				Long.valueOf(art.getArticleid())));
	}

	public static void updateReleaseLib(long nodeId, Article art, int articleType, Connection conn)
			throws Exception {
		// Only the 19 shared columns are updated, keyed by articleid.
		DBUtil.executeSql(conn, "update releaselib set " + UPDATE_SET + " where articleid=?",
				append(articleValues(nodeId, art), Long.valueOf(art.getArticleid())));
	}

	/**
	 * 删除采集库中该来源系统同一DocID的稿件
	 */
	public static void deleteArticle(Connection conn, Article art, int sourceSys)
			throws SQLException {
		DBUtil.executeSql(conn, "delete from sourcelib where importid=? and sourcesys=?",
				SqlUtil.getSqlParams(art.getDocID(), Integer.valueOf(sourceSys)));
	}

	/**
	 * 删除发布库中的稿件及其栏目关系
	 */
	public static void deleteReleaselibArticle(Connection conn, Article art) throws SQLException {
		// One single-element parameter array is shared by both deletes, since both are keyed only
		// by the article ID.
		Object[] params = SqlUtil.getSqlParams(Long.valueOf(art.getArticleid()));
		DBUtil.executeSql(conn, "delete from pagelayout where articleid=?", params);
		DBUtil.executeSql(conn, "delete from releaselib where articleid=?", params);
	}

	/**
	 * 采集库中同一DocID新版本的版本号: 已有的最大版本号加1
	 */
	public static int getMaxVersNum(Connection conn, Article art, int sourceSys)
			throws SQLException {
		// nvl(max, -1) + 1 gives 0 for the first version; if versions 0 and 1 exist, the result is
		// 2.
		return firstInt(conn, "select nvl(max(versnum),-1)+1 from sourcelib where importid=? and sourcesys=?",
				art.getDocID(), Integer.valueOf(sourceSys));
	}

	/**
	 * 采集库中同一DocID的已有版本改为历史版本, 不再显示
	 */
	public static void updateArticleDisplay(Article art, int sourceSys, Connection conn)
			throws SQLException {
		// Hides every existing row for this DocID and source system. It must run before
		// insertSourceLib writes the new row with isdisplay=1, or the new version would be hidden
		// too.
		DBUtil.executeSql(conn, "update sourcelib set isdisplay=0 where importid=? and sourcesys=?",
				SqlUtil.getSqlParams(art.getDocID(), Integer.valueOf(sourceSys)));
	}

	/**
	 * 按稿件日期生成发布库的排序值, 越新的稿件越靠前
	 */
	public static double createDisplayOrder(Connection conn, Article art) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(StringUtils.parseDate(art.getNsDate()));
		// Negates the value DisplayOrderCreator computes from the manuscript date and article ID;
		// both trailing zero arguments are fixed.
		return -DisplayOrderCreator.createDisplayOrder(calendar, 0, 0, art.getArticleid());
	}

	public static void writeContent(String table, long articleId, String content, Connection conn)
			throws SQLException {
		// An update keyed only by articleid, so the row must already exist before its content can
		// be written.
		DBUtil.writeOracleClobCMS(table, "articleid", String.valueOf(articleId), "content",
				content, conn);
	}

	public static void updatePiccounts(String table, long articleId, int piccount,
			Connection conn) throws SQLException {
		// The table name is concatenated into the SQL, so the caller passes sourcelib or
		// releaselib itself.
		DBUtil.executeSql(conn, "update " + table + " set piccount=? where articleid=?",
				SqlUtil.getSqlParams(Integer.valueOf(piccount), Long.valueOf(articleId)));
	}

	/**
	 * 发布库稿件挂到另一个(关联)栏目下; 已挂在该栏目时违反唯一约束而抛出异常
	 */
	public static void insertPagelayout(long nodeId, String linkTitle, Article art,
			Connection conn) throws SQLException {
		// Copies displayorder and publishstate from the article. The stored title is the link
		// title, not the article title.
		DBUtil.executeSql(conn, "insert into pagelayout (articleid,nodeid,masterid,title,displayorder,publishstate) values (?,?,?,?,?,?)",
				SqlUtil.getSqlParams(Long.valueOf(art.getArticleid()), Long.valueOf(nodeId),
						Long.valueOf(art.getMasterid()), linkTitle,
						Double.valueOf(art.getDisplayOrder()), Integer.valueOf(art.getPublishstate())));
	}

	/**
	 * 写入动态信息(短信)表
	 */
	public static void insertMessageInfo(long nodeId, Article art, int sourceSys,
			Connection conn, String expdate) throws SQLException {
		// messageid reuses the article ID, and expdate is bound as the string the caller passes
		// in.
		DBUtil.executeSql(conn, "insert into messageinfo (messageid,nodeid,title,content,source,piclinks,sourcesys,expdate) values (?,?,?,?,?,?,?,?)",
				SqlUtil.getSqlParams(Long.valueOf(art.getArticleid()), Long.valueOf(nodeId),
						art.getTitle(), art.getContent(), art.getSource(), art.getPiclinks(),
						Integer.valueOf(sourceSys), expdate));
	}

	/**
	 * 写入稿件关联: 稿件(importid)、关联稿件(importid)和顺序
	 * 
	 * @return 写入的行数; 稿件号不是正数的关联无效, 不写入, 返回0
	 */
	public static int insertAssociateImportid(Associate ass, Connection conn) throws SQLException {
		// If either ID is zero or negative, nothing is written and 0 is returned. Otherwise the
		// result is the executeSql row count, 1 for a single inserted row.
		if (ass.getArticleid() <= 0 || ass.getAssid() <= 0) {
			return 0;
		}
		return DBUtil.executeSql(conn, "insert into articleassociate (importid,assimportid,displayorder) values (?,?,?)",
				SqlUtil.getSqlParams(Integer.valueOf(ass.getArticleid()),
						Integer.valueOf(ass.getAssid()), Double.valueOf(ass.getDisplayorder())));
	}
}
