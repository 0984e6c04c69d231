/*
 * Starts the importer through Main with a FounderEnpML Task and a TXT Task, then writes one file
 * into each work folder. It waits until the article with importid 77 is in releaselib and each
 * file sits in its own Task's dated backup folder.
 */
package com.galvovex.enp.dataportal.main;

import com.galvovex.enp.dataportal.PortalFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theOlderStartClassImportsEachTasksFilesOnItsOwnQueue() throws Exception {
		final PortalFixture portal = new PortalFixture(tmp.getRoot());
		portal.tasks(portal.task("founder", 3, ""), portal.task("txt", 10, ""));
		Main.main(new String[0]);
		portal.write("founder/work/one.xml", "<FounderEnpML><Version>2.0.2</Version><Package>"
				+ "<TargetLib>2</TargetLib><TargetNode>晨报</TargetNode><ObjectType>1</ObjectType>"
				+ "<Action>1</Action></Package><Article><DocID>77</DocID><Title>由Main入库</Title>"
				+ "<Nsdate>2024-01-05</Nsdate><Content>正文</Content></Article></FounderEnpML>");
		portal.write("txt/work/m.xml", "手机号码:13500000000;发送时间:20250402;内容:主程序短信;");
		// The row proves the founder file was imported, and the two backups prove each Task moved
		// its own file.
		PortalFixture.waitFor("both files, each backed up by its own Task", 40, () -> portal.query(
				"select * from releaselib where importid='77' and title='由Main入库'").size() == 1
				&& portal.file("founder/bak/" + PortalFixture.today() + "/one.xml").exists()
				&& portal.file("txt/bak/" + PortalFixture.today() + "/m.xml").exists());
	}
}
