/*
 * Runs LocalGsmpClient against a local GsmpGateway. A start without a password is refused, and
 * init then supplies it. A submit must return an id, and an uplink SMS pushed by the gateway must
 * end up as one line in mo.log in the working directory.
 */
package com.talvilix.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import stubs.GsmpGateway;

public class LocalGsmpClientTest {

	@Test
	public void submitsAndWritesUplinkSmsToMoLog() throws Exception {
		File moLog = new File("mo.log");
		// Removing an old log lets the poll below treat length 0 as not yet written; File.length
		// also gives 0 while the file is missing.
		moLog.delete();
		GsmpGateway gateway = new GsmpGateway(0, "000000", "YOUR_PASSWORD");
		LocalGsmpClient client = new LocalGsmpClient("127.0.0.1", gateway.getPort(), "000000",
				null, 30, "../wisent_log.properties");
		try {
			// a start refused for the missing password can be made again
			try {
				client.start();
				fail();
			} catch (IllegalArgumentException e) {
			}
			client.init("127.0.0.1", gateway.getPort(), "000000", "YOUR_PASSWORD", 30, "../wisent_log.properties");
			client.start();
			assertNotNull(client.submitMTSMS("13800000002", "测试<&>", "SRV", "55"));
			gateway.sendDeliver("13900000001", "106555", "上行短信");
			for (int i = 0; i < 50 && moLog.length() == 0; i++) {
				Thread.sleep(100);
			}
			List<String> lines = Files.readAllLines(moLog.toPath(), Charset.defaultCharset());
			assertEquals(1, lines.size());
			assertTrue(lines.get(0).contains("13900000001") && lines.get(0).contains("上行短信"));
		} finally {
			client.stop();
			gateway.stop();
		}
	}
}
