/*
 * Keeps login records in tb_userloadrecord, identified by the Account and HospitalID pair.
 * saveUserLoadRecord asks countUserLoadRecord whether the pair exists, then inserts it or updates
 * its password, save flag and LoadDate. Two readers return either all saved records for a
 * hospital, newest LoadDate first, or the newest record for one account. Two deleters remove
 * either one account's records or every other account's records within a hospital.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import android.content.Context;
import android.database.Cursor;

import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserLoadRecordManager {

	/**
	 * Log tag used by every message this class writes.
	 */
	private static final String TAG = LogConsts.TAG_PREFIX + "UserLoadRecordManager";
	private Context mContext;

	public UserLoadRecordManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Account is a bind argument, but the hospital ID is written into the query text as a number.
	 */
	public long countUserLoadRecord(String Account, int iHospitalID) {
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		Cursor c = dbHelper.getWritableDatabase().rawQuery(
				"select count(*) from tb_userloadrecord"
						+ " where Account = ?"
						+" and HospitalID = "+iHospitalID,
				new String[]{String.valueOf(Account)});
		// count(*) yields a single row, so column 0 is the count, e.g. 0 the first time an account
		// logs in at that hospital.
		c.moveToFirst();
		long count = c.getLong(0);
		if (c != null) {
			c.close();
		}
		dbHelper.close();
		return count;
	}
	
	/**
	 * 查询所有保存的账户
	 */
	public List<UserLoadInfo> getUserLoadRecordForSave(int iHospitalID) {
		// For hospital 7 this builds "select * from tb_userloadrecord where IsSave = 1 and
		// HospitalID = 7 order by LoadDate desc". The order follows how SQLite compares the stored
		// LoadDate values.
		StringBuilder sql = new StringBuilder(50);
		sql.append("select * from ").append("tb_userloadrecord").
		append(" where IsSave = 1 and HospitalID = "+
				iHospitalID +" order by LoadDate desc");

		// Never null. It is empty when no saved record exists, and may hold only some rows if
		// reading fails partway.
		List<UserLoadInfo> records = new ArrayList<UserLoadInfo>();
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		Cursor cur = null;
		try {
			String account;
			String passWord; 
			int iSave;
			int dbHospitalID;
			Date loadDate;
			cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(),
					null);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				// Each row becomes one UserLoadInfo, kept in the cursor's LoadDate-descending
				// order.
				while (!cur.isAfterLast()) {
					account = cur.getString(cur.getColumnIndex("Account"));
					passWord = cur.getString(cur.getColumnIndex("PassWord")); 
					iSave = cur.getInt(cur.getColumnIndex("IsSave"));
					dbHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));
					loadDate = Util.parseDate(cur.getString(cur.getColumnIndex("LoadDate")));
					records.add(new UserLoadInfo(account,passWord,iSave,dbHospitalID,loadDate));
					cur.moveToNext();
				}
			}
		} catch (Exception e) {
			Logcat.e(TAG, "Failed to getUserLoadRecordForSave! sql = " + sql, e);
		} finally {
			if (cur != null) {
				cur.close();
			}
			// 关闭数据库
			dbHelper.close();
		}
		return records;
	}
	
	/**
	 * 查询指定账号的最近一条登录记录
	 */
	public UserLoadInfo getUserLoadRecordForSave(String Account, int iHospitalID) {
		// Same ordering as the list version, but only the first row is read, so with several rows
		// for the pair the one with the greatest LoadDate is returned.
		StringBuilder sql = new StringBuilder(50);
		sql.append("select * from ").
		append("tb_userloadrecord").
		append(" where Account = ?").
		append(" and HospitalID = "+ 
				iHospitalID).
		append(" order by LoadDate desc");

		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		UserLoadInfo userloadinfo = null;
		Cursor cur = null;
		try {
			String account;
			String passWord; 
			int iSave;
			int dbHospitalID;
			Date loadDate;
			cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(),
					new String[]{String.valueOf(Account)});
			// Returns null when no row matches or when the query throws, since userloadinfo is
			// assigned only inside this branch.
			if (cur != null && cur.getCount() > 0&&cur.moveToFirst()) {
				account = cur.getString(cur.getColumnIndex("Account"));
				passWord = cur.getString(cur.getColumnIndex("PassWord")); 
				iSave = cur.getInt(cur.getColumnIndex("IsSave"));
				dbHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));
				loadDate = Util.parseDate(cur.getString(cur.getColumnIndex("LoadDate")));
				userloadinfo=new UserLoadInfo(account,passWord,iSave,dbHospitalID,loadDate);
			}
		} catch (Exception e) {
			Logcat.e(TAG, "Failed to getUserLoadRecordForSave! sql = " + sql,
					e);
		} finally {
			if (cur != null) {
				cur.close();
			}
			// 关闭数据库
			dbHelper.close();
		}
		return userloadinfo;
	}
	
	/**
	 * 保存或更新用户登录记录
	 */
	public boolean saveUserLoadRecord(UserLoadInfo stUserLoadInfo) {
		// Returns false only when the chosen insert or update throws, and the exception is logged.
		boolean result = true;
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		// Zero rows for the pair inserts a new record. Otherwise, e.g. on a second login by the
		// same account at hospital 3, the existing row is updated instead.
		if (countUserLoadRecord(stUserLoadInfo.getAccount(),stUserLoadInfo.getiHospitalID()) == 0) {
			try {
				dbHelper.getWritableDatabase()
						.execSQL(
								"insert into tb_userloadrecord"
										+ "(Account ,PassWord ,IsSave,HospitalID ,LoadDate"
										+ ") values(?, ?, ?, ?, ?)",
								new Object[]{
										String.valueOf(stUserLoadInfo.getAccount()),
										String.valueOf(stUserLoadInfo.getPassWord()),
										stUserLoadInfo.getiSave(),
										stUserLoadInfo.getiHospitalID(),
										String.valueOf(Util.formatDate(stUserLoadInfo.getLoadDate()))});
			} catch (Exception e) {
				Logcat.e(TAG, "Failed to insert saveUserLoadRecord!", e);
				result = false;
			}finally {
				dbHelper.close();
			}

		} else {
			try {
				// Account and HospitalID appear only in the WHERE clause, so the update never
				// moves a record to another account or hospital.
				dbHelper.getWritableDatabase().execSQL(
						"update tb_userloadrecord"
								+ " set PassWord = ?"
								+ ", IsSave = ?"
								+ ", LoadDate = ?"
								+" where Account = ?"
								+ " and HospitalID = ?",
						new Object[]{
								String.valueOf(stUserLoadInfo.getPassWord()),
								stUserLoadInfo.getiSave(),
								String.valueOf(Util.formatDate(stUserLoadInfo.getLoadDate())),
								String.valueOf(stUserLoadInfo.getAccount()),
								stUserLoadInfo.getiHospitalID()});
			} catch (Exception e) {
				Logcat.e(TAG, "Failed to update saveUserLoadRecord!", e);
				result = false;
			}finally {
				dbHelper.close();
			}

		}
		return result;
	}

	/**
	 * 删除指定账号的登录记录
	 * 
	 * @param Account
	 *            要删除的账号
	 * @param iHospitalID
	 *            医院ID
	 */
	public void deleteUserLoadRecordForAccount(String Account, int iHospitalID) {
		// No catch: an execSQL failure propagates to the caller, and the finally block still
		// closes the helper.
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		try {
			dbHelper.getWritableDatabase().execSQL(

				"delete from tb_userloadrecord"
								+" where Account = ?"
								+ " and HospitalID = "+iHospitalID,
				new Object[]{String.valueOf(Account)});
		}finally {
			dbHelper.close();
		}
	}
	/**
	 * 删除同一医院下除指定账号外的所有登录记录
	 * 
	 * @param stUserLoadInfo
	 *            要保留的登录记录
	 */
	public void deleteUserLoadRecordByUserLoadInfo(UserLoadInfo stUserLoadInfo) {
		// Only the account and hospital ID of the argument are used. Rows in other hospitals are
		// untouched, and exceptions propagate to the caller.
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		try {
			dbHelper.getWritableDatabase().execSQL(

				"delete from tb_userloadrecord"+
								" where Account != ?"+ 
								" and HospitalID = "+stUserLoadInfo.getiHospitalID(),
				new Object[]{String.valueOf(stUserLoadInfo.getAccount())});
    	}finally {
    		dbHelper.close();
    	}
	}
}
