/*
 * STAND-IN, not a real GSMP gateway: a small local server that speaks the GSMP frames that
 * SocketClient/GsmpClient send and expect, for trying the programs and for the tests.
 * Listens on 127.0.0.1 only. Typed lines "SRC DEST CONTENT" are sent as uplink SMS.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GsmpGateway {
	private static final int LOGIN = 1, TERMINATE = 2, QLINK = 3, SUBMIT = 4, DELIVER = 5, REPORT = 6;
	private static final int RESP = 0x80000000;
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"GB2312\"?><BODY>";

	private final ServerSocket server;
	private final String user, password;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final AtomicInteger ids = new AtomicInteger();
	private final AtomicInteger sequence = new AtomicInteger();

	/** Port 0 takes a free port; see getPort. */
	public GsmpGateway(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread() {
			public void run() {
				try {
					while (true) {
						Connection c = new Connection(server.accept());
						connections.add(c);
						c.start();
					}
				} catch (IOException e) {
					// server socket closed by stop()
				}
			}
		};
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Sends an uplink SMS (DELIVER) to every logged-in connection. */
	public void sendDeliver(String src, String dest, String content) throws IOException {
		String body = HEAD + "<MsgId>MO" + ids.incrementAndGet() + "</MsgId><SrcTermId>" + escape(src)
				+ "</SrcTermId><DestTermId>" + escape(dest) + "</DestTermId><MsgCont>" + escape(content)
				+ "</MsgCont></BODY>";
		for (Connection c : connections) {
			if (c.loggedIn) {
				c.send(DELIVER, nextSequence(), body);
			}
		}
	}

	/** Closes the server and every connection. */
	public void stop() throws IOException {
		server.close();
		for (Connection c : connections) {
			c.socket.close();
		}
	}

	private int nextSequence() {
		return sequence.incrementAndGet() & 0x7FFF;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String tag(Document doc, String name) {
		Node n = doc.getElementsByTagName(name).item(0);
		return n == null ? null : n.getTextContent();
	}

	private class Connection extends Thread {
		final Socket socket;
		final DataOutputStream out;
		volatile boolean loggedIn;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int len = in.readInt();
					int cmd = in.readInt();
					int seq = in.readUnsignedShort();
					in.readShort();
					byte[] bytes = new byte[Math.max(len - 12, 0)];
					in.readFully(bytes);
					String body = bytes.length == 0 ? null : new String(bytes, "GB2312");
					System.out.println("<< command 0x" + Integer.toHexString(cmd) + " seq " + seq + " " + body);
					handle(cmd, seq, bytes.length == 0 ? null : DocumentBuilderFactory.newInstance()
							.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)));
				}
			} catch (Exception e) {
				System.out.println("connection closed: " + e);
			} finally {
				connections.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private void handle(int cmd, int seq, Document doc) throws IOException {
			switch (cmd) {
			case LOGIN:
				loggedIn = user.equals(tag(doc, "User")) && password.equals(tag(doc, "Password"));
				send(LOGIN | RESP, seq, HEAD + "<Result>" + (loggedIn ? 0 : 1) + "</Result></BODY>");
				break;
			case SUBMIT:
				String dest = tag(doc, "DestTermId");
				if (!loggedIn || dest == null || !dest.matches("[0-9]+")) {
					send(SUBMIT | RESP, seq, HEAD + "<Result>1</Result></BODY>");
					break;
				}
				String msgId = String.valueOf(ids.incrementAndGet());
				send(SUBMIT | RESP, seq, HEAD + "<Result>0</Result><Msgid>" + msgId + "</Msgid></BODY>");
				System.out.println("MT " + msgId + " to " + dest + " service " + tag(doc, "ServiceId") + " from "
						+ tag(doc, "SrcTermId") + ": " + tag(doc, "MsgCont"));
				// Each accepted SUBMIT is followed at once by a REPORT with Stat DELIVRD, using
				// the current minute for both SubmitTime and DoneTime, whatever the number. A real
				// gateway reports the handset's actual outcome, which may arrive later and may be
				// a failure.
				String now = new SimpleDateFormat("yyMMddHHmm").format(new Date());
				send(REPORT, nextSequence(), HEAD + "<MsgId>RP" + ids.incrementAndGet() + "</MsgId><SubmitMsgId>"
						+ msgId + "</SubmitMsgId><DestTermId>" + dest + "</DestTermId><Stat>DELIVRD</Stat>"
						+ "<StatDesc>delivered</StatDesc><SubmitTime>" + now + "</SubmitTime><DoneTime>" + now
						+ "</DoneTime></BODY>");
				break;
			case QLINK:
				send(QLINK | RESP, seq, null);
				break;
			case TERMINATE:
				send(TERMINATE | RESP, seq, null);
				socket.close();
				break;
			default:
				// DELIVER_RESP, REPORT_RESP and anything else: printed above only
			}
		}

		synchronized void send(int cmd, int seq, String body) throws IOException {
			byte[] bytes = body == null ? new byte[0] : body.getBytes("GB2312");
			out.writeInt(12 + bytes.length);
			out.writeInt(cmd);
			out.writeShort(seq);
			out.writeShort(10);
			out.write(bytes);
			out.flush();
			System.out.println(">> command 0x" + Integer.toHexString(cmd) + " seq " + seq + " " + body);
		}
	}

	/** Arguments: port (35995), user (000000), password (YOUR_PASSWORD). */
	public static void main(String[] args) throws IOException {
		GsmpGateway gateway = new GsmpGateway(args.length > 0 ? Integer.parseInt(args[0]) : 35995,
				args.length > 1 ? args[1] : "000000", args.length > 2 ? args[2] : "YOUR_PASSWORD");
		System.out.println("GSMP gateway stand-in on 127.0.0.1:" + gateway.getPort()
				+ "; type SRC DEST CONTENT to send an uplink SMS");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			String[] parts = line.trim().split(" ", 3);
			if (parts.length == 3) {
				gateway.sendDeliver(parts[0], parts[1], parts[2]);
			} else if (line.trim().length() > 0) {
				System.out.println("usage: SRC DEST CONTENT");
			}
		}
	}
}
