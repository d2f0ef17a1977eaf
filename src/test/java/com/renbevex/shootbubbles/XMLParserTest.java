/*
 * Feeds UTF-8 strings to XMLParser, with Robolectric supplying android.util.Xml's pull parser, and
 * checks the tree it builds.
 */
package com.renbevex.shootbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

	private static XMLObject parse(String xml) throws Exception {
		return XMLParser.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void rootKeepsAttributesAndNestedChildrenInOrder() throws Exception {
		// The prolog, the comment and the text inside a are all dropped. a keeps x, y and child b,
		// and c has no children, showing both order and nesting.
		XMLObject root = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- push -->\n"
				+ "<config redownload=\"60\"><a x=\"1\" y=\"2\">text<b/></a><c/></config>");

		assertEquals("config", root.getName());
		assertEquals("60", root.getParams().get("redownload"));
		assertEquals(2, root.getChilds().size());
		XMLObject a = root.getChilds().get(0);
		assertEquals("a", a.getName());
		assertEquals("2", a.getParams().get("y"));
		assertEquals("b", a.getChilds().get(0).getName());
		assertEquals("c", root.getChilds().get(1).getName());
		assertTrue(root.getChilds().get(1).getChilds().isEmpty());
	}

	@Test
	public void documentWithoutElementsHasNoRoot() throws Exception {
		// A prolog alone reaches END_DOCUMENT before any start tag, so parseXml returns null.
		assertNull(parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
	}
}
