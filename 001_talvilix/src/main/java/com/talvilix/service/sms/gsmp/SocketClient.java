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
 * Abstract GSMP client over one TCP connection. A login thread keeps the session registered and
 * reconnects after failures. A read thread sends each frame to waiting callers or to
 * rcvDeliver/rcvReport. Subclasses supply the login type and the delivery and report handlers.
 */
public abstract class SocketClient {

	
	/**
	 * 最大的序列号, 超过后从1重新开始
	 */
	protected static final short MAXSEQUENCE = 32757;
	
	/**
	 * 最大的发送窗口
	 */
	protected static final int MAXWINDOWSIZE = 15;
	
	/**
	 * Network time out in milliseconds
	 */
	private int linkTtime = 60000;
	
	/**
	 * Link package retry times.
	 */
	private final int linkRetryCount = 3;
	
	/**
	 * The socket windows size.
	 */
	private int windowsize = 10;
	
	/**
	 * Response queue.
	 */
	private Respstack responseQueue;
	
	protected String hostaddress;
	
	protected int hostport;
	
	protected String loginuser;
	
	protected String loginpass;
	
	protected Socket clientSocket = null;
	
	protected DataOutputStream out = null;
	
	protected DataInputStream in = null;
	
	protected final Object synchronizer;

	protected final Object writeSync;
	
	protected AtomicBoolean started = new AtomicBoolean(false);
	
	/**
	 * tcp连接已经建立
	 */
	protected boolean connected = false;
	
	protected AtomicBoolean registered = new AtomicBoolean(false) ;
	
	/**
	 * 当此变量为<code>false</code>的时候, 表示连接因网络异常已被断开
	 */
	private boolean normalized = true;
	
	private int sequence = 0;
	
	private Logger log4j;
	
	private final byte[] rcvbuf;

	public SocketClient(String logCtlFile) throws ConfigFileNotFoundException, IllegalArgumentException {
		if (logCtlFile == null) {
			throw new IllegalArgumentException("null parameters.");
		}
		// The response timeout is fixed here from the default linkTtime, so it is 60200 ms. A
		// later setSocketTimeout changes only the socket read timeout, not this wait.
		this.responseQueue = new Respstack(this.linkTtime + 200);
		this.buildLogger(logCtlFile);

		this.synchronizer = new Object();
		this.writeSync = new Object();
		this.rcvbuf = new byte[8192];
	}
	
	/**
	 * 用于注册 log4j,保证使用class对象的线程都使用同一文件输出日志
	 * @param logCtlFile
	 * @throws ConfigFileNotFoundException 
	 */
	protected void buildLogger(String logCtlFile) throws ConfigFileNotFoundException{
		
		try {
			File logCfg = new File(logCtlFile);
			String configfile = logCfg.getCanonicalPath();
			PropertyConfigurator.configure(configfile);
			log4j = Logger.getLogger(this.getClass());

		} catch (IOException e) {
			throw new ConfigFileNotFoundException("日志配置文件" + logCtlFile +"不存在");
		}

	}

	protected Logger getLog(){
		return log4j;
	}
	
	/**
	 * Set the timeout of socket block read.
	 * @param timeout the new timeout (in unit seconds).
	 */
	public void setSocketTimeout(int timeout){
		if (timeout <= 0) {
			// Seconds are turned into milliseconds, e.g. 30 becomes 30000. The new value takes
			// effect at the next connect.
			throw new IllegalArgumentException("timeout must be greater than zero.");
		}
		
		this.linkTtime = timeout * 1000;
	}
	
	public int getSocketTimeout(){
		return (this.linkTtime / 1000);
	}
	
	/**
	 * <p>set the send window size.<p/>
	 * <p>The max window size is 15.<p/>
	 * @param size the window size.
	 */
	public void setWindowsize(int size){
		if(size > 0 && size <= SocketClient.MAXWINDOWSIZE){
			this.windowsize = size;
		}else{
			throw new IllegalArgumentException("max send window size is " + SocketClient.MAXWINDOWSIZE);
		}
	}
	
	/**
	 * @return the send window size
	 */
	public int getWindowsize(){
		return this.windowsize;
	}
	
