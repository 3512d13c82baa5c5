/*
 * Upgrade step to version 5, chained after NetHospitalUpdater4, that rebuilds tb_hospitalinfo with
 * five new columns.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class NetHospitalUpdater5 extends SQLiteUpdater {
    public NetHospitalUpdater5(Context context) {
        super(new NetHospitalUpdater4(context));
    }

    @Override
    public int getVersion() {
        return 5;
    }

    @Override
    public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same rename, create, copy, drop order as NetHospitalUpdater4; the rename must come first
        // or the create would be skipped.
        db.execSQL("ALTER TABLE tb_hospitalinfo RENAME TO tb_hospitalinfo_old");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_hospitalinfo (HospitalID INTEGER PRIMARY KEY,HospitalName TEXT,EHospitalName TEXT,MobileSiteUrl TEXT,HealthFunUrl TEXT,JyFunUrl TEXT,MessageTypeUrl TEXT,DoctorUrl TEXT,ProjectCode TEXT,ServiceTip TEXT ,ConfigItem INTEGER, OrgId INTEGER, ShowOrder INTEGER)");

        // The eight existing columns are copied by position, and ProjectCode, ServiceTip,
        // ConfigItem, OrgId and ShowOrder all start as '', including the three INTEGER ones.
        db.execSQL("INSERT INTO tb_hospitalinfo SELECT HospitalID, HospitalName, EHospitalName, MobileSiteUrl, HealthFunUrl, JyFunUrl, MessageTypeUrl,DoctorUrl, '', '', '', '', '' FROM tb_hospitalinfo_old");
        db.execSQL("DROP TABLE tb_hospitalinfo_old");
        return 0;
    }
}
