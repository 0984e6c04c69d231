/*
 * Stand-in for the Xinhua CNML API, which no registry serves: one ContentItem of a CNML item; its
 * Type attribute tells text (1) from other media, its Href attribute names the media file. Only what
 * CNMLFileFormat calls.
 */
package cnml.node;

import org.dom4j.Element;

public class ContentItem extends CNMLNode {
	public ContentItem(Element element) {
		super(element);
	}

	/**
	 * @return the Type attribute, 0 when missing or not a number
	 */
	public int getType() {
		try {
			return Integer.parseInt(element.attributeValue("Type").trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public String getHrefAttr() {
		return element.attributeValue("Href");
	}
}
