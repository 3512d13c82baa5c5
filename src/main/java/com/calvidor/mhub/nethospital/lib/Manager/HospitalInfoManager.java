/*
 * Reads, inserts and clears rows of tb_hospitalinfo through the shared NetHospitalDBHelper,
 * mapping each row to a HospitalInfo. The two getHospitalInfo overloads share the same
 * row-to-object mapping and differ only in their query. One returns all rows sorted by ShowOrder,
 * the other the rows matching one HospitalID. Every method gets the helper, runs one statement and
 * closes the helper in finally.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import android.content.Context;
import android.database.Cursor;

import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

import java.util.ArrayList;
import java.util.List;

/**
 * 医院信息管理manager
 */
public class HospitalInfoManager {
    private static final String TAG = LogConsts.TAG_PREFIX + "HospitalInfoManager";

    private Context mContext;

    public HospitalInfoManager(Context context) {
        mContext = context;
    }

    /**
     * 获取全部医院信息，按ShowOrder升序
     */
	public List<HospitalInfo> getHospitalInfo() {
		StringBuilder sql = new StringBuilder("select * from ").append("tb_hospitalinfo ORDER BY ShowOrder asc");
		Cursor cur = null;
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);

		// Starts as an empty list, so unlike the health summary reader this never returns null. No
		// rows or an early failure give an empty list; a failure mid-loop gives the rows read
		// before it.
		List<HospitalInfo> records = new ArrayList<>();
		try {
			// ORDER BY ... asc puts lower ShowOrder values first, so a row with ShowOrder 1 comes
			// before one with ShowOrder 3.
			cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					int iHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));
					String HospitalName = cur.getString(cur.getColumnIndex("HospitalName"));
					String EHospitalName = cur.getString(cur.getColumnIndex("EHospitalName"));
					String MobileSiteUrl = cur.getString(cur.getColumnIndex("MobileSiteUrl"));
					String HealthFunUrl = cur.getString(cur.getColumnIndex("HealthFunUrl"));
					String JyFunUrl = cur.getString(cur.getColumnIndex("JyFunUrl"));
					String MessageTypeUrl = cur.getString(cur.getColumnIndex("MessageTypeUrl"));
					String DoctorUrl = cur.getString(cur.getColumnIndex("DoctorUrl"));
					String ProjectCode =cur.getString(cur.getColumnIndex("ProjectCode"));
					int ConfigItem = cur.getInt(cur.getColumnIndex("ConfigItem"));
					String ServiceTip = cur.getString(cur.getColumnIndex("ServiceTip"));
					int OrgId = cur.getInt(cur.getColumnIndex("OrgId"));
					int ShowOrder = cur.getInt(cur.getColumnIndex("ShowOrder"));
					// The constructor takes ServiceTip before ConfigItem, which differs from the
					// order of the reads above. Keep the argument positions in step with
					// HospitalInfo's constructor when adding a column.
					HospitalInfo HospitalInfo = new HospitalInfo(iHospitalID, HospitalName,
							EHospitalName, MobileSiteUrl, HealthFunUrl, JyFunUrl, MessageTypeUrl, DoctorUrl,ProjectCode,ServiceTip, ConfigItem, OrgId,ShowOrder);
					records.add(HospitalInfo);
					cur.moveToNext();
				}
			}
		} catch (Exception e) {
			Logcat.e(TAG, "Failed to getHospitalInfo! sql = " + sql, e);
		} finally {
			if (cur != null) {
				cur.close();
			}
			// Closed even when the query throws, so each call opens and releases its own
			// connection.
			dbHelper.close();
		}
		return records;
	}
	/**
	 * 按医院ID获取医院信息
	 */
	public List<HospitalInfo> getHospitalInfo(int HospitalID) {
		// HospitalID is an int and is appended directly; for 12 the query becomes select * from
		// tb_hospitalinfo where HospitalID = 12. The result is a list, so no match gives an empty
		// list and duplicate IDs give several entries.
		StringBuilder sql = new StringBuilder("select * from ")
				.append("tb_hospitalinfo").append(" where HospitalID = " + HospitalID);
		Cursor cur = null;
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);

		List<HospitalInfo> records = new ArrayList<>();
		try {
			cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
			// This mapping repeats the one in the unfiltered reader, so any column change must be
			// made in both places.
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					int iHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));
					String HospitalName = cur.getString(cur.getColumnIndex("HospitalName"));
					String EHospitalName = cur.getString(cur.getColumnIndex("EHospitalName"));
					String MobileSiteUrl = cur.getString(cur.getColumnIndex("MobileSiteUrl"));
					String HealthFunUrl = cur.getString(cur.getColumnIndex("HealthFunUrl"));
					String JyFunUrl = cur.getString(cur.getColumnIndex("JyFunUrl"));
                    String MessageTypeUrl = cur.getString(cur.getColumnIndex("MessageTypeUrl"));
					String DoctorUrl = cur.getString(cur.getColumnIndex("DoctorUrl"));
					String ProjectCode =cur.getString(cur.getColumnIndex("ProjectCode"));
					int ConfigItem = cur.getInt(cur.getColumnIndex("ConfigItem"));
					String ServiceTip = cur.getString(cur.getColumnIndex("ServiceTip"));
					int OrgId = cur.getInt(cur.getColumnIndex("OrgId"));
					int ShowOrder = cur.getInt(cur.getColumnIndex("ShowOrder"));
					HospitalInfo HospitalInfo = new HospitalInfo(iHospitalID, HospitalName,
							EHospitalName, MobileSiteUrl, HealthFunUrl, JyFunUrl, MessageTypeUrl, DoctorUrl,ProjectCode,ServiceTip, ConfigItem, OrgId,ShowOrder);
					records.add(HospitalInfo);
					cur.moveToNext();
				}
			}
		} catch (Exception e) {
			Logcat.e(TAG, "Failed to getHospitalInfo! sql = " + sql, e);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dbHelper.close();
		}
		return records;
	}

    /**
     * Binds thirteen values by position, so the getter order must match the column list exactly.
     * On any exception it logs and returns false; true means only that execSQL did not throw.
     */
    public boolean saveHospitalInfo(HospitalInfo stHospitalInfo) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
            dbHelper.getWritableDatabase().execSQL("insert into tb_hospitalinfo"
                    + "( HospitalID ,HospitalName ,EHospitalName ,MobileSiteUrl,HealthFunUrl,JyFunUrl,"
                    + "MessageTypeUrl,DoctorUrl,ProjectCode,ServiceTip,ConfigItem,OrgId, ShowOrder)"
                    + " values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )",
                    new Object[] { stHospitalInfo.getHospitalID(),
                    stHospitalInfo.getHospitalName(),
                    stHospitalInfo.getEHospitalName(),
                    stHospitalInfo.getMobileSiteUrl(),
                    stHospitalInfo.getHealthFunUrl(),
                    stHospitalInfo.getJyFunUrl(),
                    stHospitalInfo.getMessageTypeUrl(),
                    stHospitalInfo.getDoctorUrl(),
                    stHospitalInfo.getProjectCode(),
                    stHospitalInfo.getServiceTip(),
                    stHospitalInfo.getConfigItem(),
                    stHospitalInfo.getOrgId(),
					stHospitalInfo.getShowOrder() });
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to saveHospitalInfo!", e);
            return false;
        } finally {
            dbHelper.close();
        }
        return true;
    }


    /**
     * 清空医院信息
     */
    public void deleteHospitalInfo() {

        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
            // Removes every row. Unlike saveHospitalInfo, this does not catch a database error,
            // which reaches the caller after the helper is closed.
            dbHelper.getWritableDatabase().execSQL("delete from tb_hospitalinfo");
        } finally {
            dbHelper.close();
        }
    }
}
