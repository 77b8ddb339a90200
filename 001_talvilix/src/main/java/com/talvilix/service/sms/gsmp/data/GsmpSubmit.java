/*
 * Builds the XML body of an outbound SMS. The constructor sets the message id, recipient, service
 * code and content, and setters adjust the optional values. toBody renders them in a fixed element
 * order under a GBK XML declaration. SrcTermId and LinkId appear only when non-null, and only the
 * content is wrapped in CDATA.
 */
package com.talvilix.service.sms.gsmp.data;

import com.talvilix.service.sms.gsmp.SMSConstant;

/**
 * This class is MT packet to be submitted.
 */
public class GsmpSubmit {

	/**
	 * 下行短信流水号.
	 */
	private String Msgid;
	/**
	 * 下行短信接收者手机号.
	 */
	private String DestTermId;
	private String ServiceId;

	/**
	 * 下行短信内容.
	 */
	private String MsgCont;
	/**
	 * There is no setter for this field, so every body carries SMSConstant.GSMP_ONLYMT_TYPE.
	 */
	private int msgType = SMSConstant.GSMP_ONLYMT_TYPE;
	private String SrcTermId = null;
	/**
	 * 需要状态报告或点播信息. 0：不需要. 1：需要.
	 */
	private int NeedReport = 0;
	/**
	 * 下行参数，用于标识所透传的点播鉴权信息.
	 */
	private String LinkId = null;

	/**
	 * MsgLevel 11, DestTermCount 1, MsgFmt 0 and MsgContType 0 are written as constants. Other
	 * values are appended as they are, and a null one becomes the text "null".
	 */
	private String buildBody() {
		StringBuilder buffer = new StringBuilder(  
				"<?xml version=\"1.0\" encoding=\"GBK\"?><BODY>"  
				);
		buffer.append("<MsgType>").append(this.msgType).append("</MsgType>");
		buffer.append("<MsgLevel>11</MsgLevel>");
		buffer.append("<DestTermCount>1</DestTermCount>");
		buffer.append("<MsgFmt>0</MsgFmt>");  
		buffer.append("<MsgContType>0</MsgContType>");  
		// With the default null, the SrcTermId element is left out of the body entirely.
		if( this.SrcTermId != null ) {    
			buffer.append("<SrcTermId>").append(this.SrcTermId).	append("</SrcTermId>");     
		}
		buffer.append("<DestTermId>").append(this.DestTermId).	append("</DestTermId>"); 
		buffer.append("<ServiceId>").append(this.ServiceId).	append("</ServiceId>"); 
		// 内容中的"]]>"会提前结束CDATA段，拆分为两个CDATA段
		String cont = this.MsgCont == null ? null : this.MsgCont.replace("]]>", "]]]]><![CDATA[>");
		buffer.append("<MsgCont>").append("<![CDATA["   ).append(cont ).append("]]>").	append("</MsgCont>");
		buffer.append("<MsgId>").append(this.Msgid).append("</MsgId>");            
		// Defaults to 0 unless setNeedReport is called.
		buffer.append("<NeedReport>").append(this.NeedReport).append("</NeedReport>");   
		if( this.LinkId != null ) {    
			buffer.append("<LinkId>").append(this.LinkId).	append("</LinkId>");  
		} 
		buffer.append("</BODY>");   
		return buffer.toString();
	}

	public String toBody() {
		return this.buildBody();
	}

	public String getMsgid() {
		return Msgid;
	}

	public void setMsgid(String msgid) {
		Msgid = msgid;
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

	public int getNeedReport() {
		return NeedReport;
	}

	public void setNeedReport(int needReport) {
		NeedReport = needReport;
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

	public String getSrcTermId() {
		return SrcTermId;
	}

	public void setSrcTermId(String srcTermId) {
		SrcTermId = srcTermId;
	}

	/**
	 * Leaves SrcTermId and LinkId null, NeedReport 0 and msgType at its default.
	 */
	public GsmpSubmit(String msgid, String destTermId, String serviceId, String msgCont) {
		super();
		Msgid = msgid;
		DestTermId = destTermId;
		ServiceId = serviceId;
		MsgCont = msgCont; 
	}
}
