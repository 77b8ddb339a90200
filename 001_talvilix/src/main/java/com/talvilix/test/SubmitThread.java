/*
 * Submits a fixed test SMS through the shared GSMPProxy once a minute, forever, and prints each
 * response. Any exception triggers proxy.reConnect followed by an immediate retry.
 */
package com.talvilix.test;

import com.talvilix.service.sms.gsmp.exception.ConnectionAreadyConnectedException;
import com.talvilix.service.sms.gsmp.proxy.GSMPProxy;

class SubmitThread extends Thread {

	private GSMPProxy proxy;

	public SubmitThread(GSMPProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public void run() {
		String extCode = "55";
		String cpSrvId = "CXBDTZHM900000";
		GsmpClientTest.echo("===========>" + cpSrvId);
		while (true) {// 这个是死循环，需要注意
			try {
			 
				String response = proxy.submitMTSMS("13800000001", "这是测试短信", cpSrvId,
						extCode);// 调用submitMTSMS向服务端提交短信
				GsmpClientTest.echo("submit response : " + response); // 打印submit Response
			} catch (Exception e1) {
				e1.printStackTrace(); // 打印异常信息
				try {
					// If reConnect throws, the trace is printed and the loop still continues.
					proxy.reConnect();  //重连接
				} catch (ConnectionAreadyConnectedException e) {
					e.printStackTrace();
				}
				// This path skips the 60-second sleep, so repeated failures cycle through submit
				// and reconnect with no pause.
				continue; // 重连后立即重新提交
			}

			try {
				Thread.sleep(1000 * 60); // 延迟60s 这个只是测试用的，你们可以根据自己发送的速度修改
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
