/*
 * Runs the parsers directly on files in a temporary folder, with ConfigParam filled in by hand
 * rather than read from settings. The first test feeds the same FounderEnpML page and then a
 * broken file to EPaperParser and EnpXmlParser. The second test gives CommonArticleParser an
 * already parsed document whose content links an image with no extension.
 */
package com.galvovex.enp.dataportal.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.param.ConfigParam;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes UTF-8 text under the temporary root and returns the file, so each parse reads a real
	 * path.
	 */
	private File write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileUtils.writeStringToFile(file, content, "UTF-8");
		return file;
	}

	/**
	 * Both parsers of FounderEnpML pages: a short CaiBian article is skipped and the next one kept,
	 * each DraftPic file name is its own attachment, Action stays without a TargetNodeId, the CMS
	 * folder is cut off the page image literally, and a file that can't be read fails the parse.
	 */
	@Test
	public void pageParsersKeepEachArticlePictureAndActionAndFailOnBadXml() throws Exception {
		ConfigParam param = new ConfigParam();
		param.setSourceSys(7);
		param.setIsReserveWorkDirFiles(true);
		// Read as a pattern, c++ would be quantifiers. The page image /data/c++/A01.jpg must still
		// become /data/A01.jpg.
		param.setCMSDataDir("/data/c++");
		String page = "<FounderEnpML><Version>2.0.2</Version><Package><TargetLib>2</TargetLib>"
				+ "<TargetNode>晚报~A01</TargetNode><ObjectType>1</ObjectType><Action>3</Action></Package>"
				+ "<Page><PageNo>A01</PageNo><PageDate>2024-01-05</PageDate><PageImage><FileName>"
				+ "/data/c++/A01.jpg</FileName></PageImage></Page><Article><DocID>1</DocID><Title>短</Title>"
				+ "<Content>很短</Content></Article><Article><DocID>2</DocID><Title>长</Title><Content>"
				+ "这一篇的正文写得足够长，超过了五十个字，所以它会被当作一篇稿件读进来，前面那篇过短的稿件只被跳过，不会让后面的稿件也丢掉。"
				+ "</Content><DraftPic><filename>a.jpg</filename><filename>b.jpg</filename></DraftPic>"
				+ "</Article></FounderEnpML>";
		Parser[] parsers = { new EPaperParser(), new EnpXmlParser() };
		for (int i = 0; i < parsers.length; i++) {
			// Each parser reads its own copy of the page; the result is cast to EnpModel.
			EnpModel enp = (EnpModel) parsers[i].parse(write("page" + i + ".xml", page).getPath(), param, "20240105");
			assertEquals(3, enp.getOperation().getAction());
			assertEquals("/data/A01.jpg", enp.getPage().getPageImgLink());
			assertEquals(1, enp.getArticles().size());
			Article art = (Article) enp.getArticles().iterator().next();
			assertEquals("长", art.getTitle());
			TreeSet<String> pics = new TreeSet<String>();
			for (Iterator it = art.getAttachments().iterator(); it.hasNext();) {
				String name = ((Attachment) it.next()).getFileName();
				// Only the last five characters are compared, so anything before a.jpg in the
				// stored name is ignored. The TreeSet makes the check independent of attachment
				// order.
				pics.add(name.substring(name.length() - 5));
			}
			assertEquals("[a.jpg, b.jpg]", pics.toString());
			// An unclosed document must throw from either parser; reaching fail means the parser
			// returned normally.
			try {
				parsers[i].parse(write("bad" + i + ".xml", "<FounderEnpML><Article>").getPath(), param, "20240105");
				fail(parsers[i].getClass().getSimpleName() + " parsed a broken file");
			} catch (Exception e) {
			}
		}
	}

	@Test
	public void anInlineImageWithoutExtensionIsFetchedIntoTheCms() throws Exception {
		// The picture file has no extension, and its file: URI is what the content's img links to.
		File pic = write("pic", "jpeg");
		ConfigParam param = new ConfigParam();
		param.setSourceSys(3);
		param.setAtt("2");
		param.setSiteID(1);
		param.setCMSDataDir(tmp.getRoot() + "/cms");
		// parser, unlike parse, takes a dom4j Document instead of a path.
		EnpModel enp = new CommonArticleParser().parser(DocumentHelper.parseText("<FounderEnpML><Package>"
				+ "<TargetLib>2</TargetLib><ObjectType>1</ObjectType></Package><Article><DocID>1</DocID>"
				+ "<Title>t</Title><Nsdate>2024-01-05 10:00:00</Nsdate><Content><![CDATA[<p><img src=\""
				+ pic.toURI() + "\"/></p>]]></Content></Article></FounderEnpML>"), param, "20240105");
		String content = ((Article) enp.getArticles().iterator().next()).getContent();
		// The file URI must be gone from the content, and an img source starting with / must take
		// its place.
		assertTrue(content, !content.contains(pic.toURI().toString()) && content.contains("src=\"/"));
	}
}
