/*
 * Holds a destination and its text; both fields are final, are set only by the constructor, and
 * are not checked for null.
 */
package com.talvilix.service.sms.gsmp;

/**
 * GsmpSMSModemClient发送队列中的一条短信
 */
public class CGsmpMsg {
	private final String destMobile;
	private final String content;

	public CGsmpMsg(String destMobile, String content) {
		this.destMobile = destMobile;
		this.content = content;
	}

	public String getDestMobile() {
		return destMobile;
	}

	public String getContent() {
		return content;
	}
}
