/*
 * Stand-in for the Xinhua CNML API, which no registry serves: the CNML element of a CNML file, read
 * through CNMLNode. Only what CNMLFileFormat calls.
 */
package cnml.node;

import org.dom4j.Element;

public class CNML extends CNMLNode {
	public CNML(Element element) {
		super(element);
	}
}
