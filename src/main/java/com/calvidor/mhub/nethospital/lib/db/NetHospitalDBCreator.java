/*
 * Supplies the database name, version and first-time schema that SQLiteHelper hands to
 * SQLiteOpenHelper. SQLiteOpenHelper calls onCreate only when the database does not exist yet, so
 * a fresh install never runs any NetHospitalUpdater step. This method must therefore already
 * contain every change those steps make. Each literal statement uses IF NOT EXISTS, so any table
 * that already exists is left untouched.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;

public class NetHospitalDBCreator extends SQLiteCreator {

    @Override
    public String getName() {
        return NethospitalConsts.DATABASE_NAME;
    }

    @Override
    public int getVersion() {
        return NethospitalConsts.DATABASE_VERSION;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keyed by XYSAccount, so each account can have only one row; the columns parallel
        // UserInfo's fields.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_user (XYSAccount VARCHAR(32) PRIMARY KEY,"
                + "AutoLoad INTEGER," + "BindUser INTEGER," + "XYSToken INTEGER," + "UserID INTEGER,"
                + "MemberAccount VARCHAR," + "Password TEXT," + "MemberName TEXT," + "SexCode SMALLINT,"
                + "Birthday TEXT," + "PidCode TEXT," + "Phone VARCHAR(32)," + "EMail TEXT," + "SubSysID TEXT,"
                + "EmergencyContact TEXT," + "EmergencyPhone VARCHAR(32)," + "HospitalID INTEGER)");
        // This column list must stay identical to the one NetHospitalUpdater5 and
        // NetHospitalUpdater7 recreate, or fresh and upgraded installs end up with different
        // tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_hospitalinfo (HospitalID INTEGER PRIMARY KEY,"
                + "HospitalName TEXT," + "EHospitalName TEXT," + "MobileSiteUrl TEXT," + "HealthFunUrl TEXT,"
                + "JyFunUrl TEXT," + "MessageTypeUrl TEXT," + "DoctorUrl TEXT," + "ProjectCode TEXT,"
                + "ServiceTip TEXT ,"+ "ConfigItem INTEGER, " + "OrgId INTEGER, " + "ShowOrder INTEGER)");
        // The last four columns, DataSource through OpenMode, are the ones NetHospitalUpdater4
        // adds to older databases.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_msgsummary (AchiveId LONG," + "PatientId LONG,"
                + "PatientFullName TEXT," + "Description TEXT," + "ArchiveType INTEGER," + "ArchiveTime DateTime,"
                + "ViewUrl TEXT," + "IsRead INTEGER," + "HospitalID INTEGER," + "strMsgID TEXT," + "DataSource TEXT,"
                + "Title TEXT," + "LinkText TEXT," + "OpenMode INTEGER)");
        // 存储配置项
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_config (Key VARCHAR(20) PRIMARY KEY,   Value VARCHAR(100) NOT NULL)");
        // Columns parallel UserLoadInfo's fields other than FullName; with no key, the table
        // accepts any number of rows per account.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_userloadrecord (Account TEXT,PassWord TEXT,IsSave INTEGER,HospitalID INTEGER,LoadDate TEXT)");
        // Same statement NetHospitalUpdater2 runs, so old and new installs share one definition.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_pagemonitorrecord"
                + "(userId INTEGER,hospitalID INTEGER,phoneNumber VARCHAR(32),url TEXT,pagetitle VARCHAR(32),visittime DateTime,staytime DateTime)");

        // 自动升级 添加自动升级表
        db.execSQL("CREATE TABLE IF NOT EXISTS mb_update (ID INTEGER PRIMARY KEY AUTOINCREMENT, DeviceType INTEGER NOT NULL, BusinessType INTEGER NOT NULL, Version VARCHAR(15) NOT NULL, Url TEXT NOT NULL, Guid TEXT NOT NULL, FileID TEXT, FilePath TEXT, FileSize INTEGER, DownloadedSize INTEGER, MD5 TEXT NOT NULL, Desc TEXT)");//创建升级表
        // These NethospitalConsts statements are also run by NetHospitalUpdater3, so both paths
        // stay on the same definitions.
        db.execSQL(NethospitalConsts.CREATE_TABLE_UPDATE_LATEST_INFO);//创建最新的升级表
        db.execSQL("CREATE TABLE IF NOT EXISTS mb_update_constraint (UpgradeID INTEGER, ParentID INTEGER NOT NULL, ParentMaxVersion VARCHAR(15), ParentMinVersion VARCHAR(15), ChildID INTEGER NOT NULL, ChildMaxVersion VARCHAR(15), ChildMinVersion VARCHAR(15))");//创建升级约束表
        db.execSQL(NethospitalConsts.CREATE_TABLE_UPDATE_CONSTRAINT_LATEST_INFO);//创建升级约束表

        // Same definition NetHospitalUpdater6 adds; HospitalID as the primary key allows one
        // push-service row per hospital.
        db.execSQL("CREATE TABLE IF NOT EXISTS mb_push_service_info (HospitalID INTEGER PRIMARY KEY,ServiceVersion TEXT,Token TEXT,PushServerIpAdress TEXT,Port INTEGER,ServerName TEXT)");
    }
}
