/*
 * Checked IOException subtype for a connection that is already closed; the proxy's submit methods
 * declare it.
 */
package com.talvilix.service.sms.gsmp.exception;

import java.io.IOException;

public class ConnectionAlreadyCloseedException extends IOException {
    private static final long serialVersionUID = 1L;
    // 构造函数
    public ConnectionAlreadyCloseedException(){
        super();
    }
    public ConnectionAlreadyCloseedException(String s){
        super(s);
    }
}
