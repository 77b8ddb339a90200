/*
 * Checked exception for network errors, declared by the proxy's submit methods. Its constructors
 * take a message, a cause, both or neither.
 */
package com.talvilix.service.sms.gsmp.exception;

//类说明：网络异常
public class GSMPNetException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
    public GSMPNetException(String message, Throwable cause) {
		super(message, cause);
	}


	public GSMPNetException(Throwable cause) {
		super(cause);
	}


	public GSMPNetException() {
    }


    public GSMPNetException(String s) {
        super(s);
    }


}
