/*
 * Runs single format converters directly on files in a PortalFixture folder, with a task parameter
 * whose XmlEncoding is UTF-8 and whose paper name is 日报. The tests cover the CNML transfer-flag
 * wait, the CaiBian output when decrypting cannot write, page dates and paper names for Fit files,
 * date handling in the TXT and CNML formats, the XinHua image description, and FounderML CDATA
 * ends. Each converted output is read back with XmlUtil.loadXML.
 */
package com.galvovex.enp.dataportal.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovex.enp.dataportal.PortalFixture;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PortalFixture files;
	private ConfigParam param;

	@Before
	public void setUp() throws Exception {
		// PortalFixture serves here for its folder and write helpers. Its constructor also points
		// ConfigManager at the installation's config.xml.
		files = new PortalFixture(tmp.getRoot());
		param = new ConfigParam();
		param.setXmlEncoding("UTF-8");
		param.setPaperName("日报");
	}

	@Test
	public void withTheCnmlCheckAFileWaitsForItsTransferFlag() throws Exception {
		param.setSourceSys(9);
		// With source system 9 and the CNML check flag on, convert waits for a transfer flag
		// before it converts.
		param.setCNMLcheckFlag(1);
		File news = files.write("work/xinhua/0105/news.xml", CnmlCaiBianJobTest.CNML);
		// Without the flag, convert returns "return;", leaves the file in place and creates no
		// .cnmlf file beside it.
		assertEquals("return;", AbstractFormat.convert(param, new CNMLFileFormat(), news.getPath()));
		assertTrue(news.exists() && !new File(news.getPath() + ".cnmlf").exists());

		// The flag is a file with the same relative path under xinhua_name, a sibling of the
		// source's xinhua folder. Its content is empty.
		files.write("work/xinhua_name/0105/news.xml", "");
		CNMLFileFormat format = new CNMLFileFormat();
		format.setParameter(param);
		// With the flag present and the parameter set on the format, convert returns null and
		// rewrites the file in place as FounderEnpML.
		assertEquals(null, AbstractFormat.convert(param, format, news.getPath()));
		assertEquals("FounderEnpML", XmlUtil.loadXML(news.getPath()).getRootElement().getName());
	}

	@Test
	public void caiBianFallsBackToTheSourceWhenDecryptFails() throws Exception {
		// A 版面图 element with the file /A01.jpg and an 800 by 1200 size is added to the shared
		// page, so the output carries a PageImage.
		File page = files.write("page.xml", CnmlCaiBianJobTest.PAGE.replace("<版名>要闻</版名>",
				"<版名>要闻</版名><版面图><文件名>/A01.jpg</文件名><宽>800</宽><高>1200</高></版面图>"));
		CaiBianFileFormat format = new CaiBianFileFormat();
		format.setParameter(param);
		// the stand-in reports failure when it can't open the output, here in a missing folder
		String dest = tmp.getRoot() + "/missing/page.xml_1";
		// convert still reports success and writes dest, even though its folder did not exist
		// beforehand.
		assertTrue(format.convert(page.getPath(), dest));
		Document doc = XmlUtil.loadXML(dest);
		// TargetNode joins the paper name and the 版次 with "~".
		assertEquals("日报~A01", doc.selectSingleNode("//Package/TargetNode").getText());
		// The conversion keeps all three items, the short one included. In CnmlCaiBianJobTest that
		// short item never reaches releaselib.
		assertEquals(3, doc.selectNodes("//Article").size());
		assertEquals("800x1200", doc.valueOf("//Page/PageImage/Width") + "x" + doc.valueOf("//Page/PageImage/Height"));
	}

	@Test
	public void fitTakesCompactAndDottedPageDatesAndNamesAPaperByItsFolder() throws Exception {
		// A compact date and a dotted date must both become the PageDate 2024-01-05.
		String[] dates = { "20240105", "2024.01.05" };
		for (int i = 0; i < dates.length; i++) {
			// without 报名 the paper is named by the file's grandparent folder
			File fit = files.write("晨报/0105/fit" + i + ".xml", "<版面><大样><日期>" + dates[i] + "</日期>"
					+ "<版次>A01</版次><版名>要闻</版名><版面图><文件名>/A01.jpg</文件名><宽>800</宽><高>1200</高>"
					+ "</版面图></大样><小样><标题>t</标题><内容>c</内容></小样></版面>");
			FitFileFormat format = new FitFileFormat();
			format.setParameter(param);
			// The conversion happens in place, with source and destination on the same path.
			assertTrue(format.convert(fit.getPath(), fit.getPath()));
			Document doc = XmlUtil.loadXML(fit.getPath());
			assertEquals("2024-01-05", doc.selectSingleNode("//Page/PageDate").getText());
			// TargetNode is paper~year~版次. The folder name 晨报 is used even though param carries
			// the paper name 日报.
			assertEquals("晨报~2024~A01", doc.selectSingleNode("//Package/TargetNode").getText());
		}
		// a page without a page image has no PageImage
		File noImage = files.write("晨报/0105/noimage.xml", "<版面><大样><日期>20240105</日期><版次>B02</版次>"
				+ "<版名>副刊</版名></大样><小样><标题>t</标题><内容>c</内容></小样></版面>");
		FitFileFormat format = new FitFileFormat();
		format.setParameter(param);
		assertTrue(format.convert(noImage.getPath(), noImage.getPath()));
		// selectSingleNode gives null here because a page without 版面图 produces no PageImage.
		assertEquals(null, XmlUtil.loadXML(noImage.getPath()).selectSingleNode("//Page/PageImage"));
	}

	@Test
	public void sendAndTransferTimesBecomeWholeDates() throws Exception {
		// The message is made of name:value pairs separated by semicolons. Its send time 20240105
		// must appear as 2024-01-05 after the paper name in TargetNode.
		File msg = files.write("msg.xml", "手机号码:13800000000;发送时间:20240105;内容:短信;");
		TXTFileFormat txt = new TXTFileFormat();
		txt.setParameter(param);
		assertTrue(txt.convert(msg.getPath(), msg.getPath() + "_out"));
		assertEquals("日报2024-01-05", XmlUtil.loadXML(msg.getPath() + "_out").valueOf("//Package/TargetNode"));
		// Adding eight hours carries the time into the next day and month, so 2009-03-31 18:30:00
		// becomes 2009-04-01 02:30:00.
		assertEquals("2009-04-01 02:30:00", new CNMLFileFormat().getCorrectTransferTime("2009-03-31 18:30:00"));
	}

	@Test
	public void xinhuaTakesTheImageAndItsDescriptionBesideTheBody() throws Exception {
		// The image and its description file lie beside news.xml, named by its Image and
		// Description elements. The description's text is expected inside the article content.
		files.write("xinhua/photo.jpg", "jpeg");
		files.write("xinhua/photo.txt", "新华社供图");
		File news = files.file("xinhua/news.xml");
		// The source is written as GBK bytes, as its declaration states, while the task's
		// XmlEncoding is UTF-8.
		FileUtils.writeByteArrayToFile(news, ("<?xml version=\"1.0\" encoding=\"GBK\"?><News><Time>20240105"
				+ "</Time><WordNumber>10</WordNumber><Keyword>新华</Keyword><TypeTitle>记者</TypeTitle><Title>图片稿"
				+ "</Title><Body>正文</Body><Image>photo.jpg</Image><Description>photo.txt</Description></News>")
				.getBytes("GBK"));
		XinHuaGGFormat format = new XinHuaGGFormat();
		format.setParameter(param);
		assertTrue(format.convert(news.getPath(), news.getPath()));
		Document doc = XmlUtil.loadXML(news.getPath());
		assertEquals("photo.jpg", doc.valueOf("//Attachement/file/filename"));
		// The content is also the assertion message, so a failure shows it.
		assertTrue(doc.valueOf("//Article/Content"), doc.valueOf("//Article/Content").contains("新华社供图"));
	}

	@Test
	public void founderMLSplitsEachCdataEndWhateverSpaceFollowsIt() throws Exception {
		// A literal "]]>" follows each CDATA end, which is not well-formed XML until the converter
		// rewrites it. A newline then follows each one.
		File xml = files.write("enp.xml", "<FounderEnpML><Article><Abstract><![CDATA[x]]>y]]>\n</Abstract><Content>"
				+ "<![CDATA[a]]>b]]>\n</Content></Article></FounderEnpML>");
		assertTrue(new FounderMLFileFormat().convert(xml.getPath(), xml.getPath()));
		Document doc = XmlUtil.loadXML(xml.getPath());
		// trim removes the newline after each section, and the expected text keeps each literal
		// "]]>".
		assertEquals("x]]>y|a]]>b", doc.valueOf("//Abstract").trim() + "|" + doc.valueOf("//Content").trim());
	}
}
