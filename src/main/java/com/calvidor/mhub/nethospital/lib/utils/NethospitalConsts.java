/*
 * Collects the constants shared across the app. These cover the web service base address and path
 * suffix, the local database name and version, and table names each paired with a CREATE TABLE IF
 * NOT EXISTS statement. They also cover numeric business, function and sub-business codes,
 * message-type paths, file and folder names, package names and intent action strings. Most fields
 * are final literals or concatenations of them, which Java inlines into the classes that read
 * them, so changing one requires those classes to be rebuilt. The "latest" update tables reuse the
 * main create statements by string-replacing the table name, so both copies always have the same
 * columns.
 */
package com.calvidor.mhub.nethospital.lib.utils;

/**
 * 常量定义
 */
public final class NethospitalConsts {

    /** 是否测试模式 */
    public static final String TESTMODE = "11000111100";

    /** 域名 */
    public static String WEB_ADDRESS = "http://www.hospital-portal.example:8009";

    /**
     * Built once from WEB_ADDRESS when the class initialises. Because WEB_ADDRESS is not final,
     * assigning it a new value later leaves this string on the old base.
     */
    public static final String WEB_USE_TERMS = WEB_ADDRESS + "/doc/licence.html";

    /**
     * Not derived from WEB_ADDRESS, so changing that field does not move this one. As a final
     * literal, it is inlined into callers.
     */
    public static final String WEB_BESOM ="http://172.18.13.26:5001";


    /** web服务地址后缀 */
    public static final String WEB_ADDRESS_SUFFIX = "/Services/rpcservice.ashx";


    /** 数据库参数 */
    /**数据库名称*/
    public static final String DATABASE_NAME = "Nethospital.db";
    /**数据库版本号*/
    public static final int DATABASE_VERSION = 8;

    /** 数据表名定义 */
    /**用户登录表*/
    public static final String TABLE_USER = "tb_user";
    /**配置表*/
    public static final String TABLE_CONFIG = "tb_config";
    /**健康小结列表表*/
    public static final String TABLE_HEALTHSUMMARY = "tb_healthsummary";
    /**消息摘要列表表*/
    public static final String TABLE_MSGSUMMARY = "tb_msgsummary";
    /**找医生模块表*/
    public static final String TABLE_SEEKDOCTORSUMMARY = "tb_seekdoctorsummary";
    /**用户登录历史记录表*/
    public static final String TABLE_USERLOADRECORD = "tb_userloadrecord";
    /**用户浏览的网页访问记录表*/
    public static final String TABLE_PAGEMONITOR = "tb_pagemonitorrecord";
    /**
     * Paired with CREATE_TABLE_HOSPITALINFO, whose HospitalID primary key allows at most one row
     * per hospital.
     */
    public static final String TABLE_HOSPITALINFO = "tb_hospitalinfo";

    /**医院推送服务表*/
    public static final String TABLE_PUSH_SERVICE_INFO = "mb_push_service_info";

    /**掌上通程序更新信息表*/
    public static final String TABLE_UPDATE_INFO = "mb_update";
    /**掌上通程序更新依赖信息表*/
    public static final String TABLE_UPDATE_CONSTRAINT_INFO = "mb_update_constraint";
    /**定义掌上通程序更新信息表中可更新的字段*/
    public static final String UPDATE_INFO_INDEXES = "ID, DeviceType, BusinessType, Version, Url, Guid, "
            + "FileID, FilePath, FileSize, DownloadedSize, MD5, Desc";
    /**定义掌上通程序更新依赖信息表中可更新的字段*/
    public static final String UPDATE_CONSTRAINT_INFO_INDEXES = "UpgradeID, ParentID, ParentMaxVersion, ParentMinVersion, "
            + "ChildID, ChildMaxVersion, ChildMinVersion";

    /**掌上通程序最新更新信息临时表*/
    public static final String TABLE_UPDATE_LATEST_INFO = TABLE_UPDATE_INFO + "_" + "latest";
    /**掌上通程序最新更新依赖信息临时表*/
    public static final String TABLE_UPDATE_CONSTRAINT_LATEST_INFO = TABLE_UPDATE_CONSTRAINT_INFO + "_" + "latest";


