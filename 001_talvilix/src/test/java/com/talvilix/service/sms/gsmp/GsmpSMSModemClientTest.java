/*
 * Checks that a short Chinese text given to GsmpSMSModemClient.sendSMS reaches a local
 * ModemGateway exactly once, with destination and content unchanged.
 */
package com.talvilix.service.sms.gsmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import stubs.ModemGateway;

public class GsmpSMSModemClientTest {

	@Test
	public void queuedTextReachesGateway() throws Exception {
		ModemGateway gateway = new ModemGateway(0);
		GsmpSMSModemClient modem = new GsmpSMSModemClient("127.0.0.1", gateway.getPort());
		modem.start();
		try {
			modem.sendSMS("13800000001", "你好");
			List<String[]> got = gateway.getReceived();
			// The gateway records messages on its own connection thread, so the test polls up to
			// 50 times 100 ms, about 5 s, before asserting.
			for (int i = 0; i < 50 && got.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals(1, got.size());
			assertArrayEquals(new String[] { "13800000001", "你好" }, got.get(0));
		} finally {
			modem.stop();
			gateway.stop();
		}
	}
}
