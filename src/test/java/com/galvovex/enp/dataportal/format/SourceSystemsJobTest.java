/*
 * Runs the importer end to end for several source systems. It writes one settings Task per system,
 * starts PortalServlet as an application, and drops input files into each Task's work folder. It
 * then polls the database and the folders until each article row, page row, backup file or fail
 * file appears. founderEnpML builds a minimal article document, and encryptForChange builds the
 * enciphered layout the change Task reads. The second batch of dynamic files is written only after
 * the first batch has landed, so the repeated identifier meets an existing book.
 */
package com.galvovex.enp.dataportal.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovex.enp.dataportal.PortalFixture;
import com.galvovex.enp.dataportal.web.PortalServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Source systems 5, 6, 8, 10, 12, 13 and 14 through the running importer, one Task each, and a
 * FounderEnpML Task of Version 2.0.
 */
public class SourceSystemsJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PortalFixture portal;

	/**
	 * docID and title are spliced in unescaped, so callers pass plain text. The body is fixed; the
	 * attrs case swaps its opening Content tag by string replacement.
	 */
	static String founderEnpML(String docID, String title) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FounderEnpML><Version>2.0.2</Version><Package>"
				+ "<TargetLib>2</TargetLib><TargetNode>蜀报</TargetNode><ObjectType>1</ObjectType>"
				+ "<Action>1</Action></Package><Article><DocID>" + docID + "</DocID><Title>" + title
				+ "</Title><Nsdate>2024-01-05</Nsdate><Content>正文</Content></Article></FounderEnpML>";
	}

	/**
	 * The file layout Decrypt4Change reads: a header, a 64-byte key, then 64-byte blocks, each
	 * stored reversed, nibble-swapped and xored with the key.
	 */
	static byte[] encryptForChange(byte[] plain) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The key is a fixed sequence, i*37+11 cut to a byte, so index 1 gives 48. It is written
		// right after the header, where the reader takes it from the file.
		byte[] key = new byte[64];
		for (int i = 0; i < 64; i++) {
			key[i] = (byte) (i * 37 + 11);
		}
		// Exactly the 18 bytes of the ASCII header string are written.
		out.write("Found encoding XML".getBytes(), 0, 18);
		out.write(key, 0, 64);
		// Plain bytes are zero-padded to whole 64-byte blocks: 100 bytes give (100+63)/64*64 =
		// 128, which is two blocks ending in 28 zero bytes.
		byte[] padded = new byte[(plain.length + 63) / 64 * 64];
		System.arraycopy(plain, 0, padded, 0, plain.length);
		for (int off = 0; off < padded.length; off += 64) {
			for (int p = 0; p < 64; p++) {
				// Output byte p of a block comes from byte 63-p of the same block, which reverses
				// the block. Its nibbles are then swapped (0x3C becomes 0xC3) and the result is
				// xored with key byte p.
				int b = padded[off + 63 - p] & 0xFF;
				out.write((((b & 0x0F) << 4) | (b >> 4)) ^ (key[p] & 0xFF));
			}
		}
		return out.toByteArray();
	}

	/**
	 * Counts releaselib rows by exact title. The waits expect exactly one, so a doubled import
	 * would also keep them waiting.
	 */
	private int articles(String title) throws Exception {
		return portal.query("select * from releaselib where title=?", title).size();
	}

	/**
	 * Backups are looked up under the Task's bak folder in a subfolder named by
	 * PortalFixture.today(), so the import has to finish on that same day.
	 */
	private boolean backedUp(String task, String name) {
		return portal.file(task + "/bak/" + PortalFixture.today() + "/" + name).exists();
	}

	@Test
	public void aFileOfEachSystemEndsAsItsArticlesAndInTheBackup() throws Exception {
		portal = new PortalFixture(tmp.getRoot());
		// The v20 Task is a source-system-3 Task whose Version element is rewritten to 2.0, which
		// relies on portal.task writing exactly that element. The fit and dynamic Tasks get extra
		// settings such as their paper name.
		portal.tasks(portal.task("change", 5, ""), portal.task("fit", 6, "<PaperName>日报</PaperName>"),
				portal.task("xinhua", 8, ""), portal.task("txt", 10, ""), portal.task("ictxt", 12, ""),
				portal.task("mms", 13, ""), portal.task("dynamic", 14,
						"<PaperName>动态发布</PaperName><hasJabbar>1</hasJabbar>"),
				portal.task("v20", 3, "").replace("<Version>1.5</Version>", "<Version>2.0</Version>"));
		// The settings are in place before main runs. Input files are written afterwards into the
		// work folders the running importer watches.
		PortalServlet.main(new String[0]);

		portal.write("v20/work/v20.xml", founderEnpML("2001", "二点零稿件"));
		portal.write("change/work/plain.xml", founderEnpML("5001", "蜀报明文稿件"));
		// a tag with two attributes keeps both after the text's spaces become &nbsp;
		portal.write("change/work/attrs.xml", founderEnpML("5003", "两个属性").replace("<Content>正文",
				"<Content><![CDATA[<p class=\"a\" id=\"b\">蜀报 正文</p>]]>"));
		// The encrypted file is written as raw bytes, since it is not text.
		FileUtils.writeByteArrayToFile(portal.file("change/work/secret.xml"),
				encryptForChange(founderEnpML("5002", "蜀报加密稿件").getBytes("UTF-8")));
		portal.write("fit/work/A01.jpg", "jpeg");
		// One page layout with a page image and two small articles. Each 小样 should become its own
		// article, and the page number A01 and page name feed the pageinfo checks below.
		portal.write("fit/work/fit.xml", "<版面><大样><日期>20240105</日期><版次>A01</版次><版名>要闻</版名>"
				+ "<报名>日报</报名><版面图><文件名>/A01.jpg</文件名><宽>800</宽><高>1200</高></版面图></大样>"
				+ "<小样><标题>飞腾第一篇</标题><内容>正文一</内容></小样><小样><标题>飞腾第二篇</标题>"
				+ "<内容>正文二</内容></小样></版面>");
		// Encoded in GBK to match its own declaration. The body holds a line break and an indented
		// second paragraph.
		FileUtils.writeByteArrayToFile(portal.file("xinhua/work/news.xml"), ("<?xml version=\"1.0\" "
				+ "encoding=\"GBK\"?><News><Time>20240105</Time><WordNumber>10</WordNumber><Keyword>新华"
				+ "</Keyword><TypeTitle>记者</TypeTitle><Title>新华社电稿</Title><Body>新华社北京电\n    第二段"
				+ "</Body></News>").getBytes("GBK"));
		portal.write("txt/work/msg.xml", "手机号码:13800000000;发送时间:20240105;内容:文本短信;");
		// This message has no content label. It is expected later in the fail folder instead of as
		// an article.
		portal.write("txt/work/nolabel.xml", "手机号码:13800000000;发送时间:20240105;");
		portal.write("ictxt/work/ic.xml", "手机号码:13800000000;发送时间:20240105;内容:IC卡短信;");
		portal.write("mms/work/mms.xml", "手机号码:13800000000;发送时间:20240105;内容:彩信短信;");
		portal.write("dynamic/work/book.ceb", "ceb");
		portal.write("dynamic/work/book.xml", "<record><header><identifier>978-7-0001</identifier>"
				+ "<createdDate>2024-01-05 10:00:00</createdDate></header><metadata><title>动态书目</title>"
				+ "<creator>作者丙</creator><abstract>书目简介</abstract></metadata><adminMD><fileSec>"
				+ "<file FileName=\"book.ceb\"><contenttableMD><Catalog chapterName=\"第一章\"/>"
				+ "</contenttableMD></file></fileSec></adminMD></record>");
		// A book record with an empty adminMD, so no file is linked to it; it must still become an
		// article.
		portal.write("dynamic/work/nofile.xml", "<record><header><identifier>978-7-0002</identifier>"
				+ "<createdDate>2024-01-05 10:00:00</createdDate></header><metadata><title>无文件的书目</title><abstract>简介</abstract>"
				+ "</metadata><adminMD/></record>");

		// The dynamic book is found by its identifier joined to pagelayout, which proves both rows
		// exist. Every other article is matched by title.
		PortalFixture.waitFor("every article", 60, () -> articles("蜀报明文稿件") == 1
				&& articles("蜀报加密稿件") == 1 && articles("飞腾第一篇") == 1 && articles("飞腾第二篇") == 1
				&& articles("新华社电稿") == 1 && articles("文本短信") == 1 && articles("IC卡短信") == 1
				&& articles("彩信短信") == 1 && portal.query("select * from releaselib r, pagelayout p"
						+ " where r.releaselibid=p.releaselibid and r.identifier='978-7-0001'").size() == 1
				&& articles("无文件的书目") == 1 && articles("两个属性") == 1 && articles("二点零稿件") == 1);
		PortalFixture.waitFor("every backup", 10, () -> backedUp("change", "plain.xml")
				&& backedUp("change", "secret.xml") && backedUp("fit", "A01.jpg")
				&& backedUp("xinhua", "news.xml") && backedUp("txt", "msg.xml")
				&& backedUp("ictxt", "ic.xml") && backedUp("mms", "mms.xml")
				&& backedUp("dynamic", "book.xml"));
		// One period joined to a page numbered A01 and named 要闻, both taken from the fit page's
		// header.
		assertEquals(1, portal.query("select * from periodinfo p, pageinfo g where p.periodno=g.periodno"
				+ " and g.pagenumber='A01' and g.pagename='要闻'").size());
		// the page's area map: one well-formed ITEM for each article
		String map = String.valueOf(portal.query("select substr(content,1,2000) from pageinfo where pagenumber='A01'").get(0)[0]);
		// The stored map text is wrapped in a MAP root so it parses as one document. Two ITEM
		// children are expected, one per small article.
		assertEquals(2, DocumentHelper.parseText("<MAP>" + map + "</MAP>").getRootElement().elements("ITEM").size());
		String attrs = String.valueOf(portal.query("select substr(content,1,200) from releaselib where title='两个属性'").get(0)[0]);
		assertTrue(attrs, attrs.contains("<p class=\"a\" id=\"b\">"));
		// Stripping everything up to 内容: and each semicolon from the backup copy must leave just
		// the message text.
		assertEquals("文本短信", FileUtils.readFileToString(portal.file("txt/bak/" + PortalFixture.today()
				+ "/msg.xml"), "UTF-8").replaceAll(".*内容:|;", ""));
		File failed = portal.file("txt/fail/" + PortalFixture.today() + "/nolabel.xml");
		PortalFixture.waitFor("the TXT file without its label in the fail folder", 10, () -> failed.exists());

		// the book's file is linked to it; the same identifier again updates the book and its
		// page row; a record the database refuses goes to the fail folder
		assertEquals(1, portal.query("select * from articleatt a, releaselib r where a.releaselibid=r.releaselibid"
				+ " and r.identifier='978-7-0001'").size());
		// Same identifier as book.xml with a new title. The wait below expects the pagelayout row
		// for that identifier to carry this title.
		portal.write("dynamic/work/again.xml", "<record><header><identifier>978-7-0001</identifier><createdDate>"
				+ "2024-01-06 10:00:00</createdDate></header><metadata><title>动态书目新版</title></metadata>"
				+ "<adminMD/></record>");
		// The creator repeats 作者 sixty times, 120 characters in all.
		portal.write("dynamic/work/long.xml", "<record><header><identifier>978-7-0003</identifier><createdDate>"
				+ "2024-01-06 10:00:00</createdDate></header><metadata><title>作者过长</title><abstract>简介</abstract>"
				+ "<creator>" + "作者".repeat(60) + "</creator></metadata><adminMD/></record>");
		PortalFixture.waitFor("the updated book and the refused one", 30, () -> portal.query("select * from"
				+ " releaselib r, pagelayout p where r.releaselibid=p.releaselibid and r.identifier='978-7-0001'"
				+ " and p.title='动态书目新版'").size() == 1 && portal.file("dynamic/fail/" + PortalFixture.today()
						+ "/long.xml").exists());
	}
}
