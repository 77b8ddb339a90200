/*
 * IOException subtype for a missing log configuration file; it takes an optional message.
 */
package com.talvilix.service.sms.gsmp.exception;

import java.io.IOException;

//类说明：Log配置文件不存在异常
public class LogFileNotFoundException extends IOException {
    // 构造函数
    public LogFileNotFoundException(){
        super();
    }
    public LogFileNotFoundException(String s){
        super(s);
    }
}
