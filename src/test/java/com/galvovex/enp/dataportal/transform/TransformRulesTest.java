/*
 * Builds one Article with one captioned attachment by hand and runs EnpXmlTransformer over it,
 * with the attachment's folder as input. It then opens the MIME file the article now names and
 * checks its parts. The attachment must be the first part and maindoc.xml the second, and the
 * caption must read back unchanged from maindoc.xml.
 */
package com.galvovex.enp.dataportal.transform;

import static org.junit.Assert.assertEquals;

import com.galvovex.enp.dataportal.PortalFixture;
import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.param.ConfigParam;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachArticleIsPackedWithItsAttachmentsIntoItsMimeFile() throws Exception {
		PortalFixture portal = new PortalFixture(tmp.getRoot());
		portal.write("in/a.jpg", "jpeg");
		ConfigParam param = new ConfigParam();
		param.setTempDir(portal.file("temp").getPath());
		Article art = new Article();
		art.setTitle("标题");
		art.setContent("<p>正文</p>");
		Attachment att = new Attachment();
		att.setFileName("a.jpg");
		att.setCaption("图片&说明<1>");
		art.addAttachment(att);
		EnpModel enp = new EnpModel();
		enp.addArticle(art);
		// The last argument is the folder a.jpg is read from. After the call, the article holds
		// the name of its MIME file.
		new EnpXmlTransformer().transform(enp, param, 1, portal.file("in").getPath());

		InputStream in = new FileInputStream(art.getMimeFileName());
		// A MimeMessage without a session is enough to parse a stored message; its content is the
		// multipart body.
		MimeMultipart parts = (MimeMultipart) new MimeMessage(null, in).getContent();
		assertEquals(2, parts.getCount());
		assertEquals("a.jpg", parts.getBodyPart(0).getFileName());
		assertEquals("maindoc.xml", parts.getBodyPart(1).getFileName());
		// the caption is escaped in maindoc.xml
		Document maindoc = new SAXReader().read(parts.getBodyPart(1).getInputStream());
		// SAXReader would fail on a raw & or <, and valueOf returns the unescaped text, so the
		// original caption comes back.
		assertEquals("图片&说明<1>", maindoc.valueOf("//Note[@NormalName='Caption']"));
		in.close();
	}
}
