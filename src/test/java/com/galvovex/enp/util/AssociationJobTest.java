/*
 * Runs the association import through both command-line entry points, each in its own JVM, against
 * one fixture database, and checks their counts, the stored rows and the message for a missing
 * file.
 */
package com.galvovex.enp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovex.enp.dataportal.PortalFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssociationJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bothCommandsInsertEachLineAndCountTheInvalidOnes() throws Exception {
		PortalFixture portal = new PortalFixture(tmp.getRoot());
		portal.tasks("<Task><TaskID>a</TaskID><Version>1.5</Version><BackupDir>" + tmp.getRoot()
						+ "/bak</BackupDir><WorkDir>" + tmp.getRoot() + "/work</WorkDir></Task>");
		// Two valid lines, one separated by spaces and one by tabs, plus one line without numbers:
		// 3 in total, 1 invalid.
		String file = portal.write("ass.txt", "34 51 35\n36\t52\t1\nno numbers\n").getPath();

		String output = portal.runJava("com.galvovex.enp.dataportal.web.PortalServlet", "associate=" + file);
		assertTrue(output, output.contains("总共3条,无效1条"));
		assertEquals(2, portal.query("select * from articleassociate").size());
		// The third number of a line becomes displayorder and reads back as a double.
		assertEquals(35.0, portal.query("select displayorder from articleassociate where importid=34 and assimportid=51").get(0)[0]);

		output = portal.runJava("com.galvovex.enp.util.ImportAssociate", file);
		assertTrue(output, output.contains("总共3条,无效1条"));
		// The second run adds its 2 rows to the first 2 rather than replacing them.
		assertEquals(4, portal.query("select * from articleassociate").size());

		output = portal.runJava("com.galvovex.enp.util.ImportAssociate", tmp.getRoot() + "/missing.txt");
		assertTrue(output, output.contains("不存在的文件"));
	}
}
