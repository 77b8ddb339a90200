/*
 * Drives GSMPProxy and GsmpClient against a GsmpGateway on a free port, started before each test
 * and stopped after it along with the shared proxy. The cases are: a submit with its delivery
 * report, an uplink SMS read back, and the exceptions for no connection, bad arguments, refused
 * submits, a wrong password and an unreachable gateway. Reconnecting after a gateway restart and a
 * batch submit with one refused entry are also covered.
 */
package com.talvilix.service.sms.gsmp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvilix.service.sms.gsmp.GSMPResponse;
import com.talvilix.service.sms.gsmp.GSMPUtil;
import com.talvilix.service.sms.gsmp.GsmpClient;
import com.talvilix.service.sms.gsmp.data.GsmpDeliver;
import com.talvilix.service.sms.gsmp.data.GsmpReport;
import com.talvilix.service.sms.gsmp.data.GsmpSubmit;
import com.talvilix.service.sms.gsmp.exception.ConnectionAlreadyCloseedException;
import com.talvilix.service.sms.gsmp.exception.GSMPIllegalStateException;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GsmpGateway;

public class GSMPProxyTest {

	/**
	 * This relative path into the build output is handed to every connect and to GsmpClient, so
	 * these tests expect the module directory as working directory.
	 */
	private final String log = new File("target/test-classes/log4j.properties").getPath();
	private GsmpGateway gateway;
	private final GSMPProxy proxy = new GSMPProxy();

	@Before
	public void startGateway() throws Exception {
		gateway = new GsmpGateway(0, "u", "p");
	}

	@After
	public void stop() throws Exception {
		proxy.close();
		gateway.stop();
	}

	private void connect(GSMPProxy p, String passwd) throws Exception {
		p.connect("127.0.0.1", gateway.getPort(), "u", passwd, 30, log);
	}

	@Test
	public void submitGetsReportAndUplinkSmsComesBack() throws Exception {
		assertFalse(proxy.isConnected());
		connect(proxy, "p");
		String msgId = proxy.submitMTSMS("13800000001", "你好", "SRV", "55");
		assertNotNull(msgId);
		assertTrue(proxy.isConnected());

		GsmpReport report = null;
		// A null array is treated as nothing waiting. The loop polls for about 5 s for the report
		// whose SubmitMsgId equals the returned id, which the gateway sends right after its submit
		// response.
		for (int i = 0; i < 50 && report == null; i++) {
			GsmpReport[] reports = proxy.getReports(10);
			if (reports == null) {
				Thread.sleep(100);
			} else {
				for (GsmpReport r : reports) {
					if (msgId.equals(r.getSubmitMsgId())) report = r;
				}
			}
		}
		assertEquals("DELIVRD", report.getStat());

		// The gateway escapes '<' and '>' in the content, so the deliver must come back with the
		// literal text.
		gateway.sendDeliver("13900000000", "1065", "上行<1>");
		GsmpDeliver mo = null;
		for (int i = 0; i < 50 && mo == null; i++) {
			GsmpDeliver[] mos = proxy.getDelivers(10);
			if (mos == null) Thread.sleep(100);
			else mo = mos[0];
		}
		assertEquals("13900000000", mo.getSrcTermId());
		assertEquals("上行<1>", mo.getMsgCont());

		proxy.close();
		assertFalse(proxy.isConnected());
	}

	@Test
	public void refusedSubmitWrongPasswordAndBadArgumentsThrow() throws Exception {
		try {
			proxy.submitMTSMS("13800000001", "x", "SRV");
			fail();
		} catch (ConnectionAlreadyCloseedException e) {
		}
		try {
			proxy.getDelivers(0);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			proxy.getReports(0);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}

		// a refused start leaves the proxy free to connect again
		try {
			proxy.connect("127.0.0.1", gateway.getPort(), null, "p", 30, log);
			fail();
		} catch (IllegalArgumentException e) {
		}
		connect(proxy, "p");
		try {
			// The gateway answers Result 1 for a destination that is not all digits, which the
			// proxy surfaces as IllegalAccessException.
			proxy.submitMTSMS("138abc", "x", "SRV");
			fail();
		} catch (IllegalAccessException e) {
		}

		// the refused login closes the link, which the submit reports
		GSMPProxy wrong = new GSMPProxy();
		// connect does not throw for a refused login; the failure shows only when the submit below
		// throws IOException.
		connect(wrong, "bad");
		try {
			wrong.submitMTSMS("13800000001", "x", "SRV");
			fail();
		} catch (IOException e) {
		} finally {
			// the failed submit rebuilt the client; a stop during its login would wait for the
			// login's response timeout, so let that login fail first
			Thread.sleep(1000);
			wrong.close();
		}

		// no gateway: still not logged in after the 6 s wait
		GsmpGateway down = new GsmpGateway(0, "u", "p");
		// Binding and then stopping at once leaves a port that nothing listens on, yet connect
		// still returns without throwing.
		down.stop();
		GSMPProxy unreachable = new GSMPProxy();
		unreachable.connect("127.0.0.1", down.getPort(), "u", "p", 30, log);
		try {
			unreachable.submitMTSMS("13800000001", "x", "SRV");
			fail();
		} catch (GSMPIllegalStateException e) {
		} finally {
			unreachable.close();
		}
	}

	@Test
	public void reConnectAfterGatewayRestart() throws Exception {
		connect(proxy, "p");
		assertNotNull(proxy.submitMTSMS("13800000001", "a", "SRV"));
		// The port is kept so the restarted gateway listens where the proxy reconnects.
		int port = gateway.getPort();
		gateway.stop();
		// a stop during the old client's own login retry would wait for the login's response
		// timeout, so let it see the loss and fail its first retry before the gateway is back
		while (proxy.isConnected()) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		gateway = new GsmpGateway(port, "u", "p");
		assertTrue(proxy.reConnect());
		assertNotNull(proxy.submitMTSMS("13800000001", "b", "SRV", null, "55"));
	}

	@Test
	public void batchSubmitLeavesNullForRefusedMessage() throws Exception {
		// The empty rcvDeliver and rcvReport drop whatever the gateway pushes, so only the submit
		// responses are checked.
		GsmpClient client = new GsmpClient(log) {
			protected void rcvDeliver(GsmpDeliver deliver) {
			}

			protected void rcvReport(GsmpReport report) {
			}
		};
		client.start("127.0.0.1", gateway.getPort(), "u", "p");
		try {
			// The ids end in 00001 and 00002, so they differ within the same second. The gateway
			// refuses "none" as not all digits, leaving null in its slot while the first slot gets
			// a Msgid.
			GSMPResponse[] result = client.submitMsg(new GsmpSubmit[] {
					new GsmpSubmit(GSMPUtil.newMTMsgId((short) 1), "13800000001", "SRV", "a"),
					new GsmpSubmit(GSMPUtil.newMTMsgId((short) 2), "none", "SRV", "b") });
			assertNotNull(result[0].getMsgId());
			assertNull(result[1]);
		} finally {
			client.stop();
		}
	}
}
