/*
 * Turns an inbound SMS XML body into a plain holder object. buildFromBody prepares the text and
 * parses it with XmlUtil.parseXml. It then copies the text of the first element with each expected
 * tag name into the matching setter. SrcTermType is never read from the body, so it stays at its
 * default of 0 unless setSrcTermType is called, and toString leaves it out.
 */
package com.talvilix.service.sms.gsmp.data;

import com.talvilix.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 定义上行短信封装类.
 */
public class GsmpDeliver {

	/**
	 * 短信流水号.
	 */
	private String MsgId;
	/**
	 * 源短信网关代码.
	 */
	private String SrcGWId;
	/**
	 * 目的网关代码.
	 */
	private String DestGWId;
	/**
	 * 上行短信手机号.
	 */
	private String SrcTermId;
	/**
	 * 上行短信所接长号码.
	 */
	private String DestTermId;
	/**
	 * CP业务代码.
	 */
	private String ServiceId;
	/**
	 * 上行短信的内容.
	 */
	private String MsgCont;
	/**
	 * 上行短信发送者的类型.
	 */
	private int SrcTermType = 0;
	/**
	 * 点播鉴权标识.
	 */
	private String LinkId = null;

	public String getMsgId() {
		return MsgId;
	}

	public void setMsgId(String msgId) {
		MsgId = msgId;
	}

	public String getSrcGWId() {
		return SrcGWId;
	}

	public void setSrcGWId(String srcGWId) {
		SrcGWId = srcGWId;
	}

	public String getDestGWId() {
		return DestGWId;
	}

	public void setDestGWId(String destGWId) {
		DestGWId = destGWId;
	}

	public String getSrcTermId() {
		return SrcTermId;
	}

	public void setSrcTermId(String srcTermId) {
		SrcTermId = srcTermId;
	}

	public int getSrcTermType() {
		return SrcTermType;
	}

	public void setSrcTermType(int srcTermType) {
		SrcTermType = srcTermType;
	}

	public String getDestTermId() {
		return DestTermId;
	}

	public void setDestTermId(String destTermId) {
		DestTermId = destTermId;
	}

	public String getServiceId() {
		return ServiceId;
	}

	public void setServiceId(String serviceId) {
		ServiceId = serviceId;
	}

	public String getMsgCont() {
		return MsgCont;
	}

	public void setMsgCont(String msgCont) {
		MsgCont = msgCont;
	}

	public String getLinkId() {
		return LinkId;
	}

	public void setLinkId(String linkId) {
		LinkId = linkId;
	}

	@Override
	public String toString() {
		// Fields still null print as the literal "null"; SrcTermType is not included.
		StringBuilder buf = new StringBuilder("\nGsmpDeliver content:\n");
		buf.append("MsgId:").append(getMsgId()).append("\n");
		buf.append("SrcTermId:").append(getSrcTermId()).append("\n");
		buf.append("DestTermId:").append(getDestTermId()).append("\n");
		buf.append("MsgCont:").append(getMsgCont()).append("\n");
		buf.append("SrcGWId:").append(getSrcGWId()).append("\n");
		buf.append("DestGWId:").append(getDestGWId()).append("\n");
		buf.append("ServiceId:").append(getServiceId()).append("\n");
		buf.append("LinkId:").append(getLinkId()).append("\n");
		return buf.toString();
	}

	/**
	 * Tags missing from the body leave their field null rather than failing, and whatever
	 * XmlUtil.parseXml throws reaches the caller unchanged.
	 */
	public static GsmpDeliver buildFromBody(String body) throws Exception {
		// A null body throws NullPointerException here, before any parsing.
		String tmp = body.trim();
		// Appends a closing bracket when the trimmed text lacks one, e.g. "<BODY>…</BODY" becomes
		// "<BODY>…</BODY>"; text already ending in ">" is left as is.
		if (!tmp.endsWith(">")) {
			tmp = tmp + ">";
		}
		Document doc = XmlUtil.parseXml(tmp);
		GsmpDeliver response = new GsmpDeliver();
		response.setMsgId(getTagValue(doc, "MsgId"));
		response.setSrcGWId(getTagValue(doc, "SrcGWId"));
		response.setDestGWId(getTagValue(doc, "DestGWId"));
		response.setSrcTermId(getTagValue(doc, "SrcTermId"));
		response.setDestTermId(getTagValue(doc, "DestTermId"));
		response.setServiceId(getTagValue(doc, "ServiceId"));
		response.setMsgCont(getTagValue(doc, "MsgCont"));
		response.setLinkId(getTagValue(doc, "LinkId"));
		return response;
	}

	/**
	 * 返回文档中第一个指定标签的文本内容，不存在时返回null.
	 */
	private static String getTagValue(Document doc, String tag) {
		// getElementsByTagName searches the whole tree at any depth, so with duplicate tags the
		// first in document order wins. getTextContent joins all descendant text, including CDATA
		// contents.
		NodeList ns = doc.getElementsByTagName(tag);
		if (ns != null) {
			Node nd = ns.item(0);
			if (nd != null) {
				Element ele = (Element) nd;
				return ele.getTextContent();
			}
		}
		return null;
	}
}
