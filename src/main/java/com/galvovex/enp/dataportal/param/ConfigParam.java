/*
 * Holds the settings of one import task as plain fields with getters and setters, plus a small map
 * from paper keys to names. ParamReader builds one instance per Task element of its task file and
 * collects them in a set. WebConfigParam extends this class and fills a single instance from its
 * own file. Several fields start with non-zero defaults, which each reader either keeps or
 * overwrites. Nothing here checks ranges or whether values agree with one another, and the pool
 * reference is stored and returned exactly as given.
 */
package com.galvovex.enp.dataportal.param;

import com.galvovex.enp.dataportal.cache.ParserStorerPool;

import java.util.HashMap;

/**
 * 配置信息存储类
 */
public class ConfigParam {
	/**
	 * ParamReader tests whether this starts with 1.6 to choose between one derived work directory
	 * and separately listed directories.
	 */
	private String version; // 版本号
	/**
	 * Both readers fill this from the type attribute of a Mapping element; without a Mapping
	 * element it stays 0, the first case listed.
	 */
	private int mappingtype; // 0：非内部元数据到内部元数据映射；1：内部元数据映射为内
								// 部元数据；2：除内部为字符串的字段值不变
	private String taskid;
	private String att;
	private String webfilepath;
	private String mappingurl;
	private String mappingEncode;
	private String allowIPs; // 远程访问导入服务时允许的访问IP地址
	private String workDir; // 转化后可供导入的文件所放目录
	private String tempDir; // 临时文件夹,SCMS-ENP解析出来的XML
	/**
	 * ParamReader passes 1 as the fallback argument when reading Internal; WebConfigParam parses
	 * it with Integer.parseInt and has no fallback.
	 */
	private int internal; // 工作目录监测间隔
	private String beginTime; // 导入开始时间
	private String endTime; // 导入结束时间
	private String backupDir; // 导入后备份文件夹
	private String messageDir; // SCMSOutput.TXT存放的文件夹
	private String CMSDataDir;// 稿件数据message.xml 所在文件夹；
	private String unzipdir;
	private int siteID; // Web站点的所属站点ID
	private int workDelay; //工作目录移动
	/**
	 * ParamReader does not set this, so it stays 0 there; WebConfigParam reads it from the NodeID
	 * element.
	 */
	private long nodeID; // 栏目ID
	private int impThreadNum; // 导入线程数
	private String failDir; // 导入错误文件保存目录
	private int failInternal; // 导入错误文件轮询时间
	/**
	 * ParamReader falls back to Constants.SOURCE_SYSTEM_DN here, while WebConfigParam requires
	 * SourceSys and parses it.
	 */
	private int sourceSys; // 源数据库,0:DPS,1:Excbase,2:Other,3:外部,4,Oracle
	private String paperName; //Excbase源的报纸缩写
	private int project;

	/**
	 * ParamReader overwrites this default with the trimmed text of the code element, so a task
	 * without that element ends up with an empty string rather than utf-8; WebConfigParam never
	 * sets it and keeps utf-8.
	 */
	private String code = "utf-8"; //导入文件基本编码，不同编码导入的文件，会出现乱码的现象。

	private String publishState;
	/**
	 * WebConfigParam keeps "1" when Expdate is absent, while ParamReader replaces it with the
	 * empty string.
	 */
	private String expdate = "1"; //导入文档默认有效
	private String xmlEncoding;

	/**
	 * Both readers change this only when an IsReserveWorkDirFiles element exists, so otherwise
	 * false is kept.
	 */
	private boolean isReserveWorkDirFiles = false; //保留工作目录文件，例如SCMS方式导入，是否在目录下保留SCMSOutput.TXT文件，便于以后比较

