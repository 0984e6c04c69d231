/*
 * Runs the importer end to end. It sets up an installation with a task for source system 9 and one
 * for source system 7, and starts the importer through PortalServlet.main. It then drops files
 * into their work folders and polls the H2 database until the articles appear. The test checks the
 * column, content markup and publish time of the CNML article, the move of its file to the day's
 * backup folder, and the CaiBian articles stored under page A01.
 */
package com.galvovex.enp.dataportal.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovex.enp.dataportal.PortalFixture;
import com.galvovex.enp.dataportal.web.PortalServlet;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Source systems 9 (CNML, read through the CNML API stand-in) and 7 (CaiBian, decrypted through the
 * ChdbJava stand-in) through the running importer.
 */
public class CnmlCaiBianJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This constant is shared with FormatRulesTest. The TransferTime 2009-03-08T18:30:00 must come
	 * back as pubtime 2009-03-09 02:30:00, eight hours later. The recipient group name must become
	 * the column name. The two lines of the first DataContent must become two p elements, and the
	 * Type 2 item names photo.jpg.
	 */
	static final String CNML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CNML><Envelop>"
			+ "<TransferTime>2009-03-08T18:30:00</TransferTime><SentFrom><NameTopic><Name>新华社总社</Name>"
			+ "</NameTopic></SentFrom><SentTo><GroupRecipient><Name>国内部</Name></GroupRecipient></SentTo>"
			+ "</Envelop><Items><Item><MetaInfo><AdministrationMetaGroup><Id><DateId>20090308</DateId></Id>"
			+ "</AdministrationMetaGroup><DescriptionMetaGroup><Titles><HeadLine>电稿标题</HeadLine></Titles>"
			+ "<Abstract>电稿摘要</Abstract><Keywords><Keyword>两会</Keyword><Keyword>经济</Keyword></Keywords>"
			+ "</DescriptionMetaGroup></MetaInfo><Contents><ContentItem Type=\"1\"><DataContent>电稿第一段\n"
			+ "电稿第二段</DataContent></ContentItem><ContentItem Type=\"2\" Href=\"photo.jpg\"/></Contents>"
			+ "</Item></Items></CNML>";

	/**
	 * A page with 版次 A01 and three items. The first item has two characters of content and must
	 * not be stored, while the other two must be stored under column A01. This constant is also
	 * shared with FormatRulesTest.
	 */
	static final String PAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><版面><大样><日期>20240105</日期>"
			+ "<版次>A01</版次><版名>要闻</版名></大样><小样><标题>过短的稿件</标题><内容>太短</内容></小样>"
			+ "<小样><标题>采编第一篇</标题><作者>记者乙</作者><内容>采编第一篇的正文，要写得足够长，超过五十个字，"
			+ "才会被当作稿件入库，否则过短的内容会被跳过，掌报就是这样处理的。</内容></小样>"
			+ "<小样><标题>采编第二篇</标题><内容>采编第二篇的正文，同样要写得足够长，超过五十个字，"
			+ "才会被当作稿件入库，否则过短的内容会被跳过，掌报就是这样处理的。</内容></小样></版面>";

	@Test
	public void aCnmlFileAndACaiBianPageEndAsArticles() throws Exception {
		final PortalFixture portal = new PortalFixture(tmp.getRoot());
		// task() always supplies moveAtt 1, so the replace sets moveAtt 0 only for the CaiBian
		// task, which also keeps its work-folder files.
		portal.tasks(portal.task("cnml", 9, "<PaperName>新华社</PaperName>"), portal.task("caibian", 7,
				"<PaperName>晚报</PaperName><IsReserveWorkDirFiles>true</IsReserveWorkDirFiles>")
				.replace("<moveAtt>1</moveAtt>", "<moveAtt>0</moveAtt>"));
		// The tasks are written before main starts, and the input files only afterwards, so the
		// import happens while the importer is already running.
		PortalServlet.main(new String[0]);
		// photo.jpg is written before news.xml, so the attachment that the CNML file names is
		// present when the file appears.
		portal.write("cnml/work/photo.jpg", "jpeg");
		portal.write("cnml/work/news.xml", CNML);
		portal.write("caibian/work/page.xml", PAGE);

		// waitFor polls every half second for up to 40 s, because the importer works on its own
		// threads and an immediate query would race it.
		PortalFixture.waitFor("the CNML article", 40, () -> portal.query(
				"select * from releaselib where title='电稿标题'").size() == 1);
		List<Object[]> cnml = portal.query("select t.nodename, substr(r.content,1,100), r.pubtime from releaselib r,"
				+ " typestruct t where r.masterid=t.nodeid and r.title='电稿标题'");
		assertEquals("国内部", cnml.get(0)[0]);
		assertTrue(String.valueOf(cnml.get(0)[1]).startsWith("<p>电稿第一段</p><p>电稿第二段</p>"));
		// String.valueOf of the timestamp column prints a trailing ".0" fraction.
		assertEquals("2009-03-09 02:30:00.0", String.valueOf(cnml.get(0)[2]));
		// The backup folder is named by today's date as yyyyMMdd.
		PortalFixture.waitFor("the CNML file in the backup", 10, () -> portal.file(
				"cnml/bak/" + PortalFixture.today() + "/news.xml").exists());

		PortalFixture.waitFor("the CaiBian articles", 40, () -> portal.query(
				"select * from releaselib r, typestruct t where r.masterid=t.nodeid and t.nodename='A01'"
						+ " and r.title in ('采编第一篇','采编第二篇')").size() == 2);
		// This is checked only after both long items are stored, so the short item has had its
		// chance to be imported.
		assertEquals(0, portal.query("select * from releaselib where title='过短的稿件'").size());
	}
}
