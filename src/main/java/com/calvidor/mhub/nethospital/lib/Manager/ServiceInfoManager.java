/*
 * Stores and reads push-service connection settings per hospital in the mb_push_service_info
 * table, using HospitalID as the lookup key. saveServiceInfo calls countServiceInfoRecord first
 * and inserts a row when none exists for the hospital, otherwise it updates the existing rows.
 * getServiceInfo maps a single matching row back into a ServerInfo. The methods get the database
 * through NetHospitalDBHelper.getNetHospitalDBHelper and close the helper once their query or
 * statement has run.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import android.content.Context;
import android.database.Cursor;

import com.calvidor.mhub.nethospital.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

public class ServiceInfoManager{

	/**
	 * Log tag shared by every message this class writes.
	 */
	private static final String TAG = LogConsts.TAG_PREFIX + "ServiceInfoManager";
	private Context mContext;
	public ServiceInfoManager(Context ctx) {
		mContext = ctx;
	}
    /**
     * Returns true unless the insert or update throws. The exception is logged and reported as
     * false, not rethrown. String.valueOf turns a null String field into the text "null", not SQL
     * NULL.
     */
    public boolean saveServiceInfo(ServerInfo stServerInfo) {
    	SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
    	boolean result = true;
		// A count of zero chooses the insert. Any other count, including two or more rows, runs
		// the update, which rewrites every row with that HospitalID.
		if (countServiceInfoRecord(stServerInfo.getiHospitalID()) == 0) {
	        try {
				// The bind array must follow the column order of the insert: HospitalID,
				// ServiceVersion, Token, PushServerIpAdress, Port, ServerName.
				dbHelper.getWritableDatabase().execSQL(
						"insert into mb_push_service_info(HospitalID ,ServiceVersion,Token,PushServerIpAdress,Port,ServerName) values(?, ?, ?, ?, ?, ?)",
						new Object[]{
						stServerInfo.getiHospitalID(),
						String.valueOf(stServerInfo.getWebVersion()),
						String.valueOf(stServerInfo.getToken()),
						String.valueOf(stServerInfo.getIpAddress()),
						stServerInfo.getPort(),
						String.valueOf(stServerInfo.getServername())});
			} catch (Exception e) {
				Logcat.e(TAG, "Failed to saveServiceInfo!",
						e);
				result = false;
				}finally {
					dbHelper.close();
				}
		} else {
			try {
	            // HospitalID is bound last because it fills the WHERE placeholder after the five
	            // SET values, so it is never changed by the update.
	            dbHelper.getWritableDatabase().execSQL(
					"update mb_push_service_info set ServiceVersion = ?, "+
					"Token = ?, "+
					"PushServerIpAdress = ?,"+
					"Port = ?,"+
					"ServerName = ? "+
					"where HospitalID =?",
					new Object[]{
					String.valueOf(stServerInfo.getWebVersion()),
					String.valueOf(stServerInfo.getToken()),
					String.valueOf(stServerInfo.getIpAddress()),
					stServerInfo.getPort(),
					String.valueOf(stServerInfo.getServername()),
					stServerInfo.getiHospitalID()});
			} catch (Exception e) {
				Logcat.e(TAG, "Failed to update saveServiceInfo!", e);
				result = false;
			}finally {
				dbHelper.close();
			}
		}
		return result;
    }
    /**
     * Returns null when no row matches, when more than one row matches, or when the query throws.
     * A failed query is logged with the requested ID.
     */
    public ServerInfo getServiceInfo(int HospitalID) {
			ServerInfo serviceInfo = null;
			Cursor cur = null;
			SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
			try {
				cur = dbHelper.getReadableDatabase().query("mb_push_service_info", new String[]
				  			{
							"HospitalID",
							"ServiceVersion",
							"Token",
							"PushServerIpAdress",
							"Port",
							"ServerName"},
							"HospitalID = ?", new String[]{String.valueOf(HospitalID)}, null, null, null);
				// The getCount() == 1 test means two rows stored for the same hospital yield null
				// rather than either row.
				if(cur != null&&cur.moveToFirst()&& cur.getCount() == 1){
					serviceInfo=new ServerInfo();
					serviceInfo.setiHospitalID(cur.getInt(cur.getColumnIndex("HospitalID")));
					serviceInfo.setIpAddress(cur.getString(cur.getColumnIndex("PushServerIpAdress")));
					serviceInfo.setPort(cur.getInt(cur.getColumnIndex("Port")));
					serviceInfo.setServername(cur.getString(cur.getColumnIndex("ServerName")));
					serviceInfo.setToken(cur.getString(cur.getColumnIndex("Token")));
					serviceInfo.setWebVersion(cur.getString(cur.getColumnIndex("ServiceVersion")));
				}
			} catch (Exception e) {
				Logcat.e(TAG, "Failed to read config! HospitalID:"+String.valueOf(HospitalID), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
				dbHelper.close();
			}
			return serviceInfo;
	}   
    /**
     * Returns the number of rows for the hospital. The int ID is written straight into the query
     * text, so no bind arguments are passed.
     */
    public long countServiceInfoRecord(int iHospitalID) {
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		Cursor c = dbHelper.getWritableDatabase().rawQuery(
				"select count(*) from mb_push_service_info where HospitalID = "+iHospitalID, null);
		// count(*) always produces exactly one row, so column 0 holds the count, e.g. 0 before any
		// settings have been saved for that hospital.
		c.moveToFirst();
		long count = c.getLong(0);
		if (c != null) {
			c.close();
		}
		dbHelper.close();
		return count;
	}
}