	private String retuWeb; //是否返回web
	//PaperNames 配置通用源与数据库源报纸英文名称中间映射
	private HashMap papernames = new HashMap();
	private int hasJabbarmark = 0; //是否启用夹带标示，0，否，1，根据夹带器标示数据，2，根据不同频道配置进行优化
	private int hasSensitive = 0; //0,关闭，1，开启，其他认为关闭
	/**
	 * ParamReader also uses 2 as its fallback when reading TargetLib, so the field default and the
	 * reader default match.
	 */
	private int targetlib = 2; //文件导入编辑源0，不生效源1,编辑新生效源2
	private String logOutputDir = null; //日志输出目录
	private int statInernal = 0; //度量间隔
	private int isIntegral = 0; //是否是完整包（1：完整包，2:完整包一稿只发送一次）

	private int logStyle = 0; //日志方式 ,1为twaver方式
	
	private int CNMLcheckFlag=0; //cnml校验标志，0为不校验,1为校验

	/**
	 * ParamReader's fallback for autoCreateNode is also 1.
	 */
	private int autoCreateNode = 1; //是否自动创建栏目

	// 源数据库-目标库配置
	private int SourceLibTargetType = 1; //1为类型1，只包含库标识不为源库，但是目标库类型为3/5/6，也直接中间包形式处理 2为类型2，只处理库类型为2和4（中间库与编辑库）
	private int moveAtt = 1; //文件入编辑源，稿件的附件处理方式（1,拷贝附件到附件服务器目录，其余关掉）

	/**
	 * Neither reader sets this, so it stays null until setPool is called.
	 */
	private ParserStorerPool pool = null;

	public int getStatInernal() {
		return statInernal;
	}

	public void setStatInernal(int statInernal) {
		this.statInernal = statInernal;
	}

	public int getIsIntegral() {
		return isIntegral;
	}

	public void setIsIntegral(int isIntegral) {
		this.isIntegral = isIntegral;
	}

	public String getLogOutputDir() {
		return logOutputDir;
	}

	public void setLogOutputDir(String logOutputDir) {
		this.logOutputDir = logOutputDir;
	}

	//PaperNames 配置通用源与数据库源报纸英文名称中间映射
	public String getPapernames(String paper) {
		// A key that was never stored gives the empty string instead of null. For example, with
		// only "a"->"b" stored, getPapernames("x") returns "" and getPapernames("a") returns "b".
		Object o = papernames.get(paper);
		//返回为空说明程序出问题了
		return o == null ? "" : (String) o;
	}

	//用配置文件中的Pn-PN对进行填充
	public void setPapernames(String paper, String name) {
		// A pair with a null key or a null name is dropped without notice, and storing the same
		// key again replaces the earlier name.
		if (paper != null && name != null) {
			papernames.put(paper, name);
		}
	}

	//存在队列缓存中时，如何处理与web的关系
	public String getRetuWeb() {
		return retuWeb;
	}

	public void setRetuWeb(String retuWeb) {
		this.retuWeb = retuWeb;
	}

	public String getAllowIPs() {
		return allowIPs;
	}

	public String getBackupDir() {
		return backupDir;
	}

