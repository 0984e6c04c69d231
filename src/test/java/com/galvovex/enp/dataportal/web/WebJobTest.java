package com.galvovex.enp.dataportal.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovex.enp.dataportal.PortalFixture;
import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.util.ConfigManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web application in Jetty, as web.xml deploys it: PortalServlet loaded on start-up with the
 * importer, ImportServlet, and the DataImport service under Axis, which WebCall calls.
 */
public class WebJobTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static PortalFixture portal;
	private static Server server;
	private static int port;

	@BeforeClass
	public static void startJetty() throws Exception {
		portal = new PortalFixture(tmp.getRoot());
		portal.tasks(portal.task("founder", 3, "<AllowIP>127.0.0.1</AllowIP>"));
		portal.file("founder/work").mkdirs();
		// in the container, config.xml is read from WEB-INF
		ConfigManager.bIsApp = false;
		ConfigManager.configFileName = "config.xml";
		// Port 0 lets the system pick a free port; the real one can only be read from the
		// connector after start().
		server = new Server(0);
		// The temporary folder is the webapp root, so the deployed application sees the files the
		// fixture wrote there.
		WebAppContext context = new WebAppContext(tmp.getRoot().getPath(), "/");
		// With parent-first loading, the webapp uses the test's own classes, so the static
		// ConfigManager settings above and the DBUtil calls in the tests act on the same classes
		// the servlets use.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		server.stop();
	}

	/**
	 * Sends the body as UTF-8 but decodes the reply as GBK. getInputStream throws on an error
	 * status, so a failing request fails the test with an exception instead of returning a page.
	 */
	private static String http(String method, String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setRequestMethod(method);
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		return IOUtils.toString(conn.getInputStream(), "GBK");
	}

	/**
	 * Title and attachment are spliced in as raw XML, so passing "" leaves the element out
	 * entirely; the notitle case relies on this. The img src "a.png" in the content is the
	 * reference the importer is later expected to rename.
	 */
	static String document(String docID, String title, String attachment) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FounderEnpML><Version>2.0.2</Version><Package>"
				+ "<SourceSystem>网站</SourceSystem><TargetLib>2</TargetLib><TargetNode>推送</TargetNode>"
				+ "<ObjectType>1</ObjectType><Action>1</Action></Package><Article><DocID>" + docID
				+ "</DocID>" + title + "<Nsdate>2024-01-05 08:00:00</Nsdate><Content><![CDATA[<p>正文"
				+ "<img src=\"a.png\"/></p>]]></Content>" + attachment + "</Article></FounderEnpML>";
	}

	@Test
	public void portalServletAnswersItsPage() throws Exception {
		assertTrue(http("GET", "/PortalServlet", null).contains("PortalServlet, using the GET method"));
	}

	@Test
	public void importServletStoresAPushedDocumentAndAnswersItsId() throws Exception {
		String reply = http("POST", "/ImportServlet", document("9001", "<Title>推送的稿件</Title>", ""));
		// The servlet answers with the new article id, which is used below to look up the database
		// row and the backup file.
		Matcher m = Pattern.compile("<result><sourceid>(\\d+)</sourceid></result>").matcher(reply);
		assertTrue(reply, m.find());
		String id = m.group(1);
		assertEquals("推送的稿件", portal.query("select title from releaselib where articleid=?",
				Long.valueOf(id)).get(0)[0]);
		File backup = portal.file("founder/bak/" + PortalFixture.today() + "/" + id + ".xml");
		assertTrue(FileUtils.readFileToString(backup, "UTF-8").contains("<Title>推送的稿件</Title>"));

		// Input that is not XML still gets a normal reply, with sourceid 0 instead of an error
		// status.
		assertTrue(http("POST", "/ImportServlet", "not xml").contains("<result><sourceid>0</sourceid></result>"));
	}

	@Test
	public void webCallHandsAFileToDataImportForTheImporter() throws Exception {
		String attachment = "<Attachement><file><filename>a.png</filename><filecode>"
				+ Base64.getEncoder().encodeToString("PNGDATA".getBytes("UTF-8"))
				+ "</filecode></file></Attachement>";
		File file = portal.write("call.xml", document("9101", "<Title>服务的稿件</Title>", attachment));
		String service = "http://127.0.0.1:" + port + "/services/DataImport";
		String answer = portal.runJava(WebCall.class.getName(), service, file.getPath());
		// WebCall's captured output must end with the service's answer 1.
		assertTrue(answer, answer.trim().endsWith("1"));

		// The service leaves a .ok marker named after the id in the work folder. Exactly one is
		// expected, which holds only while no other test leaves a marker in this shared folder.
		File[] ok = portal.file("founder/work").listFiles((dir, name) -> name.endsWith(".ok"));
		assertEquals(1, ok.length);
		String id = ok[0].getName().replace(".ok", "");
		// The Base64 filecode is decoded and saved under the id-prefixed name, so this file holds
		// the plain text PNGDATA.
		assertEquals("PNGDATA", FileUtils.readFileToString(portal.file("founder/work/" + id + "_a.png"), "UTF-8"));
		// The importer picks the file up asynchronously, so the test polls the database instead of
		// checking it once.
		PortalFixture.waitFor("the importer to take the file up", 40, () -> portal.query(
				"select * from releaselib where title='服务的稿件'").size() == 1);
		String xml = FileUtils.readFileToString(portal.file("founder/bak/" + PortalFixture.today() + "/"
				+ id + ".xml"), "UTF-8");
		// After import, both the attachment filename and the img src in the content carry the id
		// prefix.
		assertTrue(xml, xml.contains("<filename>" + id + "_a.png</filename>") && xml.contains("src=\"" + id + "_a.png\""));

		file = portal.write("notitle.xml", document("9102", "", ""));
		assertTrue(portal.runJava(WebCall.class.getName(), service, file.getPath()).contains("Error: Title tag is null."));
		// The same file is sent from the IPv6 loopback, which is not in the task's AllowIP list,
		// so the call is refused.
		String refused = portal.runJava(WebCall.class.getName(), "http://[::1]:" + port + "/services/DataImport",
				file.getPath());
		assertTrue(refused, refused.contains("access not authorized"));
	}

	@Test
	public void getExtraFeildAnswersTheExtraFieldsOfANode() throws Exception {
		// Written straight into the shared database, so the service reads this row for node 8.
		DBUtil.executeSql("insert into extrafield (nodeid,fieldname,fieldvalue,displayorder) values (?,?,?,?)",
				new Object[] { 8, "版别", "A", 1 });
		Call call = (Call) new Service().createCall();
		call.setTargetEndpointAddress(new URL("http://127.0.0.1:" + port + "/services/DataImport"));
		// The operation name is spelled as the service publishes it; the single string parameter
		// is the node id.
		call.setOperationName(new QName("getExtraFeild"));
		call.addParameter("nodeid", XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
		call.setReturnClass(String.class);
		assertEquals("<ExtraField><FieldName>版别</FieldName><Value>A</Value></ExtraField>",
				call.invoke(new Object[] { "8" }));
	}
}
