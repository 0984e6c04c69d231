/*
 * Holds process-wide static configuration: a lazily loaded XMLProperties, a home directory and a
 * cached configuration directory path. When bIsApp is true, properties come from configFileName
 * and the directory from the "Path.WEB-INF" property; otherwise getConfigFileName returns null and
 * the directory is home plus "WEB-INF", so setHome must be called first. The directory is cached
 * on its first lookup, and later changes to bIsApp or home don't change it. main converts a file
 * from UTF-8 to UTF-16 through NIO channels and prints the elapsed milliseconds.
 */
package com.galvovex.enp.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class ConfigManager {
	private static XMLProperties properties = null;

	private static String configFilePath = null;

	private static String home;

	public static boolean bIsApp = false;

	public static String configFileName = "config.xml";

	public static String getConfigFileName() {
		if (bIsApp)
			return configFileName;
		return null;
	}

	public static String getConfigFilePath() {
		if (configFilePath == null) {
			if (bIsApp) {
				configFilePath = getConfigProperty("Path.WEB-INF");
			} else {
				// No separator is added, so home must end with one: "/app/" gives "/app/WEB-INF".
				configFilePath = home + "WEB-INF";
			}
		}
		return configFilePath;
	}

	public static String getHome() {
		return home;
	}

	private synchronized static void loadProperties() {

		properties = new XMLProperties(getConfigFileName());

	}

	public static String getConfigProperty(String name) {

		if (properties == null) {
			ConfigManager.loadProperties();
		}

		// After the first load the same XMLProperties instance answers every lookup.
		return properties.getProperty(name);
	}

	public static void setHome(String home) {
		ConfigManager.home = home;
	}

	public static void main(String[] args) {
		long l1 = System.currentTimeMillis();
		try {
			java.io.FileInputStream fin = new java.io.FileInputStream(
					"d:/abc.txt");
			java.io.FileOutputStream fout = new java.io.FileOutputStream(
					"d:/abcda.txt");
			FileChannel fcin = fin.getChannel();
			FileChannel fcout = fout.getChannel();
			java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(1024);
			Charset u8 = Charset.forName("UTF-8");
			Charset gbk = Charset.forName("UTF-16");
			CharsetDecoder decoder = u8.newDecoder();
			CharsetEncoder encoder = gbk.newEncoder();
			java.nio.CharBuffer chars = java.nio.CharBuffer.allocate(1024);
			java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(4096);
			while (true) {
				int r = fcin.read(buffer);
				buffer.flip();

				// The bytes of a UTF-8 character split across the 1024-byte read boundary stay in
				// the buffer for the next read, and the one encoder writes its byte-order mark once.
				java.nio.charset.CoderResult result = decoder.decode(buffer, chars, r == -1);
				if (result.isError())
					result.throwException();
				buffer.compact();
				chars.flip();
				// 1024 decoded chars take at most 2048 UTF-16 bytes plus a two-byte mark, which
				// fits the 4096-byte output buffer.
				encoder.encode(chars, out, r == -1);
				chars.compact();
				out.flip();
				fcout.write(out);
				out.clear();
				if (r == -1)
					break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		long l2 = System.currentTimeMillis();
		System.out.print(l2 - l1);

	}
}
