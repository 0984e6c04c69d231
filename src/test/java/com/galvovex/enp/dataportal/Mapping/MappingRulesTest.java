/*
 * Checks the mapping chosen by mapping type 1. A mapping file in a temporary folder maps each
 * news/item of a source to an Article and news/node to the Package's TargetNode. The mapping
 * rewrites the source file in place, and one test reads that file back. The other test expects a
 * DataPortalException when the source file does not exist.
 */
package com.galvovex.enp.dataportal.Mapping;

import static org.junit.Assert.assertEquals;

import com.galvovex.enp.dataportal.exception.DataPortalException;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Task's mapping, called as EnpXmlImporter calls it before the import.
 */
public class MappingRulesTest {

	/**
	 * The rule gives each test a fresh folder, so each one writes its own mapping.xml and source
	 * file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConfigParam param = new ConfigParam();

	@Before
	public void setUp() throws Exception {
		File mapping = new File(tmp.getRoot(), "mapping.xml");
		// jstat="many" with jurl news/item repeats Article for each matching item. The Title path
		// is written from the document root, yet each Article must get its own item's title.
		FileUtils.writeStringToFile(mapping, "<FounderEnpML><Package><TargetNode jtype=\"xml\">news/node"
				+ "</TargetNode></Package><Article jstat=\"many\" jurl=\"news/item\"><Title jtype=\"xml\">"
				+ "news/item/title</Title><Author jtype=\"xml\">news/item/author</Author></Article>"
				+ "</FounderEnpML>", "UTF-8");
		// MappingFactory picks the mapping by this type, and the mapping file is found through the
		// url path.
		param.setMappingtype(1);
		param.setMappingurl(mapping.getPath());
		param.setMappingEncode("UTF-8");
	}

	@Test
	public void eachRepetitionTakesItsOwnMatchAndAMissingElementStaysEmpty() throws Exception {
		File news = new File(tmp.getRoot(), "news.xml");
		FileUtils.writeStringToFile(news, "<news><item><title>第一条</title></item><item><title>第二条</title>"
				+ "</item></news>", "UTF-8");
		// execute takes the source path and leaves the mapped document at that same path, which
		// loadXML then reads.
		MappingFactory.getMapping(param.getMappingtype()).execute(news.getPath(), param);
		Document doc = XmlUtil.loadXML(news.getPath());
		List titles = doc.selectNodes("//Article/Title");
		assertEquals(2, titles.size());
		assertEquals("第一条", ((Node) titles.get(0)).getText());
		assertEquals("第二条", ((Node) titles.get(1)).getText());
		// valueOf gives "" for an element that is empty and also for one that is absent, so
		// joining the two checks in one assertion that neither carries text. The source has no
		// node element and no author element.
		assertEquals("", doc.valueOf("//Package/TargetNode") + doc.valueOf("//Article/Author"));
	}

	@Test(expected = DataPortalException.class)
	public void aSourceThatCannotBeReadFailsTheMapping() throws Exception {
		// No file exists at missing.xml, and the mapping must report that as DataPortalException.
		MappingFactory.getMapping(param.getMappingtype()).execute(tmp.getRoot() + "/missing.xml", param);
	}
}
