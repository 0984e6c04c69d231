/*
 * Feeds one long-running importer a series of input files and settings changes. For each outcome
 * it waits on the database, the work, bak and fail folders, and the names of live threads.
 * startImporter writes both Tasks and starts PortalServlet once for the class. article and
 * founderEnpML build the input text, and rows counts imports. Later tests rely on earlier ones
 * leaving the importer running and active.
 */
package com.galvovex.enp.dataportal.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.PortalFixture;
import com.galvovex.enp.dataportal.functions.Sensitive;
import com.galvovex.enp.dataportal.util.DBUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The importer started as an application (PortalServlet with no argument) with a FounderEnpML Task
 * that checks sensitive words and a Task that maps its files first; the tests run in name order on
 * the one running importer, the stop command last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImporterJobTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test and set once in startImporter.
	 */
	private static PortalFixture portal;

	/**
	 * With an attachment name, the content gets an img pointing at it plus an Attachement block
	 * using that name as both filename and path. With null, neither appears. Title and content sit
	 * in CDATA, so they may hold markup.
	 */
	static String article(String docID, String title, String attachment) {
		return "<Article><DocID>" + docID + "</DocID><Title><![CDATA[" + title + "]]></Title>"
				+ "<Nsdate>2024-01-05 10:20:30</Nsdate><Content><![CDATA[<p>" + title + "</p>"
				+ (attachment == null ? "" : "<img src=\"" + attachment + "\"/>") + "]]></Content>"
				+ (attachment == null ? "" : "<Attachement><file><filename>" + attachment
						+ "</filename><FilePath>" + attachment + "</FilePath></file></Attachement>")
				+ "</Article>";
	}

	static String founderEnpML(String articles) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FounderEnpML><Version>2.0.2</Version>"
				+ "<Package><SourceSystem>报社</SourceSystem><TargetLib>2</TargetLib>"
				+ "<TargetNode>晨报~要闻</TargetNode><ObjectType>1</ObjectType><Action>1</Action>"
				+ "</Package>" + articles + "</FounderEnpML>";
	}

	/**
	 * Counts releaselib rows by importid, which carries the article's DocID, for example 1001.
	 */
	static int rows(String importid) throws Exception {
		return portal.query("select * from releaselib where importid=?", importid).size();
	}

	@BeforeClass
	public static void startImporter() throws Exception {
		portal = new PortalFixture(tmp.getRoot());
		// the founder Task's folders relative, as the sample has them, naming the same folder from
		// the folder the tests run in and from the installation, where runJava runs its commands
		Path cwd = new File("").getAbsoluteFile().toPath(), dir = portal.dir.getAbsoluteFile().toPath();
		// The absolute founder folder is replaced by one ../ per name in both the working folder
		// and the installation, followed by the installation path without its leading slash. With
		// cwd /a/b and dir /x this gives ../../../x/founder/, which climbs to the root from either
		// place.
		String founder = portal.task("founder", 3, "<hasSensitive>1</hasSensitive>").replace(
				portal.dir + "/founder/", "../".repeat(cwd.getNameCount() + dir.getNameCount())
						+ dir.toString().substring(1) + "/founder/");
		// The mapped Task names its mapping file by absolute path under WEB-INF and reads it as
		// UTF-8.
		portal.tasks(founder, portal.task("mapped", 3,
				"<Mapping type=\"1\"><Url>" + portal.file("WEB-INF/mapping.xml")
						+ "</Url><Encode>UTF-8</Encode></Mapping>"));
		PortalServlet.main(new String[0]);
	}

	@Test
	public void a_importsAFileWithTwoArticlesAndAnAttachment() throws Exception {
		portal.write("founder/work/d1/pic.jpg", "jpeg");
		portal.write("founder/work/d1/图(1.jpg", "jpeg");
		// the second article also goes to a related node, with no related title of its own
		portal.write("founder/work/d1/two.xml", founderEnpML(article("1001", "第一篇", "pic.jpg")
				+ article("1002", "第二篇", "图(1.jpg").replace("</Title>", "</Title><RelatedNode>晨报~推荐</RelatedNode>")));
		// Once both rows exist, the file and its picture are expected in a dated bak folder that
		// keeps the d1 subfolder.
		PortalFixture.waitFor("both articles", 40, () -> rows("1001") == 1 && rows("1002") == 1);
		File bak = portal.file("founder/bak/" + PortalFixture.today() + "/d1");
		PortalFixture.waitFor("the backup", 10, () -> new File(bak, "two.xml").exists()
				&& new File(bak, "pic.jpg").exists() && !portal.file("founder/work/d1/two.xml").exists());
		Object[] att = portal.query("select a.attpath from attachement a, articleatt r, releaselib l"
				+ " where a.attid=r.attid and r.articleid=l.articleid and l.importid='1001'").get(0);
		// attpath is relative to the CMS folder, so prefixing cms locates the written attachment.
		assertTrue(portal.file("cms" + att[0]).exists());
		// an attachment's name is replaced as it is written, brackets and all
		String content = String.valueOf(portal.query("select substr(content,1,500) from releaselib where importid='1002'").get(0)[0]);
		assertTrue(content, content.contains("<img") && !content.contains("图(1.jpg"));
		// The related node is matched through pagelayout by its name 推荐.
		assertEquals(1, portal.query("select * from pagelayout p, typestruct t, releaselib l where p.nodeid=t.nodeid"
				+ " and t.nodename='推荐' and p.articleid=l.articleid and l.importid='1002'").size());
		// The master node 要闻 must sit under a parent named 晨报, following the TargetNode path
		// 晨报~要闻.
		List<Object[]> nodes = portal.query("select p.nodename from typestruct p, typestruct c, releaselib l"
				+ " where c.parentid=p.nodeid and l.masterid=c.nodeid and c.nodename='要闻' and l.importid='1001'");
		assertEquals("晨报", nodes.get(0)[0]);
	}

	@Test
	public void b_aFileThatFailsGoesToTheFailFolderAndIsRetriedFromThere() throws Exception {
		// an attachment link the database refuses fails the whole file, its article too
		DBUtil.executeSql("alter table articleatt add constraint refused check (description <> '拒收')", null);
		portal.write("founder/work/d2/pic.jpg", "jpeg");
		portal.write("founder/work/d2/refused.xml", founderEnpML(article("4001", "附件被拒", "pic.jpg")
				.replace("</FilePath>", "</FilePath><attdesc>拒收</attdesc>")));
		PortalFixture.waitFor("the refused file", 40,
				() -> portal.file("founder/fail/" + PortalFixture.today() + "/d2/refused.xml").exists());
		assertEquals(0, rows("4001"));
		DBUtil.executeSql("alter table articleatt drop constraint refused", null);

		portal.write("founder/work/broken.xml", "<FounderEnpML><Article>");
		File failed = portal.file("founder/fail/" + PortalFixture.today() + "/broken.xml");
		PortalFixture.waitFor("the failed file", 40, () -> failed.exists());
		// Overwriting the failed file in place with a good document lets FailHandler import it.
		// The wait expects it under bak with today's folder twice, the fail folder's dated layout
		// kept beneath the bak date.
		portal.write("founder/fail/" + PortalFixture.today() + "/broken.xml",
				founderEnpML(article("2001", "修好的稿件", null)));
		PortalFixture.waitFor("FailHandler's next pass", 90, () -> rows("2001") == 1 && !failed.exists()
				&& portal.file("founder/bak/" + PortalFixture.today() + "/" + PortalFixture.today()
						+ "/broken.xml").exists());
	}

	@Test
	public void c_aTitleWithASensitiveWordFailsTheFile() throws Exception {
		// Each of the three files puts a sensitive word in a different field. The founder Task's
		// hasSensitive setting turns the check on.
		portal.write("founder/work/bad.xml", founderEnpML(article("3001", "有违禁词的标题", null)));
		// the link title and the related title are checked as well
		portal.write("founder/work/badlink.xml", founderEnpML(article("3002", "标题", null)
				.replace("</Title>", "</Title><LinkTitle>违禁词的链接标题</LinkTitle>")));
		portal.write("founder/work/badrelated.xml", founderEnpML(article("3003", "标题", null)
				.replace("</Title>", "</Title><RelatedTitle>违禁词的关联标题</RelatedTitle>")));
		PortalFixture.waitFor("the failed files", 40,
				() -> portal.file("founder/fail/" + PortalFixture.today() + "/bad.xml").exists()
						&& portal.file("founder/fail/" + PortalFixture.today() + "/badlink.xml").exists()
						&& portal.file("founder/fail/" + PortalFixture.today() + "/badrelated.xml").exists());
		// The sum is zero only if none of the three was stored.
		assertEquals(0, rows("3001") + rows("3002") + rows("3003"));
	}

	@Test
	public void d_aLargeFileGoesToLargeFileUnread() throws Exception {
		File large = portal.file("founder/work/large.xml");
		RandomAccessFile raf = new RandomAccessFile(large, "rw");
		// 5242880 bytes is 5 MiB of zeros. The wait checks that the file left work for
		// bak/LargeFile.
		raf.setLength(5242880L);
		raf.close();
		PortalFixture.waitFor("the large file", 40,
				() -> portal.file("founder/bak/LargeFile/large.xml").exists() && !large.exists());
	}

	@Test
	public void e_aTaskWithAMappingStoresAFileInTheMappedLayout() throws Exception {
		// This layout is not FounderEnpML. Its node value decides the master node through the
		// mapping.
		portal.write("mapped/work/news.xml", "<news><title>映射的稿件</title><date>2024-02-03</date>"
				+ "<node>映射栏目</node><body>正文</body></news>");
		PortalFixture.waitFor("the mapped article", 40, () -> portal.query(
				"select * from releaselib l, typestruct t where l.masterid=t.nodeid and t.nodename='映射栏目'"
						+ " and l.title='映射的稿件'").size() == 1);
	}

	@Test
	public void f_pauseAndContinueSwitchTheImporter() throws Exception {
		// An empty file named pause in the Task's message folder is the command; the wait watches
		// the shared flag Globals.active.
		portal.write("founder/message/pause", "");
		PortalFixture.waitFor("pause", 15, () -> !Globals.active);
		// Leaves the importer active again for the tests that follow.
		portal.write("founder/message/continue", "");
		PortalFixture.waitFor("continue", 15, () -> Globals.active);
	}

	@Test
	public void g_reloadSensitiveReloadsTheWords() throws Exception {
		// The word must not match before the reload, so the later match comes from the new file.
		assertFalse(Sensitive.check("新词"));
		portal.write("WEB-INF/sensitive.txt", "新词\n");
		// runJava starts a separate Java process with the command, while the wait polls Sensitive
		// in this JVM.
		portal.runJava("com.galvovex.enp.dataportal.web.PortalServlet", "reloadSensitive");
		PortalFixture.waitFor("the reloaded words", 15, () -> Sensitive.check("新词"));
	}

	@Test
	public void h_stopEndsTheThreads() throws Exception {
		portal.runJava("com.galvovex.enp.dataportal.web.PortalServlet", "stop");
		// a FailHandler woken by the other Task's stop can start a pass and then sleep out its minute
		PortalFixture.waitFor("the threads to end", 90, () -> {
			// Any live thread whose name starts with one of the three prefixes keeps the wait
			// going; the wait succeeds only when none remain.
			for (Iterator<Thread> it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
				String name = it.next().getName();
				if (name.startsWith("ImportThread") || name.startsWith("DirectoryScanner")
						|| name.startsWith("FailHandler")) {
					return false;
				}
			}
			return true;
		});
	}
}
