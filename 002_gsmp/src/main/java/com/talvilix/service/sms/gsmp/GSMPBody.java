/*
 * Mutable holder for one GSMP frame's command id, sequence number and body text. The no-argument
 * constructor leaves both numbers at 0 and the body null, and the setters can fill them in later.
 */
package com.talvilix.service.sms.gsmp;

/**
 * 一个GSMP消息帧: 命令号, 流水号及消息体(可为null)
 */
public class GSMPBody {
	private int commandId;
	private int sequence;
	private String body;

	public GSMPBody() {
	}

	public GSMPBody(int commandId, int sequence, String body) {
		this.commandId = commandId;
		this.sequence = sequence;
		this.body = body;
	}

	public int getCommandId() {
		return commandId;
	}

	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
