/*
 * Chain of per-version database upgraders, each linked to the one for the previous version. update
 * walks back to the oldest link first and then runs each upgrader whose version lies in the
 * requested range.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库升级链: 每个版本一个升级器, 持有上一版本的升级器, 升级时从旧到新依次执行.
 */
public abstract class SQLiteUpdater {
    private final SQLiteUpdater mPrevious;

    public SQLiteUpdater() {
        this(null);
    }

    public SQLiteUpdater(SQLiteUpdater previous) {
        mPrevious = previous;
    }

    public abstract int getVersion();

    public abstract int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * 执行 oldVersion 之后、不超过 newVersion 的各版本升级, 先旧后新; 没有升级器的版本不做处理.
     */
    public final void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recursing first makes older versions upgrade before newer ones.
        if (mPrevious != null) {
            mPrevious.update(db, oldVersion, newVersion);
        }
        // For example, upgraders for 2, 3 and 4 with oldVersion 2 and newVersion 4 run 3 and then
        // 4, because 2 is not above oldVersion.
        if (oldVersion < getVersion() && getVersion() <= newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /** 不支持降级, 保留现有数据. */
    public void downgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