	/**
	 * Check the client socket status, if the status is <code>true</code>
	 * , it means the client already login to the socket server
	 * and have the permission to send or receice SMS,otherwise must call sublic method
	 * <code>start</code> for login to server
	 * @return whether the socket client on-line for sending or recieving SMS
	 */
	public boolean isConnected(){
		// All four must hold. normalized goes false after a network error and becomes true again
		// only after a later successful connect.
		return (this.clientSocket != null && this.clientSocket.isConnected() && this.connected && this.normalized);
	}
	
	/**
	 * Connect to the socket server and login to the it.
	 * 
	 * @param ip the host address of Unicom socket server
	 * @param port the host port of Unicom socket server
	 * @param user the login user of the socket server
	 * @param passwd the login password of the socket server
	 * @throws IllegalArgumentException 
	 * @throws ConnectionAreadyConnectedException 
	 */
	public synchronized void start(final String ip, final int port, final String user, final String passwd) throws IllegalArgumentException, ConnectionAreadyConnectedException{
		// Only one login thread may run per instance; a second start without stop is rejected.
		if (this.started.get()) {
			throw new ConnectionAreadyConnectedException("already started.");
		}
		if (ip == null || port < 0 || user == null || passwd == null) {
				throw new IllegalArgumentException("null connect arguments.");
		}

		this.hostaddress = ip;
		this.hostport = port;
		this.loginuser = user;
		this.loginpass = passwd;
		this.started.set(true);
		// Login thread: it registers, then sleeps on synchronizer until unRegister or stop wakes
		// it. If registration fails it retries every 2 s. Once started is false it logs out and
		// closes, all while holding synchronizer.
		Thread loging = new Thread() {
			@Override
			public void run() {
				while(SocketClient.this.started.get()){
					// 登录进行断开后重练处理
					synchronized (SocketClient.this.synchronizer) {
						SocketClient.this.register();
						if(!SocketClient.this.started.get()){
							break;
						}
						if(SocketClient.this.registered.get()){
							//为提高效率，这里等待进行其他操作的地方唤醒
							try{
								SocketClient.this.synchronizer.wait();
								
							}catch(Exception e){
							}
						}else{
							SocketClient.this.getLog().error("GSMP 注册失败,等待重联");
							try{
								SocketClient.this.synchronizer.wait(2000);
							}catch(Exception e){
							}
						}
					}
				}
				
				// 用户主动退出的
				synchronized(SocketClient.this.synchronizer){
					SocketClient.this.getLog().info("Normal unregister the socket");
					SocketClient.this.unRegister(true);
				}
			}
		};
		loging.start();
	}
	
	/**
	 * Disconnect with the socket server and set the client status 
	 * to disabled for sending or recieving SMS.
	 * @throws Exception
	 */
	public void stop() throws Exception{
		if (!this.started.get()) {
			return;
		}
		// This only signals the login thread. The logout and close happen on that thread after
		// stop has returned.
		this.started.set(false);
		synchronized (this.synchronizer) {
			this.synchronizer.notifyAll();
		}		
	}
	
	/**
	 * Callers must hold synchronizer, because notifyAll below needs that monitor. Does nothing
	 * when not registered. With unlogin true, a logout is sent and its response awaited before the
	 * socket closes.
	 */
	private void unRegister(boolean unlogin){
		if (!this.registered.get()) {
			return;
		}
		if(unlogin){
			this.unLogin();
		}else{
			this.getLog().warn("force to unregister.");
		}
		this.registered.set(false);
		this.close();	
		// Wakes the login thread so it reconnects, and wakes submitters waiting for registration.
		this.synchronizer.notifyAll();

	}
	
	/**
	 * Callers must hold synchronizer. A connect failure is only logged; connected stays false, so
	 * the login is skipped and the login thread retries later.
	 */
	private void register(){
		if (!this.registered.get()) {
			try {
				// Check if the client need to connect the socket server
				connect(this.hostaddress, this.hostport);
				this.normalized  = true;
			} catch (Exception e) {
				this.getLog().error("when connect GSMP server.", e);
			}

			this.getLog().info("Connected to Server[" + hostaddress + "]" + ",port is [" + hostport + "]");
			if(this.connected){
				try {
					int respcode = login(this.loginuser, this.loginpass);
					// Any non-zero code, including -1 for a bad or unexpected response, closes the
					// socket. registered stays false.
					if(respcode != 0){
						this.getLog().error("login the gsmp server, login username or password illegal.");
						throw new IllegalArgumentException("Illegal login info when login gsmp server");
					}
					this.registered.set(true);
					this.getLog().info("Success to register.");
					//为提高效率，这里等待进行其他操作的地方唤醒
					this.synchronizer.notifyAll();
				} catch (Exception e) {
					this.getLog().error("when login GSMP server.", e);				
					this.close();
				}
			}
		}
	}
	
