/*
 * Stand-in for the Xinhua CNML API, which no registry serves: the Item element of a CNML file, read
 * through CNMLNode. Only what CNMLFileFormat calls.
 */
package cnml.node;

import org.dom4j.Element;

public class Item extends CNMLNode {
	public Item(Element element) {
		super(element);
	}
}
