/*
 * STAND-IN, not a real SMS modem gateway: a small local server that answers the binary LOGIN
 * that GsmpSMSModemClient sends on each connection, then reads its SUBMIT frames, prints each
 * message and answers SUBMIT_RESP, for trying the client and for the tests. A connection that
 * submits before logging in is closed. Listens on 127.0.0.1 only.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModemGateway {
	private static final int LOGIN = 0x31, LOGIN_RESP = 0x36, SUBMIT = 0x34, SUBMIT_RESP = 0x39;
	/** Offsets in a SUBMIT body: 14-byte destination, then int content length and content. */
	private static final int DEST = 57, CONTENT = 117;

	private final ServerSocket server;
	private final List<String[]> received = new CopyOnWriteArrayList<String[]>();

	/** Port 0 takes a free port; see getPort. */
	public ModemGateway(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						new Thread() {
							public void run() {
								serve(socket);
							}
						}.start();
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

	/** The messages received so far, in order, each as {destination, content}. */
	public List<String[]> getReceived() {
		return received;
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			boolean loggedIn = false;
			while (true) {
				int len = in.readInt();
				int cmd = in.read();
				byte[] seq = new byte[30];
				in.readFully(seq);
				byte[] body = new byte[len - 35];
				in.readFully(body);
				if (cmd == LOGIN) {
					loggedIn = true;
					answer(out, LOGIN_RESP, seq);
					continue;
				}
				if (cmd != SUBMIT) {
					System.out.println("unexpected command 0x" + Integer.toHexString(cmd));
					continue;
				}
				if (!loggedIn) {
					System.out.println("SUBMIT before LOGIN, connection closed");
					return;
				}
				int end = DEST;
				while (end < DEST + 14 && body[end] != 0) {
					end++;
				}
				String dest = new String(body, DEST, end - DEST, "US-ASCII");
				int size = ByteBuffer.wrap(body).getInt(CONTENT);
				String content = new String(body, CONTENT + 4, size, "GBK");
				received.add(new String[] { dest, content });
				System.out.println("SMS to " + dest + ": " + content);
				answer(out, SUBMIT_RESP, seq);
			}
		} catch (IOException e) {
			// the client closed its connection
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Answers with result 0 (success). */
	private static void answer(DataOutputStream out, int cmd, byte[] seq) throws IOException {
		out.writeInt(36);
		out.write(cmd);
		out.write(seq);
		out.write(0);
		out.flush();
	}

	/** Argument: port (35996). */
	public static void main(String[] args) throws IOException {
		ModemGateway gateway = new ModemGateway(args.length > 0 ? Integer.parseInt(args[0]) : 35996);
		System.out.println("SMS modem gateway stand-in on 127.0.0.1:" + gateway.getPort());
	}
}
