/*
 * Console entry point that connects one GSMPProxy using host and port from the system properties
 * gsmp.ip and gsmp.port, with fixed defaults. It then starts report, submit and deliver threads
 * that all share that proxy.
 */
package com.talvilix.test;

import com.talvilix.service.sms.gsmp.exception.ConfigFileNotFoundException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAreadyConnectedException;
import com.talvilix.service.sms.gsmp.proxy.GSMPProxy;

public class GsmpClientTest {
	/**
	 * Public and not final; ReportThread and DeliverThread read it as the per-poll limit.
	 */
	public static int MAX_RECIEVE_LENGTH = 10;// 每次接收的最大长度

	public static void main(String[] args) {
		System.out.println("=============>main,start====================");
		GSMPProxy proxy = new GSMPProxy();
		String ip = System.getProperty("gsmp.ip", "10.1.210.20");
		// Integer.getInteger falls back to 35995 when the property is absent or not a valid
		// integer.
		int port = Integer.getInteger("gsmp.port", 35995);
		String user = "000000";
		String passwd = "YOUR_PASSWORD";
		try {
			/*
			 * 连接到GSMP服务器 参数:gsmpIp GSMP服务器IP地址，gsmpPort GSMP服务器端口，user
			 * 账号，passwd密码，重连时间,logCtrlFile log4j配置文件
			 */
			proxy.connect(ip, port, user, passwd, 30, "./wisent_log.properties");
		} catch (ConfigFileNotFoundException e1) {
			e1.printStackTrace();
			return;
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			return;
		} catch (ConnectionAreadyConnectedException e1) {
			// Unlike the two cases above, this exception does not return, so the three threads
			// still start.
			e1.printStackTrace();
		}

		new ReportThread(proxy).start(); // 开始Report线程

		new SubmitThread(proxy).start(); // 开始Submit线程

		new DeliverThread(proxy).start(); // 开始Deliver线程

	}

	public static void echo(String msg) {
		System.out.println(msg);
	}

	public static void echoline(String msg) {
		System.out.print(msg);
	}
}