	/**
	 * Connect to the server with the inner client socket,
	 * and initial the stream for reading and writing socket.
	 * @param ip the host address of Unicom socket server
	 * @param port the host port of Unicom socket server
	 * @throws IOException if occured io exception
	 */
	private void connect(String ip, int port) throws IOException{
		if(this.connected){
			getLog().error("Socket is Aleady Connected....");
			System.out.println("Socket is Aleady Connected....");
			
			return;
		}
		this.clientSocket = new Socket(ip, port);
		this.clientSocket.setSoTimeout(this.linkTtime);
		this.clientSocket.setKeepAlive(true);
		// Both streams are buffered, so frames reach the socket only when flush is called.
		this.out = new DataOutputStream(new BufferedOutputStream(this.clientSocket.getOutputStream()));
		this.in = new DataInputStream(new BufferedInputStream(this.clientSocket.getInputStream()));

		System.out.println("Goto Start Raw Recieve Thread....");
		// Responses left from an earlier connection are dropped before the new read thread starts.
		// The read thread must be running before login, because loginCommand waits for a response
		// that only that thread delivers.
		responseQueue.clear();
		this.startReadThread();
		this.connected = true;
		
	}
	
	/**
	 * Send the SMSP login message to Socket Server of Unicom.<br/>
	 * In fact, it is the inner process method, should not public the method 
	 * and write the logic that the some code snippet test the condition of
	 * invokeing this method.<br/>
	 * @param user the login user for the socket server
	 * @param passwd the login password for the socket server
	 * @return the return of the socket server
	 * @throws IOException if occured io exception
	 */
	private int login(String user, String passwd) throws IOException, GSMPNetException{
		if(!this.connected){
			throw new IllegalStateException("Socket have not connected");
		}
		// Login cannot go through sendCommand, which requires registered to already be true.
		GSMPBody resp = this.loginCommand(user, passwd);
		// login response
		if (resp.getCommandId() == SMSConstant.GSMP_LOGIN_RESP){
			String tmp = resp.getBody();
			try{
				return GSMPUtil.getRespCode(tmp);
			}catch(Exception e){
				getLog().error(null, e);
				return -1;
			}
		}else{
			return -1;
		}
	}
	
