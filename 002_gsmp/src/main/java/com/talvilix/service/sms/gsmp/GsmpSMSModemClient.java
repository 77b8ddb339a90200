/*
 * Sends SMS messages over a plain socket using the packet framing written by writeHead. sendSMS
 * checks its input and queues messages in a bounded buffer. start launches a daemon thread that
 * takes each message, opens a connection, logs in and submits it, then keeps that connection for
 * any further message that arrives within waittime milliseconds before closing it. Each request is
 * answered by one response whose command byte is checked, and a failure drops only that
 * connection.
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

public class GsmpSMSModemClient
{
  private final int DefaultBufferSize = 1024;

  private final int Head_Sequence_Len = 30;
  /**
   * Header length counted in the length field: 4 length bytes, 1 command byte and 30 sequence
   * bytes.
   */
  protected final int GSMP_Head_nTLen = 35;
  protected final byte GSMP_LOGIN = 49;
  protected final byte GSMP_LOGIN_RESP = 54;
  protected final byte GSMP_SUBMIT = 52;
  protected final byte GSMP_SUBMIT_RESP = 57;
  /**
   * Piece size passed to the splitter when sendSMS splits content.
   */
  private static final int SMS_CONTENT_LENGTH = 130;
  private static final String SMS_STR_ENCODE = "GBK";
  private String host;
  private Integer port;
  private int timeout;
  private Long waittime;
  /**
   * Charset that encodes message text on the wire; GBK unless one is given.
   */
  private final String contentCharsetName;
  /**
   * Holds up to 1024 queued messages between sendSMS and the worker thread.
   */
  private final ArrayBlockingQueue<CGsmpMsg> sendBuffer;

  public GsmpSMSModemClient(String host, Integer port)
  {
    // Defaults to a 10-second socket timeout and a 250 ms wait for a follow-up message.
    this(host, port, 10, 250L);
  }

  public GsmpSMSModemClient(String host, Integer port, Integer timeout, Long waittime)
  {
    this(host, port, timeout, waittime, SMS_STR_ENCODE);
  }

  public GsmpSMSModemClient(String host, Integer port, Integer timeout, Long waittime, String charsetname)
  {
    this.host = host;
    this.port = port;
    // Given in seconds and stored in milliseconds for setSoTimeout; for example, 10 becomes 10000.
    this.timeout = timeout * 1000;
    this.waittime = waittime;
    this.contentCharsetName = charsetname;
    this.sendBuffer = new ArrayBlockingQueue<CGsmpMsg>(DefaultBufferSize);
  }

  public void sendSMS(String destPhone, String content) throws IllegalAccessException {
    sendSMS(destPhone, content, true);
  }

  public void sendSMS(String destPhone, String content, boolean split) throws IllegalAccessException
  {
    if (destPhone == null) {
      throw new IllegalArgumentException("null parameter");
    }
    // Phone and content are trimmed first, so whitespace-only values are rejected as empty.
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
      // Each piece is queued on its own; if the buffer fills part way, the earlier pieces stay
      // queued and the exception is still thrown.
      String[] tmps = GSMPUtil.splitDoubleBytes(content, SMS_STR_ENCODE, SMS_CONTENT_LENGTH);

      for (int i = 0; i < tmps.length; i++) {
        if (!this.sendBuffer.offer(new CGsmpMsg(destPhone, tmps[i]))) {
          throw new IllegalAccessException("Buffer is full");
        }
      }
      return;
    }

    if (!this.sendBuffer.offer(new CGsmpMsg(destPhone, content)))
      throw new IllegalAccessException("Buffer is full");
  }

  /**
   * stop clears the flag and interrupts the thread.
   */
  private boolean started = false; private Thread workThread = null;

  public void start() {
    this.started = true;
    this.workThread = new Thread() {
      @Override
      public void run() {
        while (GsmpSMSModemClient.this.started)
          try {
            // Blocks until a message is queued; the interrupt from stop lands here, and the loop
            // then sees started false. A failure on any other message is printed, and the loop
            // goes on to the next one.
            CGsmpMsg msg = GsmpSMSModemClient.this.sendBuffer.take();
            GsmpSMSModemClient.this.startSubmit(msg);
          } catch (InterruptedException e) {
          }
          catch (Exception e) {
            e.printStackTrace();
          }
      }
    };
    // Daemon, so it does not keep the JVM alive.
    this.workThread.setDaemon(true);
    this.workThread.start();
  }

  public void stop() {
    this.started = false;
    this.workThread.interrupt();
  }

  private void startSubmit(CGsmpMsg msg) throws IOException {
    // Opens a new connection for each batch, and login runs on each one.
    Socket clientSocket = new Socket(this.host, this.port);
    try {
      clientSocket.setSoTimeout(this.timeout);
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
      DataInputStream in = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
      login(out, in);

      // keep the connection open while further messages arrive within the wait time
      while (msg != null) {
        submitMsg(out, in, msg);
        try {
          // Waits up to waittime ms for another message; null ends the batch, and finally closes
          // the socket.
          msg = this.sendBuffer.poll(this.waittime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
          msg = null;
        }
      }
    }
    catch (IOException ioe) {
      throw ioe;
    } finally {
      clientSocket.close();
    }
  }

  private void submitMsg(DataOutputStream out, DataInputStream in, CGsmpMsg msg)
    throws IOException
  {
    byte[] content = msg.getContent().getBytes(this.contentCharsetName);
    // 147 is the sum of the fixed fields written below (16+16+21+4+14+14+6+14+8+4+4+1+2+1+1+1+20),
    // so a 10-byte text gives a 157-byte body.
    int pkgLen = content.length + 147;
    writeHead(out, GSMP_SUBMIT, pkgLen);
    writeNullBytes(out, 16);
    writeNullBytes(out, 16);
    writeNullBytes(out, 21);
    out.writeInt(1);
    byte[] bytes = msg.getDestMobile().getBytes();
    out.write(bytes);
    // Pads the phone with zero bytes to 14; for example, an 11-digit number gets 3.
    if (bytes.length < 14) {
      writeNullBytes(out, 14 - bytes.length);
    }
    writeNullBytes(out, 14);
    writeNullBytes(out, 6);
    writeNullBytes(out, 14);
    writeNullBytes(out, 8);
    out.writeInt(0);
    out.writeInt(content.length);
    out.write(content);
    writeNullBytes(out, 1);
    writeNullBytes(out, 2);
    writeNullBytes(out, 1);
    writeNullBytes(out, 1);
    writeNullBytes(out, 1);
    writeNullBytes(out, 20);
    out.flush();

    // The length includes the 4 length bytes and 1 command byte already read, so len - 5 bytes
    // remain; for example, 40 leaves 35 to skip.
    int len = in.readInt();
    int nCmd = in.read();
    skipRead(in, len - 5);

    // The response body is discarded either way.
    if (nCmd != GSMP_SUBMIT_RESP)
      throw new IOException("response a unknown response when expected an SUBMIT_RESP");
  }

  private void login(DataOutputStream out, DataInputStream in)
    throws IOException
  {
    writeHead(out, GSMP_LOGIN, 0);
    out.flush();
    // The length is ignored; the code reads the command, skips the 30 sequence bytes and reads one
    // result byte, where 0 means success.
    in.readInt();
    int nCmd = in.read();
    skipRead(in, Head_Sequence_Len);
    int m_cResult = in.read();
    if (nCmd != GSMP_LOGIN_RESP)
      throw new IOException("response a unknown response when expected an LOGIN_RESP");
    if (m_cResult != 0)
      throw new IOException("login response is not succeed for error code " + m_cResult);
  }

  private void skipRead(DataInputStream in, int count) throws IOException {
    // Reads byte by byte, so a stream that closes before count bytes surfaces as an IOException.
    for (int idx = 0; idx < count; idx++) {
      int ch = in.read();
      if (ch < 0)
        throw new IOException("encounter unexpected closed, not read enough char for " + count);
    }
  }

  private void writeNullBytes(DataOutputStream out, int count) throws IOException
  {
    for (int idx = 0; idx < count; idx++)
      out.write(0);
  }

  private void writeHead(DataOutputStream out, byte nCmd, int pkgLen)
    throws IOException
  {
    // The header size is 4 length + 1 command + 30 sequence. A 157-byte body gives 192.
    out.writeInt(GSMP_Head_nTLen + pkgLen);
    out.writeByte(nCmd);
    out.write(getSendSeq());
  }

  /**
   * Starts above 9998 so that the first getSendSeq call gives 1.
   */
  private int sendSequence = 10000;

  private synchronized byte[] getSendSeq() {
    // Cycles through 1..9999: after 9999 comes 1.
    if (this.sendSequence > 9998)
      this.sendSequence = 1;
    else {
      this.sendSequence += 1;
    }
    // Written as ASCII digits and zero-padded to 30 bytes; for example, 42 becomes '4','2'
    // followed by 28 zeros.
    String tmp = String.valueOf(this.sendSequence);
    byte[] result = new byte[Head_Sequence_Len];
    Arrays.fill(result, (byte)0);
    for (int idx = 0; idx < tmp.length(); idx++) {
      result[idx] = (byte)tmp.charAt(idx);
    }
    return result;
  }
}
