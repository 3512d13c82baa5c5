/*
 * Static entry point to the app database. setNetHospitalDBHelper stores a creator and updater, and
 * every later call builds a fresh SQLiteHelper from them. That order is required: the SQLiteHelper
 * constructor reads the creator's name, so a missing creator throws NullPointerException.
 * writeConfig and readConfig use tb_config as a key-value store, each opening its own helper and
 * closing it in finally.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

public class NetHospitalDBHelper {
    private static final String TAG = LogConsts.TAG_PREFIX + "NetHospitalDBHelper";

    private static SQLiteCreator mCreator;
    private static SQLiteUpdater mUpdater;

    public static void setNetHospitalDBHelper(SQLiteCreator creator, SQLiteUpdater updater) {
        mCreator = creator;
        mUpdater = updater;
    }

    public static SQLiteHelper getNetHospitalDBHelper(Context context) {
        return new SQLiteHelper(context, null, mCreator, mUpdater);
    }

    public static boolean writeConfig(Context context, String key, String value) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("Key", key);
        // Value is NOT NULL in tb_config, so null is stored as an empty string, which readConfig
        // cannot tell apart from a missing key.
        initialValues.put("Value", value == null ? "" : value);

        SQLiteHelper dbHelper = getNetHospitalDBHelper(context);
        try {
            dbHelper.getWritableDatabase().replace("tb_config", null, initialValues);
        } catch (SQLException e) {
            Logcat.e(TAG, "Failed to write config! key:" + key + ", value:" + value, e);
            return false;
        } finally {
            dbHelper.close();
        }
        return true;
    }

    public static String readConfig(Context context, String key) {
        SQLiteHelper dbHelper = getNetHospitalDBHelper(context);
        String value = "";
        Cursor cur = null;
        try {
            cur = dbHelper.getReadableDatabase().query("tb_config",
                    new String[] {"Value"}, "Key = ?",
                    new String[] {key}, null, null, null);
            // Key is the primary key, so a match yields exactly one row; a null cursor or no match
            // returns the default "".
            if (cur == null || !cur.moveToFirst() || cur.getCount() != 1) {
                return value;
            }
            value = cur.getString(0);
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to read config! key:" + key, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return value;
    }
}
