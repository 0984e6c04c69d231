package com.galvovex.enp.dataportal.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovex.enp.dataportal.PortalFixture;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.XmlUtil;

import java.io.File;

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
		files = new PortalFixture(tmp.getRoot());
		param = new ConfigParam();
		param.setXmlEncoding("UTF-8");
		param.setPaperName("日报");
	}

	@Test
	public void withTheCnmlCheckAFileWaitsForItsTransferFlag() throws Exception {
		param.setSourceSys(9);
		param.setCNMLcheckFlag(1);
		File news = files.write("work/xinhua/0105/news.xml", CnmlCaiBianJobTest.CNML);
		assertEquals("return;", AbstractFormat.convert(param, new CNMLFileFormat(), news.getPath()));
		assertTrue(news.exists() && !new File(news.getPath() + ".cnmlf").exists());

		files.write("work/xinhua_name/0105/news.xml", "");
		CNMLFileFormat format = new CNMLFileFormat();
		format.setParameter(param);
		assertEquals(null, AbstractFormat.convert(param, format, news.getPath()));
		assertEquals("FounderEnpML", XmlUtil.loadXML(news.getPath()).getRootElement().getName());
	}

	@Test
	public void caiBianFallsBackToTheSourceWhenDecryptFails() throws Exception {
		File page = files.write("page.xml", CnmlCaiBianJobTest.PAGE);
		CaiBianFileFormat format = new CaiBianFileFormat();
		format.setParameter(param);
		// the stand-in reports failure when it can't open the output, here in a missing folder
		String dest = tmp.getRoot() + "/missing/page.xml_1";
		assertTrue(format.convert(page.getPath(), dest));
		Document doc = XmlUtil.loadXML(dest);
		assertEquals("日报~A01", doc.selectSingleNode("//Package/TargetNode").getText());
		assertEquals(3, doc.selectNodes("//Article").size());
	}

	@Test
	public void fitTakesCompactAndDottedPageDatesAndNamesAPaperByItsFolder() throws Exception {
		String[] dates = { "20240105", "2024.01.05" };
		for (int i = 0; i < dates.length; i++) {
			// without 报名 the paper is named by the file's grandparent folder
			File fit = files.write("晨报/0105/fit" + i + ".xml", "<版面><大样><日期>" + dates[i] + "</日期>"
					+ "<版次>A01</版次><版名>要闻</版名><版面图><文件名>/A01.jpg</文件名><宽>800</宽><高>1200</高>"
					+ "</版面图></大样><小样><标题>t</标题><内容>c</内容></小样></版面>");
			FitFileFormat format = new FitFileFormat();
			format.setParameter(param);
			assertTrue(format.convert(fit.getPath(), fit.getPath()));
			Document doc = XmlUtil.loadXML(fit.getPath());
			assertEquals("2024-01-05", doc.selectSingleNode("//Page/PageDate").getText());
			assertEquals("晨报~2024~A01", doc.selectSingleNode("//Package/TargetNode").getText());
		}
	}
}
