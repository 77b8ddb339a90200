/*
 * Keeps one login session to a GSMP server and exchanges length-prefixed frames over it. start
 * launches a register thread that connects and logs in, then sleeps on synchronizer until stop or
 * a forced unregister wakes it, either to retry or to log out. Each connection gets its own read
 * thread. That thread acks server requests, passes deliveries and reports to the abstract
 * handlers, and pushes replies into responseQueue. Senders write frames under writeSync with a
 * fresh sequence number, then block in responseQueue until the reply with that number arrives or
 * the wait times out. Subclasses supply the login type and the two receive handlers.
 */
package com.talvilix.service.sms.gsmp;

import com.talvilix.service.sms.gsmp.data.GsmpDeliver;
import com.talvilix.service.sms.gsmp.data.GsmpReport;
import com.talvilix.service.sms.gsmp.data.GsmpSubmit;
import com.talvilix.service.sms.gsmp.exception.ConfigFileNotFoundException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAlreadyCloseedException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAreadyConnectedException;
import com.talvilix.service.sms.gsmp.exception.GSMPIllegalStateException;
import com.talvilix.service.sms.gsmp.exception.GSMPNetException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * <b>Socket客户端抽象实现</b>
 * <pre>
 * 实现Socket的自动登陆及注销；
 * 实现短信提交及短信回复（短信状态）的接收和信息同步；
 * 自动端口的链接测试；
 * 接收上行短信，状态报告的抽象接口定义；
 * </pre>
 *
 */
public abstract class SocketClient {
	/** 最大流水号 短整型 */
	protected final static short MAXSEQUENCE = 0x7FF5;
	/** 最大发送窗口大小 */
	protected final static int MAXWINDOWSIZE = 15;
	/** 连接延时时间，单位毫秒 */
	private int linkTtime = 60000;
	/** 重连次数 */
	private final int linkRetryCount = 3;
	/** 发送窗口大小 <br>缺省为10</br> */
	private int windowsize = 10; 
	/**
	 * Built once in the constructor with timeout linkTtime+200 from the default 60000, i.e. 60200
	 * ms; later setSocketTimeout calls change only the read timeout of new sockets, not this wait.
	 */
	private Respstack responseQueue; 
	
	/** 设置的服务器地址，含IP及端口号 */
	protected String hostaddress;
	protected int hostport;
	protected String loginuser, loginpass;
	
	/** Socket */
	protected  Socket clientSocket = null;
	protected DataOutputStream out  = null;
	protected DataInputStream in = null;
	/** 注册线程同步对象 */
	protected final Object synchronizer;
	/** 同步对象 */
	protected final Object writeSync;
	
	/** 判断线程状态 */
	protected AtomicBoolean started = new AtomicBoolean(false);
	/** // 判断Socket是否已经连接 */
	protected boolean connected = false;
	protected AtomicBoolean registered = new AtomicBoolean(false);
	/** 标示链接是否正常。如果一旦判断为连接非正常状态，则应该销毁整个bean，重新进行连接 */
	private boolean normalized = true;
	/** 流水号 */
	private int sequence = 0;
	/** log操作变量 */
	private Logger log4j;
	/** 接收数据缓冲区 */
	private final byte []rcvbuf;
	
	/**
	 * A null path is rejected before any state is built; log4j is set up next so getLog works for
	 * everything after.
	 */
	public SocketClient(String logCtlFile) throws ConfigFileNotFoundException, IllegalArgumentException {
		if (logCtlFile == null)	throw new IllegalArgumentException("null parameters.");
		responseQueue = new Respstack(linkTtime+200);
		buildLogger(logCtlFile);
		
		synchronizer = new Object();
		writeSync = new Object();
		rcvbuf = new byte[8192];
	}
	
	/**
	 * Configures log4j globally from the file's canonical path; an IOException while resolving
	 * that path is reported as ConfigFileNotFoundException.
	 */
	protected void buildLogger(String logCtlFile) throws ConfigFileNotFoundException {
		try {
			File logCfg = new File(logCtlFile);
			String configfile = logCfg.getCanonicalPath();
			PropertyConfigurator.configure(configfile);
			log4j = Logger.getLogger(getClass());
		} catch (IOException e) {
			throw new ConfigFileNotFoundException("日志配置文件"+logCtlFile+"不存在");
		}
	}
	