	/**
	 * Start a new thread which read the data from the socket connection stream.
	 */
	private void startReadThread(){
		final Socket socket = this.clientSocket;
		new Thread(){
			@Override
			public void run() {
				GSMPBody msg = null;
				GSMPBody respMsg = new GSMPBody();
				int linkRetry = linkRetryCount;
				
				// The thread ends when started turns false, when its own connection is closed, or on an
				// IOException, which also unregisters. A new read thread is started on every connect.
				while (SocketClient.this.started.get() && socket == SocketClient.this.clientSocket) {
					try {
						// read message from the socket stream.
						msg = rcvMsg();

						switch (msg.getCommandId()) {
						case SMSConstant.GSMP_LOGIN_RESP:
						case SMSConstant.GSMP_TERMINATE_RESP:
						case SMSConstant.GSMP_SUBMIT_RESP:
							// Responses to our own requests go to the Respstack, keyed by
							// sequence, for the thread waiting in popResp.
							SocketClient.this.responseQueue.pushResp(msg);
							msg = null;
							break;
						case SMSConstant.GSMP_QLINK_RESP:
							break;
						case SMSConstant.GSMP_TERMINATE:
							// 服务器要求拆除Socket信道，进行连接。 
							// 避免资源浪费，此处直接抛出异常，强制断开并自动重新连接。
							respMsg.setSequence(msg.getSequence());
							respMsg.setCommandId(SMSConstant.GSMP_TERMINATE_RESP);
							respMsg.setBody(null);
							sendResponse(respMsg);
							throw new IOException("the socket will be closed by server.");
						case SMSConstant.GSMP_QLINK:
							// link message from the server
							respMsg.setSequence(msg.getSequence());
							respMsg.setCommandId(SMSConstant.GSMP_QLINK_RESP);
							respMsg.setBody(null);
							sendResponse(respMsg);
							break;
						case SMSConstant.GSMP_DELIVER:
							SocketClient.this.getLog().info("recieve GSMP_DELIVER");
							// Login type 1 may not receive deliveries or reports. One arriving
							// drops the connection.
							if(SocketClient.this.getSocketLoginType() == SMSConstant.LOGINTYPE_MT){
								throw new IOException("unexpected message type from server for MT_ONLY socket.");
							}
							// The success response (code 0) is written before the subclass handler
							// runs, so a failing handler cannot stop the acknowledgement.
							respMsg.setSequence(msg.getSequence());
							respMsg.setCommandId(SMSConstant.GSMP_DELIVER_RESP);
							respMsg.setBody(GSMPUtil.buildResp(0));
							sendResponse(respMsg);
							rcvDeliver(msg.getBody());
							break;

						case SMSConstant.GSMP_REPORT:
							SocketClient.this.getLog().info("recieve GSMP_REPORT");
							if(SocketClient.this.getSocketLoginType() == SMSConstant.LOGINTYPE_MT){
								throw new IOException("unexpected message type from server for MT_ONLY socket.");
							}
							respMsg.setSequence(msg.getSequence());
							respMsg.setCommandId(SMSConstant.GSMP_REPORT_RESP);
							respMsg.setBody(GSMPUtil.buildResp(0));
							sendResponse(respMsg);
							rcvReport(msg.getBody());
							break;
						default:
							throw new IOException("unexpected message type from server.");
						}
					} catch (SocketTimeoutException ste){
						// A link is sent on every third read timeout, whether or not other
						// messages arrived in between. With the default 60 s timeout, a silent
						// link is probed after about 180 s. If sending fails, the thread just
						// ends; sendLink has already unregistered.
						if (--linkRetry <= 0) try{
							sendLink();
							linkRetry = linkRetryCount;
						} catch (Exception ee){
							msg = null;
							// It's means that the socket communication have been break.
							// We must rebuild connection.
							return;
						}
					} catch (IOException ioe) {
						SocketClient.this.getLog().error("When socket read thread running, occured exception as followed::", ioe);
						// the last invovation's grade is fatal error.
						synchronized (SocketClient.this.synchronizer) {
							// Marks the break as a network failure. Submitters then fail fast
							// until the login thread reconnects and sets normalized true again.
							SocketClient.this.normalized = false;
							SocketClient.this.unRegister(false);
						}
						msg = null;
						return;
					} catch(Exception e){
						// Other failures in one message are logged and reading goes on.
						SocketClient.this.getLog().error(e);
						msg = null;
					}
					msg = null;
				}
			 	System.out.println("Read thread end!");
			}
		}.start();
	}
	
	/**
	 * When the socket server dispatch a SMS message to client, the method will be invoked.<br/>
	 * @param deliver the deliver message from the socket server
	 */
	protected abstract void rcvDeliver(GsmpDeliver deliver);
	
	/**
	 * View the login GSMP USER's receive type.
	 * @return the login GSMP USER's receive type
	 */
	public abstract int getSocketLoginType();
	
	private void rcvDeliver(String deliverBody) {
		try {
			// Parse or handler errors are only logged, so one bad delivery does not end the read
			// thread.
			GsmpDeliver deliver = GsmpDeliver.buildFromBody(deliverBody);
			this.rcvDeliver(deliver);
		} catch (Exception e) {
			// Here need not throw this kind exception
			getLog().error("deliver body as:\n" + deliverBody +"\n", e);
		}
	}
	
	private void rcvReport(String reportBody){
		try {
			GsmpReport rpt = GsmpReport.buildFromBody(reportBody);
			this.rcvReport(rpt);
		} catch (Exception e) {
			// Here need not throw this kind exception
			getLog().error("report body as:\n" + reportBody +"\n", e);
		}
	}
	
	protected abstract void rcvReport(GsmpReport report);
	
	private void unLogin(){
		if (this.registered.get()) try {
			// logout command
			sendCommand(SMSConstant.GSMP_TERMINATE, (String)null);
		} catch (Exception e){
		}
	}
	
	/**
	 * Shutdown errors are ignored, and the fields are cleared whatever happens. connected becomes
	 * false even when there was no socket.
	 */
	private void close(){
		if(this.clientSocket != null){
			try{
				this.clientSocket.shutdownInput();
				this.clientSocket.shutdownOutput();
				this.clientSocket.close();
			}catch(Exception e){
			}
			this.clientSocket = null;
			this.in = null;
			this.out = null;
			
		}
		this.connected = false;
	}
	
