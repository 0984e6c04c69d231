/*
 * Holds one column (node) row as public fields. getNodeInfo fills them from the current ResultSet
 * row through DataUtil getters with defaults, then derives isrss and a default download file name
 * from attr and downloadname.
 */
package com.galvovex.enp.dataportal;

import com.galvovex.enp.dataportal.util.DataUtil;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

public class Node {
	/**
	 * An attr of 8 switches the download extension to .wml; an attr of 9 marks the node as RSS.
	 */
	public static final int node_attr_wap = 0x08;
	public static final int node_attr_rss = 0x09;//CNML使用
	public int nodeid;
	public int parentid;
	public int siteid;
	public int rootid;
	public int tplid;
	public int chddeftplid;//子栏目默认模板ID
	public int articletypeid;
	public int attr;
	public int specialnode;
	public int isincom;
	public int pubruleid;
	public int typeid;
	public int isredirect;
	public boolean isrss;//CNML特有属性
	public int priorityPub = 0;	//是否可优先发布
	public String nodename;		//栏目的名称	
	public String preicon;		//栏目图标前部分
	public String posticon;	//栏目图标后部分	
	public String nodesearchname;//检索用栏目名	
	public String picname;		//栏目的图片文件名
	public String logopic;	//栏目的标志图片文件名//CNML使用	
	public String notes;
	public String downloadname;	//栏目的主文件名//发布时的文件名
	public int nodelevel;
	public List extfields;//扩展字段		
	public Date issuedate;//实际发布时间	
	public Date updatetime;//更新时间		
	public int childnum;//子栏目数
	
	public Node(){
	    this.nodeid = 0; 
	    this.parentid=0;
	    this.siteid=0;	
	    this.rootid=0;
		this.childnum=0;		
	}

	/**
	 * Reads the row the caller has already positioned. The defaults are -1 for the template and
	 * publish-rule ids, 1 for the level, 0 for other ints and "" for strings.
	 */
	public void getNodeInfo(ResultSet rs){
		this.nodeid = DataUtil.getInt(rs, "NODEID",0);
		this.parentid=DataUtil.getInt(rs, "PARENTID",0);
		this.siteid = DataUtil.getInt(rs, "SITEID",0);
		this.rootid = DataUtil.getInt(rs, "ROOTID",0);
		this.tplid=DataUtil.getInt(rs, "TPLID",-1);
		this.chddeftplid=DataUtil.getInt(rs, "CHDDEFTPLID",-1);
		this.attr = DataUtil.getInt(rs, "ATTR",0);//栏目特殊属性
		this.isredirect = DataUtil.getInt(rs, "ISREDIRECT",0);
		this.specialnode = DataUtil.getInt(rs, "SPECIALNODE",0);
		this.isincom = DataUtil.getInt(rs, "ISINCOM",0);
		this.pubruleid = DataUtil.getInt(rs, "PUBRULEID",-1);//发布规则ID
		this.typeid = DataUtil.getInt(rs, "TYPEID",0);
		this.issuedate = DataUtil.getDate(rs, "ISSUEDATE",null);
		this.updatetime = DataUtil.getDate(rs, "UPDATETIME",null);
		this.nodename = DataUtil.getString(rs, "NODENAME","");
		this.preicon = DataUtil.getString(rs, "PREICON","");
		this.posticon = DataUtil.getString(rs, "POSTICON","");
		this.notes = DataUtil.getString(rs, "NOTES","");
		this.picname = DataUtil.getString(rs, "PICNAME","");
		this.logopic = DataUtil.getString(rs, "LOGOPIC","");
		this.downloadname = DataUtil.getString(rs, "DOWNLOADNAME","");
		this.nodesearchname = DataUtil.getString(rs, "NODESEARCHNAME","");
		this.nodelevel = DataUtil.getInt(rs, "NODELEVEL",1);
		
		// A name counts as RSS only when ".xml" appears after its first character, since the check
		// is indexOf > 0. The check runs before any default name is filled in.
		this.isrss = (this.attr == Node.node_attr_rss || 
				this.downloadname.indexOf(".xml") > 0);  
		this.priorityPub = DataUtil.getInt(rs, "PRIORITYPUB",0);

		// Example: an empty name with id 12 and attr 8 becomes node_12.wml. A name with no dot,
		// such as "index", becomes index.htm, and a name that already has a dot is kept.
		String extName = ".htm";
		
		if(this.attr == Node.node_attr_wap) extName = ".wml"; //设置WML发布文件扩展名
		
		if(this.downloadname.length() == 0)
			this.downloadname = "node_" + this.nodeid + extName;
		else if(this.downloadname.indexOf('.') == -1)		 
			this.downloadname = this.downloadname + extName;

	}
	
}
