package com.talvilix.service.sms.gsmp;

import com.talvilix.util.XmlUtil;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * GSMP消息体的组包与解析工具
 */
public class GSMPUtil {

	/** 登陆消息体 */
	public static String buildLoginMsg(String user, String passwd, int loginType) {
		return SMSConstant.LOGINBODY_H0 + user + SMSConstant.LOGINBODY_H1 + passwd
				+ SMSConstant.LOGINBODY_H2 + loginType + SMSConstant.LOGINBODY_H3;
	}

	/** 应答消息体 */
	public static String buildResp(int code) {
		return SMSConstant.RESPBODY_H0 + code + SMSConstant.RESPBODY_H1;
	}

	/**
	 * Reads the int in &lt;Result&gt;. A body that cannot be parsed, or has no number there,
	 * throws.
	 */
	public static int getRespCode(String body) throws Exception {
		return Integer.parseInt(getTagValue(XmlUtil.parseXml(body), SMSConstant.RESP_Result).trim());
	}

	/**
	 * Returns the gateway's Msgid of a submit response. A refused submit (Result other than
	 * Result_Success) or an unreadable body throws IllegalAccessException.
	 */
	public static GSMPResponse getSubmitRespMsgId(String body) throws IllegalAccessException {
		Document doc;
		try {
			doc = XmlUtil.parseXml(body);
		} catch (Exception e) {
			throw new IllegalAccessException("unreadable submit response: " + body);
		}
		String result = getTagValue(doc, SMSConstant.RESP_Result);
		if (result == null || !SMSConstant.Result_Success.equals(result.trim())) {
			throw new IllegalAccessException("submit refused by server, result " + result);
		}
		return new GSMPResponse(getTagValue(doc, SMSConstant.RESP_MsgId));
	}

	/**
	 * The time as yyyyMMddHHmmss followed by the sequence as 5 digits, so every sequence gives a
	 * distinct id within the same second.
	 */
	public static String newMTMsgId(short sequence) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
				+ String.format("%05d", sequence);
	}

	/**
	 * Splits content into pieces of at most maxBytes bytes in the charset, never cutting a
	 * character. An unknown charset throws IllegalArgumentException.
	 */
	public static String[] splitDoubleBytes(String content, String charsetName, int maxBytes) {
		Charset charset = Charset.forName(charsetName);
		List<String> pieces = new ArrayList<String>();
		int start = 0;
		int bytes = 0;
		for (int idx = 0; idx < content.length(); ) {
			int next = content.offsetByCodePoints(idx, 1);
			int len = content.substring(idx, next).getBytes(charset).length;
			if (bytes + len > maxBytes && idx > start) {
				pieces.add(content.substring(start, idx));
				start = idx;
				bytes = 0;
			}
			bytes += len;
			idx = next;
		}
		if (start < content.length()) {
			pieces.add(content.substring(start));
		}
		return pieces.toArray(new String[pieces.size()]);
	}

	private static String getTagValue(Document doc, String tag) {
		Node node = doc.getElementsByTagName(tag).item(0);
		return node == null ? null : node.getTextContent();
	}
}
