package com.galvovex.enp.dataportal;

import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.util.ConfigManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * A sample installation in a folder of its own, which is also a web application's root: config.xml
 * with an H2 database there, and WEB-INF/PortalParam.xml with the given Tasks, each with its folders
 * under the installation.
 */
public class PortalFixture {
	public final File dir;

	public PortalFixture(File dir) throws Exception {
		this.dir = dir;
		File webInf = new File(dir, "WEB-INF");
		// The project's WEB-INF is copied first; tasks() later overwrites PortalParam.xml in it.
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), webInf);
		// H2 runs in Oracle mode. AUTO_SERVER lets the JVMs started by runJava open the same file
		// database. INIT runs the schema on every connection, so the script must tolerate being
		// run again.
		String config = "<config><Path><WEB-INF>" + webInf + "</WEB-INF></Path><Database>"
				+ "<Driver>org.h2.Driver</Driver><URL>jdbc:h2:file:" + dir + "/db/portal;MODE=Oracle;"
				+ "AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:schema.sql'</URL><User>sa</User>"
				+ "<Password></Password></Database></config>";
		// the application's settings, and the web application's in WEB-INF
		write("config.xml", config);
		write("WEB-INF/config.xml", config);
		// These fields are static, so every later user in this JVM reads this installation until
		// another fixture replaces them.
		ConfigManager.configFileName = new File(dir, "config.xml").getPath();
		ConfigManager.bIsApp = true;
	}

	public void tasks(String... tasks) throws Exception {
		StringBuilder sb = new StringBuilder("<Tasks>");
		for (int i = 0; i < tasks.length; i++) {
			sb.append(tasks[i]);
		}
		write("WEB-INF/PortalParam.xml", sb.append("</Tasks>").toString());
	}

	/**
	 * A Task whose folders lie under the installation in a folder named by its id.
	 */
	public String task(String id, int sourceSys, String more) {
		// Each task gets its own folder named by its id, while CMSDataDir is shared by all tasks.
		String base = dir + "/" + id;
		// more is appended last inside Task. To change an element already present, callers edit
		// the returned string, as with moveAtt.
		return "<Task><TaskID>" + id + "</TaskID><Version>1.5</Version><SourceSys>" + sourceSys
				+ "</SourceSys><WorkDir>" + base + "/work</WorkDir><BackupDir>" + base
				+ "/bak</BackupDir><FailDir>" + base + "/fail</FailDir><MessageDir>" + base
				+ "/message</MessageDir><TempDir>" + base + "/temp</TempDir><LogOutputDir>" + base
				+ "/log</LogOutputDir><CMSDataDir>" + dir + "/cms</CMSDataDir><Internal>1</Internal>"
				+ "<FailInternal>1</FailInternal><StatInernal>1</StatInernal><BeginTime>00:00</BeginTime>"
				+ "<EndTime>23:59</EndTime><ImportThread>1</ImportThread><TargetLib>2</TargetLib>"
				+ "<SiteID>1</SiteID><Att>3</Att><moveAtt>1</moveAtt><XmlEncoding>UTF-8</XmlEncoding>"
				+ "<code>utf-8</code>" + more + "</Task>";
	}

	public File file(String path) {
		return new File(dir, path);
	}

	public File write(String path, String content) throws Exception {
		File file = file(path);
		FileUtils.writeStringToFile(file, content, "UTF-8");
		return file;
	}

	public static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public List<Object[]> query(String sql, Object... params) throws Exception {
		return DBUtil.query(sql, params);
	}

	public static void waitFor(String what, int seconds, Callable<Boolean> done) throws Exception {
		// 1000L keeps the product a long, so a large seconds value cannot overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited " + seconds + " s for: " + what);
			}
			try {
				// The condition is polled every half second. It is checked once more after each
				// sleep before the deadline test.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// the importer's stop command interrupts every thread of its group, this one too
			}
		}
	}

	/**
	 * Runs a main class in a new JVM in the installation's folder, as a user runs the commands.
	 * 
	 * @return its output
	 */
	public String runJava(String mainClass, String... args) throws Exception {
		List<String> command = new java.util.ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		// The child JVM gets the same class path and native library path as this one.
		command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		command.addAll(java.util.Arrays.asList(args));
		// Relative paths resolve inside the installation. stderr is merged into stdout, so one
		// read drains both and the child cannot stall on a full pipe.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// The read returns only when the child closes its output, and waitFor then collects the
		// exit.
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		process.waitFor();
		return output;
	}
}
