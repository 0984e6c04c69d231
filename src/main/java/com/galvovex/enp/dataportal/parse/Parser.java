/*
 * Declares parse, which turns an XML file and configuration into a result.
 */
package com.galvovex.enp.dataportal.parse;

import com.galvovex.enp.dataportal.param.ConfigParam;

public interface Parser {
	public Object parse(String xmlFile,ConfigParam param,String dateStr) throws Exception;
	
}
