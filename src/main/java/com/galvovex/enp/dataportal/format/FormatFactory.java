package com.galvovex.enp.dataportal.format;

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
		// Code 3 borrows a format from the pool, and the listed codes build a new instance per
		// call. Any other code gets a clone of the FounderML prototype, and it is the only case
		// that does not call setParameter.
		switch (para.getSourceSys()) {
		case 3:
			xf = para.getPool().borrowFounderFormat();
			xf.setParameter(para);
			break;
		case 5:
			xf = new ChangeFileFormat();
			xf.setParameter(para);
			break;
		case 6:
			xf = new FitFileFormat();
			xf.setParameter(para);
			break;
		case 7:
			xf = new CaiBianFileFormat();
			xf.setParameter(para);
			break;
		case 8:
			xf = new XinHuaGGFormat();
			xf.setParameter(para);
			break;
		case 9:
			xf = new CNMLFileFormat();
			xf.setParameter(para);
			break;
		case 10:
			xf = new TXTFileFormat();
			xf.setParameter(para);
			break;
		case 12:
			xf = new ICTXTFileFormat();
			xf.setParameter(para);
			break;
		case 13:
			xf = new MMSFileFormat();
			xf.setParameter(para);
			break;
		case 14:
			xf = new DynamicFileFormat();
			xf.setParameter(para);
			break;	
		default:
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
		case 6:
		case 7:
			parser = new EPaperParser();
			break;
		case 14:
			parser = new DynamicArticleParser();
			break;					
		default:
			 parser = param.getPool().borrowParser();
		}
		return parser;
	}
	public Storer getStorer(ConfigParam param) {
		Storer storer = null;
		switch (param.getSourceSys()) {
		case 6:
		case 7:
			storer = new EPaperStorer();
			break;	
		case 14:
			storer = new DynamicArticleStorer();
			break;	
		default:
			 storer = param.getPool().borrowStorer();
		}
		return storer;
	}
}