	/**
	 * Sequences run 1..32757 and then wrap to 1, e.g. 32757 is followed by 1. Staying below 32767
	 * keeps the short cast positive.
	 */
	protected synchronized short newSequence(){
		sequence ++;
		if(sequence > MAXSEQUENCE){
			sequence = 1;
		}
		// A response that came after its waiter gave up is dropped before the number is used again.
		responseQueue.stacks.remove(sequence);
		return (short)sequence;
	}
	
	/**
	 * Send the SMSP login message to Socket Server of Unicom.<br/>
	 * In fact, it is the inner process method, should not public the method 
	 * and write the logic that the some code snippet test the condition of
	 * invokeing this method.<br/>
	 * @param user the login user for the socket server
	 * @param passwd the login password for the socket server
	 * @return the return of the socket server
	 * @throws IOException if occured io exception
	 */
	private GSMPBody loginCommand(String user, String passwd) throws IOException, GSMPNetException{
		int seq;
		synchronized(this.writeSync){
			// login command
			seq = writeStream(SMSConstant.GSMP_LOGIN, GSMPUtil.
					buildLoginMsg(user, passwd, getSocketLoginType()));
		}
		// Blocks until the read thread pushes the response with this sequence, or until the
		// Respstack timeout.
		return responseQueue.popResp(seq);
	}
	
	/**
	 * <p>send a SMS message to SMS Center for spreading the SMS to the mobile.</p>
	 * @param msg the SMS message which will be sent to COSS
	 * @return if the SMS have been delivered acceptable to the Unicom SMS center
	 * @throws IllegalAccessException if the socket service do not enabled or the message parameters illegeal
	 * @throws GSMPNetException if occured IO exception for the socket connection
	 * @throws SocketTimeoutException if did not got the response until role of {@link #setSocketTimeout(int)}
	 * @throws GSMPIllegalStateException if call this method before correctly using {@link #start(String, int, String, String)} to login to socket server
	 * @throws ConnectionAlreadyCloseedException 
	 */
	public GSMPResponse submitMsg(GsmpSubmit msg) throws IllegalAccessException, GSMPNetException, 
			SocketTimeoutException, GSMPIllegalStateException, ConnectionAlreadyCloseedException{
		
		if (!this.started.get()) {
			throw new ConnectionAlreadyCloseedException("the connection is stoped by user.");
		}
		// Waits for registration for at most 3 rounds of 2 s, i.e. 6 s. If stop is called
		// meanwhile, the loop leaves early and sendCommand then rejects the call.
		if(!this.registered.get()){
			int retry = 3;
			do{
				synchronized (this.synchronizer) {
					// After a network break this instance refuses to send until a reconnect sets
					// normalized again.
					if(!this.normalized){
						throw new ConnectionAlreadyCloseedException("the connection was already closed due to network error, pls discard this instance and rebuild new one.");
					}
					if(!this.registered.get()) try{
						this.synchronizer.wait(2000);
					}catch(Exception e){
						// Do nothing
					}
				}
				retry--;
			}while (this.started.get() && !this.registered.get() && retry > 0);
			if(this.started.get() && !this.registered.get()){
				throw new GSMPIllegalStateException("unexpected situation that wait 6 seconds but still not connected");
			}
		}
		
		String text = msg.toBody();
		// submit command
		GSMPBody reponse = sendCommand(SMSConstant.GSMP_SUBMIT, text);

		return GSMPUtil.getSubmitRespMsgId(reponse.getBody());
	}
	
