/*
 * Holds one GSMP status report and builds it from an XML body the same way the deliver class does.
 * The body is trimmed, given a closing '>' when one is missing and parsed with XmlUtil, and then
 * each field gets the text of the first element named after it. All six fields are strings and
 * stay null when their tag is absent. toString lists them for logging.
 */
package com.talvilix.service.sms.gsmp.data;

import com.talvilix.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//类说明：GSMP协议的包装类 GSMP状态报告的封装
public class GsmpReport {
    private String MsgId;
    private String SubmitMsgId;
    private String DestTermId;
    private String Stat;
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
     * Stat, SubmitTime and DoneTime are kept as the raw text from the body, with no parsing or
     * checking. A body of only whitespace becomes ">" before parsing, and a null body fails at
     * trim.
     */
    public static GsmpReport buildFromBody(String body) throws Exception {
        String line = body.trim();
        if (!line.endsWith(">")) {
            line = line + ">";
        }

        Document doc =  XmlUtil.parseXml(line);
        GsmpReport response = new GsmpReport();
        response.setMsgId(getTagValue(doc,"MsgId"));
        response.setSubmitMsgId(getTagValue(doc,"SubmitMsgId"));
        response.setDestTermId(getTagValue(doc,"DestTermId"));
        response.setStat(getTagValue(doc,"Stat"));
        response.setSubmitTime(getTagValue(doc,"SubmitTime"));
        response.setDoneTime(getTagValue(doc,"DoneTime"));
        return response;
    }

    /**
     * Returns the text of the first element with this tag anywhere in the document, or null when
     * DOM finds none. A repeated tag yields only its first value.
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

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("\nGsmpReport content:\n");
        buf.append("MsgId:").append(this.getMsgId()).append("\n");
        buf.append("SubmitMsgId:").append(this.getSubmitMsgId()).append("\n");
        buf.append("DestTermId:").append(this.getDestTermId()).append("\n");
        buf.append("Stat:").append(this.getStat()).append("\n");
        buf.append("SubmitTime:").append(this.getSubmitTime()).append("\n");
        buf.append("DoneTime:").append(this.getDoneTime()).append("\n");
        return buf.toString();
    }
}
