/*
 * Stand-in for the Xinhua CNML API, which no registry serves: the WordCount element of a CNML file, read
 * through CNMLNode. Only what CNMLFileFormat calls.
 */
package cnml.node;

import org.dom4j.Element;

public class WordCount extends CNMLNode {
	public WordCount(Element element) {
		super(element);
	}
}
