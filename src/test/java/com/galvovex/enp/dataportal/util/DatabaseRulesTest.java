/*
 * Checks the database helpers against the database PortalFixture prepares, opening one connection
 * before each test and closing it after. The tests pin down per-library id sequences, the
 * DocID-and-node lookup, node trees over many sites, a failing id count, and a node's extra fields
 * rendered as XML text.
 */
package com.galvovex.enp.dataportal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovex.enp.dataportal.PortalFixture;
import com.galvovex.enp.dataportal.cache.NodeTree;
import com.galvovex.enp.dataportal.model.Article;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection conn;

	@Before
	public void open() throws Exception {
		// The fixture is created only to prepare the database; the object itself is not kept.
		new PortalFixture(tmp.getRoot());
		conn = DBUtil.getConnection();
	}

	@After
	public void close() {
		DBUtil.closeAll(conn);
	}

	private Article article(long id, String docID) {
		// Each article comes from the prototype and is given a fixed id, DocID, title and date.
		Article art = Article.art.getArticlePrototype();
		art.setArticleid(id);
		art.setDocID(docID);
		art.setTitle("t" + id);
		art.setNsDate("2024-01-05 10:20:30");
		return art;
	}

	@Test
	public void eachLibraryDrawsItsIdsFromItsOwnSequence() {
		// Library 2 hands out consecutive ids. Library 1 still starts at 1 after those two calls,
		// so it has its own sequence.
		long release = ArticleUtil.generateArticleId(conn, 2);
		assertEquals(release + 1, ArticleUtil.generateArticleId(conn, 2));
		assertEquals(1, ArticleUtil.generateArticleId(conn, 1));
	}

	@Test
	public void isNewArticleFindsTheSameDocIDUnderTheSameNodeOnly() throws Exception {
		ArticleUtil.insertReleaseLib(7, article(11, "500"), conn, null);
		ArticleUtil.insertReleaseLib(7, article(12, "0"), conn, null);
		// 11 comes back only for DocID 500 under node 7 in library 2. Another node, library 1, or
		// DocID 0 all give 0, so 0 also means not found.
		assertEquals(11, ArticleUtil.isNewArticle(conn, "500", 7, 2));
		assertEquals(0, ArticleUtil.isNewArticle(conn, "500", 8, 2));
		assertEquals(0, ArticleUtil.isNewArticle(conn, "0", 7, 2));
		assertEquals(0, ArticleUtil.isNewArticle(conn, "500", 7, 1));
	}

	@Test
	public void theNodeTreesTakeEverySite() throws Exception {
		// Sites 2 to 201 add 200 rows; 201 trees means one site was there before.
		for (int site = 2; site <= 201; site++) {
			DBUtil.executeSql(conn, "insert into siteinfo (site_id, sitename) values (?,?)", new Object[] { site, "s" });
		}
		assertEquals(201, NodeTree.buildAllTree().length);
	}

	@Test(expected = Exception.class)
	public void aNodeIdThatCannotBeCountedIsAFailure() throws Exception {
		ColumnUtil.getID("cmsad.typestruct", conn);
	}

	@Test
	public void extraFieldsOfANodeComeAsExtraFieldElements() throws Exception {
		// Node 3 gets two fields out of display order, one of them null. Node 4's field must not
		// appear.
		DBUtil.executeSql(conn, "insert into extrafield (nodeid,fieldname,fieldvalue,displayorder) values (3,'版别','A<1>',2),(3,'作者',null,1),(4,'x','y',1)");
		// Fields come in displayorder, so 作者 is first. The null becomes an empty Value, and < and
		// > are escaped.
		assertEquals("<ExtraField><FieldName>作者</FieldName><Value></Value></ExtraField>"
				+ "<ExtraField><FieldName>版别</FieldName><Value>A&lt;1&gt;</Value></ExtraField>",
				DataUtil.getExtraFieldStr(3));
		assertTrue(DataUtil.getExtraFieldStr(5).isEmpty());
	}
}
