/*
 * Stand-in for the Xinhua CNML API, which no registry serves: reads a CNML news file with dom4j.
 * Only what CNMLFileFormat calls.
 */
package cnml.apifactory;

import cnml.apiengine.baseException.CNMLException;
import cnml.node.CNML;

import java.io.File;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class CNMLAPI {
	/**
	 * @throws CNMLException
	 *             the file is missing or is not well-formed XML
	 */
	public CNML parse(File file) throws CNMLException {
		try {
			return new CNML(new SAXReader().read(file).getRootElement());
		} catch (DocumentException e) {
			throw new CNMLException("can't read CNML file " + file, e);
		}
	}
}