    /**
     * HospitalID is the primary key, so the table holds one push-service row per hospital. Queries
     * must spell the column names exactly as written here, including PushServerIpAdress.
     */
    public static final String CREATE_TABLE_PUSH_SERVICE_INFO = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PUSH_SERVICE_INFO
            + " ("
            + "HospitalID INTEGER PRIMARY KEY,"
            + "ServiceVersion TEXT,"
            + "Token TEXT,"
            + "PushServerIpAdress TEXT,"
            + "Port INTEGER,"
            + "ServerName TEXT)";


    /**
     * Package name strings; the two differ only in the trailing digit of the last segment.
     */
    public static final String MHUB_PACKAGENAME = "com.calvidor.mhub2";
    public static final String MHUB_PACKAGENAME_PAYMENT = "com.calvidor.mhub3";

    /**新建掌上通程序表的SQL语句*/
    public static final String CREATE_TABLE_UPDATE_INFO = "CREATE TABLE IF NOT EXISTS "
            + TABLE_UPDATE_INFO
            + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, DeviceType INTEGER NOT NULL, BusinessType INTEGER NOT NULL, "
            + "Version VARCHAR(15) NOT NULL, Url TEXT NOT NULL, Guid TEXT NOT NULL, "
            + "FileID TEXT, FilePath TEXT, FileSize INTEGER, DownloadedSize INTEGER, MD5 TEXT NOT NULL, Desc TEXT)";
    /**新建掌上通程序更新依赖表的SQL语句*/
    public static final String CREATE_TABLE_UPDATE_CONSTRAINT_INFO = "CREATE TABLE IF NOT EXISTS "
            + TABLE_UPDATE_CONSTRAINT_INFO
            + " (UpgradeID INTEGER, ParentID INTEGER NOT NULL, ParentMaxVersion VARCHAR(15), "
            + "ParentMinVersion VARCHAR(15), ChildID INTEGER NOT NULL, ChildMaxVersion VARCHAR(15), "
            + "ChildMinVersion VARCHAR(15))";

    /**新建掌上通程序最新更新信息临时表的SQL语句*/
    public static final String CREATE_TABLE_UPDATE_LATEST_INFO = CREATE_TABLE_UPDATE_INFO.replace(TABLE_UPDATE_INFO, TABLE_UPDATE_LATEST_INFO);

    /**新建掌上通程序最新更新依赖信息临时表*/
    public static final String CREATE_TABLE_UPDATE_CONSTRAINT_LATEST_INFO = CREATE_TABLE_UPDATE_CONSTRAINT_INFO.replace(TABLE_UPDATE_CONSTRAINT_INFO, TABLE_UPDATE_CONSTRAINT_LATEST_INFO);

    /** 创建用户登录表 */
    public static final String CREATE_TABLE_USER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_USER + " (XYSAccount VARCHAR(32) PRIMARY KEY,"
            + "AutoLoad INTEGER,BindUser INTEGER,XYSToken INTEGER,UserID INTEGER,MemberAccount VARCHAR,"
            + "Password TEXT,MemberName TEXT,SexCode SMALLINT,Birthday TEXT,PidCode TEXT,Phone VARCHAR(32),"
            + "EMail TEXT,SubSysID TEXT,EmergencyContact TEXT,EmergencyPhone VARCHAR(32),"
            + "HospitalID INTEGER)";

    /** 创建配置表 */
    public static final String CREATE_TABLE_CONFIG = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CONFIG
            + " (Key VARCHAR(20) PRIMARY KEY,"
            + "   Value VARCHAR(100) NOT NULL)";

    /** 创建健康小结列表 */
    public static final String CREATE_TABLE_HEALTHSUMMARY = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HEALTHSUMMARY +" (HealthSummaryTitle TEXT,EHealthSummaryTitle TEXT,HealthUrl TEXT,Iconame TEXT)";

    /** 创建消息摘要列表 */
    public static final String CREATE_TABLE_MSGSUMMARY = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MSGSUMMARY
            + " (AchiveId LONG,"
            + "PatientId LONG,PatientFullName TEXT,Description TEXT,ArchiveType INTEGER,ArchiveTime DateTime,"
            + "ViewUrl TEXT,IsRead INTEGER,HospitalID INTEGER,strMsgID TEXT,DataSource TEXT,Title TEXT,LinkText TEXT,OpenMode INTEGER)";

    /**
     * Every column except HospitalID may be null, and a second insert with the same HospitalID
     * violates the primary key.
     */
    public static final String CREATE_TABLE_HOSPITALINFO = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HOSPITALINFO
            + " (HospitalID INTEGER PRIMARY KEY,"
            + "HospitalName TEXT,EHospitalName TEXT,MobileSiteUrl TEXT,HealthFunUrl TEXT,JyFunUrl TEXT,"
            + "MessageTypeUrl TEXT,DoctorUrl TEXT,ProjectCode TEXT,ServiceTip TEXT ,ConfigItem INTEGER, OrgId INTEGER, ShowOrder INTEGER)";

