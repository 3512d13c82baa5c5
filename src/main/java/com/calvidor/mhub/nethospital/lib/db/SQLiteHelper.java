/*
 * SQLiteOpenHelper that takes its database name and version from an SQLiteCreator and routes the
 * framework's lifecycle callbacks. onCreate goes to the creator, while onUpgrade and onDowngrade
 * go to an optional SQLiteUpdater. The creator must be non-null, because the constructor reads it
 * before any field is set.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = LogConsts.TAG_PREFIX + "SQLiteHelper";
    private final SQLiteCreator mCreator;
    private final SQLiteUpdater mUpdater;

    public SQLiteHelper(Context context, CursorFactory factory, SQLiteCreator creator, SQLiteUpdater updater) {
        super(context, creator.getName(), factory, creator.getVersion());
        mCreator = creator;
        mUpdater = updater;
    }

    public SQLiteHelper(Context context, CursorFactory factory, DatabaseErrorHandler errorHandler,
            SQLiteCreator creator, SQLiteUpdater updater) {
        super(context, creator.getName(), factory, creator.getVersion(), errorHandler);
        mCreator = creator;
        mUpdater = updater;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mCreator.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With no updater the upgrade does nothing, and SQLiteOpenHelper still records the new
        // version number.
        if (mUpdater != null) {
            mUpdater.update(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (mUpdater != null) {
            mUpdater.downgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * 捕获SQLiteException异常，打开只读数据库失败时改为打开可写数据库。
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getReadableDatabase();
        } catch (SQLiteException e) {
            Logcat.d(TAG, "", e);
            db = super.getWritableDatabase();
        }
        return db;
    }
}
