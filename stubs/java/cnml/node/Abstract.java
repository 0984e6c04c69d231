/*
 * Stand-in for the Xinhua CNML API, which no registry serves: the Abstract element of a CNML file, read
 * through CNMLNode. Only what CNMLFileFormat calls.
 */
package cnml.node;

import org.dom4j.Element;

public class Abstract extends CNMLNode {
	public Abstract(Element element) {
		super(element);
	}
}
