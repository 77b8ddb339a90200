/*
 * Extends GsmpCPSrv by overriding its inbound-message and status-report callbacks. Each inbound
 * message is formatted as one pipe-separated line, appended to mo.log and echoed to the console.
 * Each report prints only its submit id, number and status.
 */
package com.talvilix.test;

import com.talvilix.service.sms.gsmp.GsmpCPSrv;
import com.talvilix.service.sms.gsmp.data.GsmpDeliver;
import com.talvilix.service.sms.gsmp.data.GsmpReport;

import java.io.FileWriter;
import java.io.IOException;

public class LocalGsmpClient extends GsmpCPSrv {

	/**
	 * Opened once per instance and shared by every processDeliver call.
	 */
	private FileWriter moWriter;

	public LocalGsmpClient(String gsmpIp, Integer gsmpPort, String cpUser, String cpPass, Integer timeOut,
			String logCtlFile) throws Exception {
		// The trailing true is passed straight to GsmpCPSrv.
		super(gsmpIp, gsmpPort, cpUser, cpPass, timeOut, logCtlFile, true);
		// Append mode keeps lines from earlier runs; if the file cannot be opened, the constructor
		// throws IOException after the superclass is already built.
		moWriter = new FileWriter("mo.log", true);
	}

	@Override
	protected void processDeliver(GsmpDeliver mo) {
		// A null message is ignored without output.
		if (mo != null) {
			StringBuilder buf = new StringBuilder("收到上行短信:|");
			buf.append("上行短信手机号:").append(mo.getSrcTermId()).append("|");
			buf.append("上行短信长号码:").append(mo.getDestTermId()).append("|");
			buf.append("上行短信内容  :").append(mo.getMsgCont()).append("|");
			buf.append("上行短信编号  :").append(mo.getMsgId()).append("|");
			buf.append("上行短信CP业务代码:").append(mo.getServiceId()).append("|");
			buf.append("手机点播鉴权(可能为null):").append(mo.getLinkId()).append("\n");
			try {
				// Flushing after every line puts each message in the file immediately. On
				// IOException the trace is printed, but the console line is still written.
				moWriter.write(buf.toString());
				moWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println(buf.toString());
		}
	}

	@Override
	protected void processReport(GsmpReport report) {
		// Only submit id, number and status are shown; message id, description and times are not
		// printed.
		if (report != null) {
			StringBuilder buf = new StringBuilder("\n收到状态报告:\n");
			buf.append("状态报告对应下行短信编号:").append(report.getSubmitMsgId()).append("\n");
			buf.append("对应下行短信手机号      :").append(report.getDestTermId()).append("\n");
			buf.append("状态报告对应下行短信状态:").append(report.getStat()).append("\n");
			System.out.println(buf.toString());
		}
	}

}
