/*
 * Constants for the GSMP link used by SocketClient: command identifiers, the GB2312 charset, XML
 * body fragments, login types and the success result code.
 */
package com.talvilix.service.sms.gsmp;

/**
 * 常量定义类
 *
 */
public class SMSConstant {
	
	public final static String ChartsetName = "GB2312";
	/** 登陆 */
	public final static int GSMP_LOGIN = 0x0001;
	/**
	 * Each reply id is its request id with the top bit set, e.g. 0x0001 becomes 0x80000001; the
	 * read loop in SocketClient dispatches on these values.
	 */
	public final static int GSMP_LOGIN_RESP = 0x80000001;

	/** 断开连接 */
	public final static int GSMP_TERMINATE = 0x0002;
	public final static int GSMP_TERMINATE_RESP = 0x80000002;

	public final static int GSMP_QLINK = 0x0003;
	public final static int GSMP_QLINK_RESP = 0x80000003;

	public final static int GSMP_SUBMIT = 0x0004;
	public final static int GSMP_SUBMIT_RESP = 0x80000004;

	public final static int GSMP_DELIVER = 0x0005;
	public final static int GSMP_DELIVER_RESP = 0x80000005;

	public final static int GSMP_REPORT = 0x0006;
	public final static int GSMP_REPORT_RESP = 0x80000006;
	/** 短信模板 */
	public final static String MTBODY_H0="<?xml version=\"1.0\" encoding=\"GB2312\"?><BODY><MsgType>";
	/**
	 * Taken in order from H0 to H5, each fragment closes one element and opens the next, so values
	 * placed between them fill MsgType, DestTermId, ServiceId, MsgCont and MsgId, while level 11
	 * and one destination stay fixed.
	 */
	public final static String MTBODY_H1="</MsgType><MsgLevel>11</MsgLevel><DestTermCount>1</DestTermCount><SrcTermId></SrcTermId><DestTermId>";
	public final static String MTBODY_H2="</DestTermId><ServiceId>";
	public final static String MTBODY_H3="</ServiceId><MsgFmt>0</MsgFmt><MsgContType>0</MsgContType><MsgCont>";
	public final static String MTBODY_H4="</MsgCont><MsgId>";
	public final static String MTBODY_H5="</MsgId></BODY>";
	
	/** 登陆及应答模板 */
	
	public final static String LOGINBODY_H0="<?xml version=\"1.0\" encoding=\"GB2312\"?><BODY><User>";
	/**
	 * Values placed between LOGINBODY_H0 to H3 fill User, Password and LoginType.
	 */
	public final static String LOGINBODY_H1="</User><Password>";
	public final static String LOGINBODY_H2="</Password><LoginType>";
	public final static String LOGINBODY_H3="</LoginType></BODY>";
	
	public final static String RESPBODY_H0="<?xml version=\"1.0\" encoding=\"GB2312\"?><BODY><Result>";
	public final static String RESPBODY_H1="</Result></BODY>";
	//短信类型定义
	public final static int GSMP_ONLYMT_TYPE=11;
	//登陆类型定义
	public final static int LOGINTYPE_NORMAL=0;
	/**
	 * SocketClient treats a DELIVER or REPORT that arrives on an LOGINTYPE_MT login as an error
	 * and drops that connection.
	 */
	public final static int LOGINTYPE_MT=1;
	public final static int LOGINTYPE_MO=2;

	public final static String RESP_Result="Result";
	public final static String RESP_MsgId="Msgid";

	public final static String Result_Success = "0";
}
