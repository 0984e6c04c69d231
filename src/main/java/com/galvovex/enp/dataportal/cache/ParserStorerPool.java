/*
 * Pools reusable article parsers, storers and FounderML formats with Apache Commons Pool, keyed by
 * three string constants. createPool makes an instance whose pool is a GenericKeyedObjectPool
 * using another ParserStorerPool as its factory, so makeObject builds each object for its key when
 * the pool needs one. The borrow methods print any failure and return null. The return methods put
 * an object back only if it has the matching concrete type.
 */
package com.galvovex.enp.dataportal.cache;

import com.galvovex.enp.dataportal.format.FounderMLFileFormat;
import com.galvovex.enp.dataportal.format.XmlFormat;
import com.galvovex.enp.dataportal.parse.CommonArticleParser;
import com.galvovex.enp.dataportal.parse.Parser;
import com.galvovex.enp.dataportal.store.ConnonArticleStorer;
import com.galvovex.enp.dataportal.store.Storer;

import java.util.NoSuchElementException;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class ParserStorerPool extends BaseKeyedPoolableObjectFactory {

	public final static String STORER = "storer";

	public final static String PARSER = "parser";

	public final static String FOUNDERFORMAT = "founderML";

	KeyedObjectPool pool = null;

	/**
	 * A null or unrecognized key yields null; each known key gets an object from that class's
	 * prototype or clone method.
	 */
	public Object makeObject(Object key) throws Exception {
		Object obj = null;
		if (key != null) {
			if (STORER.equals(key)) {
				obj = ConnonArticleStorer.getStorerProrotype();
			} else if (PARSER.equals(key)) {
				obj = CommonArticleParser.getClone();
			} else if (FOUNDERFORMAT.equals(key)) {
				obj = FounderMLFileFormat.format.getFounderMLPrototype();
			}
		}
		return obj;
	}

	public CommonArticleParser borrowParser() {
		CommonArticleParser parser = null;
		try {
			// Callers must check for null, since exhaustion and other pool errors are printed and
			// not rethrown.
			parser = (CommonArticleParser) pool.borrowObject(PARSER);
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parser;
	}

	public void returnParser(Parser parser) {
		try {
			// Parsers of any other type are not returned to the pool and no error is reported.
			if (parser instanceof CommonArticleParser)
				pool.returnObject(PARSER, (CommonArticleParser) parser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ConnonArticleStorer borrowStorer() {
		ConnonArticleStorer storer = null;
		try {
			storer = (ConnonArticleStorer) pool.borrowObject(STORER);
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return storer;
	}

	public void returnStorer(Storer storer) {
		try {
			if (storer instanceof ConnonArticleStorer)
				pool.returnObject(STORER, (ConnonArticleStorer) storer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FounderMLFileFormat borrowFounderFormat() {
		FounderMLFileFormat founderFormat = null;

		try {
			founderFormat = (FounderMLFileFormat) pool.borrowObject(FOUNDERFORMAT);
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return founderFormat;
	}

	public void returnFounderFormat(XmlFormat xmlFormat) {
		try {
			if (xmlFormat instanceof FounderMLFileFormat)
				pool.returnObject(FOUNDERFORMAT, (FounderMLFileFormat) xmlFormat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initPool(int maxActive) {
		// The factory is a separate ParserStorerPool whose own pool field stays null; the pool
		// uses it only to create objects.
		pool = new GenericKeyedObjectPool(new ParserStorerPool(), maxActive);
	}

	public static ParserStorerPool createPool() {
		// The default of 8 is doubled by createPool(int), giving a limit of 16 for each key.
		return createPool(8);
	}

	public static ParserStorerPool createPool(int maxActive) {		
		ParserStorerPool pool = new ParserStorerPool();
		// maxActive is doubled before it reaches GenericKeyedObjectPool, where it caps the active
		// objects per key.
		pool.initPool(maxActive * 2);

		 
		return pool;
	}

}
