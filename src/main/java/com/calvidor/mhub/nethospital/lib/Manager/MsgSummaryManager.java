/*
 * Stores and reads message summaries per hospital and patient in the local tb_msgsummary table.
 * Methods obtain the database helper per call from NetHospitalDBHelper.getNetHospitalDBHelper with
 * the stored Context and close it when done, and the only state kept in fields is that Context.
 * saveMsgSummary merges an incoming summary in three steps. It counts rows by HospitalID, AchiveId
 * and PatientId and inserts when there are none. Otherwise it loads the stored row and calls
 * UpdateMsgSummary only when the formatted ArchiveTime differs. The readers list rows newest
 * first, group them by Title with unread and total counts, or count rows, and
 * deleteMsgSummaryForTime prunes rows older than RETAIN_MAX_DAY days.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummaryGroup;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * MsgSummaryManager 类是消息摘要的保存和查询<br>
 * 
 */
public class MsgSummaryManager {	
	
	/**
	 * Log tag passed to every Logcat and Logger call in this class.
	 */
	private static final String TAG = LogConsts.TAG_PREFIX + "MsgSummaryManager";
	
    /**
     * Set once in the constructor and passed to getNetHospitalDBHelper on every database call.
     */
    private Context mContext;   
    
    //每条消息的保留时间的天数
    public final static int RETAIN_MAX_DAY = 14;

    /**
     * 构造函数
     * @param context
     */
    public MsgSummaryManager(Context context) {
    	mContext = context;

    }
	
