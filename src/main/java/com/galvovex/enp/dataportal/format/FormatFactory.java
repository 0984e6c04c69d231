/*
 * Picks the converter, parser and storer for the source system in a ConfigParam, from one lazily
 * created shared instance. getFormat takes a pooled format for the DN system, builds a new one for
 * each other named system, and binds either to the ConfigParam with setParameter; unmatched
 * systems get a clone of the FounderMLFileFormat prototype. getParser and getStorer build
 * dedicated objects for the FIT, CAIBIAN and DYNAMIC systems and borrow from the pool otherwise.
 */
package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.parse.DynamicArticleParser;
import com.galvovex.enp.dataportal.parse.EPaperParser;
import com.galvovex.enp.dataportal.parse.Parser;
import com.galvovex.enp.dataportal.store.DynamicArticleStorer;
import com.galvovex.enp.dataportal.store.EPaperStorer;
import com.galvovex.enp.dataportal.store.Storer;

/**
 * XML format factory
 * 
 */
public class FormatFactory {

	private static FormatFactory instance = null;

	/**
	 * get instance
	 * 
	 * @return
	 */
	public static FormatFactory getInstance() {
		// Later calls return the first instance created here.
		if (instance == null)
			instance = new FormatFactory();
		return instance;
	}

	/**
	 * private constructor
	 * 
	 */
	private FormatFactory() {

	}

	/**
	 * get specified format instance by source system
	 * 
	 * @param para
	 */
	public XmlFormat getFormat(ConfigParam para) {

		XmlFormat xf = null;
		switch (para.getSourceSys()) {
		case Constants.SOURCE_SYSTEM_DN:
			// setParameter runs on each borrow, binding the pooled format to this para.
			xf = para.getPool().borrowFounderFormat();
			xf.setParameter(para);
			break;
		case Constants.SOURCE_SYSTEM_CHANGE:
			xf = new ChangeFileFormat();
			xf.setParameter(para);
			break;
		case Constants.SOURCE_SYSTEM_FIT:
			xf = new FitFileFormat();
			xf.setParameter(para);
			break;
		case Constants.SOURCE_SYSTEM_CAIBIAN:
			xf = new CaiBianFileFormat();
			xf.setParameter(para);
			break;
		case Constants.SOURCE_SYSTEM_XINHUA:
			xf = new XinHuaGGFormat();
			xf.setParameter(para);
			break;
		case Constants.SOURCE_SYSTEM_CNML:
			xf = new CNMLFileFormat();
			xf.setParameter(para);
			break;
		case Constants.SOURCE_SYSTEM_TXT:
			xf = new TXTFileFormat();
			xf.setParameter(para);
			break;
		case Constants.SOURCE_SYSTEM_IC:
			xf = new ICTXTFileFormat();
			xf.setParameter(para);
			break;
		case Constants.SOURCE_SYSTEM_MMS:
			xf = new MMSFileFormat();
			xf.setParameter(para);
			break;
		case Constants.SOURCE_SYSTEM_DYNAMIC:
			xf = new DynamicFileFormat();
			xf.setParameter(para);
			break;	
		default:
			// Unlike the other branches, setParameter is not called on this clone here.
			xf = FounderMLFileFormat.format.getFounderMLPrototype();
		}

		return xf;
	}
	/**
	 * The e-paper systems 6 and 7 and code 14 get a dedicated parser. Every other code borrows one
	 * from the pool, and getStorer follows the same split.
	 */
	public Parser getParser(ConfigParam param) {
		Parser parser = null;
		switch (param.getSourceSys()) {
		case Constants.SOURCE_SYSTEM_FIT:
		case Constants.SOURCE_SYSTEM_CAIBIAN:
			parser = new EPaperParser();
			break;
		case Constants.SOURCE_SYSTEM_DYNAMIC:
			parser = new DynamicArticleParser();
			break;					
		default:
			 parser = param.getPool().borrowParser();
		}
		return parser;
	}
	/**
	 * Uses the same split as getParser, so a FIT or CAIBIAN source gets an EPaperParser paired
	 * with an EPaperStorer.
	 */
	public Storer getStorer(ConfigParam param) {
		Storer storer = null;
		switch (param.getSourceSys()) {
		case Constants.SOURCE_SYSTEM_FIT:
		case Constants.SOURCE_SYSTEM_CAIBIAN:
			storer = new EPaperStorer();
			break;	
		case Constants.SOURCE_SYSTEM_DYNAMIC:
			storer = new DynamicArticleStorer();
			break;	
		default:
			 storer = param.getPool().borrowStorer();
		}
		return storer;
	}
}
