/*
 * Runs an SMS client service that keeps one connected GsmpClient in a blocking pool and sends
 * mobile-terminated messages through it. Callers construct or init it, call start to connect, and
 * then call submitMTSMS, which borrows the client, sends, and puts the client back, replacing it
 * after network errors. Incoming deliveries and status reports come in through the client's
 * callbacks and land in two static queues shared by every instance. Callers drain those queues
 * with getDelivers and getReports; when isOldVersion is set, two background threads drain them
 * instead and pass each item to the processDeliver and processReport hooks. stop clears the
 * started flag, which ends those threads, and then stops the client.
 */
package com.talvilix.service.sms.gsmp;

import com.talvilix.service.sms.gsmp.data.GsmpDeliver;
import com.talvilix.service.sms.gsmp.data.GsmpReport;
import com.talvilix.service.sms.gsmp.exception.ConfigFileNotFoundException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAlreadyCloseedException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAreadyConnectedException;
import com.talvilix.service.sms.gsmp.exception.GSMPIllegalStateException;
import com.talvilix.service.sms.gsmp.exception.GSMPNetException;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class GsmpCPSrv implements GsmpCPSrvMBean {

	/**
	 * Default socket timeout in seconds, used when timeOut is null.
	 */
	private static final int SOCKETTIMEOUT = 30;

	/**
	 * Pool of connected clients. submitMTSMS takes the client out for the length of a send, so an
	 * empty pool means a send is in progress; rebuildConnect puts in a single client, so sends run
	 * one at a time through it.
	 */
	private ArrayBlockingQueue<GsmpClient> mtSrvs = new ArrayBlockingQueue<GsmpClient>(10);

	private String gsmpIp;
	private Integer gsmpPort;
	private String cpUser;
	private String cpPass;
	/**
	 * Passed to the client's setSocketTimeout and, doubled, used as seconds for the pool wait in
	 * submitMTSMS.
	 */
	private int timeOut;
	private String logCtlFile;
	private Logger log4j;

	/**
	 * Gates start, stop, submitMTSMS and the worker loops.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Only the seven-argument constructor sets this; init leaves it false, so the no-argument
	 * constructor followed by init never starts the worker threads.
	 */
	private boolean isOldVersion = false;
	/**
	 * Last value handed out by newSequence, kept in 1..32767.
	 */
	private int sequence = 0;

	/**
	 * Static, so the clients of all instances feed one delivery queue and any instance can drain
	 * it.
	 */
	protected static ConcurrentLinkedQueue<GsmpDeliver> moQuene = new ConcurrentLinkedQueue<GsmpDeliver>();

	protected static ConcurrentLinkedQueue<GsmpReport> reportQuene = new ConcurrentLinkedQueue<GsmpReport>();

	/**
	 * Batch size the worker threads request from getDelivers and getReports.
	 */
	protected static final int MAX_INFO_LEN = 10;

	public GsmpCPSrv(){

	}
	public GsmpCPSrv(String gsmpIp, Integer gsmpPort, String cpUser, String cpPass, Integer timeOut, String logCtlFile , boolean isOldVersion) throws Exception {
		this.gsmpIp = gsmpIp;
		this.gsmpPort = gsmpPort;
		this.cpUser = cpUser;
		this.cpPass = cpPass;
		// For example, null gives 30, which makes submitMTSMS wait up to 60 seconds for a free
		// client.
		this.timeOut = (timeOut != null) ? timeOut : SOCKETTIMEOUT;
		this.logCtlFile = logCtlFile;
		this.isOldVersion = isOldVersion;
		buildLogger(logCtlFile);
	}

	public void init(String gsmpIp, Integer gsmpPort, String cpUser, String cpPass, Integer timeOut, String logCtlFile) throws ConfigFileNotFoundException {
		this.gsmpIp = gsmpIp;
		this.gsmpPort = gsmpPort;
		this.cpUser = cpUser;
		this.cpPass = cpPass;
		this.timeOut = (timeOut != null) ? timeOut : SOCKETTIMEOUT;
		this.logCtlFile = logCtlFile;
		buildLogger(logCtlFile);
	}

	private GsmpClient buildMtClient() throws IllegalArgumentException, ConnectionAreadyConnectedException,ConfigFileNotFoundException {
		// The callbacks only enqueue into the static queues; start connects with the stored
		// address and credentials before the client is returned.
		GsmpClient response = new GsmpClient(logCtlFile) {
			@Override
			protected void rcvDeliver(GsmpDeliver msg) {
				moQuene.offer(msg);
			}

			@Override
			protected void rcvReport(GsmpReport msg) {
				reportQuene.offer(msg);
			}
		};
		response.setSocketTimeout(timeOut);
		response.start(gsmpIp, gsmpPort, cpUser, cpPass);
		return response;
	}

	/**
	 * Empty hook called by the old-version delivery thread for each delivery; subclasses override
	 * it to handle them.
	 */
	protected void processDeliver(GsmpDeliver deliver){

	}

	protected void processReport(GsmpReport report){

	}

	/**
	 * Synchronized because concurrent submits share the counter; after 32767 the next call gives
	 * 1, so the short cast in submitMTSMS is always positive.
	 */
	private synchronized int newSequence(){
		sequence++;
		if (sequence > Short.MAX_VALUE) {
			sequence = 1;
		}
		return sequence;
	}

	protected void buildLogger(String logCtlFile) throws ConfigFileNotFoundException {
		try {
			File logCfg = new File(logCtlFile);
			// Only an IOException while resolving the canonical path becomes
			// ConfigFileNotFoundException; the path is not otherwise checked here.
			String configfile = logCfg.getCanonicalPath();

			PropertyConfigurator.configure(configfile);
			log4j = Logger.getLogger(this.getClass());
			// INFO hides the debug lines logged by the worker threads; the two-argument overload
			// sets another level.
			log4j.setLevel(Level.INFO);
		} catch (IOException e) {
			throw new ConfigFileNotFoundException("日志配置文件：" + logCtlFile + " 不存在");
		}
	}

	protected void buildLogger(String logCtlFile, Level level) throws ConfigFileNotFoundException {
		try {
			File logCfg = new File(logCtlFile);
			String configfile = logCfg.getCanonicalPath();

			PropertyConfigurator.configure(configfile);
			log4j = Logger.getLogger(this.getClass());
			log4j.setLevel(level);
		} catch (IOException e) {
			throw new ConfigFileNotFoundException("日志配置文件：" + logCtlFile + " 不存在");
		}
	}

	protected Logger getLog() {
		return log4j;
	}

	public void start() throws IllegalArgumentException,
			ConfigFileNotFoundException,
			ConnectionAreadyConnectedException {
		// A second start while running only logs and returns.
		if (this.started.get()) {
			getLog().error("Socket is Already start ,using before!!!");
			return;
		}
		this.started.set(true);
		try {
			rebuildConnect();
		} catch (Exception e) {
			// A failed start leaves the service stopped, so start can be called again.
			this.started.set(false);
			throw e;
		}
		// Worker threads start only after a successful connect, and both do nothing unless
		// isOldVersion is set.
		startDeliverThread();
		startReportThread();
	}

	private void startDeliverThread() {
		if(isOldVersion){
			new Thread() {
				@Override
				public void run() {
					log4j.debug("DeliverThread started......");
					// getDelivers returns null rather than an empty array when nothing is queued,
					// so that case is logged and the loop polls again at once.
					while (started.get()) {
						GsmpDeliver[] mos = getDelivers(MAX_INFO_LEN);
						if (mos != null) {
							for (GsmpDeliver mo : mos) {
								processDeliver(mo);
							}
						} else {
							log4j.debug("Get NULL From Deliver Queue!!!");
						}
					}
				}
			}.start();
		}
	}

	private void startReportThread() {
		if(isOldVersion){
			new Thread() {
				@Override
				public void run() {
					log4j.debug("ReportThread is starting ....");
					while (started.get()) {
						// Same loop for reports; an empty queue is not logged.
						GsmpReport[] reports = getReports(MAX_INFO_LEN);
						if (reports != null) {
							for (GsmpReport r : reports) {
								processReport(r);
							}
						}
					}
				}
			}.start();
		}
	}

	protected void rebuildConnect() throws IllegalArgumentException,ConfigFileNotFoundException,
	ConnectionAreadyConnectedException {
		// Drops any previous clients so the pool holds only the new one.
		this.mtSrvs.clear();
		GsmpClient item = buildMtClient();
		mtSrvs.offer(item);
		getLog().info("Gsmp CP Client service start....");
	}

	public void stop() {
		if (!this.started.get()) {
			return;
		}
		// Clearing the flag first makes submitMTSMS reject new sends and ends the worker loops
		// after their current batch.
		this.started.set(false);
		GsmpClient item = null;
		// wait until a client is handed back to the pool
		while (item == null) {
			item = mtSrvs.poll();
		}
		try {
			// The client taken here is not put back, so after stop the pool is empty and
			// isSocketConnected returns false until start rebuilds it.
			item.stop();
		} catch (Exception e) {
			getLog().error(e);
		}
		System.out.println("Gsmp CP Client service stop.");
	}

	public boolean isSocketConnected() {
		// A client out on a send is not in the pool, so this also returns false while a submit is
		// in progress.
		GsmpClient client = mtSrvs.peek();
		return started.get() && client != null && client.isConnected();
	}

	public String submitMTSMS(String phone, String msgContent, String cpSrvId)
			throws SocketTimeoutException, GSMPIllegalStateException, InterruptedException, IllegalAccessException, GSMPNetException, ConnectionAlreadyCloseedException {
		// Passes null for the source term.
		return submitMTSMS(phone, msgContent, cpSrvId, null);
	}

	public String submitMTSMS(String phone, String msgContent, String cpSrvId, String extSrcTerm) throws SocketTimeoutException, GSMPIllegalStateException, ConnectionAlreadyCloseedException, InterruptedException, IllegalAccessException, GSMPNetException {
		// Passes null for linkId.
		return submitMTSMS(phone, msgContent, cpSrvId, null, extSrcTerm);
	}

	public String submitMTSMS(String phone, String msgContent, String cpSrvId, String linkId, String extSrcTerm)
			throws GSMPIllegalStateException,
				SocketTimeoutException,
				InterruptedException,
				IllegalAccessException,
				GSMPNetException,
				ConnectionAlreadyCloseedException {
		if (!this.started.get()){
			throw new ConnectionAlreadyCloseedException("Service have not started");
		}
		GsmpClient srv = null;
		try {
			// Waits up to 2 * timeOut seconds, 60 for the default, for the client; a null result
			// means it stayed busy and surfaces as a RuntimeException.
			srv = mtSrvs.poll(2 * timeOut, TimeUnit.SECONDS);
			if (srv == null) {
				throw new RuntimeException("services busy, maybe create more MT services");
			}
			String msgId = GSMPUtil.newMTMsgId((short) newSequence());
			try{
				return srv.submitMsg(msgId, phone, msgContent, cpSrvId, linkId, extSrcTerm);
			}catch(SocketTimeoutException e){
				// After a network failure the client is stopped and replaced. The replacement, or
				// the stopped client if rebuilding failed, is what the finally block puts back.
				srv = clearIddSrv(srv);
				throw e;
			}catch(GSMPNetException e){
				srv = clearIddSrv(srv);
				throw e;
			}catch(ConnectionAlreadyCloseedException e){
				srv = clearIddSrv(srv);
				throw e;
			}
		} catch (SocketTimeoutException e) {
			// These catches log before rethrowing; GSMPIllegalStateException,
			// ConnectionAlreadyCloseedException and the busy RuntimeException pass through without
			// being logged here.
			getLog().error(e);
			throw e;
		} catch (InterruptedException e) {
			getLog().error(e);
			throw e;
		} catch (IllegalAccessException e) {
			getLog().error(e);
			throw e;
		} catch (GSMPNetException e) {
			getLog().error(e);
			throw e;
		} finally {
			// Puts the client or its replacement back on every path; srv is null only when the
			// poll timed out.
			if (srv != null) {
				mtSrvs.offer(srv);
			}
		}
	}

	/**
	 * Stops the old client, ignoring any error, and builds a freshly connected one. Returns the
	 * stopped client if building throws, so the next submit rebuilds again.
	 */
	private GsmpClient clearIddSrv(GsmpClient srv) {
		try {
			srv.stop();
		} catch (Exception e) {

		}
		try {
			srv = buildMtClient();
		} catch (Exception e) {
			getLog().error(e);
		}
		return srv;
	}

	public GsmpDeliver[] getDelivers(int maxDeliverLength) {
		// A count below one throws instead of returning nothing.
		if (maxDeliverLength <= 0) {
			throw new IndexOutOfBoundsException("max Deliver length must be over zero");
		}
		List<GsmpDeliver> tmps = new ArrayList<GsmpDeliver>();
		GsmpDeliver mo = null;
		// Takes at most maxDeliverLength items and stops at the first empty poll; for example,
		// with 25 queued and a max of 10 it returns 10 and leaves 15.
		for (int i = 1; i <= maxDeliverLength; i++) {
			mo = moQuene.poll();
			if (mo == null) {
				break;
			}
			tmps.add(mo);
		}
		int returnLength = tmps.size();
		// Returns null, not an empty array, when nothing was queued.
		if (returnLength == 0) {
			return null;
		}
		GsmpDeliver[] mos = new GsmpDeliver[returnLength];
		return tmps.toArray(mos);
	}

	public GsmpReport[] getReports(int maxReportLength) {
		if (maxReportLength <= 0) {
			throw new IndexOutOfBoundsException("max report length must be over zero");
		}
		List<GsmpReport> tmps = new ArrayList<GsmpReport>();
		GsmpReport report = null;
		// Same batching as getDelivers: at most maxReportLength items, stopping at the first empty
		// poll.
		for (int i = 1; i <= maxReportLength; i++) {
			report = reportQuene.poll();
			if (report == null) {
				break;
			}
			tmps.add(report);
		}
		int returnLength = tmps.size();
		// Null again signals an empty queue.
		if (returnLength == 0) {
			return null;
		}
		GsmpReport[] rs = new GsmpReport[returnLength];
		return tmps.toArray(rs);
	}
}