	/**
	 * <p>send a SMS message to SMS Center for spreading the SMS to the mobile.</p>
	 * @return if the SMS have been delivered acceptable to the Unicom SMS center
	 * @throws GSMPNetException if occured IO exception for the socket connection
	 * @throws GSMPIllegalStateException if call this method before correctly using {@link #start(String, int, String, String)} to login to socket server
	 * @throws ConnectionAlreadyCloseedException 
	 */
	public GSMPResponse[] submitMsg(GsmpSubmit[] msgs) throws GSMPNetException, GSMPIllegalStateException, ConnectionAlreadyCloseedException{
		if (!this.started.get()) {
			throw new ConnectionAlreadyCloseedException("the connection is stoped by user.");
		}
		if(!this.registered.get()){
			int retry = 3;
			do{
				synchronized (this.synchronizer) {
					if(!this.normalized){
					throw new ConnectionAlreadyCloseedException("the connection was already closed due to network error, pls discard this instance and rebuild new one.");
					}
					if(!this.registered.get()) try{
						this.synchronizer.wait(2000);
					}catch(Exception e){
						// Do nothing
					}
				}
				retry--;
			}while (this.started.get() && !this.registered.get() && retry > 0);
			if(this.started.get() && !this.registered.get()){
				throw new GSMPIllegalStateException("unexpected situation that wait 6 seconds but still not connected");
			}
		}
		
		String[] texts = new String[msgs.length];
		for(int idx = 0; idx < msgs.length; idx ++)
			texts[idx] = msgs[idx].toBody();

		// submit command
		GSMPBody[] reponses = sendCommand(SMSConstant.GSMP_SUBMIT, texts);
		GSMPResponse[] result = new GSMPResponse[msgs.length];
		GSMPResponse s;
		// A response whose body cannot be parsed leaves null at that index, so result stays
		// index-aligned with msgs.
		for(int index = 0; index < msgs.length; index ++){
			s = null;
			try{
				s = GSMPUtil.getSubmitRespMsgId(reponses[index].getBody());
			}catch(Exception e){
			}
			result[index] = s;
		}
		
		return result;
	}
	
	/**
	 * <p>Send the command message to server by socket connection stream.<br/>
	 * And if the response message is not responsed in role of {@link #setSocketTimeout(int)}
	 * after sent the command message, it will throw the socket timeout exceeption.</p>
	 * 
	 * @param commandId the command identification as the SSMP definition.
	 * @param msg the command message as the SMSP definition.
	 * @return the response message from the socket server after sent the command message.
	 * @throws GSMPNetException if occured IO exception for the socket connection
	 * @throws SocketTimeoutException if did not got the response until role of {@link #setSocketTimeout(int)}
	 * @throws ConnectionAlreadyCloseedException 
	 */
	private GSMPBody sendCommand(int commandId, String msg) throws GSMPNetException, 
							SocketTimeoutException, ConnectionAlreadyCloseedException{
		
		if(!this.registered.get()){
			throw new ConnectionAlreadyCloseedException("socket closed or login failure");
		}
		int seq;
		
		// writeSync keeps frames from different threads from interleaving on the stream.
		synchronized(this.writeSync){
			seq = writeStream(commandId, msg);
		}
		
		return responseQueue.popResp(seq);
	}
	
	/**
	 * <p>Send the command messages to server by socket connection stream
	 * and wait for their responses.</p>
	 * 
	 * @param commandId the command identification as the SSMP definition.
	 * @param msgs the command message array as the SMSP definition.
	 * @return the response message from the socket server after sent the command message.
	 * @throws GSMPNetException if occured IO exception for the socket connection
	 * @throws ConnectionAlreadyCloseedException 
	 */
	private GSMPBody[] sendCommand(int commandId, String[] msgs) throws GSMPNetException, ConnectionAlreadyCloseedException{

		if(msgs == null || msgs.length == 0) return new GSMPBody[0];
		
		GSMPBody[] result = null;
		
		if(!this.registered.get()){
			throw new ConnectionAlreadyCloseedException("socket closed");
		}
		try{
			
			int[] seqs;
			// The whole batch is written under one lock and flushed once. Responses are then
			// awaited in send order, and each wait may take the full timeout.
			synchronized(this.writeSync){
				seqs = new int[msgs.length];
				for(int idx = 0; idx < msgs.length; idx ++)
					seqs[idx] = writeStream(commandId, newSequence(), msgs[idx]);
				this.out.flush();
			}
			
			result = new GSMPBody[seqs.length];
			for(int idx = 0; idx < seqs.length; idx ++)
				result[idx] = responseQueue.popResp(seqs[idx]);
		}catch(IOException e){
			throw new GSMPNetException(e);
		}
		
		return result;
	}
	
	/**
	 * <p>Send the response message to server by socket connection stream after receive the message from the server.</p>
	 * 
	 * @param msg the response message as the SMSP definition.
	 * @throws GSMPNetException if occured IO exception for the socket connection
	 */
	private void sendResponse(GSMPBody msg) throws GSMPNetException{
		synchronized(this.writeSync){
			// The echoed sequence comes from readUnsignedShort. Values above 32767 wrap negative
			// in the cast but keep the same 16 bits on the wire.
			writeStream(msg.getCommandId(), (short)msg.getSequence(), msg.getBody());
			try {
				this.out.flush();
			} catch (IOException e) {
				throw new GSMPNetException(e);
			}
		}
	}
	