	protected Logger getLog() {
		return log4j;
	}
	
	/**
	 * Takes seconds and stores milliseconds, e.g. 30 becomes 30000; it applies to the next socket
	 * that connect creates.
	 */
	public void setSocketTimeout(int timeout)
	{
		if (timeout <= 0)
			throw new IllegalArgumentException("timeout must be greater than zero.");
		linkTtime = timeout*1000;
	}
	
	public int getSocketTimeout()
	{
		return linkTtime/1000;
	}

	/**
	 * 设置发送窗口大小
	 * @param size 最大窗口大小为 15
	 * @throws IllegalArgumentException
	 */
	public void setWindowsize(int size) {
		// Valid sizes are 1 to 15 inclusive.
		if (size <= 0 || size > MAXWINDOWSIZE) 
			throw new IllegalArgumentException("max send window size is "+MAXWINDOWSIZE);
		windowsize = size;
	}
	
	public int getWindowsize() {
		return windowsize;
	}

	/**
	 * 判断Socket是否处于连接状态
	 * @return
	 */
	public boolean isConnected() {
		// True only when a socket object exists, it reports connected, connect has set the flag,
		// and no read or link failure has marked the link abnormal.
		if (clientSocket != null && clientSocket.isConnected() && this.connected && this.normalized) return true;
		else return false;
	}

	/**
	 * 命令socket自动登陆及保持连接
	 * @param ip
	 * @param port
	 * @param user
	 * @param passwd
	 * @throws IllegalArgumentException
	 * @throws ConnectionAreadyConnectedException
	 */
	public synchronized void start(String ip, int port, String user, String passwd) throws IllegalArgumentException, ConnectionAreadyConnectedException {
		// A second start while started throws; a negative port or any null argument is rejected
		// before anything is stored.
		if (started.get()) throw new ConnectionAreadyConnectedException("already started.");
		if (ip == null || port < 0 || user == null || passwd == null)
			throw new IllegalArgumentException("null connect arguments.");
		hostaddress = ip;
		hostport = port;
		loginuser = user;
		loginpass = passwd;
		started.set(true);
		
		// Register thread: each pass calls register while holding synchronizer, the same monitor
		// submitMsg callers wait on for registration.
		new Thread() {
			public void run() {
				while(started.get()) {
					synchronized(synchronizer) {
						register();
						if (started.get()) {
							if (registered.get()) {
								// Sleeps until stop or unRegister calls notifyAll; the loop then
								// registers again or exits.
								try { synchronizer.wait(); } catch (Exception e) { }
							} else {
								getLog().error("GSMP 注册失败,等待重联");
								// After a failed connect or login, tries again every 2 seconds.
								try { synchronizer.wait(2000); }
								catch (Exception e) { }
							}
						} else {
							break;
						}
					}
				}
				// Reached once started is false; sends TERMINATE and closes if still registered.
				synchronized(synchronizer) {
					SocketClient.this.getLog().info("Normal unregister the socket");
					unRegister(true);	// normal unregister
				}
			}
		}.start();
	}
	
	/**
	 *	停止连接
	 * @throws Exception
	 */
	public void stop() throws Exception	{
		// Clearing started first lets the woken register thread break out and log out, and ends
		// the read thread's loop.
		if (!started.get()) return;
		started.set(false);
		synchronized(synchronizer) {
			synchronizer.notifyAll();
		}
	}

	/**
	 * With unlogin true it sends TERMINATE and waits for its reply before closing; with false it
	 * just closes. The notifyAll wakes the register thread to reconnect and wakes submitters
	 * waiting for registration.
	 */
	private void unRegister(boolean unlogin) {
		if (!registered.get()) return;
		if (unlogin) unLogin();
		else getLog().warn("force to unregister.");
		registered.set(false);
		close();
		synchronizer.notifyAll();
	}

