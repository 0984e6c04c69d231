/*
 * Holds process-wide static state (the collector thread set, the active flag, the pending and
 * in-progress work maps and one shared Timer) alongside small helpers. sendMessage drops a marker
 * file into each configured message directory, and getTableName maps a library id to its table.
 */
package com.galvovex.enp.dataportal;

import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.param.ParamReader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Globals {

	/**
	 * 采集线程列表
	 */
	public static Set threadSet = null;
	
	/**
	 * 服务是否激活标志
	 */
	public static boolean active=false;
	
	/**
	 * 保存待处理单元的散列表 格式为:key-工作单元,value-文件
	 */
	public static java.util.HashMap workfiles=new HashMap();

	/**
	 * 保存工作中的单元的散列表 格式为:key-工作单元,value-文件
	 */
	public static java.util.HashMap workingfiles=new HashMap();

	/**
	 * 全局定时器
	 */
	public static java.util.Timer timer=new java.util.Timer();
	
	/**
	 * 发布标志
	 */
	public static String jabbarcolname="importmark";

	/**
	 * 产品版本信息
	 */
	private static String progVersion="2.0.3";
	public static String getProgVersion(){
		return progVersion;
	}
	
	/**
	 * Takes max before min and returns an int from min to max inclusive. Example: max 5, min 1
	 * scales rand to [1, 6), and the floor gives 1 to 5.
	 */
	public static int getRandom(int max,int min){
		int ramdom=0;
		double rand=Math.random();
		double value=(double)(max-min+1)*rand+min;
		ramdom=(int)Math.floor(value);
		return ramdom;
	}
	
	/**
	 * 在每个配置的消息目录下创建消息文件
	 */
	public static void sendMessage(String me) throws Exception{
		// For every ConfigParam, creates an empty file named by the argument in that message
		// directory, first creating missing parent directories. createNewFile leaves an existing
		// file untouched.
		ParamReader params = ParamReader.getParamReader();
		Iterator its= params.getParams().iterator();
		while(its.hasNext()){
			ConfigParam cf = (ConfigParam)its.next();
				File md = new File(cf.getMessageDir()+File.separator+me);
				if(!md.getParentFile().exists())
					md.getParentFile().mkdirs();
				md.createNewFile();
		}
	}

	/**
	 * 根据id获取表名
	 * @param libid
	 * @return
	 */
	public final static String getTableName(int libid){
		// An id other than the source or release library returns an empty string.
		String table = "";
		if(libid == Constants.SOURCE_LIB_ID){
			table = "sourcelib";
		}else if(libid == Constants.RELEASE_LIB_ID){
			table = "releaselib";
		}
		return table;
		}
}