	private int writeStream(int commandId, String msg) throws GSMPNetException {
		int result = 0;
		try {
			// Takes a new sequence and flushes at once. Callers are expected to hold writeSync.
			result = writeStream(commandId, newSequence(), msg);
			this.out.flush();
		} catch (GSMPNetException e){
			throw e;
		} catch(IOException e){
			throw new GSMPNetException(e);
		}
		return result;
	}
	
	/**
	 * <p> The inner process method.<br/>
	 * <b>Need not public this method</b><br/>
	 * Send the command to the socket server by socket stream.<p/>
	 * 
	 * @param sequence the response id for the command. 
	 * @param commandId the command id of the SMSP.
	 * @param msg the command message of the SMSP.
	 * 
	 * @return the sequence of the message that have sent to the socket server by socket stream.
	 * @throws GSMPNetException it will be throw when occured IOException
	 */
	private int writeStream(int commandId, short sequence, String msg) throws GSMPNetException{
		// Every frame is sent with version 10.
		return this.writeStream(commandId, sequence, (short)10, msg);
	}

	/**
	 * <p> The inner process method.<br/>
	 * <b>Need not public this method</b><br/>
	 * Send the command to the socket server by socket stream.<p/>
	 * 
	 * @param sequence the response id for the command. 
	 * @param commandId the command id of the SMSP.
	 * @param msg the command message of the SMSP.
	 * 
	 * @return the sequence of the message that have sent to the socket server by socket stream.
	 * @throws GSMPNetException it will be throw when occured IOException
	 */
	private int writeStream(int commandId, short sequence, short version, String msg) throws GSMPNetException{
		try{
			byte[] tmp = msg != null ? msg.getBytes("GB2312") : null;
			// The length counts the 12-byte header: int length, int command id, short sequence,
			// short version. For example, a body of 5 GB2312 bytes gives 17, and no body gives 12.
			int length = (tmp != null ? tmp.length + 12 : 12);
			
			this.out.writeInt(length);
			this.out.writeInt(commandId);
			this.out.writeShort(sequence);
			this.out.writeShort(version);
			if(length > 12){
				this.out.write(tmp);
			}
			
			return sequence;
		}catch(IOException e){
			throw new GSMPNetException(e);
		}
	}
	
	/**
	 * <p>The inner process method.</p>
	 * <p>The method will read data from socket input stream, 
	 * and convert the data to {@link GSMPBody}( inner use, no public ).</p>
	 * @return the data that have read from socket input stream it's type is the {@link GSMPBody}
	 * @throws IOException if occured IOException
	 */
	private GSMPBody rcvMsg() throws IOException{
		// Header layout matches writeStream. The version field is read and discarded.
		int len = this.in.readInt();
		int cmdId = this.in.readInt();
		int rcvseq = this.in.readUnsignedShort();
		this.in.readShort();
		int pos = 0;
		int c;
		
		// A declared length of 12 or less means an empty body, which becomes null below.
		if (len <= 12){
			len = 0;
		}else{
			len -= 12;
		}
		// Bodies larger than the 8192-byte buffer close the connection. The buffer is reused by
		// the one read thread per connection.
		if (len > this.rcvbuf.length){
			throw new IOException("message body length " + len + " exceeds receive buffer size " + this.rcvbuf.length);
		}
		
		while(pos < len){
			c = this.in.read();
			if(c < 0){
				throw new EOFException("socket unexpected closed");
			}
			this.rcvbuf[pos] = (byte)c;
			pos ++;
		}

		String tmp = (len == 0 ? null : new String(this.rcvbuf, 0, len, "GB2312"));
		getLog().info("get Msg from Socket ,Msg is::"+tmp);
		return new GSMPBody(cmdId, rcvseq, tmp);
	}
	
