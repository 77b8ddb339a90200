/*
 * Checked exception, not an IOException, for a connection that is already established. Its
 * constructors accept a message, a cause, both or neither.
 */
package com.talvilix.service.sms.gsmp.exception;

//类说明：连接已经建立
public class ConnectionAreadyConnectedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionAreadyConnectedException() {
        super();
    }

    public ConnectionAreadyConnectedException(String s, Throwable e) {
        super(s, e);
    }


    public ConnectionAreadyConnectedException(String s) {
        super(s);
    }


    public ConnectionAreadyConnectedException(Throwable e) {
        super(e);
    }


}
