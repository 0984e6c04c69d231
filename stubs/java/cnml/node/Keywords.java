/*
 * Stand-in for the Xinhua CNML API, which no registry serves: the Keywords element of a CNML file,
 * whose Keyword children hold one keyword each. Only what CNMLFileFormat calls.
 */
package cnml.node;

import java.util.List;

import org.dom4j.Element;

public class Keywords extends CNMLNode {
	public Keywords(Element element) {
		super(element);
	}

	public List getKeywordTextList() {
		return texts("Keyword");
	}
}
