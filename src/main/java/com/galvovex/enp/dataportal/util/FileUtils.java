/*
 * Wraps java.io.File and Commons IO for listing, copying, moving, deleting, reading and writing
 * files, with text as UTF-8, and computes MD5 hex digests. copyFile, readFileLine and getFileMD5
 * catch IOException, log it on the shared logger, and return false, the list so far or null
 * instead of throwing. listFiles walks directories recursively through a private overload that
 * appends to one shared list.
 */
package com.galvovex.enp.dataportal.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件工具, 文件内容按UTF-8读写
 */
public class FileUtils {

	private static Log log = LogFactory.getLog(FileUtils.class);

	private static final String ENCODING = "UTF-8";

	/**
	 * 列出目录下过滤器接受的文件, 过滤器接受的子目录逐级进入. 返回的路径以传入的dir开头, 以"/"连接,
	 * 如dir为/data/work时为/data/work/a/b.xml
	 */
	public static String[] listFiles(String dir, FilenameFilter filter) {
		List<String> files = new ArrayList<String>();
		// The dir string is passed as the prefix, so returned paths keep the caller's spelling,
		// e.g. a relative dir gives relative paths.
		listFiles(new File(dir), dir, filter, files);
		return files.toArray(new String[files.size()]);
	}

	private static void listFiles(File dir, String path, FilenameFilter filter, List<String> files) {
		// The filter is also applied to subdirectory names, so a directory it rejects is never
		// entered. list returns null when dir is not a directory or cannot be read, which gives no
		// entries.
		String[] names = dir.list(filter);
		if (names == null) {
			return;
		}
		// File.list promises no order, so the order of the returned paths is unspecified.
		for (int i = 0; i < names.length; i++) {
			File file = new File(dir, names[i]);
			// The path is joined with "/" whatever File.separator is.
			String filePath = path + "/" + names[i];
			if (file.isDirectory()) {
				listFiles(file, filePath, filter, files);
			} else {
				files.add(filePath);
			}
		}
	}

	/**
	 * 复制文件, 目标的上级目录不存在时创建
	 */
	public static void copy(String srcFile, String destFile) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(new File(srcFile), new File(destFile));
	}

	/**
	 * 复制文件, 失败时记录日志
	 * 
	 * @return 是否成功
	 */
	public static boolean copyFile(String srcFile, String destFile) {
		try {
			copy(srcFile, destFile);
			return true;
		} catch (IOException e) {
			log.error("复制文件失败:" + srcFile + "--->" + destFile, e);
			return false;
		}
	}

	/**
	 * 移动文件, 覆盖已有的目标文件
	 */
	public static void move(String srcFile, String destFile) throws IOException {
		File dest = new File(destFile);
		// The target is deleted first because Commons moveFile fails when the destination exists.
		// deleteQuietly ignores a missing target.
		org.apache.commons.io.FileUtils.deleteQuietly(dest);
		org.apache.commons.io.FileUtils.moveFile(new File(srcFile), dest);
	}

	/**
	 * 把srcDir下的fileName移到destDir下
	 */
	public static void moveFile(String srcDir, String destDir, String fileName) throws IOException {
		// These paths are joined with File.separator, unlike the "/" used by listFiles.
		move(srcDir + File.separator + fileName, destDir + File.separator + fileName);
	}

	public static boolean deleteFile(String file) {
		// Returns false for a missing file or a non-empty directory.
		return new File(file).delete();
	}

	/**
	 * 删除目录及其下所有文件
	 */
	public static void deleteDir(String dir) {
		org.apache.commons.io.FileUtils.deleteQuietly(new File(dir));
	}

	public static boolean makeDirs(String dir) {
		// mkdirs returns false when the directory already exists, so false alone does not mean
		// failure.
		return new File(dir).mkdirs();
	}

	public static boolean fileExists(String file) {
		return new File(file).exists();
	}

	public static String readFile(String file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(new File(file), ENCODING);
	}

	public static byte[] readFileByte(String file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToByteArray(new File(file));
	}

	/**
	 * 按行读取文件, 读取失败时记录日志并返回已读到的行
	 */
	public static ArrayList<String> readFileLine(File file) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			// Lines are added only after readLines has returned the whole file, so an IOException
			// leaves the list empty.
			lines.addAll(org.apache.commons.io.FileUtils.readLines(file, ENCODING));
		} catch (IOException e) {
			log.error("读取文件失败:" + file, e);
		}
		return lines;
	}

	public static void writeStringToFile(String file, String content) throws IOException {
		org.apache.commons.io.FileUtils.writeStringToFile(new File(file), content, ENCODING);
	}

	/**
	 * MD5摘要, 32位小写十六进制
	 */
	public static String encryptByMD5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// The mask gives an int from 0 to 255, so byte 10 prints as "0a" and byte -1
				// prints as "ff".
				sb.append(String.format("%02x", digest[i] & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 文件内容的MD5摘要, 读取失败时为null
	 */
	public static String getFileMD5(String file) {
		try {
			// The whole file is read into memory before it is digested.
			return encryptByMD5(readFileByte(file));
		} catch (IOException e) {
			log.error("读取文件失败:" + file, e);
			return null;
		}
	}
}
