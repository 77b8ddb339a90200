/*
 * Queues SMS messages in memory and sends them over plain GSMP socket connections from one daemon
 * worker thread. sendSMS validates each message and queues it, optionally split into pieces. start
 * launches the worker, which blocks for a message, opens a socket, logs in and submits. The
 * connection is reused while further messages arrive within waittime milliseconds and then closed,
 * so a burst of messages shares one login. Packets are built by hand: writeHead writes a 4-byte
 * length, a command byte and a 30-byte ASCII sequence taken from getSendSeq.
 */
package com.talvilix.service.sms.gsmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GsmpSMSModemClient {
    // 每条短消息不得超过的最大长度
    private static final int SMS_CONTENT_LENGTH = 130;
    private static final String SMS_STR_ENCODE = "GBK";

    private final int DefaultBufferSize = 1024;
    // Sequence确定的长度
    private final int Head_Sequence_Len = 30;

    // GSMP协议固定长度
    protected final int GSMP_Head_nTLen = 35;
    // 登录请求
    protected final byte GSMP_LOGIN = 0x31;
    // 登录回复
    protected final byte GSMP_LOGIN_RESP = 0x36;
    // 短信提交请求
    protected final byte GSMP_SUBMIT = 0x34;
    // 短信提交回复
    protected final byte GSMP_SUBMIT_RESP = 0x39;
    // GSMP服务器地址
    private String host;
    // GSMP服务器端口
    private Integer port;
    // 读取响应消息的超时时间.(单位:毫秒)
    private int timeout;
    // 等待下一条消息的时间，超时则关闭连接.(单位:毫秒)
    private Long waittime;
    // 发送消息的内容编码
    private final String contentCharsetName;

    /**
     * Bounded at 1024 messages; sendSMS fails instead of blocking when the buffer is full.
     */
    private final ArrayBlockingQueue<CGsmpMsg> sendBuffer;
    /**
     * Starting above 9998 makes the first getSendSeq call return 1.
     */
    private int sendSequence = 10000;

    private Thread workThread = null;
    /**
     * Loop flag for the worker; stop clears it and interrupts the blocking take so the loop checks
     * it again.
     */
    private boolean started = false;

    /**
     * @param host
     * @param port
     */
    public GsmpSMSModemClient(String host, Integer port) {
        // Defaults: a 10-second read timeout, and a 250 ms wait for a follow-up message on an open
        // connection.
        this(host, port, 10, 250L);
    }

    /**
     * @param host
     * @param port
     * @param timeout
     * @param waittime
     */
    public GsmpSMSModemClient(String host, Integer port, Integer timeout,
            Long waittime) {
        this(host, port, timeout, waittime, SMS_STR_ENCODE);
    }

    /**
     * @param host
     * @param port
     * @param timeout
     * @param waittime
     * @param charsetname
     */
    public GsmpSMSModemClient(String host, Integer port, Integer timeout,
            Long waittime, String charsetname) {
        this.host = host;
        this.port = port;
        // timeout arrives in seconds and is stored in milliseconds for setSoTimeout, e.g. 10
        // becomes 10000; a null timeout throws NullPointerException on unboxing.
        this.timeout = timeout * 1000;
        this.waittime = waittime;
        this.contentCharsetName = charsetname;
        sendBuffer = new ArrayBlockingQueue<CGsmpMsg>(DefaultBufferSize);
    }

    /**
     * 默认 按长度拆分
     *
     * @param destPhone
     * @param content
     * @throws IllegalAccessException
     */
    public void sendSMS(String destPhone, String content)
            throws IllegalAccessException {
        sendSMS(destPhone, content, true);
    }

    /**
     * @param destPhone
     * @param content
     * @param split
     * @throws IllegalAccessException
     */
    public void sendSMS(String destPhone, String content, boolean split)
            throws IllegalAccessException {
        if (destPhone == null) {
            throw new IllegalArgumentException("null parameter");
        }
        // Inputs are trimmed, so blank strings count as empty and are rejected in the same way as
        // null.
        destPhone = destPhone.trim();
        if (destPhone.length() == 0) {
            throw new IllegalArgumentException("empty parameter");
        }

        if (content == null) {
            throw new IllegalArgumentException("null parameter");
        }
        content = content.trim();
        if (content.length() == 0) {
            throw new IllegalArgumentException("empty parameter");
        }

        if (split) {
            String[] tmps = GSMPUtil.splitDoubleBytes(content, SMS_STR_ENCODE,
                    SMS_CONTENT_LENGTH);
            for (int i = 0; i < tmps.length; i++) {
                // If the buffer fills partway through, the pieces already offered stay queued and
                // only the remaining ones are lost with the exception.
                if (!sendBuffer.offer(new CGsmpMsg(destPhone, tmps[i]))) {
                    throw new IllegalAccessException("Buffer is full");
                }
            }
        } else {
            if (!sendBuffer.offer(new CGsmpMsg(destPhone, content))) {
                throw new IllegalAccessException("Buffer is full");
            }
        }
    }

    public void start() {
        started = true;
        workThread = new Thread() {
            @Override
            public void run() {
                CGsmpMsg msg;
                while (started) {
                    try {
                        // take blocks until a message arrives, and an interrupt from stop lands
                        // here so the loop checks started again. Any other failure, such as a
                        // connect or login error, is printed and the taken message is dropped.
                        msg = sendBuffer.take();
                        startSubmit(msg);
                    } catch (InterruptedException ie) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // A daemon thread, so a worker waiting on an empty buffer does not keep the JVM alive.
        workThread.setDaemon(true);
        workThread.start();
    }

    public void stop() {
        started = false;
        workThread.interrupt();
    }

    /**
     * @param msg
     * @throws IOException
     */
    private void startSubmit(CGsmpMsg msg) throws IOException {
        // Opens a new connection for each burst; setSoTimeout makes reads of the login and submit
        // responses fail after timeout ms instead of hanging.
        Socket clientSocket = new Socket(host, port);
        try {
            clientSocket.setSoTimeout(timeout);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    clientSocket.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    clientSocket.getInputStream()));
            login(out, in);

            while (msg != null) {
                // 发短信
                submitMsg(out, in, msg);

                try {
                    // Keeps the connection for the next message if one arrives within waittime ms;
                    // a null result ends the loop, and finally closes the socket.
                    msg = sendBuffer.poll(waittime, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    msg = null;
                }
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            clientSocket.close();
        }
    }

    /**
     * 发送消息
     *
     * @param out
     * @param in
     * @param msg
     * @throws IOException
     */
    private void submitMsg(DataOutputStream out, DataInputStream in,
            CGsmpMsg msg) throws IOException {
        byte[] content = msg.getContent().getBytes(contentCharsetName);
        // The body is 147 fixed bytes (the 112 + 35 here) plus the text. Example: 20 content bytes
        // give a pkgLen of 167, and a length field of 202 once writeHead adds the header.
        int pkgLen = 112 + 35 + content.length;

        writeHead(out, GSMP_SUBMIT, pkgLen);

        writeNullBytes(out, 16);// OldServiceID : 企业代码
        writeNullBytes(out, 16);// MsgID : 短信ID
        writeNullBytes(out, 21);// （原TP_pid TP_udhi TP_dcs）
        out.writeInt(1);// 目的地址数量
        // Destination number, padded with zero bytes to 14 when shorter.
        byte[] bytes = msg.getDestMobile().getBytes();// 目的号码
        out.write(bytes);
        if ( bytes.length < 14 ) {
            writeNullBytes(out, 14 - bytes.length);
        }
        writeNullBytes(out, 14);// 源接入号
        writeNullBytes(out, 6);// waptFee/originType/headerType
        writeNullBytes(out, 14);// linkId/mainService/thirdContent
        writeNullBytes(out, 8);// origDate(2)/reserve(6)
        out.writeInt(0); // 信息ID
        // The content length comes before the content bytes, which are encoded with
        // contentCharsetName.
        out.writeInt(content.length);
        out.write(content);
        writeNullBytes(out, 1);// 业务费跟踪类型
        writeNullBytes(out, 2);// 梦网消费限额预留标志
        writeNullBytes(out, 1);// 全局流水号Used_type，保留、默认使用系统产生的GSMP流水号
        writeNullBytes(out, 1);// 上下文标识（保留使用）
        writeNullBytes(out, 1);// 托收费用标志（保留使用，默认为0）
        writeNullBytes(out, 20);// 托收计费用户号码（保留使用）

        out.flush();

        // The length field counts itself and the command byte, so len - 5 bytes remain; e.g. len
        // 40 leaves 35 to skip. Reading them keeps the stream aligned for the next submit on this
        // connection.
        int len = in.readInt();
        int nCmd = in.read();
        // skip the rest of the response
        skipRead(in, len - 5);

        if (nCmd != GSMP_SUBMIT_RESP) {
            throw new IOException(
                    "response a unknown response when expected an SUBMIT_RESP");
        }

    }

    /**
     * 发送请求登录包
     *
     * @param out
     * @param in
     * @throws IOException
     */
    private void login(DataOutputStream out, DataInputStream in)
            throws IOException {
        // Login sends only a header, so its length field is 35.
        writeHead(out, GSMP_LOGIN, 0);
        out.flush();

        // read response
        in.readInt();
        int nCmd = in.read();

        // skip the sequence chars
        skipRead(in, Head_Sequence_Len);

        // result flag
        int m_cResult = in.read();

        if (nCmd != GSMP_LOGIN_RESP) {
            throw new IOException(
                    "response a unknown response when expected an LOGIN_RESP");
        }
        if (m_cResult != 0) {
            throw new IOException("login response is not succeed for error code "
                            + m_cResult);
        }
    }

    /**
     * 从输入流跳过count个字节
     *
     * @param in
     * @param count
     * @throws IOException
     */
    private void skipRead(DataInputStream in, int count) throws IOException {
        // Reads one byte at a time so that end of stream is caught; a -1 before count bytes have
        // been read raises an IOException.
        for (int idx = 0; idx < count; idx++) {
            int ch = in.read();
            if (ch < 0) {
                throw new IOException(
                        "encounter unexpected closed, not read enough char for "
                                + count);
            }
        }
    }

    /**
     * 写入count个空字节
     *
     * @param out
     * @param count
     * @throws IOException
     */
    private void writeNullBytes(DataOutputStream out, int count)
            throws IOException {
        for (int idx = 0; idx < count; idx++) {
            out.write(0);
        }
    }

    /**
     * 写入包头
     *
     * @param out
     * @param nCmd
     * @param pkgLen
     * @throws IOException
     */
    private void writeHead(DataOutputStream out, byte nCmd, int pkgLen)
            throws IOException {
        out.writeInt(GSMP_Head_nTLen + pkgLen);
        out.writeByte(nCmd);
        out.write(getSendSeq());
    }

    /**
     * 获取发送流水号
     *
     * @return
     */
    private synchronized byte[] getSendSeq() {
        // Cycles through 1..9999: 9998 increments to 9999, and on the next call 9999 > 9998 wraps
        // to 1.
        if (sendSequence > 9998) {
            sendSequence = 1;
        } else {
            sendSequence++;
        }

        String tmp = String.valueOf(sendSequence);

        byte[] result = new byte[Head_Sequence_Len];
        Arrays.fill(result, (byte) 0);
        // The decimal digits are written as ASCII at the start and the rest stays zero; e.g. 42
        // gives '4', '2' and 28 zero bytes.
        for (int idx = 0; idx < tmp.length(); idx++) {
            result[idx] = (byte) tmp.charAt(idx);
        }

        return result;
    }

}
