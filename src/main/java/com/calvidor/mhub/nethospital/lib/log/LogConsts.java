package com.calvidor.mhub.nethospital.lib.log;

/**
 * 日志常量.
 */
public class LogConsts {
    /** 日志TAG前缀, 与类名拼接使用. */
    public static final String TAG_PREFIX = "NetHospital.";
}
