/*
 * Adapts SocketClient to sending one SMS: submitMsg packs its arguments into a GsmpSubmit, sends
 * it with the inherited submitMsg and returns the message id carried by the response. GsmpCPSrv
 * subclasses it anonymously to route incoming deliveries and reports into its queues.
 */
package com.talvilix.service.sms.gsmp;

import com.talvilix.service.sms.gsmp.data.GsmpSubmit;
import com.talvilix.service.sms.gsmp.exception.ConfigFileNotFoundException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAlreadyCloseedException;
import com.talvilix.service.sms.gsmp.exception.GSMPIllegalStateException;
import com.talvilix.service.sms.gsmp.exception.GSMPNetException;

import java.io.IOException;
import java.net.SocketTimeoutException;

public abstract class GsmpClient extends SocketClient {
	public GsmpClient(String logCtlFile) throws ConfigFileNotFoundException {
		super(logCtlFile);
	}

	@Override
	public int getSocketLoginType() {
		// Tells the SocketClient base to use the normal login type.
		return SMSConstant.LOGINTYPE_NORMAL;
	}

	public String submitMsg(String msgId, String phone, String msgContent,
			String cpSrvId) throws IOException, IllegalAccessException,
			IllegalStateException, GSMPNetException {
		// The shorter overloads pass null for linkId and, here, for the source term.
		return submitMsg(msgId, phone, msgContent, cpSrvId, null, null);
	}

	public String submitMsg(String msgId, String phone, String msgContent,
			String cpSrvId, String extSrcTerm) throws IOException,
			IllegalAccessException, IllegalStateException, GSMPNetException {
		return submitMsg(msgId, phone, msgContent, cpSrvId, null, extSrcTerm);
	}

	public String submitMsg(String msgId, String phone, String msgContent,
			String cpSrvId, String linkId, String extSrcTerm)
			throws SocketTimeoutException, GSMPIllegalStateException,
			IllegalAccessException, GSMPNetException,
			ConnectionAlreadyCloseedException {
		// linkId and extSrcTerm may be null, as the shorter overloads pass them.
		GsmpSubmit item = new GsmpSubmit(msgId, phone, cpSrvId, msgContent);
		item.setLinkId(linkId);
		item.setSrcTermId(extSrcTerm);

		GSMPResponse resp = super.submitMsg(item);
		return resp.getMsgId();
	}
}