	/**
	 * Runs with synchronizer held. A connect failure is only logged, leaving connected false so
	 * login is skipped; a login result other than 0 is thrown and caught below, which closes the
	 * socket.
	 */
	private void register() {
		// 1. 连接
		if (!registered.get()) {
			try {
				connect(hostaddress, hostport);
				normalized = true;
			}
			catch (Exception e) {
				getLog().error("when connect GSMP server.", e);
			}
			getLog().info("Connected to Server["+hostaddress+"],port is ["+hostport+"]");
			// 2. 登陆
			if (connected) {
				try {
					if (login(loginuser, loginpass) == 0) {
						registered.set(true);
						getLog().info("Success to register.");
						// Wakes submitMsg callers that are waiting for registration.
						synchronizer.notifyAll();
					}
					else {
						getLog().error("login the gsmp server, login username or password illegal.");
						throw new IllegalArgumentException("Illegal login info when login gsmp server");
					}
				} catch (Exception e) {
					getLog().error("when login GSMP server.", e);
					close();
				}
			}
		}
	}
	
	private void connect(String ip, int port) throws IOException {
		if (connected){
			getLog().error("Socket is Aleady Connected....");
			System.out.println("Socket is Aleady Connected....");
			return;
		}
		// Reads block at most linkTtime ms, which drives the link-check countdown in the read
		// thread.
		clientSocket = new Socket(ip,port);
		clientSocket.setSoTimeout(linkTtime);
		clientSocket.setKeepAlive(true);

		out = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
		in = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
		
		System.out.println("Goto Start Raw Recieve Thread....");
		// Drops replies and placeholders left from the previous connection.
		responseQueue.clear();
		startReadThread();
		// The read thread is already running before login is sent, so the login reply can be
		// received.
		connected = true;
	}
	
	/**
	 * Returns the result code parsed from a LOGIN_RESP body, or -1 if the reply has another
	 * command id or cannot be parsed; register treats only 0 as success.
	 */
	private int login(String user, String passwd) throws IOException, GSMPNetException {
		if (!connected) throw new IllegalStateException("Socket have not connected");
		GSMPBody resp = loginCommand(user, passwd);
		if (resp.getCommandId() == SMSConstant.GSMP_LOGIN_RESP) {
			String tmp = resp.getBody();
			try {
				return GSMPUtil.getRespCode(tmp);
			} catch (Exception e) {
				getLog().error(null, e);
			}
		}
		return -1;
	}

	private void startReadThread() {
		// The thread ends with its own connection, so it never reads a closed or later one.
		final Socket socket = clientSocket;
		new Thread() {
			public void run() {
				final int totalRetry = linkRetryCount;
				GSMPBody msg = null;
				GSMPBody respMsg = new GSMPBody();	// reused for responses to the server.
				int linkRetry = totalRetry;
				while (started.get() && socket == clientSocket) {
					try {
						msg = rcvMsg();
						// Replies are matched to waiting senders by sequence; requests that the
						// server starts are answered here with the same sequence.
						switch(msg.getCommandId()) {
						case SMSConstant.GSMP_LOGIN_RESP:
						case SMSConstant.GSMP_TERMINATE_RESP:
						case SMSConstant.GSMP_SUBMIT_RESP:
							responseQueue.pushResp(msg);
							break;
						case SMSConstant.GSMP_DELIVER:
							SocketClient.this.getLog().info("recieve GSMP_DELIVER");
							// An MT-only login must not receive deliveries; throwing IOException
							// takes the forced-unregister path below.
							if (getSocketLoginType() == SMSConstant.LOGINTYPE_MT) {
								throw new IOException("unexpected message type from server for MT_ONLY socket.");
							}
							// The ack goes out before the handler runs, so a slow or failing
							// handler does not delay it; handler errors are caught and logged in
							// rcvDeliver.
							respMsg.setSequence(msg.getSequence());
							respMsg.setCommandId(SMSConstant.GSMP_DELIVER_RESP);
							respMsg.setBody(GSMPUtil.buildResp(0));
							sendResponse(respMsg);
							rcvDeliver(msg.getBody());
							break;
						case SMSConstant.GSMP_REPORT:
							SocketClient.this.getLog().info("recieve GSMP_REPORT");
							if (getSocketLoginType() == SMSConstant.LOGINTYPE_MT) {
								throw new IOException("unexpected message type from server for MT_ONLY socket.");
							}
							respMsg.setSequence(msg.getSequence());
							respMsg.setCommandId(SMSConstant.GSMP_REPORT_RESP);
							respMsg.setBody(GSMPUtil.buildResp(0));
							sendResponse(respMsg);
							rcvReport(msg.getBody());
							break;
						case SMSConstant.GSMP_QLINK_RESP:
							break;
						case SMSConstant.GSMP_TERMINATE:
							respMsg.setSequence(msg.getSequence());
							respMsg.setCommandId(SMSConstant.GSMP_TERMINATE_RESP);
							respMsg.setBody(null);
							sendResponse(respMsg);
							// After acking, the IOException drops this connection so the register
							// thread reconnects.
							throw new IOException("the socket will be closed by server.");
						case SMSConstant.GSMP_QLINK:
							respMsg.setSequence(msg.getSequence());
							respMsg.setCommandId(SMSConstant.GSMP_QLINK_RESP);
							respMsg.setBody(null);
							sendResponse(respMsg);
							break;
						default:
							throw new IOException("unexpected message type from server.");
						}
					}
					catch (SocketTimeoutException ste) {
						// 连续多次读超时后发送链路检测包.
						linkRetry--;
						// With 3 retries and the default 60 s read timeout, a QLINK goes out after
						// about 180 s of silence; if sending it fails, sendLink has already
						// unregistered and the thread ends.
						if (linkRetry <= 0) {
							try {
								sendLink();
								linkRetry = totalRetry;
							}
							catch (Exception e) {
								return;
							}
						}
					}
					catch (IOException ioe) {
						// Any read or protocol failure marks the link abnormal and force-closes
						// it; submitMsg then refuses work until register reconnects and resets
						// normalized.
						getLog().error("When socket read thread running, occured exception as followed::", ioe);
						synchronized (synchronizer) {
							normalized = false;
							unRegister(false);	// force unregister
						}
						return;
					}
					catch (Exception e) {
						// Other exceptions are logged and the loop keeps reading.
						getLog().error(e);
					}
				}
				System.out.println("Read thread end!");
			}
		}.start();
	}
	