    /** 创建找医生摘要列表 */
    public static final String CREATE_TABLE_SEEKDOCTORSUMMARY = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SEEKDOCTORSUMMARY +" (SeekDoctorSummaryTitle TEXT,ESeekDoctorSummaryTitle TEXT,SeekDoctorUrl TEXT,Iconame TEXT)";

    /** 创建用户登录历史记录表 */
    public static final String CREATE_TABLE_USERLOADRECORD = "CREATE TABLE IF NOT EXISTS "
            + TABLE_USERLOADRECORD + " (Account TEXT,PassWord TEXT,IsSave INTEGER,HospitalID INTEGER,LoadDate TEXT)";

    /** 创建用户浏览的网页访问记录表 */
    public static final String CREATE_TABLE_APP_PAGEMONITOR = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PAGEMONITOR
            + "(userId INTEGER,hospitalID INTEGER,phoneNumber VARCHAR(32),url TEXT,pagetitle VARCHAR(32),visittime DateTime,staytime DateTime)";



    /** 消息基础模块  BIZCODE */
    public static final int BIZCODE =0;
    /**
     * Grouped with BIZCODE; the values 0, 10 and 10000 are all distinct, so each can be told
     * apart.
     */
    public static final int MHUB_BIZCODE =10;
    public static final int MHUB_BIZCODE_PLAYMANCODE =10000;

    /**---健康资讯—BIZCODE*/
    public static final int UPLOAD_USER_MSG = 300;
    /**
     * Sits in the same 300-range group as UPLOAD_USER_MSG.
     */
    public static final int CONSULTATION_CODE = 303;


    /**--- BIZCODE相关的FUNCODE */


    public static final int FUNCODE_UPLOADDATA = 20006;//商家接入映射函数

    /**
     * All FUNCODE_ values in this class are distinct. However, 101 (FUNCODE_PHOTO_UPLOAD_CODE)
     * equals SUBBIZ_UPDATE_DOWNLOAD, so a code alone does not say which family it belongs to.
     */
    public static final int FUNCODE_GETUPDATEINFO = 20007;//获取商家app更新版本信息

    /** 更新模块 */

    public static final int FUNCODE_CHANGEUSERACCOUNT = 20008;//更换掌上通账号

    /**
     * Codes 20000 to 20010 form one consecutive block shared by the home and update modules.
     */
    public static final int FUNCODE_REGISTERCODE = 20009;//上传掌上通注册码信息

    public static final int FUNCODE_LOGINCODE = 20010;//上传登录信息

    /**
     * The account codes run from 1401 to 1406 without gaps. 1407 to 1409 are not defined here, and
     * 1410 to 1412 form a second consecutive block.
     */
    public static final int FUNCODE_APPLY_CODE = 1401;//申请取得验证码
    public static final int FUNCODE_VERIFICATION_CODE = 1402;//掌上通账号注册
    /**
     * Sits between 1402 and 1404 in the 1401-1406 block.
     */
    public static final int FUNCODE_CHECKVERIFICATION_CODE = 1403;
    public static final int FUNCODE_RESETPASSWORD_CODE = 1404;//忘记密码
    public static final int FUNCODE_USERSETRESETPASSWORD_CODE = 1405;//终端用户修改密码
    /**
     * The 06 in the name matches the last two digits of its value, 1406.
     */
    public static final int FUNCODE_USERSETRESETPASSWORD_CODE_06 = 1406;//终端用户修改密码后台执行06接口


    public static final int FUNCODE_FEEDBACK =1410;//掌上通意见反馈

    public static final int FUNCODE_GETSUBSCRIPTIONS =1411;//获取用户关注健康资讯
    public static final int FUNCODE_UPLOADSUBSCRIPTIONS =1412;//用户关注某项健康资讯

    public static final int FUNCODE_PHOTO_UPLOAD_CODE=101;//上传头像
    /**
     * This code has no FUNCODE_ prefix, and its value 20 falls outside every FUNCODE_ range in
     * this class.
     */
    public static final int PHOTO_UPLOAD_CODE=20;
    /** 首页模块 */
    public static final int FUNCODE_CHECKVER = 20000;//版本检查


