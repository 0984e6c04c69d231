/*
 * A Mapping for interface type 2 whose execute always throws NotImpException.
 */
package com.galvovex.enp.dataportal.Mapping;

import com.galvovex.enp.dataportal.exception.DataPortalException;
import com.galvovex.enp.dataportal.exception.NotImpException;
import com.galvovex.enp.dataportal.param.ConfigParam;

public class PaperMapping extends Mapping {
	@Override
	public void execute(String xmlFile,ConfigParam configparam)throws DataPortalException{
		throw new NotImpException("本方法还没有实现");
	}	
}