	public String getMessageDir() {
		return messageDir;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public int getInternal() {
		return internal;
	}

	public String getTempDir() {
		return tempDir;
	}

	public String getWorkDir() {
		return workDir;
	}

	public void setAllowIPs(String allowIPs) {
		this.allowIPs = allowIPs;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

	public void setMessageDir(String messageDir) {
		this.messageDir = messageDir;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setInternal(int internal) {
		this.internal = internal;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	public void setWorkDir(String workDir) {
		this.workDir = workDir;
	}

	public int getImpThreadNum() {
		return impThreadNum;
	}

	public void setImpThreadNum(int impThreadNum) {
		this.impThreadNum = impThreadNum;
	}

	public int getSiteID() {
		return siteID;
	}

	public void setSiteID(int siteID) {
		this.siteID = siteID;
	}

	public String getFailDir() {
		return failDir;
	}

	public void setFailDir(String failDir) {
		this.failDir = failDir;
	}

	public int getFailInternal() {
		return failInternal;
	}

	public void setFailInternal(int failInternal) {
		this.failInternal = failInternal;
	}

	public int getSourceSys() {
		return sourceSys;
	}

	public void setSourceSys(int sourceSys) {
		this.sourceSys = sourceSys;
	}

	public long getNodeID() {
		return nodeID;
	}

	public void setNodeID(long nodeID) {
		this.nodeID = nodeID;
	}

	public String getPaperName() {
		return paperName;
	}

	public void setPaperName(String paperName) {
		this.paperName = paperName;
	}

	public String getPublishState() {
		return publishState;
	}

	public String getExpdate() {
		return expdate;
	}

	public String getXmlEncoding() {
		return xmlEncoding;
	}

	public boolean getIsReserveWorkDirFiles() {
		return isReserveWorkDirFiles;
	}

	public void setPublishState(String publishState) {
		this.publishState = publishState;
	}

	public void setExpdate(String expdate) {
		this.expdate = expdate;
	}

	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	public void setIsReserveWorkDirFiles(boolean isReserveWorkDirFiles) {
		this.isReserveWorkDirFiles = isReserveWorkDirFiles;
	}

	public String getUnzipdir() {
		return unzipdir;
	}

	public void setUnzipdir(String unzipdir) {
		this.unzipdir = unzipdir;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getMappingtype() {
		return mappingtype;
	}

	public void setMappingtype(int mappingtype) {
		this.mappingtype = mappingtype;
	}

	public String getMappingurl() {
		return mappingurl;
	}

	public void setMappingurl(String mappingurl) {
		this.mappingurl = mappingurl;
	}

	public String getMappingEncode() {
		return mappingEncode;
	}

	public void setMappingEncode(String mappingEncode) {
		this.mappingEncode = mappingEncode;
	}

	public String getAtt() {
		return att;
	}

	public void setAtt(String att) {
		this.att = att;
	}

	public String getWebfilepath() {
		return webfilepath;
	}

	public void setWebfilepath(String webfilepath) {
		this.webfilepath = webfilepath;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getHasJabbarmark() {
		return hasJabbarmark;
	}

	public void setHasJabbarmark(int hasJabbarmark) {
		this.hasJabbarmark = hasJabbarmark;
	}

	public int getTargetlib() {
		return targetlib;
	}

	public void setTargetlib(int targetlib) {
		this.targetlib = targetlib;
	}

	public String getCMSDataDir() {
		return CMSDataDir;
	}

	/**
	 * Assigns the capitalized CMSDataDir field directly because the parameter has a different
	 * name; setCNMLcheckFlag and setSourceLibTargetType do the same.
	 */
	public void setCMSDataDir(String dataDir) {
		CMSDataDir = dataDir;
	}

	public int getWorkDelay() {
		return workDelay;
	}

	public void setWorkDelay(int workDelay) {
		this.workDelay = workDelay;
	}

	public int getLogStyle() {
		return logStyle;
	}

	public void setLogStyle(int logStyle) {
		this.logStyle = logStyle;
	}

	public int getCNMLcheckFlag() {
		return CNMLcheckFlag;
	}

	public void setCNMLcheckFlag(int lcheckFlag) {
		CNMLcheckFlag = lcheckFlag;
	}

	public int getHasSensitive() {
		return hasSensitive;
	}

	public void setHasSensitive(int hasSensitive) {
		this.hasSensitive = hasSensitive;
	}

	public String getTaskid() {
		return taskid;
	}

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}

	public int getAutoCreateNode() {
		return autoCreateNode;
	}

	public void setAutoCreateNode(int autoCreateNode) {
		this.autoCreateNode = autoCreateNode;
	}

	public int getSourceLibTargetType() {
		return SourceLibTargetType;
	}

	public void setSourceLibTargetType(int sourceLibTargetType) {
		SourceLibTargetType = sourceLibTargetType;
	}

	public int getMoveAtt() {
		return moveAtt;
	}

	public void setMoveAtt(int moveAtt) {
		this.moveAtt = moveAtt;
	}

	public int getProject() {
		return this.project;
	}

	public void setProject(int project) {
		this.project = project;
	}

	public ParserStorerPool getPool() {
		return pool;
	}

	public void setPool(ParserStorerPool pool) {
		this.pool = pool;
	}

}
