/*
 * Holds the Msgid read by GSMPUtil.getSubmitRespMsgId, null if absent.
 */
package com.talvilix.service.sms.gsmp;

/**
 * 网关对下行短信提交的应答
 */
public class GSMPResponse {
	private final String msgId;

	public GSMPResponse(String msgId) {
		this.msgId = msgId;
	}

	/** 网关分配的短信编号 */
	public String getMsgId() {
		return msgId;
	}
}
