/*
 * IOException subtype for a GSMP state error, declared by the proxy's submit methods.
 */
package com.talvilix.service.sms.gsmp.exception;

import java.io.IOException;

//类说明：GSMP状态异常
public class GSMPIllegalStateException extends IOException {
    // 构造函数
    public GSMPIllegalStateException(){
        super();
    }
    public GSMPIllegalStateException(String s){
        super(s);
    }
}
