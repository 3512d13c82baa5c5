/*
 * Upgrade step to version 6, chained after NetHospitalUpdater5, that adds mb_push_service_info; IF
 * NOT EXISTS skips it where the table already exists.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class NetHospitalUpdater6 extends SQLiteUpdater {
    public NetHospitalUpdater6(Context context) {
        super(new NetHospitalUpdater5(context));
    }

    @Override
    public int getVersion() {
        return 6;
    }

    @Override
    public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("CREATE TABLE IF NOT EXISTS mb_push_service_info (HospitalID INTEGER PRIMARY KEY,ServiceVersion TEXT,Token TEXT,PushServerIpAdress TEXT,Port INTEGER,ServerName TEXT)");
        return 0;
    }
}
