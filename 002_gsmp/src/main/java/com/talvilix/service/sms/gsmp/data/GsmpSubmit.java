/*
 * Holds one GSMP downlink message and renders it as the XML body sent for it. The constructor
 * takes the four values that every body carries: message id, destination, service id and content.
 * Setters add an optional source terminal, a link id and a report flag. toBody calls buildBody,
 * which writes the elements in a fixed order and escapes each string value with escapeXml.
 */
package com.talvilix.service.sms.gsmp.data;

import com.talvilix.service.sms.gsmp.SMSConstant;

//类说明：GSMP协议的包装类 GSMP下行消息的封装
public class GsmpSubmit {

    private String Msgid;
    private String DestTermId;
    private String ServiceId;
    /**
     * No setter exists for this field, so every body carries this constant as MsgType.
     */
    private int msgType = SMSConstant.GSMP_ONLYMT_TYPE;
    private String SrcTermId=null;
    /**
     * Written as NeedReport in every body; it is 0 unless setNeedReport changes it.
     */
    private int NeedReport=0;
    private String MsgCont;
    private String LinkId=null;

    private String buildBody() {

        // MsgLevel, DestTermCount, MsgFmt and MsgContType are fixed literals, so every body has
        // DestTermCount 1 and exactly one DestTermId element.
        StringBuilder buffer = new StringBuilder("<?xml version=\"1.0\" encoding=\"GBK\"?><BODY>");
        //组包该版本只支持短信类型GSMP
        //msgType
        buffer.append("<MsgType>").append(msgType).append("</MsgType>");
        //MsgLevel
        buffer.append("<MsgLevel>").append(11).append("</MsgLevel>");
        //DestTermCount
        buffer.append("<DestTermCount>").append(1).append("</DestTermCount>");
        //MsgFmt
        buffer.append("<MsgFmt>").append(0).append("</MsgFmt>");
        //MsgContType
        buffer.append("<MsgContType>").append(0).append("</MsgContType>");

        // SrcTermId and LinkId are optional: their elements appear only when the field is
        // non-null, while the other elements are always written.
        if(SrcTermId!=null){
            //SrcTermId
            buffer.append("<SrcTermId>").append(escapeXml(SrcTermId)).append("</SrcTermId>");
        }

        //DestTermId
        buffer.append("<DestTermId>").append(escapeXml(DestTermId)).append("</DestTermId>");
        //ServiceId
        buffer.append("<ServiceId>").append(escapeXml(ServiceId)).append("</ServiceId>");
        //MsgCont
        buffer.append("<MsgCont>").append(escapeXml(MsgCont)).append("</MsgCont>");
        //MsgID
        buffer.append("<MsgId>").append(escapeXml(Msgid)).append("</MsgId>");
        //NeedReport
        buffer.append("<NeedReport>").append(NeedReport).append("</NeedReport>");
        if(LinkId!=null){
            //linkId
            buffer.append("<LinkId>").append(escapeXml(LinkId)).append("</LinkId>");
        }
        buffer.append("</BODY>");

        return buffer.toString();
    }

    /**
     * Escapes the five XML special characters so a value cannot end or open an element. For
     * example, "a<b&c" becomes "a&lt;b&amp;c". A null input returns null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Escaping only adds characters, so the input length is a lower bound for the builder's
        // capacity. For example, "Tom's" grows from 5 to 10 characters.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Builds a fresh string from the current field values on each call, so changes made through
     * setters after construction show up in the body.
     */
    public String toBody(){
        return buildBody();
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
     * Optional fields keep their defaults: no SrcTermId or LinkId element, and NeedReport 0.
     */
    public GsmpSubmit(String msgid, String destTermId, String serviceId, String msgCont) {
        Msgid = msgid;
        DestTermId = destTermId;
        ServiceId = serviceId;
        MsgCont = msgCont;
    }

}
