/*
 * Checked IOException subtype for a configuration file that cannot be found; the proxy's connect
 * method declares it.
 */
package com.talvilix.service.sms.gsmp.exception;

import java.io.IOException;

public class ConfigFileNotFoundException extends IOException {
    private static final long serialVersionUID = 1L;
    // 构造函数
    public ConfigFileNotFoundException(){
        super();
    }
    public ConfigFileNotFoundException(String s){
        super(s);
    }
}
