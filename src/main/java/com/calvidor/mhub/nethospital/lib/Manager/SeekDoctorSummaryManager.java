/*
 * Keeps the seek-doctor entries (SeekDoctorSummaryTitle, SeekDoctorUrl, ESeekDoctorSummaryTitle
 * and Iconame) in the local tb_seekdoctorsummary table. Each method obtains the helper from
 * NetHospitalDBHelper with the stored Context and closes it in a finally block. Saving always
 * appends a row without checking for an existing one, so replacing the stored set takes
 * deleteSeekDoctorSummary before the saves. Reading returns all rows in the order SQLite yields
 * them, since the query has no ORDER BY.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import android.content.Context;
import android.database.Cursor;

import com.calvidor.mhub.nethospital.lib.bean.SeekDoctorSummary;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

import java.util.ArrayList;
import java.util.List;

/**
 * SeekDoctorSummaryManager 类是找医生内容，摘要的保存和查询<br>
 * 
 */
public class SeekDoctorSummaryManager {
		
	
	private static final String TAG = LogConsts.TAG_PREFIX + "SeekDoctorSummaryManager";
	
    private Context mContext;   

    /**
     * 构造函数
     * @param context
     */
    public SeekDoctorSummaryManager(Context context) {
    	mContext = context;

    }
	
	/**
	 * 获取找医生的内容
	 * @return List<SeekDoctorSummary>，没有记录时为 null
	 */
	public List<SeekDoctorSummary> getSeekDoctorSummary() {
				
		StringBuilder sql = new StringBuilder("select * from ").append("tb_seekdoctorsummary");              
		                 		                 			
		// Stays null when the table is empty or the query fails before any row is read. Callers
		// must check for null, unlike the empty lists returned by MsgSummaryManager.
		List<SeekDoctorSummary> records = null;
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		
		Cursor cur = null;		
        try {
        	cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
    		if( cur==null|| cur.getCount() <= 0) return records;
    		
    		// Created only once rows exist. If an exception is thrown inside the loop, the rows
    		// read so far are returned.
    		records = new ArrayList<SeekDoctorSummary>();    		
    		cur.moveToFirst();    		
    		while( !cur.isAfterLast() ){
    			String SeekDoctorSummaryTitle = cur.getString(cur.getColumnIndex("SeekDoctorSummaryTitle"));   			
    			String SeekDoctorUrl = cur.getString(cur.getColumnIndex("SeekDoctorUrl"));    			
    			String ESeekDoctorSummaryTitle = cur.getString(cur.getColumnIndex("ESeekDoctorSummaryTitle")); 			  			
    			String iconame = cur.getString(cur.getColumnIndex("Iconame"));
    			SeekDoctorSummary it = new SeekDoctorSummary( SeekDoctorSummaryTitle,  SeekDoctorUrl,  ESeekDoctorSummaryTitle, iconame );
    			records.add(it);    		
    			cur.moveToNext();
    		}    		
        } catch (Exception e) {
        	Logcat.e(TAG, "Failed to SeekDoctorSummary! sql = " + sql, e);
        } finally {
        	if (cur != null) {
        		cur.close();
        	}
        	dbHelper.close();
        }
		
		return records;
		
	}

	
	/**
	 * 保存和同步找医生的内容
	 * @param stSeekDoctorSummary 保存的找医生内容
	 * @return boolean
	 */
	public boolean saveSeekDoctorSummary( SeekDoctorSummary stSeekDoctorSummary ) {
		
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
			        			
        try { 
        		// Every call inserts a new row, so saving the same entry twice stores it twice.
        		dbHelper.getWritableDatabase().execSQL("insert into tb_seekdoctorsummary" 
        				+ "( SeekDoctorSummaryTitle ,SeekDoctorUrl" +
        				" ,ESeekDoctorSummaryTitle, Iconame )" 
                +" values( ?, ?, ?, ? )",
                new Object[] { String.valueOf(stSeekDoctorSummary.getSeekDoctorSummaryTitle()),
                			String.valueOf(stSeekDoctorSummary.getSeekDoctorUrl()),
                			String.valueOf(stSeekDoctorSummary.getESeekDoctorSummaryTitle()),
                			String.valueOf(stSeekDoctorSummary.getIconame()) } );

            
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to saveHealthSummary!", e);
            return false;
        } finally {
        	dbHelper.close();
        }
 
        return true;
		
	}  	    
	   
	/**
	 * 删除全部找医生内容
	 */
	public void deleteSeekDoctorSummary() {
		
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
        	// Removes every row. There is no catch, so an SQL error reaches the caller after the
        	// helper is closed.
        	dbHelper.getWritableDatabase().execSQL("delete from tb_seekdoctorsummary"); 

        } finally {
        	dbHelper.close();
        }

	}

}
