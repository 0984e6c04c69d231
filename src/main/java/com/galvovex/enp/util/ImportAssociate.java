/*
 * Imports article associations from a text file into the database. readAssociateFromFile takes the
 * file's lines from FileUtils, and generateAssociate splits each into three fields, keeping the
 * first run of digits in each as article id, associated id and display order. impAss inserts the
 * list over one connection, counts inserts that return 0 and logs the totals. main sets app mode
 * so configuration comes from the config file, imports when a path is given, and then always runs
 * test on a sample line.
 */
package com.galvovex.enp.util;

import com.galvovex.enp.dataportal.model.Associate;
import com.galvovex.enp.dataportal.util.ArticleUtil;
import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.StringUtils;
import com.galvovex.enp.dataportal.util.StringValueUtils;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportAssociate {
	/**
	 * The character class matches one space, plus, pipe or tab, and the greedy first group pushes
	 * the split to the last two separators: "1 2 3 4" yields "1 2", "3" and "4", and getMatchNum
	 * then keeps "1" from the first group.
	 */
	private static Pattern pline = Pattern
			.compile("(.+)[ +|\t+](.+)[ +|\t+](.+)");

	private static Pattern pnodeid = Pattern.compile("(\\d+)");

	private static Log log = LogFactory.getLog(ImportAssociate.class);

	public static void main(String[] args) {
		ConfigManager.bIsApp = true;
		if (args.length > 0 && !StringUtils.isNull(args[0], true)) {
			new ImportAssociate().impAss(args[0]);
		}
		new ImportAssociate().test();

	}

	public void test() {
		String line = "34 51	35";
		Matcher m = pline.matcher(line);
		while (m.find()) {
			System.out.println(getMatchNum(m.group(1)));
			System.out.println(getMatchNum(m.group(2)));
			System.out.println(getMatchNum(m.group(3)));
		}
	}

	private int getMatchNum(String str) {
		String rv = "";
		// With no digits in str, the empty string goes to StringValueUtils.getInt.
		Matcher m = pnodeid.matcher(str);
		if (m.find()) {
			rv = m.group();
		}
		return StringValueUtils.getInt(rv);
	}

	public void impAss(String assfilepath) {
		log.info(new StringBuilder("入相关稿件:").append(assfilepath).toString());
		long count = 0;
		long unvalid = 0;
		if (StringUtils.isNull(assfilepath, true)) {
			log.error("未指定路径");
			return;
		}
		File assfile = new File(assfilepath);
		if (assfile.exists()) {
			List<Associate> asslist = this.readAssociateFromFile(assfile);
			Connection conn = null;
			try {
				conn = DBUtil.getConnection();
				for (Iterator<Associate> it = asslist.iterator(); it.hasNext();) {
					count++;
					// A return value of 0 is counted as invalid. An exception stops the loop, the
					// rows already inserted stay in the database, and no summary is logged.
					if (ArticleUtil.insertAssociateImportid(it.next(), conn) == 0) {
						unvalid++;
					}
				}
				log.info(new StringBuilder("完成导入相关稿件,总共").append(count)
						.append("条,无效").append(unvalid)
						.append("条，请记得移走文件 ").append(assfilepath).toString());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				// The connection is released whether the loop finishes or throws.
				DBUtil.closeAll(conn);
			}
		} else {
			log.error(new StringBuilder("不存在的文件:").append(assfilepath)
					.toString());
		}
	}

	private Associate generateAssociate(String line) {
		Matcher m = pline.matcher(line);
		Associate ass = new Associate();
		// A line that doesn't match leaves the Associate as constructed, and it is still added to
		// the list.
		while (m.find()) {
			ass.setArticleid(getMatchNum(m.group(1)));
			ass.setAssid(getMatchNum(m.group(2)));
			ass.setDisplayorder(getMatchNum(m.group(3)));
		}
		return ass;
	}

	private List<Associate> readAssociateFromFile(File assfile) {
		ArrayList<String> asslist = FileUtils.readFileLine(assfile);
		ArrayList<Associate> rv = new ArrayList<Associate>();
		Iterator<String> it = asslist.iterator();
		while (it.hasNext()) {
			rv.add(generateAssociate(it.next()));
		}
		return rv;
	}

}
