/*
 * Checks the SQLite database behind NetHospitalDBHelper. A fresh start must create every table at
 * version 8 and let tb_config values round-trip. A database left at version 1 or 6 must be brought
 * to version 8 with its rows kept. The upgrade tests write Nethospital.db by hand with the older
 * schema and set its version before the helper first opens it, so the helper finds an existing old
 * database.
 */
package com.calvidor.mhub.nethospital.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital.NetHospitalMainApplication;

@RunWith(RobolectricTestRunner.class)
public class NetHospitalDatabaseTest {

    private static boolean hasTable(SQLiteDatabase db, String table) {
        // sqlite_master lists each schema object once, so a count of exactly one means the table
        // exists; the name is bound as a parameter.
        Cursor cur = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", new String[] {table});
        try {
            cur.moveToFirst();
            return cur.getInt(0) == 1;
        } finally {
            // Closed in finally so the cursor is released even when moveToFirst or getInt fails.
            cur.close();
        }
    }

    @Test
    public void applicationStartCreatesDatabaseAndConfigRoundTrips() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric must build the manifest's NetHospitalMainApplication for the rest of this
        // test to hold.
        assertTrue(app instanceof NetHospitalMainApplication);

        // A key that is missing reads as an empty string, not null.
        assertEquals("", NetHospitalDBHelper.readConfig(app, "AddShortcut"));
        assertTrue(NetHospitalDBHelper.writeConfig(app, "AddShortcut", "1"));
        assertEquals("1", NetHospitalDBHelper.readConfig(app, "AddShortcut"));

        SQLiteHelper helper = NetHospitalDBHelper.getNetHospitalDBHelper(app);
        SQLiteDatabase db = helper.getReadableDatabase();
        assertEquals(8, db.getVersion());
        // Eleven tables are listed, and each name is passed as the assertion message so a failure
        // names the missing table.
        for (String table : new String[] {"tb_user", "tb_hospitalinfo", "tb_msgsummary", "tb_config",
                "tb_userloadrecord", "tb_pagemonitorrecord", "mb_update", "mb_update_latest",
                "mb_update_constraint", "mb_update_constraint_latest", "mb_push_service_info"}) {
            assertTrue(table, hasTable(db, table));
        }
        helper.close();
    }

    @Test
    public void versionOneDatabaseIsUpgradedThroughTheUpdaters() {
        Application app = RuntimeEnvironment.getApplication();
        File path = app.getDatabasePath("Nethospital.db");
        // The databases folder may not exist yet, and openOrCreateDatabase needs it.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE tb_config (Key VARCHAR(20) PRIMARY KEY, Value VARCHAR(100) NOT NULL)");
        old.execSQL("CREATE TABLE tb_hospitalinfo (HospitalID INTEGER PRIMARY KEY,HospitalName TEXT,EHospitalName TEXT,"
                + "MobileSiteUrl TEXT,HealthFunUrl TEXT,JyFunUrl TEXT,MessageTypeUrl TEXT,DoctorUrl TEXT)");
        old.execSQL("CREATE TABLE tb_msgsummary (AchiveId LONG,PatientId LONG,PatientFullName TEXT,Description TEXT,"
                + "ArchiveType INTEGER,ArchiveTime DateTime,ViewUrl TEXT,IsRead INTEGER,HospitalID INTEGER,strMsgID TEXT)");
        old.execSQL("INSERT INTO tb_config VALUES ('AddShortcut', '1')");
        old.execSQL("INSERT INTO tb_hospitalinfo VALUES (7, '第一医院', 'First', 'http://127.0.0.1/', '', '', '', '')");
        // Version 1 has no Title or OpenMode in tb_msgsummary and no ProjectCode in
        // tb_hospitalinfo; the upgrade must add them to existing rows as "" and 0.
        old.execSQL("INSERT INTO tb_msgsummary VALUES (11, 3, '张三', 'desc', 1, '2026-01-02 03:04:05', 'v', 0, 7, 'm')");
        // Setting the user version to 1 marks the file as an old database for the helper to
        // upgrade.
        old.setVersion(1);
        old.close();

        SQLiteHelper helper = NetHospitalDBHelper.getNetHospitalDBHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(8, db.getVersion());
        assertTrue(hasTable(db, "tb_pagemonitorrecord"));
        assertTrue(hasTable(db, "mb_update_constraint_latest"));
        assertTrue(hasTable(db, "mb_push_service_info"));

        Cursor cur = db.rawQuery("SELECT HospitalName, ProjectCode FROM tb_hospitalinfo WHERE HospitalID = 7", null);
        assertTrue(cur.moveToFirst());
        assertEquals("第一医院", cur.getString(0));
        assertEquals("", cur.getString(1));
        cur.close();
        cur = db.rawQuery("SELECT Title, OpenMode FROM tb_msgsummary WHERE AchiveId = 11", null);
        assertTrue(cur.moveToFirst());
        assertEquals("", cur.getString(0));
        assertEquals(0, cur.getInt(1));
        cur.close();
        helper.close();
        // Config written before the upgrade must survive it; it is read after close, so the read
        // goes through the helper again.
        assertEquals("1", NetHospitalDBHelper.readConfig(app, "AddShortcut"));
    }

    @Test
    public void versionSixHospitalRowsKeepTheirDataThroughVersionSeven() {
        Application app = RuntimeEnvironment.getApplication();
        File path = app.getDatabasePath("Nethospital.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE tb_hospitalinfo (HospitalID INTEGER PRIMARY KEY,HospitalName TEXT,EHospitalName TEXT,"
                + "MobileSiteUrl TEXT,HealthFunUrl TEXT,JyFunUrl TEXT,MessageTypeUrl TEXT,DoctorUrl TEXT,ProjectCode TEXT,"
                + "ServiceTip TEXT ,ConfigItem INTEGER, OrgId INTEGER, ShowOrder INTEGER)");
        // Every column from ProjectCode onward has a distinct value, so the joined string in the
        // assertion shows any column the upgrade lost or shifted.
        old.execSQL("INSERT INTO tb_hospitalinfo VALUES (7, '第一医院', 'First', 'http://127.0.0.1/', '', '', '', '', 'P7',"
                + " '服务提示', 3, 70, 2)");
        old.setVersion(6);
        old.close();

        SQLiteHelper helper = NetHospitalDBHelper.getNetHospitalDBHelper(app);
        Cursor cur = helper.getReadableDatabase().rawQuery(
                "SELECT ProjectCode, ServiceTip, ConfigItem, OrgId, ShowOrder FROM tb_hospitalinfo WHERE HospitalID = 7", null);
        assertTrue(cur.moveToFirst());
        assertEquals("P7 服务提示 3 70 2", cur.getString(0) + " " + cur.getString(1) + " " + cur.getInt(2) + " "
                + cur.getInt(3) + " " + cur.getInt(4));
        cur.close();
        helper.close();
    }
}
