/*
 * Fixed values shared by the upgrade check and package download exchanges: protocol names, types
 * and commands, handshake strings, charsets, file naming values, a config key and message codes.
 * The check handshake sends CHECK_REQ_AUTH_VALUE and expects CHECK_RES_AUTH_VALUE back, while the
 * download pair uses the same two strings the other way round. Fields without final can be
 * reassigned at runtime, and every class that reads them sees the change.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

/**
 * 定义升级的各种常量
 */
public class UpgradeConsts {
    
	/** 第三方平台更新时的客户端类型 */
	public static String UPGRADE_CLIENT_TYPE = "2";
	/** TCP通信协议的版本值 */
	public static int PROTOCOL_VERSION_VALUE = 0x10;
	/** TCP通信协议的版本 */
	public static String PROTOCOL_VERSION_NAME = "1.0";	
	
	/** 补充编码时使用的分隔符 */
	public static final String BUSINESS_CODE_SEPARATOR = "-";
    /**
     * UpgradeTcpUtil.getPackageXml splices this into the exact declaration text it strips, so
     * changing it changes which declaration is removed.
     */
    public static final String XML_CHARSET_NAME = "UTF-8";
    /**
     * Checker encodes the outgoing handshake string and decodes the reply with this charset, so
     * both ends must use it for the comparison to succeed.
     */
    public static final String CHARSET_NAME = "GBK";
	
	/** 升级检查相应通信协议的protocolName */
	public static String CHECK_PROTOCOL_NAME = "产品升级通用协议";
	/** 升级检查的登录请求相应通信协议的protocolType */
	public static String CHECK_REQ_AUTH_PROTOCOL_TYPE = "XYS001";
	/** 升级检查的登录响应相应通信协议的protocolType */
	public static String CHECK_RES_AUTH_PROTOCOL_TYPE = "XYS002";
	/** 升级检查的升级请求响应协议的protocolType */
	public static String CHECK_REQ_PROTOCOL_TYPE = "XYS003";
	/** 升级检查的升级响应响应协议的protocolType */
	public static String CHECK_RES_PROTOCOL_TYPE = "XYS004";
	/** 升级检查的升级请求的protocolCMD */
	public static String CHECK_REQ_PROTOCOL_CMD = "UpgradeRequest";
	/** 升级检查的升级响应的protocolCMD */
	public static String CHECK_RES_PROTOCOL_CMD = "UpgradeRespose";
	/** 升级检查的登录请求的protocolCMD */
	public static String CHECK_REQ_AUTH_PROTOCOL_CMD = "identityrequest";
	/** 升级检查的登录响应的protocolCMD */
	public static String CHECK_RES_AUTH_PROTOCOL_CMD = "identityrespose";
	/** 升级检查的登录发送验证信息 */
	public static final String CHECK_REQ_AUTH_VALUE = "SXYS.WRU";
	/** 升级检查的登录响应验证信息 */
	public static final String CHECK_RES_AUTH_VALUE = "SXYS.SRV";
	
	/** 升级包下载请求响应协议的终端类型 */
	public static int DOWNLOAD_TERMINAL_TYPE = 200;
	/** 升级包下载步骤1的是否要求描述 */
	public static String DOWNLOAD_REQ_TASK_DESC = "GetFile";
	/** 升级包下载步骤1的返回的包描述 */
    public static String DOWNLOAD_RES_TASK_DESC = "FileList";
	/** 升级包下载要求认证信息 */
	public static final String DOWNLOAD_REQ_AUTH_VALUE = "SXYS.SRV";
	/** 升级包下载返回认证信息 */
	public static final String DOWNLOAD_RES_AUTH_VALUE = "SXYS.WRU";
		
	/** 请求认证字符串的验证码 */
	public static final String REQ_AUTH_KEY = "REQ_AUTH_KEY_PLACEHOLDER";		
	/** 响应认证字符串的验证码 */
	public static final String RES_AUTH_KEY = "RES_AUTH_KEY_PLACEHOLDER";
	
	/** 文件名所在包名 */
	public static final String FILE_OPERATOR_PACKAGE_NAME = "upgrade";
	/** 原第三方平台的包名 */
	public static final String PF_OLD_PACKAGE_NAME = "com.calvidor.mhub";
	/** 升级子系统的文件名后缀 */
	public static final String UPGRADE_SUB_SYSTEM_FILE_SUFFIX = ".apk";
	/** 在配置文件中存储是否需要检查本地升级包的key */
	public static final String CONFIG_KEY_NEED_CHECK_LOCAL_UPGRADE_APK = "NEED_CHECK_LOCAL_UPGRADE_APK";
    /**
     * Integer codes for send, download-progress and restore or restart events; all six values are
     * distinct.
     */
    public static final int MSG_BTH_DEVICE_SENT_SUCCEEDED = 100;
    public static final int MSG_BTH_DEVICE_SENT_FAILED = 101;
    public static final int MSG_REFRESH_DOWNLOAD_PACKAGE_PERCENT = 103;
    public static final int MSG_DOWNLOAD_PACKAGE_END = 104;
    public static final int RESTORE_DATA_ERROR = 400;
    public static final int RESTART_FINISH = 401;
    public static final String BTH_DEVICE_CURRENT_PERCENT = "CurrentPercent";
    public static final String BTH_DEVICE_CURRENT_POSITION = "CurrentPosition";
    
}
