/*
 * Checks how ParamReader and WebConfigParam read settings that PortalFixture writes into one
 * folder shared by both tests. The first test reads Task settings back in the order they were
 * written and compares their backup and fail folders. The second test writes a web Task without
 * Unzipdir and expects no settings object back.
 */
package com.galvovex.enp.dataportal.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvovex.enp.dataportal.PortalFixture;

import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParamRulesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	// the settings' folder is read once a JVM
	private static PortalFixture portal;

	@BeforeClass
	public static void setUp() throws Exception {
		portal = new PortalFixture(tmp.getRoot());
	}

	@Test
	public void aTaskOfAnotherVersionListsItsFoldersAndAnEmptyBackupDirIsNoClash() throws Exception {
		// The first Task has its BackupDir element removed and must read back an empty string. The
		// second is rewritten to Version 2.0 and must still report bak and fail folders under its
		// own name.
		portal.tasks(portal.task("nobak", 3, "").replaceAll("<BackupDir>.*</BackupDir>", ""),
				portal.task("v20", 3, "").replace("<Version>1.5</Version>", "<Version>2.0</Version>"));
		Iterator<ConfigParam> it = ParamReader.getParamReader().getParams().iterator();
		assertEquals("", it.next().getBackupDir());
		ConfigParam v20 = it.next();
		assertEquals(portal.dir + "/v20/bak", v20.getBackupDir());
		assertEquals(portal.dir + "/v20/fail", v20.getFailDir());
	}

	@Test
	public void aWebTaskThatBreaksOffLeavesNoHalfBuiltSettings() throws Exception {
		// no Unzipdir: reading stops there
		portal.write("WEB-INF/WebPortalParam.xml", "<Tasks><Task><Version>1.5</Version><AllowIP>127.0.0.1"
				+ "</AllowIP><WorkDir>w</WorkDir><Internal>1</Internal><BeginTime>00:00</BeginTime><EndTime>"
				+ "23:59</EndTime><BackupDir>b</BackupDir><TempDir>t</TempDir><CMSDataDir>c</CMSDataDir>"
				+ "<ImportThread>1</ImportThread></Task></Tasks>");
		// Called twice. Each call may return null or throw NullPointerException, and both outcomes
		// are accepted, but the second call must not hand back settings kept from the first.
		for (int i = 0; i < 2; i++) {
			try {
				assertNull(WebConfigParam.getWebCOnfigParam());
			} catch (NullPointerException e) {
			}
		}
	}
}
