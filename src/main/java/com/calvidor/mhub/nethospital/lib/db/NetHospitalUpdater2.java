/*
 * Upgrade step to version 2 that adds the page-monitor table, passing a NetHospitalUpdater1 to the
 * superclass as the step before it.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

public class NetHospitalUpdater2 extends SQLiteUpdater {
    private static final String TAG = LogConsts.TAG_PREFIX + "NetHospitalUpdater2";

    private Context mContext = null;
    public NetHospitalUpdater2(Context context) {
        // Linking the previous step here means that constructing any later updater builds the
        // whole chain down to version 1.
        super(new NetHospitalUpdater1());
        mContext = context;
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF NOT EXISTS makes this a no-op on databases that already have tb_pagemonitorrecord;
        // the definition matches NetHospitalDBCreator.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_pagemonitorrecord"
                + "(userId INTEGER,hospitalID INTEGER,phoneNumber VARCHAR(32),url TEXT,pagetitle VARCHAR(32),visittime DateTime,staytime DateTime)");
        Logcat.i(TAG, "add CREATE_TABLE_APP_PAGEMONITOR");
        return getVersion();
    }

}
