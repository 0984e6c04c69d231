/*
 * Keeps an in-memory word list, read from sensitive.txt in the config directory, and answers
 * substring checks against it. loadSensitives builds a fresh list and publishes it with a single
 * volatile write, so check never iterates a half-loaded list. Until the first load the list is
 * empty, and check returns false for every text.
 */
package com.galvovex.enp.dataportal.functions;

import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.util.ConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 敏感词过滤. 词库为PortalParam.xml旁的sensitive.txt, 每行一个词
 */
public class Sensitive {
	private static Log log = LogFactory.getLog(Sensitive.class);

	public static final String WORDS_FILE = "sensitive.txt";

	/**
	 * Replaced as a whole and never changed after it is published, which lets check iterate it
	 * without locking.
	 */
	private static volatile List<String> words = new ArrayList<String>();

	/**
	 * (重新)加载词库
	 */
	public static void loadSensitives() {
		List<String> loaded = new ArrayList<String>();
		Iterator<String> lines = FileUtils.readFileLine(
				new File(ConfigManager.getConfigFilePath(), WORDS_FILE)).iterator();
		while (lines.hasNext()) {
			// Lines are trimmed and blank ones are skipped; an empty word would match every text
			// through indexOf. Duplicate words are kept.
			String word = lines.next().trim();
			if (word.length() > 0) {
				loaded.add(word);
			}
		}
		words = loaded;
		log.info("加载敏感词" + loaded.size() + "个");
	}

	/**
	 * 文本中是否含有敏感词
	 */
	public static boolean check(String text) {
		if (text == null) {
			return false;
		}
		// A plain, case-sensitive substring search that stops at the first hit. With words
		// ["abc"], "xabcx" returns true and "ABC" returns false.
		for (Iterator<String> it = words.iterator(); it.hasNext();) {
			if (text.indexOf(it.next()) > -1) {
				return true;
			}
		}
		return false;
	}
}
