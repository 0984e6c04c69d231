package com.galvovex.enp.dataportal.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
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