	/**
	 * 获取登陆的Socket类型
	 * @return
	 * 0普通<br>1MT only SMSConstant.LOGINTYPE_MT<br>2MO only SMSConstant.LOGINTYPE_MO<br>
	 */
	public abstract int getSocketLoginType();

	/**
	 * Parse errors and handler exceptions are logged with the raw body and never reach the read
	 * loop.
	 */
	private void rcvReport(String body) {
		try {
			GsmpReport rpt = GsmpReport.buildFromBody(body);
			rcvReport(rpt);
		} catch(Exception e) {
			getLog().error("report body as:\n"+body+"\n", e);
		}
	}
	
	/**
	 * 收到状态报告
	 * @param report
	 */
	protected abstract void rcvReport(GsmpReport report);

	private void rcvDeliver(String body) {
		try {
			GsmpDeliver deliver = GsmpDeliver.buildFromBody(body);
			rcvDeliver(deliver);
		} catch(Exception e) {
			getLog().error("deliver body as:\n"+body+"\n", e);
		}		
	}

	/**
	 * 收到上行短信
	 * @param deliver
	 */
	protected abstract void rcvDeliver(GsmpDeliver deliver);

	/**
	 * login out
	 */
	private void unLogin() {
		// Reached with synchronizer held; sendCommand waits up to the response timeout for
		// TERMINATE_RESP, and all errors are ignored so close still runs.
		if (registered.get()) {
			try {
				sendCommand(SMSConstant.GSMP_TERMINATE, (String)null);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Close the socket's connectin
	 */
	private void close() {
		// Nulling clientSocket ends the read thread's loop, since that loop only runs while its
		// own socket is current.
		if (clientSocket != null)	{
			try {
				clientSocket.shutdownInput();
				clientSocket.shutdownOutput();
				clientSocket.close();
			}
			catch (Exception e) {}
			clientSocket = null;
			in = null;
			out = null;
		}
		connected = false;
	}	
	
	/**
	 * new sequence for once
	 * @return
	 */
	protected synchronized short newSequence() {
		// Synchronized on this instance. Starts from 0, so the first number is 1; after 0x7FF5
		// (32757) it wraps to 1, so 0 is never issued.
		sequence++;
		if (sequence > MAXSEQUENCE) sequence = 1;
		// A response that came after its waiter gave up is dropped before the number is used again.
		responseQueue.stacks.remove(sequence);
		return (short)sequence;
	}

	/**
	 * Writes under writeSync only; the wait for the reply happens outside it, so other writers are
	 * not blocked meanwhile.
	 */
	private GSMPBody loginCommand(String user, String passwd) throws IOException,GSMPNetException	{
		int seq;
		synchronized(writeSync) {
			seq = writeStream(SMSConstant.GSMP_LOGIN, GSMPUtil.buildLoginMsg(user, passwd, getSocketLoginType()));
		}
		return responseQueue.popResp(seq);
	}

	/**
	 * If not yet registered, waits up to three times 2 s on synchronizer and is woken early by
	 * register; a link marked abnormal fails at once. The reply body is parsed into the message
	 * id.
	 */
	public GSMPResponse submitMsg(GsmpSubmit msg) throws IllegalAccessException, GSMPNetException, SocketTimeoutException, GSMPIllegalStateException, ConnectionAlreadyCloseedException {
        if (!started.get()) throw new ConnectionAlreadyCloseedException("the connection is stoped by user.");
        if (!registered.get()) {
            int retry = 3;
            do {
                synchronized(synchronizer) {
                    if (!normalized) throw new ConnectionAlreadyCloseedException("the connection was already closed due to network error, pls discard this instance and rebuild new one.");
                    if (!registered.get()) try{ synchronizer.wait(2000);} catch (Exception e) {}
                }
                retry--;
            } while (started.get() && !registered.get() && retry > 0);
            // If stop happened meanwhile this check is skipped, and sendCommand throws because
            // registered is false.
            if (started.get() && !registered.get()) throw new GSMPIllegalStateException("unexpected situation that wait 6 seconds but still not connected");
        }
        String text = msg.toBody();
        GSMPBody reponse = sendCommand(SMSConstant.GSMP_SUBMIT, text);
        return GSMPUtil.getSubmitRespMsgId(reponse.getBody());
    }
	
	/**
	 * Same registration wait as the single form; all frames are written in one burst, then replies
	 * are collected in order, and an entry whose reply cannot be parsed is left null.
	 */
	public GSMPResponse[] submitMsg(GsmpSubmit[] msgs) throws GSMPNetException, GSMPIllegalStateException, ConnectionAlreadyCloseedException {
        if (!started.get()) throw new ConnectionAlreadyCloseedException("the connection is stoped by user.");
        if (!registered.get()) {
            int retry = 3;
            do {
                synchronized(synchronizer) {
                    if (!normalized) throw new ConnectionAlreadyCloseedException("the connection was already closed due to network error, pls discard this instance and rebuild new one.");
                    if (!registered.get()) try{ synchronizer.wait(2000);} catch (Exception e) {}
                }
                retry--;
            } while (started.get() && !registered.get() && retry > 0);
            if (started.get() && !registered.get()) throw new GSMPIllegalStateException("unexpected situation that wait 6 seconds but still not connected");
        }
        
        String[] texts = new String[msgs.length];
        for (int idx=0; idx<msgs.length; idx++) {
            texts[idx] = msgs[idx].toBody();
        }
        // A reply that never arrives makes popResp throw, so the whole call fails rather than
        // returning partial results.
        GSMPBody[] reponses = sendCommand(SMSConstant.GSMP_SUBMIT, texts);
        GSMPResponse[] result = new GSMPResponse[msgs.length];
        for (int index=0; index<msgs.length; index++) {
        	GSMPResponse s = null;
            try {
                s = GSMPUtil.getSubmitRespMsgId(reponses[index].getBody()); 
            } catch(Exception e) {}
            result[index] = s;
        }
        return result;
    }

	/**
	 * Fails fast when not logged in; the flush inside writeStream sends the frame before the wait
	 * begins.
	 */
	private GSMPBody sendCommand(int commandId, String msg) throws GSMPNetException, SocketTimeoutException, ConnectionAlreadyCloseedException {
		if (!registered.get()) throw new ConnectionAlreadyCloseedException("socket closed or login failure");
		int seq;
		synchronized(writeSync) {
			seq = writeStream(commandId, msg);
		}
		return responseQueue.popResp(seq);
	}

	private GSMPBody[] sendCommand(int commandId, String[] msgs) throws GSMPNetException, ConnectionAlreadyCloseedException {
		// Null or empty input returns an empty array without touching the socket.
		if (msgs == null || msgs.length == 0) return new GSMPBody[]{};
		GSMPBody[] result = null;
		if (!registered.get()) throw new ConnectionAlreadyCloseedException("socket closed");
		try {
			int[] seqs;
			// Holding writeSync for the whole batch keeps its frames contiguous, and the single
			// flush sends them together.
			synchronized(writeSync) {
				seqs = new int[msgs.length];
				for (int idx=0; idx<msgs.length; idx++) {
					seqs[idx] = writeStream(commandId, newSequence(), msgs[idx]);
				}
				out.flush();
			}
			result = new GSMPBody[seqs.length];
			for (int idx=0; idx<seqs.length; idx++) {
				result[idx] = responseQueue.popResp(seqs[idx]);
			}
		} catch(IOException e) {
			throw new GSMPNetException(e);
		}
		return result;
	}

	/**
	 * Reuses the sequence of the server's request so the server can match the ack.
	 */
	private void sendResponse(GSMPBody msg) throws GSMPNetException {
		synchronized(writeSync) {
			writeStream(msg.getCommandId(), (short)msg.getSequence(), msg.getBody());
			try { out.flush(); } catch (IOException e) { throw new GSMPNetException(e); }
		}
	}
	
	/**
	 * send message into socket network
	 * @param commandId
	 * @param msg
	 * @return
	 * @throws GSMPNetException
	 */
	private int writeStream(int commandId, String msg) throws GSMPNetException {
		// Draws a new sequence, writes and flushes; callers hold writeSync so the number and the
		// frame go out together.
		int result = 0;
		try {
			result = writeStream(commandId, newSequence(), msg);
			out.flush();
		}
		catch(GSMPNetException e) {
			throw e;
		}
		catch(IOException e) {
			throw new GSMPNetException(e);
		}
		return result;
	}
	
	private int writeStream(int commandId, short sequence, String msg) throws GSMPNetException {
		// Frames built here always carry version 10.
		return writeStream(commandId, sequence, (short)10, msg);
	}
	
	/**
	 * Big-endian frame: 4-byte total length including the 12-byte header, 4-byte command id,
	 * 2-byte sequence, 2-byte version, then the GB2312 body. A 50-byte body gives length 62; a
	 * null body gives 12 and nothing after the header. Returns the sequence.
	 */
	private int writeStream(int commandId, short sequence, short version, String msg) throws GSMPNetException {
		try {
			byte[] bytes = msg != null ? msg.getBytes("GB2312") : null;
			int totalLength = bytes != null ? bytes.length + 12 : 12;

			out.writeInt(totalLength);
			out.writeInt(commandId);
			out.writeShort(sequence);
			out.writeShort(version);
			if (totalLength > 12) out.write(bytes);
		}
		catch (IOException e)	{
			throw new GSMPNetException(e);
		}
		return sequence;
	}
	
	/**
	 *	从socket读取一条服务器端消息
	 */
	private GSMPBody rcvMsg() throws IOException {
		// Reads one frame in the layout writeStream produces; the sequence is read unsigned and
		// the version is discarded.
		int len = in.readInt();
		int cmdId = in.readInt();
		int rcvseq = in.readUnsignedShort();
		in.readShort();
		int i = 0;
		// A length of 12 or less means no body; a body over the 8192-byte buffer aborts the
		// connection.
		if (len <= 12) len = 0;
		else len -= 12;
		if (len > rcvbuf.length)
			throw new IOException("message body length " + len + " exceeds receive buffer size " + rcvbuf.length);
		int c;
		for (; i<len; i++) {
			c = in.read();
			if (c < 0) throw new EOFException("socket unexpected closed");
			rcvbuf[i] = (byte)c;
		}
		// A frame without a body yields a null body string.
		String tmp = (len == 0) ? null : new String(rcvbuf,0,len,"GB2312");
		getLog().info("get Msg from Socket ,Msg is::"+tmp);
		return new GSMPBody(cmdId, rcvseq, tmp);
	}
	
	/**
	 * sendLink
	 * @throws IOException
	 */
	private void sendLink() throws IOException {
		// Runs on the read thread, taking synchronizer before writeSync. If the QLINK cannot be
		// written, the link is marked abnormal and force-unregistered, and the IOException ends
		// the read thread.
		synchronized(synchronizer) {
			if (linkRetryCount > 0) {
				try {
					synchronized(writeSync) {
						writeStream(SMSConstant.GSMP_QLINK, null);
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			getLog().error("Error to test gsmp linkQ, next will unregister.");
			normalized = false;
			unRegister(false);	// force to unregister
			throw new IOException("Socket have not responsed for Link package try");
			}
	}
	
	/** 接受GsmpBody集合 */
	public class Respstack {
		/**
		 * Maps a sequence either to the waiter's placeholder object or to the reply that arrived;
		 * respsync guards each compound read and update.
		 */
		private final Hashtable<Integer, GSMPBody> stacks;
		private long timeout;
		/**
		 * Pool of placeholder objects reused across calls; each also serves as the monitor its
		 * waiter sleeps on.
		 */
		private final ConcurrentLinkedQueue<GSMPBody> lockObjects;
		private final Object respsync = new Object();

		public Respstack(long timeout) {
			this.timeout = timeout;
			stacks = new Hashtable<Integer, GSMPBody>();
			lockObjects = new ConcurrentLinkedQueue<GSMPBody>();
		}
		
		/**
		 * Stores the reply under its sequence and wakes the waiter if its placeholder was there; a
		 * reply that arrives first stays in the map until popResp takes it.
		 */
		public void pushResp(GSMPBody body) {
			if (body != null) {
				GSMPBody prev = replace(body.getSequence(), body);
				if (prev == null) return;
				synchronized(prev) {
					prev.notifyAll();
				}
			}
		}
		
		/**
		 * The placeholder is stored while its monitor is held, and pushResp must take that monitor
		 * to notify, so a reply arriving between the check and the wait is not missed. Afterwards
		 * the entry is read again; the placeholder still being there means a timeout.
		 */
		public GSMPBody popResp(Integer sequence) throws SocketTimeoutException {
			GSMPBody result = null;
			GSMPBody lock = null;
			try {
				lock = popLockObject(); 
				synchronized(lock) {
					result = popValue(sequence, lock);
					try {
						if(result==null) lock.wait(timeout);
					} catch(Exception e){} 
				}
				// Covers both a wakeup and a timeout; popRespValue tells them apart.
				if (result == null) {
					result = popRespValue(sequence, lock);
				}
			}
			finally {
				if (lock != null) {
					// The placeholder goes back to the pool whether a reply arrived or not.
					pushLockObject(lock);
				}
			}
			return result;
		}
		
		public void setTimeout(long timeout) {
			if (timeout <= 0) throw new IllegalArgumentException("Illegal parameter");
			this.timeout = timeout;
		}
		
		public long getTimeout() {
			return timeout;
		}

		public void clear() {
			synchronized (respsync) {
				stacks.clear();
			}
		}

		private GSMPBody popValue(Integer seq, GSMPBody lock) {
			GSMPBody body = null;
			synchronized(respsync) {
				body = stacks.get(seq);
				if (body == null) {
					stacks.put(seq, lock);
				}
				else {
					stacks.remove(seq);
				}
			}
			return body;
		}
		
		/**
		 * Removes the entry either way; a missing entry or one still holding the placeholder
		 * throws IllegalStateException, not SocketTimeoutException.
		 */
		private GSMPBody popRespValue(Integer seq, GSMPBody lock) throws SocketTimeoutException {
			GSMPBody body = null;		
			synchronized(respsync) {
				body = stacks.get(seq);
				if (body == null) throw new IllegalStateException("Unexpected no mapped lock object");
				stacks.remove(seq);
				if (body == lock) throw new IllegalStateException("Get response is time out.");
			}
			return body;
		}

		private GSMPBody replace(Integer seq, GSMPBody body) {
			synchronized(respsync) {
				return stacks.put(seq, body);
			}
		}

		/**
		 * Creates a new GSMPBody when the pool is empty, so the pool grows to the peak number of
		 * concurrent waiters.
		 */
		private GSMPBody popLockObject() {
			GSMPBody result = lockObjects.poll();
			if (result == null) result = new GSMPBody();
			return result;
		}
		
		private void pushLockObject(GSMPBody o) {
			if (o != null) lockObjects.offer(o);
		}
	}	
}
