/*
 * Upgrade step to version 7, chained after NetHospitalUpdater6, that rebuilds tb_hospitalinfo with
 * the same thirteen columns it already has.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class NetHospitalUpdater7 extends SQLiteUpdater {
    public NetHospitalUpdater7(Context context) {
        super(new NetHospitalUpdater6(context));
    }

    @Override
    public int getVersion() {
        return 7;
    }

    @Override
    public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new tables have identical column lists, so the copy below moves every value
        // across unchanged, by position.
        db.execSQL("ALTER TABLE tb_hospitalinfo RENAME TO tb_hospitalinfo_old");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_hospitalinfo (HospitalID INTEGER PRIMARY KEY,HospitalName TEXT,EHospitalName TEXT,MobileSiteUrl TEXT,HealthFunUrl TEXT,JyFunUrl TEXT,MessageTypeUrl TEXT,DoctorUrl TEXT,ProjectCode TEXT,ServiceTip TEXT ,ConfigItem INTEGER, OrgId INTEGER, ShowOrder INTEGER)");

        // The rename must precede the create and the drop must follow this insert, as in
        // NetHospitalUpdater5.
        db.execSQL("INSERT INTO tb_hospitalinfo SELECT HospitalID, HospitalName, EHospitalName, MobileSiteUrl, HealthFunUrl, JyFunUrl, MessageTypeUrl,DoctorUrl, ProjectCode, ServiceTip, ConfigItem, OrgId, ShowOrder FROM tb_hospitalinfo_old");
        db.execSQL("DROP TABLE tb_hospitalinfo_old");
        return 0;
    }
}
