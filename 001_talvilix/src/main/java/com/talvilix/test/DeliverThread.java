/*
 * Polls the shared GSMPProxy forever for inbound messages, taking up to
 * GsmpClientTest.MAX_RECIEVE_LENGTH per call. Each message is printed and answered with a fixed MT
 * text sent back to its sender. After each reply the thread pauses 5 seconds; when nothing
 * arrives, it waits 500 ms and polls again.
 */
package com.talvilix.test;

import com.talvilix.service.sms.gsmp.data.GsmpDeliver;
import com.talvilix.service.sms.gsmp.exception.ConnectionAlreadyCloseedException;
import com.talvilix.service.sms.gsmp.exception.GSMPIllegalStateException;
import com.talvilix.service.sms.gsmp.exception.GSMPNetException;
import com.talvilix.service.sms.gsmp.proxy.GSMPProxy;

import java.net.SocketTimeoutException;

class DeliverThread extends Thread {

	private GSMPProxy proxy;

	public DeliverThread(GSMPProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public void run() {
		System.out.println("DeliverThread thread start.....");
		while (true) {
			// 接收上行短信，并对每条上行短信回复一条下行短信
			GsmpDeliver[] mos = proxy.getDelivers(GsmpClientTest.MAX_RECIEVE_LENGTH);
			// A null array and an empty array are both treated as nothing received.
			if (null == mos || 0 >= mos.length) {
				System.out.println("目前没有上行短信");
				try {
					// An interrupt during this wait is only printed, so the loop keeps running.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			// Both the reply's extension code and its service code are fixed for every reply.
			String extCode = "55";
			String cpSrvId = "YZNBDPDX911185";
			for (GsmpDeliver msg : mos) {
				StringBuilder buf = new StringBuilder("\n收到上行短信:\n");
				buf.append("上行短信手机号:").append(msg.getSrcTermId()).append("\n");
				buf.append("上行短信长号码:").append(msg.getDestTermId()).append("\n");
				buf.append("上行短信内容  :").append(msg.getMsgCont()).append("\n");
				buf.append("上行短信编号  :").append(msg.getMsgId()).append("\n");
				buf.append("上行短信CP业务代码:").append(msg.getServiceId()).append("\n");
				buf.append("手机点播鉴权(可能为null):").append(msg.getLinkId()).append("\n");
				System.out.println(buf.toString());
				try {
					// The 5-second sleep sits in the same try block, so when submitMTSMS throws,
					// the pause is skipped and the next message is handled at once. Every listed
					// exception is only printed.
					proxy.submitMTSMS(msg.getSrcTermId(), "感谢您使用了点播系统，谢谢", cpSrvId, extCode);
					Thread.sleep(5000);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (GSMPIllegalStateException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (GSMPNetException e) {
					e.printStackTrace();
				} catch (ConnectionAlreadyCloseedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
