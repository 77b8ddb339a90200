/*
 * Polls the shared GSMPProxy forever for status reports, taking up to
 * GsmpClientTest.MAX_RECIEVE_LENGTH per call, and prints five fields of each. It waits 500 ms
 * before the first poll and after every empty poll.
 */
package com.talvilix.test;

import com.talvilix.service.sms.gsmp.data.GsmpReport;
import com.talvilix.service.sms.gsmp.proxy.GSMPProxy;

//该类为处理report消息的类
class ReportThread extends Thread {// 继承线程类

	private GSMPProxy proxy;// GSMP操作类，提交短信及获取上下行短信都将通过该类处理

	public ReportThread(GSMPProxy proxy) {// 构造函数
		this.proxy = proxy;// this 表示当前
	}

	@Override
	public void run() {// 重写run方法
		System.out.println("ReportThread thread start.....");// 打印日志

		try {
			Thread.sleep(500);// sleep 500ms
		} catch (InterruptedException e) {
			e.printStackTrace();// 打印异常信息
		}
		while (true) {

			GsmpReport[] gsmpReportArray = proxy.getReports(GsmpClientTest.MAX_RECIEVE_LENGTH);// 获取状态报告
			// Null and zero-length results are handled the same way.
			if (null == gsmpReportArray || 0 >= gsmpReportArray.length) {// 如果为空
				System.out.println("目前没有收到report");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Interrupts are printed and ignored, so this loop never exits.
					e.printStackTrace();
				}
				continue;
			}

			// SubmitTime and DoneTime are parsed but not shown here.
			for (GsmpReport report : gsmpReportArray) {
				StringBuilder buf = new StringBuilder("\n收到状态报告:\n");
				buf.append("状态报告对应下行短信编号:").append(report.getSubmitMsgId()).append("\n");
				buf.append("对应MsgId:").append(report.getMsgId()).append("\n");
				buf.append("对应下行短信手机号      :").append(report.getDestTermId()).append("\n");
				buf.append("状态报告对应下行短信状态:").append(report.getStat()).append("\n");
				buf.append("状态报告对应下行短信状态报告描述:").append(report.getStatDesc()).append("\n");
				System.out.println(buf.toString());
			}
		}
	}
}
