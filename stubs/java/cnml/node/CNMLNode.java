/*
 * Stand-in for the Xinhua CNML API, which no registry serves: one element of a CNML file. Each getter
 * answers the child element it names (getX() or getX(i), the i-th X), or null when there is none;
 * the element types that CNMLFileFormat never names are all served by this class. Only the members
 * CNMLFileFormat calls.
 */
package cnml.node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class CNMLNode {
	protected final Element element;

	public CNMLNode(Element element) {
		this.element = element;
	}

	protected Element child(String name, int index) {
		List children = element.elements(name);
		return index < children.size() ? (Element) children.get(index) : null;
	}

	private CNMLNode node(String name, int index) {
		Element child = child(name, index);
		return child == null ? null : new CNMLNode(child);
	}

	protected List<String> texts(String name) {
		List<String> texts = new ArrayList<String>();
		for (Iterator it = element.elements(name).iterator(); it.hasNext();) {
			texts.add(((Element) it.next()).getText());
		}
		return texts;
	}

	public String getText() {
		return element.getText();
	}

	public CNMLNode getEnvelop() {
		return node("Envelop", 0);
	}

	public CNMLNode getTransferTime() {
		return node("TransferTime", 0);
	}

	public CNMLNode getSentFrom() {
		return node("SentFrom", 0);
	}

	public CNMLNode getSentTo() {
		return node("SentTo", 0);
	}

	public CNMLNode getGroupRecipient(int index) {
		return node("GroupRecipient", index);
	}

	public CNMLNode getSingleRecipient(int index) {
		return node("SingleRecipient", index);
	}

	public CNMLNode getRecipientInfo(int index) {
		return node("RecipientInfo", index);
	}

	public CNMLNode getRecipient() {
		return node("Recipient", 0);
	}

	public CNMLNode getNameTopic(int index) {
		return node("NameTopic", index);
	}

	public CNMLNode getName(int index) {
		return node("Name", index);
	}

	public String getFullNameText(int index) {
		Element child = child("FullName", index);
		return child == null ? null : child.getText();
	}

	public CNMLNode getMetaInfo() {
		return node("MetaInfo", 0);
	}

	public CNMLNode getAdministrationMetaGroup() {
		return node("AdministrationMetaGroup", 0);
	}

	public CNMLNode getId() {
		return node("Id", 0);
	}

	public CNMLNode getDateId() {
		return node("DateId", 0);
	}

	public CNMLNode getDescriptionMetaGroup() {
		return node("DescriptionMetaGroup", 0);
	}

	public CNMLNode getCharacteristicMetaGroup() {
		return node("CharacteristicMetaGroup", 0);
	}

	public CNMLNode getCreators() {
		return node("Creators", 0);
	}

	public CNMLNode getCreator(int index) {
		return node("Creator", index);
	}

	public CNMLNode getTitles() {
		return node("Titles", 0);
	}

	public CNMLNode getHeadLine(int index) {
		return node("HeadLine", index);
	}

	public Abstract getAbstract(int index) {
		Element child = child("Abstract", index);
		return child == null ? null : new Abstract(child);
	}

	public WordCount getWordCount() {
		Element child = child("WordCount", 0);
		return child == null ? null : new WordCount(child);
	}

	public Keywords getKeywords() {
		Element child = child("Keywords", 0);
		return child == null ? null : new Keywords(child);
	}

	public CNMLNode getItems() {
		return node("Items", 0);
	}

	public Item getItem(int index) {
		Element child = child("Item", index);
		return child == null ? null : new Item(child);
	}

	public CNMLNode getContents() {
		return node("Contents", 0);
	}

	public ContentItem getContentItem(int index) {
		Element child = child("ContentItem", index);
		return child == null ? null : new ContentItem(child);
	}

	public List getContentItemList() {
		List items = new ArrayList();
		for (Iterator it = element.elements("ContentItem").iterator(); it.hasNext();) {
			items.add(new ContentItem((Element) it.next()));
		}
		return items;
	}

	public DataContent getDataContent() {
		Element child = child("DataContent", 0);
		return child == null ? null : new DataContent(child);
	}
}
