/*
 * Stand-in for the Xinhua CNML API, which no registry serves: the DataContent element of a CNML file, read
 * through CNMLNode. Only what CNMLFileFormat calls.
 */
package cnml.node;

import org.dom4j.Element;

public class DataContent extends CNMLNode {
	public DataContent(Element element) {
		super(element);
	}
}
