/*
 * Upgrade step to version 4, chained after NetHospitalUpdater3, that adds DataSource, Title,
 * LinkText and OpenMode to tb_msgsummary by rebuilding the table.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;

public class NetHospitalUpdater4 extends SQLiteUpdater {
    private static final String TAG = LogConsts.TAG_PREFIX + "NetHospitalUpdater4";

    private Context mContext = null;

    public NetHospitalUpdater4(Context context) {
        super(new NetHospitalUpdater3(context));
        mContext = context;
    }

    @Override
    public int getVersion() {
        return 4;
    }

    @Override
    public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Renaming first frees the name; otherwise the IF NOT EXISTS create below would be skipped
        // and the insert would meet the old column list.
        db.execSQL("ALTER TABLE tb_msgsummary RENAME TO tb_msgsummary_old");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_msgsummary (AchiveId LONG,PatientId LONG,PatientFullName TEXT,Description TEXT,ArchiveType INTEGER,ArchiveTime DateTime,ViewUrl TEXT,IsRead INTEGER,HospitalID INTEGER,strMsgID TEXT,DataSource TEXT,Title TEXT,LinkText TEXT,OpenMode INTEGER)");

        // Copies by position: the ten old columns keep their values and the four new ones get '',
        // '', '' and 0, so an old row ends with an empty Title and OpenMode 0.
        db.execSQL("INSERT INTO tb_msgsummary SELECT AchiveId, PatientId, PatientFullName, Description, ArchiveType, ArchiveTime, ViewUrl,IsRead, HospitalID, strMsgID, '', '','',0 FROM tb_msgsummary_old");
        // Runs only after the copy; if the insert throws, this line is never reached and the rows
        // remain in tb_msgsummary_old.
        db.execSQL("DROP TABLE tb_msgsummary_old");
        return 0;
    }
}