	/**
	 * <p>The inner process method.<br/>
	 * Need not call this method.</p>
	 * <p>Send a link message to the server for verifying if the connection is normal.
	 * If the link message can not be sent, the connection is unregistered.</p>
	 * @throws IOException if occured IOException
	 */
	private void sendLink() throws IOException {
		synchronized (this.synchronizer) {
			// linkRetryCount is always 3, so exactly one link is attempted. The link is flushed but
			// its response is not awaited; the read thread ignores it.
			if(linkRetryCount > 0){
				try{
					// link command
					synchronized(this.writeSync){
						this.writeStream(SMSConstant.GSMP_QLINK, null);
					}
					return;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			this.getLog().error("Error to test gsmp linkQ, next will unregister.");
			// 网络异常的处理
			this.normalized = false;
			this.unRegister(false);
			throw new IOException("Socket have not responsed for Link package try");
		}
	}
	
	/**
	 * Inner class, the sequence queue using for getting response invoking thread (request). 
	 *
	 */
	public class Respstack{
		private final Hashtable<Integer, GSMPBody> stacks;
		private long timeout;
		private final ConcurrentLinkedQueue<GSMPBody> lockObjects;
		private final Object respsync = new Object();
		
		public Respstack(long timeout){
			this.timeout = timeout;
			this.stacks = new Hashtable<Integer, GSMPBody>();
			this.lockObjects = new ConcurrentLinkedQueue<GSMPBody>();
		}
		
		public void pushResp(GSMPBody body){
			if (body != null) {
				// If a waiter's lock was in the slot, it is replaced by the response and woken. If
				// nothing was there, the response waits in the table for popResp.
				GSMPBody prev = this.replace(body.getSequence(), body);
				if(prev == null) return;
				synchronized(prev){
					prev.notifyAll();
				}
			}
		}
		
		public GSMPBody popResp(Integer sequence) throws SocketTimeoutException{
			GSMPBody result = null;
			GSMPBody lock = null;
			try{
				// Lock objects are pooled GSMPBody instances used only as monitors, and are
				// returned to the pool in finally.
				lock = popLockObject();
				synchronized (lock) {
					// popValue either takes a response that has already arrived or puts the lock
					// in the table. It does this inside the lock's monitor, so a notify from
					// pushResp cannot be missed.
					result = popValue(sequence, lock);
					try {
						if (result == null)
							lock.wait(timeout);
					} catch (Exception e) {
					}
				}
				if (result == null) 
					result = popRespValue(sequence, lock);
				return result;
			}finally{
				if (lock != null) pushLockObject(lock);
			}
		}

		public void setTimeout(long timeout){
			if(timeout <= 0){
				throw new IllegalArgumentException("Illegal parameter");
			}
			this.timeout = timeout;
		}
		
		public long getTimeout(){
			return this.timeout;
		}
		
		public void clear(){
			synchronized(this.respsync){
				this.stacks.clear();
			}
		}
		
		/**
		 * Use response message sequence value to get the synchronous object that store in the stack
		 * @param seq the sequence value for the request message.
		 * @param lock the synchronous object that response message store in the stack.
		 * @return the value that have store in the stack.
		 */
		private GSMPBody popValue(Integer seq, GSMPBody lock){
			GSMPBody body = null;
			synchronized (this.respsync) {
				body = this.stacks.get(seq);
				if(body == null){
					stacks.put(seq, lock);
				}else{
					stacks.remove(seq);
				}
			}
			return body;
		}

		/**
		 * Use response message sequence value to get the synchronous object that store in the stack
		 * @param seq the sequence value for the request message.
		 * @param lock the synchronous object that response message store in the stack.
		 * @return the value that have store in the stack.
		 * @throws IllegalStateException if got the response message have time out.
		 */
		private GSMPBody popRespValue(Integer seq, GSMPBody lock) throws SocketTimeoutException{
			GSMPBody body = null;
			synchronized(this.respsync){
				body = stacks.get(seq);
				if(body == null) 
					throw new IllegalStateException("Unexpected no mapped lock object");
				stacks.remove(seq);
				// The lock still being in the slot means no response came within the timeout. This
				// surfaces as IllegalStateException.
				if(body == lock){
					throw new IllegalStateException("Get response is time out.");
				}
			}
			return body;
		}
		
		private GSMPBody replace(Integer seq, GSMPBody body){
			synchronized (respsync) {
				return stacks.put(seq, body);
			}
		}
		

		private GSMPBody popLockObject() {
			// Reuses an idle lock, or makes a new one when the pool is empty.
			GSMPBody result = this.lockObjects.poll();
			if (result == null) {
				result = new GSMPBody();
			}
			return result;
		}

		private void pushLockObject(GSMPBody o) {
			if (o != null) {
				this.lockObjects.offer(o);
			}
		}
	}
}
