/*
 * Management interface of GsmpCPSrv, named by the standard MBean convention so that its lifecycle,
 * connection check, queue draining and message submission can be exposed through JMX. Callers run
 * init, or use a configuring constructor, and call start before submitting; stop ends the service.
 */
package com.talvilix.service.sms.gsmp;

import com.talvilix.service.sms.gsmp.data.GsmpDeliver;
import com.talvilix.service.sms.gsmp.data.GsmpReport;
import com.talvilix.service.sms.gsmp.exception.ConfigFileNotFoundException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAlreadyCloseedException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAreadyConnectedException;
import com.talvilix.service.sms.gsmp.exception.GSMPIllegalStateException;
import com.talvilix.service.sms.gsmp.exception.GSMPNetException;

import java.net.SocketTimeoutException;

public abstract interface GsmpCPSrvMBean
{
  /**
   * Stores the connection settings and configures logging; it does not connect, which start does.
   */
  public abstract void init(String gsmpIp, Integer gsmpPort, String cpUser, String cpPass, Integer timeOut, String logCtlFile)
    throws ConfigFileNotFoundException;

  public abstract void start()
    throws IllegalArgumentException, ConfigFileNotFoundException, ConnectionAreadyConnectedException;


  public abstract void stop();

  public abstract boolean isSocketConnected();

  /**
   * Returns at most the requested number of queued deliveries, or null when none are queued; a
   * count below one throws.
   */
  public abstract GsmpDeliver[] getDelivers(int maxDeliverLength);

  public abstract GsmpReport[] getReports(int maxReportLength);

  public abstract String submitMTSMS(String phone, String msgContent, String cpSrvId)
    throws GSMPIllegalStateException, SocketTimeoutException, InterruptedException, IllegalAccessException, GSMPNetException, ConnectionAlreadyCloseedException;

  public abstract String submitMTSMS(String phone, String msgContent, String cpSrvId, String extSrcTerm)
    throws GSMPIllegalStateException, SocketTimeoutException, InterruptedException, IllegalAccessException, GSMPNetException, ConnectionAlreadyCloseedException;

  /**
   * Returns the message id from the submit response and throws ConnectionAlreadyCloseedException
   * when the service is not started.
   */
  public abstract String submitMTSMS(String phone, String msgContent, String cpSrvId, String linkId, String extSrcTerm)
    throws GSMPIllegalStateException, SocketTimeoutException, InterruptedException, IllegalAccessException, GSMPNetException, ConnectionAlreadyCloseedException;
}
