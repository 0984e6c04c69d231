/*
 * Declares parser, which builds a result from an already loaded dom4j Document.
 */
package com.galvovex.enp.dataportal.parse;

import com.galvovex.enp.dataportal.param.ConfigParam;

import org.dom4j.Document;

public interface WebParser {
	public Object parser(Document doc,ConfigParam ConfigParam,String xmlFile) throws Exception;

}
