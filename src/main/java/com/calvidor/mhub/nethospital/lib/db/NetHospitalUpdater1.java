/*
 * Bottom of the updater chain: reports version 1, and its onUpgrade makes no schema change and
 * returns 1.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.database.sqlite.SQLiteDatabase;

public class NetHospitalUpdater1 extends SQLiteUpdater {

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return getVersion();
    }
}
