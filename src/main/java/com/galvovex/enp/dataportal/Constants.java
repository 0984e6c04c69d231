/*
 * Holds the numeric codes for source systems, library attributes, import statuses, object and
 * article types, and the library ids, plus default file names and the column-name prefixes that
 * encode a field's data type. getSQLStr uses those prefixes to turn a raw value into an SQL
 * literal.
 */
package com.galvovex.enp.dataportal;

public class Constants {
	public static final String MIME_MAIN_NAME="maindoc.xml";
	
	public static final String MIME_FILE_NAME="enp.mime";
	
	/**
	 * The source system codes skip 11.
	 */
	public static final int SOURCE_SYSTEM_UPLOAD=1;	                    /*信息收集*/
	
	public static final int SOURCE_SYSTEM_TRS=2;						/*TRS*/
	
	public static final int SOURCE_SYSTEM_DN=3;							/*电讯稿*/
	
	public static final int SOURCE_SYSTEM_ADEXP=4;						/*广告发布平台*/
	
	public static final int SOURCE_SYSTEM_CHANGE=5;						/*蜀报*/
	
	public static final int SOURCE_SYSTEM_FIT=6;						/*菲特*/
	
	public static final int SOURCE_SYSTEM_CAIBIAN=7;					/*采编*/
	
	public static final int SOURCE_SYSTEM_XINHUA=8;						/*新华*/
	
	public static final int SOURCE_SYSTEM_CNML=9;						/*新媒体*/
	
	public static final int SOURCE_SYSTEM_TXT=10;						/*文本*/
	
	public static final int SOURCE_SYSTEM_IC=12;						/*IC卡*/
	
	public static final int SOURCE_SYSTEM_MMS=13;						/*短信彩信*/
	
	public static final int SOURCE_SYSTEM_DYNAMIC=14;						/*接口适配中的自动选择门户分类目录时使用*/
	
	/**
	 * General source articles and general release articles share the value 63.
	 */
	public static final int SOURCELIB_ATTR_GENERAL=63;				/*一般稿件*/
	public static final int SOURCELIB_ATTR_PAPER=34;					/*电子报稿件*/
	public static final int SOURCELIB_ATTR_PIC=36;						/*图片稿件*/
	
	public static final int RELEASELIB_ATTR_GENERAL=63;				/*一般发布稿件*/
	
	public static final int SOURCELIB_STATUS_PERSONAL=0;				/*人工登录状态：0*/
	
	public static final int SOURCELIB_STATUS_UPLOAD=5;					/*信息收集工具导入状态：5*/
	
	public static final int SOURCELIB_STATUS_TRS=6;						/*TRS导入状态：6*/
	
	public static final int OBJECTTYPE_ARTICLE=1;						/*文章*/
	
	public static final int OBJECTTYPE_NODE=0;							/*栏目*/
	
	public static final int ENPXML_ARTICLETYPE_GENERAL = 1;			/*标准稿件*/
	
	public static final int ENPXML_ARTICLETYPE_PIC = 2;					/*图片稿件*/
	
	public static final int ENPXML_ARTICLETYPE_PAPER = 3;				/*电子版面稿件*/
	
	public static final int SOURCE_LIB_ID = 1;							/*稿件源库*/
	
	public static final int RELEASE_LIB_ID = 2;							/*内容发布库*/
	
	public static final String SERVER_SEQUENCE = "server.seq";			/*服务器顺序号文件的缺省文件名*/
	
	public static final String PARAMFILE_NAME = "PortalParam.xml";		/*服务程序的参数文件*/
	
	public static final String WEBPARAMFILE_NAME = "WebPortalParam.xml"; /*WEB程序的参数文件*/
	
	public static final String COLTYPE_INT = "F_N_";					/*数据表中字段数据类型为int*/
	
	public static final String COLTYPE_CHAR = "F_C_";					/*数据表中字段数据类型为char*/
	
	public static final String COLTYPE_BLOB = "F_T_";					/*数据表中字段数据类型为CLOB或BLOB*/
	
	public static final String COLTYPE_DATE = "F_D_";					/*数据表中字段数据类型为DATE或TIMESTAMP*/
	
	public static final String COLTYPE_ENUM = "ENUM_";					/*数据表中字段数据类型为枚举或者外键*/
	
	public Constants() {
	}
	
	/**
	 * The first prefix contained anywhere in the field name wins, checked in the order BLOB, DATE,
	 * INT, CHAR. A null value is treated as empty, and single quotes are doubled in every quoted
	 * form.
	 */
	public static String getSQLStr(String fieldname, String value) {
		String sResult = "";
		if (value == null)
			value = "";
		// A BLOB/CLOB column always gets empty_clob(), whatever the value.
		if (fieldname.indexOf(COLTYPE_BLOB) > -1) {
			sResult = "empty_clob()";
		} else if (fieldname.indexOf(COLTYPE_DATE) > -1) {
			sResult = "to_date('" + value.replace("'", "''") + "','yyyy-mm-dd')";
		} else if (fieldname.indexOf(COLTYPE_INT) > -1) {
			// Example: "42" is written as 42, a blank value becomes null, and "4a" becomes '4a'. A
			// numeric value with surrounding spaces is written untrimmed.
			if (isNumericLiteral(value)) {
				sResult = value.trim().length() == 0 ? "null" : value;
			} else {
				sResult = "'" + value.replace("'", "''") + "'";
			}
		} else if (fieldname.indexOf(COLTYPE_CHAR) > -1) {
			sResult = "'" + value.replace("'", "''") + "'";
		} else {
			// Names without a known prefix are quoted the same way as CHAR fields, so "x'y"
			// becomes 'x''y'.
			sResult = "'" + value.replace("'", "''") + "'";
		}
		return sResult;
	}
	
	/**
	 * A blank string counts as numeric, and getSQLStr writes it as null.
	 */
	private static boolean isNumericLiteral(String value) {
		// The pattern accepts an optional sign, digits with an optional point or a leading point,
		// and an optional exponent, so "12", "-3.5", ".5", "1." and "1e10" match and "abc" does
		// not.
		String v = value.trim();
		return v.length() == 0
				|| v.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	}
}
