/*
 * Base for converters that rewrite an XML file according to a configuration. It also holds the
 * jtype and jstat codes read from mapping-file attributes, and the interface-type codes that
 * MappingFactory switches on.
 */
package com.galvovex.enp.dataportal.Mapping;

import com.galvovex.enp.dataportal.exception.DataPortalException;
import com.galvovex.enp.dataportal.param.ConfigParam;

public abstract class Mapping {

	public final static int JTYPE_NORMAL = 1;
	public final static int JTYPE_XML = 2;
	
	public final static int JSTAT_ONE = 1;//不循环
	public final static int JSTAT_MANY = 2;//循环
	public final static int JSTAT_NULL = 3;
	
	//接口类型
	public final static int 普通稿件 = 1;
	public final static int 电子报稿件 = 2;
	/**
	 * 
	 * @param destXmlFile 待转换的XML文件
	 * @param config 配置参数
	 */
	public abstract void execute(String destXmlFile,ConfigParam config)throws DataPortalException;
	
}
