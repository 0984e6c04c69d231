package com.galvovex.enp.dataportal.util;

import static org.junit.Assert.assertEquals;

import com.galvovex.enp.dataportal.PortalFixture;
import com.galvovex.enp.util.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void touch(File dir, String name) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		f.createNewFile();
	}

	@Test
	public void listFilesDescendsIntoAcceptedFoldersAndKeepsTheGivenDir() throws Exception {
		File dir = tmp.newFolder("work");
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		touch(dir, "a.xml");
		touch(dir, "b.txt");
		touch(dir, "sub/c.xml");
		touch(dir, today + "/d.xml");
		touch(dir, "2000-01-01/e.xml");

		String given = tmp.getRoot().getPath() + "/./work";
		String[] files = FileUtils.listFiles(given, new CaiBianFilenameFilter("yyyy-MM-dd", "*.xml", -2));
		Arrays.sort(files);
		assertEquals(Arrays.asList(given + "/" + today + "/d.xml", given + "/a.xml", given + "/sub/c.xml"),
				Arrays.asList(files));
	}

	@Test
	public void filterFileKeepsEveryOtherByteOfTheFile() throws Exception {
		File xml = tmp.newFile("gbk.xml");
		byte[] text = "<a>中文\u0001</a>".getBytes("GBK");
		org.apache.commons.io.FileUtils.writeByteArrayToFile(xml, text);
		XmlUtil.filterFile(xml.getPath());
		assertEquals("<a>中文 </a>", new String(org.apache.commons.io.FileUtils.readFileToByteArray(xml), "GBK"));
	}

	@Test(timeout = 20000)
	public void aDownloadCutOffMidwayEndsAsAFailure() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getInputStream().read(new byte[1024]);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nten bytes.".getBytes());
				Thread.sleep(500);
				// the connection is reset midway
				s.setSoLinger(true, 0);
			} catch (Exception e) {
			}
		}).start();
		assertEquals("", AppTools.downloadFile("http://127.0.0.1:" + server.getLocalPort() + "/a.jpg",
				tmp.getRoot().getPath()));
		server.close();
	}

	/**
	 * ConfigManager's own run converts d:/abc.txt (UTF-8) in its working folder to d:/abcda.txt
	 * (UTF-16).
	 */
	@Test
	public void configManagersRunConvertsAFileLongerThanItsBuffer() throws Exception {
		PortalFixture portal = new PortalFixture(tmp.getRoot());
		String text = "汉字".repeat(400) + "a";
		// with "ab" first, a character's bytes cross the first 1024 bytes' end
		portal.write("d:/abc.txt", "ab" + text);
		portal.runJava(ConfigManager.class.getName());
		assertEquals("ab" + text, new String(org.apache.commons.io.FileUtils.readFileToByteArray(
				portal.file("d:/abcda.txt")), "UTF-16"));
	}

	@Test
	public void extZipFileListUnpacksEveryEntryWithItsFolders() throws Exception {
		File zip = new File(tmp.getRoot(), "in.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("a.xml"));
		out.write("<a/>".getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("pics/b.jpg"));
		out.write(new byte[] { 1, 2, 3 });
		out.close();

		File dest = tmp.newFolder("dest");
		UnZipUtils.extZipFileList(zip.getPath(), dest.getPath() + "/");
		assertEquals("<a/>", FileUtils.readFile(new File(dest, "a.xml").getPath()));
		assertEquals(3, new File(dest, "pics/b.jpg").length());
	}
}
