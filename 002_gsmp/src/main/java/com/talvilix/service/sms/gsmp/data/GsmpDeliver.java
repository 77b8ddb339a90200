/*
 * Holds one GSMP uplink (deliver) message as plain fields and builds it from an XML body.
 * buildFromBody trims the body, makes sure it ends with '>', parses it with XmlUtil, and fills
 * each field from the first element of the same name through getTagValue. toString prints the
 * fields for logging. A field whose tag is missing stays null, and SrcTermType is never read from
 * the body, so it keeps its default of 0 unless setSrcTermType is called.
 */
package com.talvilix.service.sms.gsmp.data;

import com.talvilix.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//类说明：GSMP协议的包装类 GSMP上行消息的封装
public class GsmpDeliver {
    private String MsgId;
    private String SrcGWId;
    private String DestGWId;
    private String SrcTermId;
    /**
     * Defaults to 0; buildFromBody does not set it and toString does not print it.
     */
    private int SrcTermType = 0;
    private String DestTermId;
    private String ServiceId;
    private String MsgCont;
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
        StringBuilder buf = new StringBuilder("\nGsmpDeliver content:\n");
        buf.append("MsgId:").append(this.getMsgId()).append("\n");
        buf.append("SrcTermId:").append(this.getSrcTermId()).append("\n");
        buf.append("DestTermId:").append(this.getDestTermId()).append("\n");
        buf.append("MsgCont:").append(this.getMsgCont()).append("\n");
        buf.append("SrcGWId:").append(this.getSrcGWId()).append("\n");
        buf.append("DestGWId:").append(this.getDestGWId()).append("\n");
        buf.append("ServiceId:").append(this.getServiceId()).append("\n");
        buf.append("LinkId:").append(this.getLinkId()).append("\n");
        return buf.toString();
    }

    /**
     * A '>' is added when the trimmed body lacks one, so "<BODY><MsgId>7</MsgId></BODY" is handed
     * to the parser as "...</BODY>". A null body fails at trim with NullPointerException, and
     * errors from XmlUtil.parseXml propagate to the caller.
     */
    public static GsmpDeliver buildFromBody(String body) throws Exception {
        String line = body.trim();
        if (!line.endsWith(">")) {
            line = line + ">";
        }

        Document doc =  XmlUtil.parseXml(line);
        GsmpDeliver response = new GsmpDeliver();
        response.setMsgId(getTagValue(doc,"MsgId"));
        response.setSrcGWId(getTagValue(doc,"SrcGWId"));
        response.setDestGWId(getTagValue(doc,"DestGWId"));
        response.setSrcTermId(getTagValue(doc,"SrcTermId"));
        response.setDestTermId(getTagValue(doc,"DestTermId"));
        response.setServiceId(getTagValue(doc,"ServiceId"));
        response.setMsgCont(getTagValue(doc,"MsgCont"));
        response.setLinkId(getTagValue(doc,"LinkId"));
        return response;
    }

    /**
     * Looks the tag up anywhere in the document and uses only its first match, so a repeated tag
     * yields its first value. Under DOM, item(0) is null when nothing matches, which gives null
     * here. getTextContent joins the text of all descendants, so nested markup inside the element
     * comes back as plain text.
     */
    private static String getTagValue(Document doc,String tag){
        NodeList ns=doc.getElementsByTagName(tag);
        if(ns!=null){
            Node nd=ns.item(0);
            if(nd!=null){
                Element ele=(Element)nd;
                return ele.getTextContent();
            }
        }
        return null;
    }




}
