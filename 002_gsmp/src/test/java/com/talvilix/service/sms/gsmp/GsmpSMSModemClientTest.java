/*
 * Tests GsmpSMSModemClient against a local ModemGateway. A long text sent by the two-argument call
 * arrives in order as GBK pieces of at most 130 bytes, while the same text sent with false arrives
 * whole. Blank or null arguments throw IllegalArgumentException, and after 1024 messages a further
 * send with false throws "Buffer is full".
 */
package com.talvilix.service.sms.gsmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import stubs.ModemGateway;

public class GsmpSMSModemClientTest {

	@Test
	public void longTextArrivesSplitInOrderOrWhole() throws Exception {
		// the odd "x" puts byte 130 inside a Chinese character
		StringBuilder buf = new StringBuilder(" x");
		// Each round adds five full-width characters of 2 GBK bytes each, so the text is 2 + 300 +
		// 1 = 303 bytes, or 301 after trimming. That needs at least three pieces (130, 130, 41),
		// which together with the whole second message gives the size > 3 check.
		for (int i = 0; i < 30; i++) {
			buf.append("中文短信，");
		}
		// Both the joined pieces and the whole message are compared with text.trim(), so the
		// leading and trailing spaces are expected to be dropped.
		String text = buf.append(" ").toString();
		ModemGateway gateway = new ModemGateway(0);
		GsmpSMSModemClient modem = new GsmpSMSModemClient("127.0.0.1", gateway.getPort());
		modem.start();
		try {
			modem.sendSMS("13800000001", text);
			modem.sendSMS("13800000002", text, false);
			List<String[]> got = gateway.getReceived();
			for (int i = 0; i < 50 && (got.isEmpty() || !got.get(got.size() - 1)[0].equals("13800000002")); i++) {
				Thread.sleep(100);
			}
			StringBuilder joined = new StringBuilder();
			for (String[] sms : got.subList(0, got.size() - 1)) {
				assertEquals("13800000001", sms[0]);
				assertTrue(sms[1].getBytes("GBK").length <= 130);
				joined.append(sms[1]);
			}
			assertTrue(got.size() > 3);
			assertEquals(text.trim(), joined.toString());
			assertEquals(text.trim(), got.get(got.size() - 1)[1]);
		} finally {
			modem.stop();
			gateway.stop();
		}
	}

	@Test
	public void rejectsBlankArgumentsAndFullBuffer() throws Exception {
		GsmpSMSModemClient modem = new GsmpSMSModemClient("127.0.0.1", 1);
		String[][] bad = { { null, "x" }, { " ", "x" }, { "138", null }, { "138", " " } };
		for (String[] args : bad) {
			try {
				modem.sendSMS(args[0], args[1]);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
		for (int i = 0; i < 1024; i++) {
			modem.sendSMS("138", "x");
		}
		try {
			modem.sendSMS("138", "x", false);
			fail();
		} catch (IllegalAccessException e) {
			assertEquals("Buffer is full", e.getMessage());
		}
	}
}
