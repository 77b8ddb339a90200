/*
 * Checks XmlUtil: transformSource run twice with the same stylesheet URL from the test resources
 * must give each document its own result, and parseXml must also load a document from a URL.
 */
package com.talvilix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

public class XmlUtilTest {

	@Test
	public void transformSourceReusesPooledTransformerForSameKey() throws Exception {
		String xsl = getClass().getResource("/hello.xsl").toString();
		assertEquals("Hi A", XmlUtil.transformSource(XmlUtil.parseXml("<a><b>A</b></a>"), xsl));
		assertEquals("Hi B", XmlUtil.transformSource(XmlUtil.parseXml("<a><b>B</b></a>"), xsl));
	}

	@Test
	public void parseXmlReadsUrl() throws Exception {
		Document doc = XmlUtil.parseXml(getClass().getResource("/hello.xsl"));
		assertEquals("xsl:stylesheet", doc.getDocumentElement().getTagName());
	}
}
