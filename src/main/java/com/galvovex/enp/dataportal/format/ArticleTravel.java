/*
 * Visitor that renames a dom4j document's Chinese element names to English ones, turns 内容 text
 * into paragraph markup, and wraps non-blank text in CDATA. Elements to drop are only recorded
 * during the visit; the caller removes them afterwards with removeElement.
 */
package com.galvovex.enp.dataportal.format;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;

//经常需要访问一个或者多个数据结构的复杂对象时，如XML数据，如果使用遍历模式遍历对象结构的每一个元素，同时对不同的节点实现不同的操作
public class ArticleTravel extends VisitorSupport{
	/** 删除节点列表 */
	List removeMap = new ArrayList();
	/**
	 * 改变每个类型XML访问的方法
	 * @param element节点
	 * @return 无
	 */
	public void visit(Element element) {
		String name = element.getName();
		// Both 小样 and 图片 become Article.
		if (name.equals("小样") || name.equals("图片"))
		{element.setName("Article");
		}
		else if (name.equals("引题")) {
			element.setName("Introtitle");
		} else if (name.equals("标题")) {
			element.setName("Title");
		} else if (name.equals("副题")) {
			element.setName("Subtitle");
		} else if (name.equals("摘要")) {
			element.setName("Abstract");
		} else if (name.equals("作者")) {
			element.setName("Author");
		} else if (name.equals("图片说明")) {
			element.setName("caption");
		}else if (name.equals("文件名")) {
			element.setName("filename");
		}else if (name.equals("简图")) {
			element.setName("DraftPic");
		}else if (name.equals("高")) {
			element.setName("Height");
		}else if (name.equals("宽")) {
			element.setName("Width");
		}else if (name.equals("栏目")||name.equals("专题")||name.equals("真图")||
				  name.equals("转载")||name.equals("体裁")||name.equals("序号")||name.equals("图标")) {
			// Only recorded here; these elements stay in the tree until removeElement runs.
			removeMap.add(element);
		}else if (name.equals("字数")) {
			element.setName("WordCount");
		}else if (name.equals("版面图映射")) {
			element.setName("PageImgPoly");
		}else if (name.equals("顶点个数")) {
			element.setName("PointCount ");
		}else if (name.equals("顶点")) {
			element.setName("Point");
		}else if (name.equals("内容")) {
			// Example: "a\nb" becomes "a</p><p>b", then dropping the first "</p>" gives "a<p>b";
			// each double space becomes &nbsp;&nbsp;.
			String content = element.getText();
			content = content.replaceAll("\n", "</p><p>");
			content = content.replaceFirst("</p>", "");
			content = content.replaceAll("  ", "&nbsp;&nbsp;");
			CDATA kk = DocumentHelper.createCDATA(content);
			element.setText("");
			element.add(kk);
			element.setName("Content");
		}else if (name.equals("附图")) {
			element.setName("Attachement");
		}else if (name.equals("信息ID")) {
			element.setName("InfoID");
		}else if (name.equals("发布")) {
			element.setName("isPublish");
		}else if (name.equals("上接")) {
			element.setName("Last");
		}else if (name.equals("下转")) {
			element.setName("Next");
		}else if (name.equals("报名")) {
			element.setName("PaperName");
		}
		// Runs for every visited element, renamed or not, including those queued for removal.
		put2CDATA(element);
	}
	/**
	 * 将节点文本内容包装为CDATA
	 * @param element
	 */
	public void put2CDATA(Element element) {
		String content = element.getText();
		// Blank or whitespace-only text is left as it is, so empty elements gain no CDATA node.
		if (content == null || content.trim().length() < 1)
			return;
		CDATA k = DocumentHelper.createCDATA(content);
		element.setText("");
		element.add(k);
	}
	/**
	 * 将记录的删除元素依次删除
	 * @return 无
	 */
	public void removeElement() {
		//remove with reverse order
		int i = 0, j = 0;
		// Walks the list from last to first; i stays 0, so every recorded element is detached from
		// its parent.
		for (j = removeMap.size() - 1; j >= i; j--) {
			Element currNode = (Element)removeMap.get(j);
			currNode.getParent().remove(currNode);
		}
	}
}
