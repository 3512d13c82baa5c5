/*
 * Reads, inserts and clears rows of the tb_healthsummary table through the shared
 * NetHospitalDBHelper. Each method fetches the helper, runs one statement and closes the helper in
 * a finally block, so no open connection is kept between calls.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import android.content.Context;
import android.database.Cursor;

import com.calvidor.mhub.nethospital.lib.bean.HealthSummary;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

import java.util.ArrayList;
import java.util.List;

/**
 * 健康摘要数据管理manager
 */
public class HealthSummaryManager {
    private static final String TAG = LogConsts.TAG_PREFIX + "HealthSummaryManager";

    private Context mContext;

    public HealthSummaryManager(Context context) {
        mContext = context;
    }

    /**
     * 获取健康摘要数据，无数据时返回null
     */
    public List<HealthSummary> getHealthSummary() {
        StringBuilder sql = new StringBuilder("select * from ")
                .append("tb_healthsummary");
        Cursor cur = null;
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);

        // Stays null unless the query returns at least one row. Callers therefore get null both
        // for an empty table and for a failure before the first row, while a failure mid-loop
        // returns the rows read so far.
        List<HealthSummary> records = null;
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
            if ((cur != null) && (cur.getCount() > 0)) {
                records = new ArrayList<>();
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    // Columns are looked up by name, so the column order that select * produces
                    // does not matter here.
                    String HealthSummaryTitle = cur.getString(cur.getColumnIndex("HealthSummaryTitle"));
                    String EHealthSummaryTitle = cur.getString(cur.getColumnIndex("EHealthSummaryTitle"));
                    String iconame = cur.getString(cur.getColumnIndex("Iconame"));
                    String HealthUrl = cur.getString(cur
                            .getColumnIndex("HealthUrl"));
                    HealthSummary HealthSummary = new HealthSummary(HealthSummaryTitle, HealthUrl, EHealthSummaryTitle, iconame);
                    records.add(HealthSummary);
                    cur.moveToNext();
                }

            }
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to HealthSummary! sql = " + sql, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            // The helper is closed even after a failure, so the next call on this manager reopens
            // the database.
            dbHelper.close();
        }
        return records;
    }

    /**
     * Inserts one row using bound arguments, given in the same order as the column list. On any
     * exception it logs and returns false instead of throwing; true only means execSQL did not
     * throw.
     */
    public boolean saveHealthSummary(HealthSummary stHealthSummary) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
            dbHelper.getWritableDatabase().execSQL("insert into tb_healthsummary"
                    + "(HealthSummaryTitle ,HealthUrl,EHealthSummaryTitle,Iconame)"
                    + " values( ?, ?, ?, ? )",
                    new Object[] { stHealthSummary.getHealthSummaryTitle(),
                    stHealthSummary.getHealthUrl(),
                    stHealthSummary.getEHealthSummaryTitle(),
                    stHealthSummary.getIconame() });
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to saveHealthSummary!", e);
            return false;
        } finally {
            dbHelper.close();
        }
        return true;
    }

    /**
     * 清空健康摘要数据
     */
    public void deleteHealthSummary() {

        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
            // There is no catch here, so a database error reaches the caller after the helper has
            // been closed.
            dbHelper.getWritableDatabase().execSQL("delete from tb_healthsummary");
        } finally {
            dbHelper.close();
        }
    }
}
