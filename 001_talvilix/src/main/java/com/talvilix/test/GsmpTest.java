/*
 * Interactive launcher. It reads address, port, user, password, service code and log-config
 * directory from standard input as GBK text. With these it builds and starts a LocalGsmpClient,
 * then starts as many TestSubmitThread instances as the first argument gives, defaulting to 1, all
 * sharing one client.
 */
package com.talvilix.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class GsmpTest {

	public static void main(String[] args) {
		int mtThreadNum = 1;
		if (args.length > 0) {
			// This parse sits outside the try, so a non-numeric argument ends main with an
			// uncaught NumberFormatException.
			mtThreadNum = Integer.parseInt(args[0]);//并发，默认1
		}
		LocalGsmpClient service = null;
		try {
			BufferedReader read = new BufferedReader(new InputStreamReader(System.in, "GBK"));
 
			echoline("Pls input remote address:");
			String address = read.readLine();//读取连接地址
			echoline("Pls input remote port:");
			String s = read.readLine();//读取端口
			// A non-numeric port throws NumberFormatException, which the outer catch prints before
			// main ends.
			int port = Integer.parseInt(s);
			echoline("Pls input Login user(902000 etc):");
			String cpUser = read.readLine();//读取用户名
			echoline("Pls input Login passwd:");
			String cpPass = read.readLine();//读取密码
			echoline("Pls input send CpServiceCode:");
			String cpServiceCode = read.readLine();//读取CP业务代码
			echoline("Pls input log4j config file dir(enter if local dir):");
			String logctldir = read.readLine();//读取日志配置文件目录
			// readLine returns null at end of input; that and a blank line both select the current
			// directory.
			if (logctldir == null || logctldir.trim().length() == 0) {
				logctldir = null;//日志为空
			}
			// Example: "/opt/cfg" gives "/opt/cfg/wisent_log.properties"; null gives
			// "./wisent_log.properties".
			String logfile = logctldir == null ? "./wisent_log.properties" : logctldir  //日志目录
					+ "/wisent_log.properties";

			String extCode = null;
			/*
			 * 接入号扩展码，未使用
			 */
			service = new LocalGsmpClient(address, port, cpUser, cpPass, 30,
					logfile);//创建连接

			try {
				service.start();
			} catch (RuntimeException e) {
				e.printStackTrace();
				return;
			}
			for (int n = 0; n < mtThreadNum; n++) { //启动提交线程
				new TestSubmitThread(service, cpServiceCode).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void echo(String msg) {
		System.out.println(msg);
	}

	private static void echoline(String msg) {
		System.out.print(msg);
	}

}
