/*
 * Turns a delivery status-report XML body into a holder with seven string fields, using the same
 * steps as the inbound-message parser. The body is trimmed and closed with ">" if needed, then
 * parsed by XmlUtil.parseXml. The first matching element's text is copied into each field. Status
 * codes and the two time values are kept as raw text with no conversion, and any tag absent from
 * the body leaves its field null.
 */
package com.talvilix.service.sms.gsmp.data;

import com.talvilix.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GsmpReport {

	private String MsgId;
	private String SubmitMsgId;
	private String DestTermId;
	private String Stat;
	private String StatDesc;
	private String SubmitTime;
	private String DoneTime;

	public String getMsgId() {
		return MsgId;
	}

	public void setMsgId(String msgId) {
		MsgId = msgId;
	}

	public String getSubmitMsgId() {
		return SubmitMsgId;
	}

	public void setSubmitMsgId(String submitMsgId) {
		SubmitMsgId = submitMsgId;
	}

	public String getDestTermId() {
		return DestTermId;
	}

	public void setDestTermId(String destTermId) {
		DestTermId = destTermId;
	}

	public String getStat() {
		return Stat;
	}

	public void setStat(String stat) {
		Stat = stat;
	}

	public String getStatDesc() {
		return StatDesc;
	}

	public void setStatDesc(String statDesc) {
		StatDesc = statDesc;
	}

	public String getSubmitTime() {
		return SubmitTime;
	}

	public void setSubmitTime(String submitTime) {
		SubmitTime = submitTime;
	}

	public String getDoneTime() {
		return DoneTime;
	}

	public void setDoneTime(String doneTime) {
		DoneTime = doneTime;
	}

	/**
	 * A null body throws NullPointerException at trim; parse exceptions propagate to the caller.
	 */
	public static GsmpReport buildFromBody(String body) throws Exception {
		String tmp = body.trim();
		if (!tmp.endsWith(">")) {
			tmp = tmp + ">";
		}
		Document doc = XmlUtil.parseXml(tmp);
		GsmpReport response = new GsmpReport();
		// MsgId and SubmitMsgId are read from separate tags, so a body carrying only one of them
		// still yields the other as null.
		response.setMsgId(getTagValue(doc, "MsgId"));
		response.setSubmitMsgId(getTagValue(doc, "SubmitMsgId"));
		response.setDestTermId(getTagValue(doc, "DestTermId"));
		response.setStat(getTagValue(doc, "Stat"));
		response.setStatDesc(getTagValue(doc, "StatDesc"));
		response.setSubmitTime(getTagValue(doc, "SubmitTime"));
		response.setDoneTime(getTagValue(doc, "DoneTime"));
		return response;
	}

	/**
	 * 返回文档中第一个指定标签的文本内容，不存在时返回null.
	 */
	private static String getTagValue(Document doc, String tag) {
		// Lookup is by tag name anywhere in the document; if a tag repeats, only its first
		// occurrence in document order is used.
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

	@Override
	public String toString() {
		// Every one of the seven fields is printed, in declaration order, with null ones shown as
		// "null".
		StringBuilder buf = new StringBuilder("\nGsmpReport content:\n");
		buf.append("MsgId:").append(getMsgId()).append("\n");
		buf.append("SubmitMsgId:").append(getSubmitMsgId()).append("\n");
		buf.append("DestTermId:").append(getDestTermId()).append("\n");
		buf.append("Stat:").append(getStat()).append("\n");
		buf.append("StatDesc:").append(getStatDesc()).append("\n");
		buf.append("SubmitTime:").append(getSubmitTime()).append("\n");
		buf.append("DoneTime:").append(getDoneTime()).append("\n");
		return buf.toString();
	}
}
