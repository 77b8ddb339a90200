/*
 * Facade that forwards every call to one GsmpCPSrv instance, which is created with the proxy and
 * held through its MBean interface. connect must come first: it passes the address, credentials,
 * timeout and log control file to init and then calls start. Messages go out through the
 * submitMTSMS overloads. Received deliveries and reports are fetched in batches, and close stops
 * the server object.
 */
package com.talvilix.service.sms.gsmp.proxy;

import com.talvilix.service.sms.gsmp.GsmpCPSrv;
import com.talvilix.service.sms.gsmp.GsmpCPSrvMBean;
import com.talvilix.service.sms.gsmp.data.GsmpDeliver;
import com.talvilix.service.sms.gsmp.data.GsmpReport;
import com.talvilix.service.sms.gsmp.exception.ConfigFileNotFoundException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAlreadyCloseedException;
import com.talvilix.service.sms.gsmp.exception.ConnectionAreadyConnectedException;
import com.talvilix.service.sms.gsmp.exception.GSMPIllegalStateException;
import com.talvilix.service.sms.gsmp.exception.GSMPNetException;

import java.net.SocketTimeoutException;

public class GSMPProxy {

  protected GsmpCPSrvMBean gsmpServer=new GsmpCPSrv();

    public void connect(String gsmpIp, Integer gsmpPort, String cpUser, String cpPass, Integer timeOut,
                        String logCtlFile) throws ConfigFileNotFoundException, IllegalArgumentException, ConnectionAreadyConnectedException {
        gsmpServer.init(gsmpIp, gsmpPort, cpUser, cpPass, timeOut, logCtlFile);
        gsmpServer.start();

    }

    /**
     * Calls only stop and start, not init. Returns true when start returns normally. On
     * IllegalArgumentException or ConfigFileNotFoundException it prints the stack trace and
     * returns false, while ConnectionAreadyConnectedException still propagates. Because the method
     * is synchronized, two reConnect calls on the same proxy run one after the other.
     */
    public synchronized boolean reConnect() throws ConnectionAreadyConnectedException {
        gsmpServer.stop();
        try {
            gsmpServer.start();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ConfigFileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    public String submitMTSMS(String phone, String msgContent, String cpSrvId) throws SocketTimeoutException, GSMPIllegalStateException, ConnectionAlreadyCloseedException, InterruptedException, IllegalAccessException,GSMPNetException{
        return gsmpServer.submitMTSMS(phone, msgContent, cpSrvId);
    }

    public String submitMTSMS(String phone, String msgContent, String cpSrvId, String extSrcTerm) throws SocketTimeoutException, GSMPIllegalStateException, InterruptedException, IllegalAccessException, GSMPNetException,ConnectionAlreadyCloseedException{
        return gsmpServer.submitMTSMS(phone, msgContent, cpSrvId, extSrcTerm);
    }

    /**
     * In this overload linkId comes before extSrcTerm, the same order the server method takes.
     */
    public String submitMTSMS(String phone, String msgContent, String cpSrvId, String linkId, String extSrcTerm) throws SocketTimeoutException, GSMPIllegalStateException, ConnectionAlreadyCloseedException, InterruptedException, IllegalAccessException, GSMPNetException{
        return gsmpServer.submitMTSMS(phone,msgContent,cpSrvId,linkId,extSrcTerm);
    }


    /**
     * The argument is passed to the server object unchanged; the proxy keeps no queue of its own.
     */
    public GsmpDeliver[] getDelivers(int maxDeliverLength){
        return gsmpServer.getDelivers(maxDeliverLength);
    }

    public GsmpReport[] getReports(int maxReportLength){
        return gsmpServer.getReports(maxReportLength);
    }

    public void  close(){
        gsmpServer.stop();
    }

    public  boolean isConnected(){
        return gsmpServer.isSocketConnected();
    }






}
