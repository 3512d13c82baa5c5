/*
 * Upgrade step to version 3 that adds the auto-update tables, linked to a NetHospitalUpdater2
 * built with the same Context.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;

public class NetHospitalUpdater3 extends SQLiteUpdater {
    private static final String TAG = LogConsts.TAG_PREFIX + "NetHospitalUpdater3";

    private Context mContext = null;
    public NetHospitalUpdater3(Context context) {
        super(new NetHospitalUpdater2(context));
        mContext = context;
    }

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 添加自动升级
        db.execSQL("CREATE TABLE IF NOT EXISTS mb_update (ID INTEGER PRIMARY KEY AUTOINCREMENT, DeviceType INTEGER NOT NULL, BusinessType INTEGER NOT NULL, Version VARCHAR(15) NOT NULL, Url TEXT NOT NULL, Guid TEXT NOT NULL, FileID TEXT, FilePath TEXT, FileSize INTEGER, DownloadedSize INTEGER, MD5 TEXT NOT NULL, Desc TEXT)");// 创建升级表
        // The table definitions from NethospitalConsts are shared with NetHospitalDBCreator, so a
        // change to them reaches both fresh and upgraded databases.
        db.execSQL(NethospitalConsts.CREATE_TABLE_UPDATE_LATEST_INFO);
        // The literal statements here use IF NOT EXISTS, and their column lists match the
        // creator's, so rerunning this step skips tables that already exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS mb_update_constraint (UpgradeID INTEGER, ParentID INTEGER NOT NULL, ParentMaxVersion VARCHAR(15), ParentMinVersion VARCHAR(15), ChildID INTEGER NOT NULL, ChildMaxVersion VARCHAR(15), ChildMinVersion VARCHAR(15))");// 创建升级约束表
        db.execSQL(NethospitalConsts.CREATE_TABLE_UPDATE_CONSTRAINT_LATEST_INFO);
        return 0;
    }
}
