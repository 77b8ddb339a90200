/*
 * Sends a fixed message to a fixed number through a shared LocalGsmpClient every 10 seconds,
 * forever. A null or empty response is reported as a send error; otherwise the response is
 * printed.
 */
package com.talvilix.test;

import com.talvilix.service.sms.gsmp.exception.ConnectionAlreadyCloseedException;
import com.talvilix.service.sms.gsmp.exception.GSMPIllegalStateException;
import com.talvilix.service.sms.gsmp.exception.GSMPNetException;

import java.net.SocketTimeoutException;

class TestSubmitThread extends Thread {

	private LocalGsmpClient client;
	private String cpSrvId;

	public TestSubmitThread(LocalGsmpClient client, String cpSrvId) {
		this.client = client;
		this.cpSrvId = cpSrvId;
	}

	@Override
	public void run() {
		String phone = "13800000002";
		// The content mixes plain text with punctuation such as < > & and |.
		String content = "这是一条测试短信，如有打*&^%$#@()<>?|扰之处，敬请谅解";
		String extCode = "55";
		String res = null;
		while (true) {
			// Resetting here keeps a failed attempt from reporting the previous iteration's
			// response.
			res = null;
			try {
				res = client.submitMTSMS(phone, content, cpSrvId, extCode);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (GSMPIllegalStateException e) {
				e.printStackTrace();
			} catch (ConnectionAlreadyCloseedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (GSMPNetException e) {
				e.printStackTrace();
			}
			// Every caught exception leaves res null, so failures land in this branch.
			if (null == res || 0 == res.length()) {
				System.out.println("==============>Send Submit To Server Error");
			} else {
				System.out.println("submit response : " + res);
			}
			Sleep(1000 * 10);
		}
	}

	/**
	 * Wraps Thread.sleep and only prints an interrupt, so the calling loop continues.
	 */
	private static void Sleep(long mils) {
		try {
			Thread.sleep(mils);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
