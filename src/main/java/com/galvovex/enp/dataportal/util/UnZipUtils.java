/*
 * Extracts every zip entry under a destination directory. Directory entries become folders, and
 * file entries are written through Commons IO, which also creates missing parent folders.
 */
package com.galvovex.enp.dataportal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具
 */
public class UnZipUtils {

	/**
	 * 把zip文件中的全部文件解压到destDir, 保留其中的目录结构
	 */
	public static void extZipFileList(String zipFile, String destDir) throws IOException {
		File dest = new File(destDir);
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				InputStream in = zip.getInputStream(entry);
				try {
					org.apache.commons.io.FileUtils.copyInputStreamToFile(in, file);
				} finally {
					// Each entry stream is closed before the next entry. The outer finally closes
					// the archive even if an entry fails midway, and files already written stay in
					// place.
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