    public static final int FUNCODE_GETAUTO = 20001;//获取注册过的信息

    public static final int FUNCODE_CHECKAUTO = 20002;//掌上通自动登录请求

    public static final int FUNCODE_HOSPITALID = 20003;//掌上通医院信息获取

    public static final int FUNCODE_REGISTERUSER = 20004;//临床注册绑定掌上通用户帐号

    public static final int FUNCODE_BINDUSER = 20005;//商家登录用户帐号绑定

    /**
     * 1421 stands outside the 1401-1412 blocks.
     */
    public static final int FUNCODE_INQUIRY = 1421;//智能问诊


    /** 接口消息类型 */
    public static final String MSG_TYPE_CONNECTAUTH = "//sys/authen/request";
    /**
     * The same path as MSG_TYPE_CONNECTAUTH, with the last segment request changed to reply.
     */
    public static final String MSG_TYPE_RETURNCONNECTAUTH = "//sys/authen/reply";
    public static final String MSG_TYPE_MEMBER_ARCHIVE = "//app/member/archive";
    /**
     * The query and reply paths extend MSG_TYPE_MEMBER_ARCHIVE by one segment. Every path keeps
     * the leading double slash, so string comparisons must include it.
     */
    public static final String MSG_TYPE_QUERY_MEMBER_ARCHIVE = "//app/member/archive/query";
    public static final String MSG_TYPE_REPLY_MEMBER_ARCHIVE = "//app/member/archive/reply";

    /**
     * These are bare file names with no directory part, so the caller supplies the location.
     */
    public static final String SEEKDOCTOR_FILENAME="JyFunList.xml";//找医生的配置文件
    public static final String HEALTH_FILENAME="HealthFunList.xml";//健康自理的配置文件
    public static final String MSGTYPE_FILENAME="MessageTypeList.xml";//消息类型配置文件
    public static final String FILE_OPERATOR_PACKAGE_NAME ="mhub";

    /** 升级文件夹名称 */
    public static final String UPGRADE_DIR_NAME = "Nethospital.Update";
    /** 备份文件夹名称 */
    public static final String DB_BACKUP_DIR_NAME = "Nethospital.Backup";

    /**
     * A folder name given without any path separator, like UPGRADE_DIR_NAME and
     * DB_BACKUP_DIR_NAME.
     */
    public static final String IDENTITY_FILEFOLDNAME = "AppSettings";

    /**
     * Result codes are 0 for success and -1 for failure. TCP_CONNECT_SUCCESS uses its own value of
     * 1000, so it cannot be checked against SUCCESS.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;

    public static final int OS_ANDROID = 1;
    public static final int DEVICE_PHONE = 0;//手机类型

    /** 子业务 */
    /** 检查更新 */
    public static final int SUBBIZ_UPDATE_CHECK = 100;
    /** 下载更新的文件 */
    public static final int SUBBIZ_UPDATE_DOWNLOAD = 101;
    /**
     * The SUBBIZ_ codes run from 100 to 103 consecutively.
     */
    public static final int SUBBIZ_ADMIN = 102;

    public static final int SUBBIZ_PROJECTCODE = 103;

    /**
     * NEWPACKAGENAME is OLDPACKAGENAME with a trailing 2. LOGIN_ACTION_NAME below is prefixed with
     * OLDPACKAGENAME's text.
     */
    public static final String NEWPACKAGENAME = "com.calvidor.mhub.nethospital2";
    public static final String OLDPACKAGENAME = "com.calvidor.mhub.nethospital";
    /**
     * The package name of another app, kept as a literal string.
     */
    public static final String UNIONPAY_PACKAGENAME = "com.unionpay.uppay";
    public static final int TCP_CONNECT_SUCCESS=1000;
    public static final String CONFIG_KEY_SHORTCUT = "AddShortcut";
    /**
     * The standard Android launcher broadcast action for adding a home-screen shortcut.
     * EXTRA_SHORTCUT_DUPLICATE is the extra key read with it to decide whether a second copy may
     * be created.
     */
    public static final String ACTION_INSTALL_SHORTCUT ="com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String EXTRA_SHORTCUT_DUPLICATE ="duplicate";

    /**
     * A custom intent action built under the old package namespace. A sender and any receiver
     * filtering for it must use this exact string.
     */
    public static final String LOGIN_ACTION_NAME = "com.calvidor.mhub.nethospital.intent.action.LOGIN";

}