	/**
	 * 获取消息记录    根据时间降序显示列表
	 * @param HospitalID
	 * @param iUserID
	 * @return List<MsgSummary>
	 */
	public List<MsgSummary> getMsgSummary( int HospitalID,long iUserID ) {
				
		// HospitalID and iUserID are numeric, so concatenating them gives plain SQL number
		// literals. Rows come back with the largest stored ArchiveTime first.
		StringBuilder sql = new StringBuilder("select * from ").append("tb_msgsummary")
                .append(" where HospitalID = ").append(HospitalID)
                .append(" and PatientId = ").append(iUserID)
                .append(" order by ArchiveTime desc");
				
		// Returned as it is when there are no rows or the query fails, so callers get an empty
		// list, never null. If an exception is thrown partway through the loop, the rows added
		// before it are still returned.
		List<MsgSummary> records = new ArrayList<MsgSummary>();
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		
		Cursor cur = null;		
        try {
        	cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
    		// Returning here still runs the finally block, so the cursor and helper are closed on
    		// the empty path as well.
    		if( cur==null|| cur.getCount() <= 0) return records;
    		cur.moveToFirst();
    		while( !cur.isAfterLast() ){   		
    			long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));    			
    			long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));         				 					    			
    			String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));      			
    			String Description = cur.getString(cur.getColumnIndex("Description"));    			
    			int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType")); 			  			
    			// ArchiveTime is kept as text written by Util.formatDate on insert and update, and
    			// it is turned back into a Date here by Util.parseDate.
    			Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));  			
    			String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
    			int isRead = cur.getInt(cur.getColumnIndex("IsRead"));    			
    			int iHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));  			
    			// The strMsgID column holds the value the bean exposes as getData(). The insert
    			// and update methods write getData() back into this column.
    			String Data = cur.getString(cur.getColumnIndex("strMsgID"));    			
				String DataSource = cur.getString(cur.getColumnIndex("DataSource"));				
				String Title = cur.getString(cur.getColumnIndex("Title"));				
				String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
				int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
    			MsgSummary it = new MsgSummary(AchiveId, PatientId, PatientFullName,
						                       Description, ArchiveType, ArchiveTime, 
						                       ViewUrl, isRead, iHospitalID,
						                       Data, DataSource, Title, LinkText,
						                       OpenMode);
    			records.add(it);
    			cur.moveToNext();
    		}
        } catch (Exception e) {
        	Logcat.e(TAG, "Failed to getMsgSummary! sql = " + sql, e);
        } finally {
        	// Runs on every exit, including the early empty return and the catch path. The cursor
        	// is closed before the helper.
        	if (cur != null) {
        		cur.close();
        	}
        	dbHelper.close();
        }
		
		return records;
		
	}

	//按标题分组，统计未读数和总数
    public List<MsgSummaryGroup> getMsgSummaryGroup( int HospitalID,long iUserID) {
    	// count() skips NULLs, so the CASE yields 1 only for unread rows. For example, a title
    	// with 3 rows, 1 of them with IsRead = 0, gives UnreadCount 1 and AllCount 3. Rows with a
    	// NULL Title form one group whose AllCount is 0. With max(ArchiveTime) SQLite takes
    	// Description and ArchiveType from the group's newest row, and the ordering uses its time.
    	String sql = "select Description, " +
    			"ArchiveType, max(ArchiveTime) as ArchiveTime" +
    			", Title, " +
    			"count(case IsRead when 0 then 1 else null end) as UnreadCount" +
    			", count(Title) as AllCount " +
    					"from tb_msgsummary" + 
    					" where HospitalId = "+ HospitalID +
    					" and PatientId = " + iUserID + " group by "+
    					"Title order by ArchiveTime desc";
		
    	// Same contract as getMsgSummary: an empty list when no group exists or the query fails,
    	// and the groups read so far if the loop fails.
    	List<MsgSummaryGroup> list = new ArrayList<MsgSummaryGroup>();
    	SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
    	
    	Cursor cur = null;
    	try {
    		cur = dbHelper.getReadableDatabase().rawQuery(sql, null);
    		if( cur == null|| cur.getCount() <= 0) return list;
    		cur.moveToFirst();
    		while( !cur.isAfterLast() ) {
    			String Description = cur.getString(cur.getColumnIndex("Description"));  			
    			int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));  			  			
    			// Because the query selects max(ArchiveTime), each group's date is the time of its
    			// newest message.
    			Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));    			
				String Title = cur.getString(cur.getColumnIndex("Title"));		
				int UnreadCount = cur.getInt(cur.getColumnIndex("UnreadCount"));
				int AllCount = cur.getInt(cur.getColumnIndex("AllCount"));
    			MsgSummaryGroup it = new MsgSummaryGroup( Description,  ArchiveType,  ArchiveTime,  
    					Title,  UnreadCount,  AllCount);
    			list.add(it);
    			cur.moveToNext();
    		}
    	} catch (Exception e) {
    		Logcat.e(TAG, "Failed to getMsgGroupSummary! sql = " + sql, e);
    	} finally {
    		if (cur != null) {
    			cur.close();
    		}
    		dbHelper.close();
    	}
		
    	return list;
    }	
	
	/**
	 * 获取消息摘要记录 
     *  查找每一个消息摘要的信息
	 * @param HospitalID
	 * @param iUserID
	 * @param title  某个消息摘要条件下的消息
	 * @return List<MsgSummary>
	 */
	public List<MsgSummary> getMsgByTitle(int HospitalID, long iUserID, String title) {
				
		// Title must match exactly. A null title is bound as the text "null".
		String sql = "select * from tb_msgsummary where " 
		+ "HospitalId = "+ HospitalID +" and PatientId" 
		+" = " + iUserID + " and Title = ?" 
		+" order by ArchiveTime desc";
				
		// Stays empty when nothing matches or the query fails. Here the empty case falls through
		// to the shared return rather than returning early.
		List<MsgSummary> list = new ArrayList<MsgSummary>();
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		
		Cursor cur = null;
		try {
			// The title is bound as a parameter, so quotes or other SQL characters in it are
			// compared literally and do not change the statement.
			cur = dbHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(title) });
			if( cur!=null && cur.getCount() > 0) {
				cur.moveToFirst();
				while( !cur.isAfterLast() ) {
					long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
					long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
					String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
					String Description = cur.getString(cur.getColumnIndex("Description"));
					int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));  			  			
					Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));    			
					String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
					int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
					int iHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));
					String Data = cur.getString(cur.getColumnIndex("strMsgID"));
					String DataSource = cur.getString(cur.getColumnIndex("DataSource"));				
					String Title = cur.getString(cur.getColumnIndex("Title"));				
					String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
					int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
					MsgSummary it = new MsgSummary(AchiveId, PatientId, PatientFullName,
							                        Description, ArchiveType, ArchiveTime, 
							                        ViewUrl, isRead, iHospitalID,
							                        Data, DataSource, Title, LinkText,
							                        OpenMode);
					list.add(it);
					cur.moveToNext();
				}
			}
		} catch (Exception e) {
			Logcat.e(TAG, "Failed to getMsgByTitle! sql = " + sql, e);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dbHelper.close();
		}
		
		return list;
	}
	
	/**
	 * 保存和同步消息摘要
	 * @param stMsgSummary 保存的消息摘要的信息
	 * @return boolean
	 */
	public boolean saveMsgSummary( MsgSummary stMsgSummary ) {
		
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		
	    // A message is identified by the HospitalID, AchiveId and PatientId triple. The same
	    // AchiveId under another patient or hospital counts as a new message and is inserted.
	    long lcountFlag = countMsgSummaryForAchiveID( stMsgSummary.getiHospitalID(), stMsgSummary.getAchiveId(), stMsgSummary.getPatientId() );
    	if ( lcountFlag == 0)
    	{       		         		
    		// The insert path returns false only if execSQL throws. On success the finally block
    		// closes the helper and true is returned.
    		try { 
        		// A null field is stored as SQL NULL, as UpdateMsgSummary does.
        		dbHelper.getWritableDatabase().execSQL("insert into tb_msgsummary" 
        				+ "( AchiveId ,PatientId" +
        				" ,PatientFullName,Description" 
				+ ",ArchiveType,ArchiveTime, " 
				+ "ViewUrl,IsRead,HospitalID"
				+ ",strMsgID,DataSource,Title"+
				",LinkText,OpenMode)" 
                +" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] { stMsgSummary.getAchiveId(), stMsgSummary.getPatientId(),
                stMsgSummary.getPatientFullName(), stMsgSummary.getDescription(),
                stMsgSummary.getArchiveType(), Util.formatDate(stMsgSummary.getArchiveTime()),
                stMsgSummary.getViewUrl(), stMsgSummary.getIsRead(), stMsgSummary.getiHospitalID(),
                stMsgSummary.getData(), stMsgSummary.getDataSource(), stMsgSummary.getTitle(),
                stMsgSummary.getLinkText(), stMsgSummary.getOpenMode() } );
                Logger.i(TAG,"该消息在数数据库不存在；直接保存在数据库里:"+stMsgSummary.getAchiveId() );	  
    		} catch (Exception e) {
    			Logcat.e(TAG, "Failed to saveLoginRecord!", e);
    			return false;
    		} finally {
    			dbHelper.close();
    		}
    		return true;
		} 
		else {
			Logger.i(TAG,"数据库本地存在该消息:"+stMsgSummary.getAchiveId() );
			//判断时间的是否一样,一样不需要更新
			String NewArchiveTime = Util.formatDate(stMsgSummary.getArchiveTime());
			//1、自己的数据库该消息id的时间
			MsgSummary msgSummary = getDateByMessageID( stMsgSummary.getiHospitalID(), stMsgSummary.getAchiveId(), stMsgSummary.getPatientId() );
			// The stored row is looked up by HospitalID, AchiveId and PatientId. The two times are
			// compared as formatted strings, so an update happens only when the formatted values
			// differ.
			String OldArchiveTime = Util.formatDate(msgSummary.getArchiveTime());
			// Example: an incoming summary whose time formats the same as the stored one returns
			// false and leaves the row, including its IsRead, untouched. A different time
			// overwrites every column, IsRead included, with the incoming values.
			if( !NewArchiveTime.equals( OldArchiveTime) )
			{
				UpdateMsgSummary(stMsgSummary);
				Logger.i(TAG,"相同的消息ID相同的数据 ,并且日期时间不一样；则更新消息:" +stMsgSummary.getAchiveId() );	
				// Reports true once UpdateMsgSummary has been called, whatever that method
				// returned.
				return true;
			}
			return false;
		}  			
		
	}  
	
	/**
	 * 查询消息的资讯
	 * @param HospitalID
	 * @param AchiveID
	 * @param iUserID
	 * @return MsgSummary
	 */
	private MsgSummary getDateByMessageID(int HospitalID, long AchiveID, long iUserID) {
				    
		// Returns the row that matches HospitalID, AchiveId and PatientId, or null when none
		// match. The cursor and helper are closed on both paths.
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);   
		Cursor cur = dbHelper.getReadableDatabase().rawQuery("select * from tb_msgsummary" 
								+ " where HospitalID = ?" 
								+ " and AchiveId = ? and PatientId = ?", new String[] { String.valueOf(HospitalID),
								String.valueOf(AchiveID), String.valueOf(iUserID) });
		
        // moveToFirst is part of the condition, so when several rows share the triple only the
        // first one returned is mapped.
        if(cur!=null && cur.getCount() > 0 && cur.moveToFirst()){
    		long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));    			
			long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));           				 					    			
			String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));      			
			String Description = cur.getString(cur.getColumnIndex("Description"));    			
			int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType")); 			  			
			Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));  			
			String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
			int isRead = cur.getInt(cur.getColumnIndex("IsRead"));    			
			int iHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));  			
			String Data = cur.getString(cur.getColumnIndex("strMsgID"));    			
			String DataSource = cur.getString(cur.getColumnIndex("DataSource"));				
			String Title = cur.getString(cur.getColumnIndex("Title"));				
			String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
			int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
			MsgSummary msgSummary = new MsgSummary(AchiveId, PatientId, PatientFullName,
		                                        Description, ArchiveType, ArchiveTime, 
		                                        ViewUrl, isRead, iHospitalID,
		                                        Data, DataSource, Title, LinkText,
		                                        OpenMode);
			cur.close();
			dbHelper.close();
			return msgSummary; 
		}
		else {
			if (cur != null) {
				cur.close();
			}
			dbHelper.close();
			return null;
		}
        
	}

    /**
     * 查询那些消息没有被读
     * @param HospitalID
     * @param PatientId
     * @return 未读消息的数量
     * @METHOD countMsgSummaryNotRead
     */
	public long countMsgSummaryNotRead(int HospitalID, int PatientId) {

		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);   
		// count(*) always yields exactly one row, so moveToFirst and getLong(0) read the count
		// directly, 0 when nothing matches. For example, 3 rows for this patient with 2 of them at
		// IsRead 0 gives 2. PatientId is an int here, while the other methods take a long.
		Cursor c = dbHelper.getWritableDatabase().rawQuery("select count(*) from tb_msgsummary" + 
		                         " where IsRead = 0 and "+
		                         "HospitalID = "+HospitalID+" and PatientId"+
		                         " = "+ PatientId, null);
		c.moveToFirst();
		long count = c.getLong(0);
		if (c != null) {
			c.close();			
		}
		dbHelper.close();	
		
		return count;	
		
	}
	
	/**
	 * 判断该消息是否存在
	 * @param HospitalID
	 * @param strMsgID
	 * @param UserID
	 * @return long
	 */
	public long countMsgSummaryForID( int HospitalID, String strMsgID, long UserID ) {
		
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);   
		
		// strMsgID is bound, and String.valueOf turns a null id into the text "null", so a null id
		// matches only rows storing that text. Hospital and patient are concatenated as numbers.
		Cursor c = dbHelper.getWritableDatabase().rawQuery( "select count(*) from tb_msgsummary"+ 
		" where HospitalID = "+ HospitalID+" and strMsgID"+
		" = ?" +" and PatientId = " + UserID, new String[] { String.valueOf(strMsgID) });
		
		c.moveToFirst();
		
		long count = c.getLong(0);
		
		if (c != null) {
			c.close();			
		}
		
		dbHelper.close();		

		return count;
		
	}
	
	/**
	 * 判断该消息是否存在
	 * @param HospitalID
	 * @param AchiveID
	 * @param PatientId
	 * @return long
	 */
	public long countMsgSummaryForAchiveID( int HospitalID, long AchiveID, long PatientId ) {
		
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);   
		
		// Called by saveMsgSummary before it chooses between insert and update. It returns the
		// number of rows for the triple, 0 when none exist.
		Cursor c = dbHelper.getWritableDatabase().rawQuery( "select count(*) from tb_msgsummary"+ 
		" where HospitalID = "+ HospitalID+" and AchiveId = "+AchiveID
		+" and PatientId = " + PatientId, null);
		
		c.moveToFirst();
		
		long count = c.getLong(0);
		
		if (c != null) {
			c.close();			
		}
		
		dbHelper.close();		

		return count;
		
	}
	
    /**
     * 更新消息 IsRead = 1
     * @param HospitalID
     * @param AchiveId
     * @return 是否更新成功
     * @METHOD UpdateColumnRead
     */
	public boolean UpdateColumnRead(int HospitalID, long AchiveId) {

	    SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
	    
	    try {

				// Matches on HospitalID and AchiveId only, so the matching row of every patient is
				// marked read. It returns true even when no row matched, since execSQL gives no
				// row count.
				dbHelper.getWritableDatabase().execSQL("update tb_msgsummary" 
						   + " set IsRead = 1 where "
			     	       + "HospitalID = "+ HospitalID+" and AchiveId = "+AchiveId);

	    } catch (Exception e) {
	        Logcat.e(TAG, "Failed to UpdateColumnRead!", e);
	        return false;
	    } finally {
	    	dbHelper.close();
	    }
	 
	    return true;

    }
	
	/**
	 * 更新一个消息
	 * @param stMsgSummary
	 * @return boolean
	 */
	public boolean UpdateMsgSummary( MsgSummary stMsgSummary ) {
		

		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		// The database is opened before the try, so a failure to open reaches the caller as an
		// exception instead of a false result.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try { 
	    	
	    	// Every column, including the three key columns and IsRead, is rewritten from the
	    	// bean.
	    	ContentValues values = new ContentValues();
			values.put("AchiveId", stMsgSummary.getAchiveId());
			values.put("PatientId", stMsgSummary.getPatientId());
			values.put("PatientFullName", stMsgSummary.getPatientFullName());
			values.put("Description", stMsgSummary.getDescription());
			values.put("ArchiveType", stMsgSummary.getArchiveType());
			values.put("ArchiveTime",Util.formatDate(stMsgSummary.getArchiveTime()));
			values.put("ViewUrl", stMsgSummary.getViewUrl());
			values.put("IsRead", stMsgSummary.getIsRead());
			values.put("HospitalID", stMsgSummary.getiHospitalID());
			values.put("strMsgID", stMsgSummary.getData()); 
			values.put("DataSource", stMsgSummary.getDataSource()); 
			values.put("Title", stMsgSummary.getTitle());
			values.put("LinkText", stMsgSummary.getLinkText());
			values.put("OpenMode", stMsgSummary.getOpenMode());
			// Only this patient's row with this HospitalID and AchiveId is overwritten.
			int iret = db.update( "tb_msgsummary", values, " HospitalID = ? and "
			                      + " AchiveId = ? and PatientId = ?",
			new String[] {String.valueOf(stMsgSummary.getiHospitalID()), String.valueOf( stMsgSummary.getAchiveId()),
			String.valueOf(stMsgSummary.getPatientId()) } );
			// iret is the number of rows changed. It is only logged, and the method still returns
			// true when it is 0.
			Logger.i(TAG,"UpdateMsgSummary更新数据的记录: "+ iret );
	     
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to UpdateMsgSummary!", e);
            e.printStackTrace();
            return false;
        } finally {
        	// Both the database object and its helper are closed, on success and on failure.
        	db.close();
        	dbHelper.close();
        }
	    
	    return true;
    
	}
	   
	/**
	 * 删除超过保留天数的历史消息摘要
	 */
	public void deleteMsgSummaryForTime() {
		
	    // cal.add moves the current time back RETAIN_MAX_DAY days, 14 here, and Calendar carries
	    // the change across month and year boundaries.
	    Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.DATE, -RETAIN_MAX_DAY);
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
        	// The cutoff is formatted with Util.formatDate, the formatter used for stored
        	// ArchiveTime values, and quoted as an SQL string for the '<' comparison. The
        	// statement removes old rows for all hospitals and patients.
        	dbHelper.getWritableDatabase().execSQL("delete from tb_msgsummary" + 
			" where ArchiveTime < "+ "'" + Util.formatDate(cal.getTime()) + "'"); 

        } finally {
        	// There is no catch, so an SQL error reaches the caller, but the helper is still
        	// closed first.
        	dbHelper.close();
        }

	}

}
