/*
 * Keeps one GSMP client connection in a bounded pool, sends MT messages through it, and collects
 * incoming MO messages and delivery reports. start builds the connection and marks the service as
 * running. submitMTSMS borrows the connection from the pool for each send and returns it in its
 * finally block, or returns a freshly built one after a network error. The client's callbacks
 * append MO and report messages to two static queues that every instance shares, and getDelivers
 * and getReports drain those queues without blocking. When isOldVersion is set, two background
 * threads drain the queues and pass each item to processDeliver and processReport.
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
     * Default timeout, used when the constructor or init gets a null timeOut; submitMTSMS reads
     * the value as seconds when it waits for the pooled client.
     */
    private static final int SOCKETTIMEOUT = 30;
    /**
     * Pool of ready connections; rebuildConnect adds a single client, so concurrent submitMTSMS
     * calls take turns, each waiting while another caller holds it.
     */
    private ArrayBlockingQueue<GsmpClient> mtSrvs = new ArrayBlockingQueue<GsmpClient>(
            10);
    private String gsmpIp;
    private Integer gsmpPort;
    private String cpUser;
    private String cpPass;
    private int timeOut;
    private String logCtlFile;
    private Logger log4j;
    /**
     * Running flag checked by submitMTSMS, stop and both polling loops; clearing it in stop ends
     * the loops.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    // 为true时启动内部线程轮询MO和回执队列
    private boolean isOldVersion = false;

    /**
     * Counter behind newSequence; kept in 1..Short.MAX_VALUE so the (short) cast in submitMTSMS
     * never turns negative.
     */
    private int sequence = 0;
    // ----------------------------------------上行部分信息开始-------------------------------------
    // 等待被收取的上行MO队列
    protected static ConcurrentLinkedQueue<GsmpDeliver> moQuene = new ConcurrentLinkedQueue<GsmpDeliver>();
    // 等待被收取的MT回执队列
    protected static ConcurrentLinkedQueue<GsmpReport> reportQuene = new ConcurrentLinkedQueue<GsmpReport>();
    // 单次读取MO、Report的最大数量
    protected static final int MAX_INFO_LEN = 10;

    // ----------------------------------------上行部分信息结束-------------------------------------

    /**
     * 可以使用getDelivers读取MO，getReports读取回执，方法不会阻塞，无数据时返回null。
     * isOldVersion为true时，由内部线程读取并调用processDeliver、processReport。
     *
     * @param gsmpIp
     * @param gsmpPort
     * @param cpUser
     * @param cpPass
     * @param timeOut
     * @param logCtlFile
     * @param isOldVersion
     * @throws Exception
     */
    public GsmpCPSrv(String gsmpIp, Integer gsmpPort, String cpUser,
            String cpPass, Integer timeOut, String logCtlFile,
            boolean isOldVersion)
            throws Exception {
        this.gsmpIp = gsmpIp;
        this.gsmpPort = gsmpPort;
        this.cpUser = cpUser;
        this.cpPass = cpPass;
        this.timeOut = (timeOut != null ? timeOut : SOCKETTIMEOUT);
        this.logCtlFile = logCtlFile;
        this.isOldVersion = isOldVersion;
        // Throws ConfigFileNotFoundException when the log configuration file is missing, so a
        // constructed instance always has a logger.
        buildLogger(logCtlFile);
    }

    /**
     * Leaves every setting unset; init has to run before start, because rebuildConnect connects
     * with these settings and start logs through the logger.
     */
    public GsmpCPSrv() {
    }

    /**
     * 初始化 注意，多次调用将重置
     *
     * @param gsmpIp
     * @param gsmpPort
     * @param cpUser
     * @param cpPass
     * @param timeOut
     * @param logCtlFile
     * @throws ConfigFileNotFoundException
     */
    public void init(String gsmpIp, Integer gsmpPort, String cpUser,
            String cpPass, Integer timeOut, String logCtlFile)
            throws ConfigFileNotFoundException {
        this.gsmpIp = gsmpIp;
        this.gsmpPort = gsmpPort;
        this.cpUser = cpUser;
        this.cpPass = cpPass;
        this.timeOut = (timeOut != null ? timeOut : SOCKETTIMEOUT);
        this.logCtlFile = logCtlFile;
        // isOldVersion is not touched here; it keeps its earlier value, which is false for the
        // no-argument constructor.
        buildLogger(logCtlFile);
    }

    private GsmpClient buildMtClient() throws IllegalArgumentException,
            ConnectionAreadyConnectedException,
            ConfigFileNotFoundException {
        // Anonymous subclass routes the client's MO and report callbacks into the shared static
        // queues; nothing is processed at this point.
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

        // Any connection failure propagates, so callers get either a started client or an
        // exception.
        response.start(gsmpIp, gsmpPort, cpUser, cpPass);
        return response;
    }

    /**
     * 重载此方法实现上行消息处理
     *
     * @param msg
     */
    protected void processDeliver(GsmpDeliver msg) {
    }

    /**
     * 重载此方法实现回执处理
     *
     * @param msg
     */
    protected void processReport(GsmpReport msg) {
    }

    /**
     * Example: after 32767 the counter becomes 32768, which exceeds Short.MAX_VALUE, so it is
     * reset and 1 is returned; zero is never handed out. The method is synchronized, so concurrent
     * submits never read the same intermediate value.
     */
    private synchronized int newSequence() {
        sequence++;
        if (sequence > Short.MAX_VALUE) {
            sequence = 1;
        }
        return sequence;
    }

    /**
     * 构建log4j
     *
     * @param logCtlFile
     * @throws ConfigFileNotFoundException
     */
    protected void buildLogger(String logCtlFile)
            throws ConfigFileNotFoundException {
        File logCfg;
        try {
            logCfg = new File(logCtlFile);
            // Both missing paths and directories are rejected; raising an IOException lets the
            // single catch turn it, and any IOException from getCanonicalPath, into
            // ConfigFileNotFoundException.
            if (!logCfg.isFile()) {
                throw new IOException(logCtlFile);
            }
            String configfile = logCfg.getCanonicalPath();
            PropertyConfigurator.configure(configfile);
            // The logger is named after the runtime class, so a subclass logs under its own name;
            // the level is forced to INFO whatever the file says.
            log4j = Logger.getLogger(getClass());
            log4j.setLevel(Level.INFO);
        } catch (IOException e) {
            throw new ConfigFileNotFoundException("日志配置文件：" + logCtlFile
                    + " 不存在");
        }
    }

    /**
     * Same steps as the other overload, except that the caller chooses the level.
     */
    protected void buildLogger(String logCtlFile, Level level)
            throws ConfigFileNotFoundException {
        File logCfg;
        try {
            logCfg = new File(logCtlFile);
            if (!logCfg.isFile()) {
                throw new IOException(logCtlFile);
            }
            String configfile = logCfg.getCanonicalPath();
            PropertyConfigurator.configure(configfile);
            log4j = Logger.getLogger(getClass());
            log4j.setLevel(level);
        } catch (IOException e) {
            throw new ConfigFileNotFoundException("日志配置文件：" + logCtlFile
                    + " 不存在");
        }
    }

    protected Logger getLog() {
        return this.log4j;
    }

    // ==PUBLIC API
    // =================================================================================

    public void start() throws IllegalArgumentException,
            ConfigFileNotFoundException,
            ConnectionAreadyConnectedException {
        // A second start only logs and returns; the pool and threads from the first start stay as
        // they are.
        if (started.get()) {
            getLog().error("Socket is Already start ,using before!!!");
            return;
        }

        started.set(true);
        try {
            rebuildConnect();
        } catch (Exception e) {
            // A failed start leaves the service stopped, so start can be called again.
            started.set(false);
            throw e;
        }
        // The polling threads start only after a successful connect, and only when isOldVersion is
        // true.
        startDeliverThread();
        startReportThread();
    }

    private void startDeliverThread() {
        if (isOldVersion) {
            new Thread() {
                @Override
                public void run() {
                    log4j.debug("DeliverThread started......");
                    GsmpDeliver[] mos;
                    while (started.get()) {
                        // getDelivers returns at once, so the loop keeps polling until stop clears
                        // started; each batch holds at most MAX_INFO_LEN messages.
                        mos = getDelivers(MAX_INFO_LEN);
                        if (null != mos) {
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
        if (isOldVersion) {
            new Thread() {
                @Override
                public void run() {
                    log4j.debug("ReportThread is starting ....");
                    GsmpReport[] reports;
                    while (started.get()) {
                        // Same non-blocking polling as the deliver thread, with reports and
                        // processReport.
                        reports = getReports(MAX_INFO_LEN);
                        if (null != reports) {
                            for (GsmpReport r : reports) {
                                processReport(r);
                            }
                        }
                    }
                }
            }.start();
        }
    }

    protected void rebuildConnect() throws IllegalArgumentException,
            ConfigFileNotFoundException,
            ConnectionAreadyConnectedException {
        // Any client still in the pool is dropped without being stopped before the new one is
        // added.
        mtSrvs.clear();

        GsmpClient item = buildMtClient();
        mtSrvs.offer(item);

        getLog().info("Gsmp CP Client service start....");
    }

    public void stop() {
        if (!started.get()) {
            return;
        }
        started.set(false);

        GsmpClient item = null;
        // Spins until a client is back in the pool. The pool is empty only while a submitMTSMS
        // call holds the connection, and that call's finally block puts it back.
        while (item == null) {
            item = mtSrvs.poll();
        }

        try {
            // Errors while closing are only logged, so stop always completes.
            item.stop();
        } catch (Exception e) {
            getLog().error(e);
        }

        System.out.println("Gsmp CP Client service stop.");
    }

    public boolean isSocketConnected() {
        // peek returns null while a submit has the client checked out, so this reports false
        // during a send even if the link is up.
        GsmpClient client = mtSrvs.peek();
        return started.get() && client != null && client.isConnected();
    }

    public String submitMTSMS(String phone, String msgContent, String cpSrvId)
            throws SocketTimeoutException, GSMPIllegalStateException,
            InterruptedException, IllegalAccessException, GSMPNetException,
            ConnectionAlreadyCloseedException {
        return submitMTSMS(phone, msgContent, cpSrvId, null);
    }

    public String submitMTSMS(String phone, String msgContent, String cpSrvId,
            String extSrcTerm) throws SocketTimeoutException,
            GSMPIllegalStateException, ConnectionAlreadyCloseedException,
            InterruptedException, IllegalAccessException, GSMPNetException {
        return submitMTSMS(phone, msgContent, cpSrvId, null, extSrcTerm);
    }

    public String submitMTSMS(String phone, String msgContent, String cpSrvId,
            String linkId, String extSrcTerm) throws GSMPIllegalStateException,
            SocketTimeoutException, InterruptedException,
            IllegalAccessException, GSMPNetException,
            ConnectionAlreadyCloseedException {
        // Refused before touching the pool, so a stopped service fails at once instead of waiting
        // on an empty pool.
        if (!started.get()) {
            throw new ConnectionAlreadyCloseedException(
                    "Service have not started");
        }

        GsmpClient srv = null;
        try {
            // Waits up to twice the timeout, e.g. 60 s for the default 30. A null result means the
            // connection stayed busy that long; the RuntimeException leaves srv null, so finally
            // adds nothing to the pool.
            srv = mtSrvs.poll(2 * timeOut, TimeUnit.SECONDS);
            if (srv == null) {
                throw new RuntimeException(
                        "services busy, maybe create more MT services");
            }

            // Each message id takes the next sequence number, between 1 and 32767, cast to short
            // for GSMPUtil.newMTMsgId.
            String msgId = GSMPUtil.newMTMsgId((short) newSequence());

            try {
                return srv.submitMsg(msgId, phone, msgContent, cpSrvId, linkId,
                        extSrcTerm);
            } catch (SocketTimeoutException e) {
                // 网络异常，重建连接后再抛出
                srv = clearIddSrv(srv);
                // srv now holds the replacement, so the finally block pools the new connection
                // instead of the broken one. If rebuilding failed, the stopped one is pooled again.
                throw e;
            } catch (GSMPNetException e) {
                // 网络异常，重建连接后再抛出
                srv = clearIddSrv(srv);
                throw e;
            } catch (ConnectionAlreadyCloseedException e) {
                // 网络异常，重建连接后再抛出
                srv = clearIddSrv(srv);
                throw e;
            }
        } catch (SocketTimeoutException e) {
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
            // Returns the borrowed or replacement client, so the pool again holds its single
            // connection for the next caller.
            if (srv != null) {
                mtSrvs.offer(srv);
            }
        }
    }

    /**
     * 停止异常的连接，返回一个新建的连接，新建失败时返回已停止的原连接，下次提交时再重建
     *
     * @param srv
     * @return
     */
    private GsmpClient clearIddSrv(GsmpClient srv) {
        try {
            // Errors are ignored because this connection is being discarded either way.
            srv.stop();
        } catch (Exception e) {
        }

        try {
            // On failure the error is logged and srv still references the stopped client, which
            // the caller puts back in the pool.
            srv = buildMtClient();
        } catch (Exception e) {
            getLog().error(e);
        }

        return srv;
    }

    /**
     * 读取deliver，没有时不会阻塞，返回null，使用时需判断是否为NULL
     *
     * @param maxDeliverLength
     * @return
     */
    public GsmpDeliver[] getDelivers(int maxDeliverLength) {
        // A zero or negative size is rejected with IndexOutOfBoundsException instead of giving an
        // empty result.
        if (maxDeliverLength <= 0) {
            throw new IndexOutOfBoundsException(
                    "max Deliver length must be over zero");
        }

        List<GsmpDeliver> tmps = new ArrayList<GsmpDeliver>();
        GsmpDeliver mo = null;
        // Takes up to maxDeliverLength items and stops at the first empty poll; e.g. a maximum of
        // 10 with 3 queued gives an array of 3 and empties the queue.
        for (int i = 1; i <= maxDeliverLength; i++) {
            mo = moQuene.poll();
            if (null == mo) {
                break;
            }
            tmps.add(mo);
        }

        int returnLength = tmps.size();
        // null, not an empty array, means there is no data, so callers must check for null.
        if (0 == returnLength) {
            return null;
        }

        GsmpDeliver[] mos = new GsmpDeliver[returnLength];
        return tmps.toArray(mos);
    }

    /**
     * 读取reports，没有时不会阻塞，返回null，使用时需判断是否为NULL
     *
     * @param maxReportLength
     * @return
     */
    public GsmpReport[] getReports(int maxReportLength) {
        // Same bounds rule as getDelivers; batching below also stops at the first empty poll and
        // returns null when nothing was taken.
        if (maxReportLength <= 0) {
            throw new IndexOutOfBoundsException(
                    "max report length must be over zero");
        }

        List<GsmpReport> tmps = new ArrayList<GsmpReport>();
        GsmpReport report = null;
        for (int i = 1; i <= maxReportLength; i++) {
            report = reportQuene.poll();
            if (null == report) {
                break;
            }
            tmps.add(report);
        }

        int returnLength = tmps.size();
        if (0 == returnLength) {
            return null;
        }

        GsmpReport[] rs = new GsmpReport[returnLength];
        return tmps.toArray(rs);
    }
}
