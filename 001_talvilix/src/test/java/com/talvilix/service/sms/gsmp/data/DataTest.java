/*
 * Round-trip checks for the GSMP data classes. A GsmpSubmit body must parse back to the same
 * content even with markup characters in it, and it writes SrcTermId and LinkId only after they
 * are set. GsmpDeliver and GsmpReport.buildFromBody accept a body whose closing BODY tag lacks its
 * last bracket.
 */
package com.talvilix.service.sms.gsmp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talvilix.util.XmlUtil;

import org.junit.Test;
import org.w3c.dom.Document;

public class DataTest {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"GB2312\"?>";

	@Test
	public void submitBodyWrapsContentInCdataAndWritesOptionalTagsOnlyWhenSet() throws Exception {
		// The two "]]>" runs would end a single CDATA section early, so the parse below passes
		// only if toBody still keeps the whole text.
		String content = "测试<a>&'\"]]>b]]>";
		GsmpSubmit submit = new GsmpSubmit("id1", "13800000001", "SRV", content);
		String body = submit.toBody();
		assertFalse(body.contains("<SrcTermId>"));
		assertFalse(body.contains("<LinkId>"));
		Document doc = XmlUtil.parseXml(body);
		assertEquals(content, doc.getElementsByTagName("MsgCont").item(0).getTextContent());

		submit.setSrcTermId("55");
		submit.setLinkId("L1");
		doc = XmlUtil.parseXml(submit.toBody());
		assertEquals("55", doc.getElementsByTagName("SrcTermId").item(0).getTextContent());
		assertEquals("L1", doc.getElementsByTagName("LinkId").item(0).getTextContent());
	}

	@Test
	public void buildFromBodyAddsMissingFinalBracketAndReadsStatDesc() throws Exception {
		GsmpDeliver mo = GsmpDeliver.buildFromBody(
				HEAD + "<BODY><MsgId>7</MsgId><SrcTermId>13900000000</SrcTermId><MsgCont>你好</MsgCont></BODY");
		assertEquals("13900000000", mo.getSrcTermId());
		assertEquals("你好", mo.getMsgCont());
		assertNull(mo.getServiceId());

		GsmpReport report = GsmpReport.buildFromBody(
				HEAD + "<BODY><SubmitMsgId>9</SubmitMsgId><Stat>DELIVRD</Stat><StatDesc>ok</StatDesc></BODY");
		assertEquals("9", report.getSubmitMsgId());
		assertEquals("ok", report.getStatDesc());
		assertNull(report.getDoneTime());
	}
}
