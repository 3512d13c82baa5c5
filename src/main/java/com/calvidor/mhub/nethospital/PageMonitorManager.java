/*
 * A content provider that lets other components add, clear, list and count rows of the
 * tb_pagemonitorrecord table through URIs under one authority. A static UriMatcher turns each URI
 * path into an operation code, and each method throws when the path is not its own. Insert and
 * delete fetch a helper from NetHospitalDBHelper on every call and close it afterwards. Query
 * instead uses a static helper that getSqlHelper fills lazily and SetSqlHelper can replace. Every
 * path needs mContext, which is set only once onCreate has run; update and getType do no work.
 */
package com.calvidor.mhub.nethospital;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logger;

public class PageMonitorManager extends ContentProvider
{
	private final static String TAG = (LogConsts.TAG_PREFIX + PageMonitorManager.class.getSimpleName());
	
	private final static String authority = "com.NetHospital.MycContextProvider.Demo2";
	private final static int INSERT = 1;   //插入方法的返回码
	private final static int DELETE = 2;   //删除方法的返回码
	private final static int UPDATE = 3;   //更新方法的返回码
	private final static int QUERY = 4;    //查询方法的返回码
	private final static int QUERYONE = 5; //查询记录总数方法的返回码
	/**
	 * The matcher is static, so all instances share it, and it is filled once by the static block
	 * below.
	 */
	private static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	/**
	 * Only query uses this helper, and it is kept across calls; insert and delete take and close
	 * their own helper instead.
	 */
	private static SQLiteHelper dbHelper = null; 
	/**
	 * This is null until onCreate runs; the helper factory is called with whatever value it holds
	 * at that moment.
	 */
	private static Context mContext = null;
	
	static {
		matcher.addURI(authority, "insert", INSERT);
		matcher.addURI(authority, "delete", DELETE);
		matcher.addURI(authority, "update", UPDATE);
		matcher.addURI(authority, "query", QUERY);
        // The "#" matches one numeric segment, so query/7 gives QUERYONE while a bare query gives
        // QUERY; the number itself is never read.
        matcher.addURI(authority, "query/#", QUERYONE);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = null;
		switch (matcher.match(uri))
		{
		case DELETE:
			SQLiteHelper deleteHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
			db = deleteHelper.getWritableDatabase();
			// With a null selection SQLiteDatabase.delete removes every row; the returned value is
			// the number of rows removed.
			int result = db.delete("tb_pagemonitorrecord", selection, selectionArgs);
			Logger.i(TAG, "删除20条所有的记录");
			if(null != deleteHelper)
			{
				deleteHelper.close();
			}
			return result;
		default:
			throw new IllegalArgumentException("路径不匹配，不能执行查询操作");
		}
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = null;
		switch (matcher.match(uri))
		{
		case INSERT:
			SQLiteHelper insertHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
			db = insertHelper.getWritableDatabase();
			db.insert("tb_pagemonitorrecord", null, values);
			if(null != insertHelper)
			{
				insertHelper.close();
			}
			Logger.i(TAG, "增加一条页面监控记录消息");
			// Observers of the insert URI are notified only after the row is written; delete sends
			// no notification.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("路径不匹配，不能执行插入操作");
		}
		// Null is returned even after a successful insert, and the row id from db.insert is not
		// passed back.
		return null;
	}

	@Override
	public boolean onCreate()
	{		
		mContext = getContext();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		// The projection, selection, arguments and sort order are all ignored; the URI alone picks
		// the SQL.
		dbHelper = getSqlHelper();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		switch (matcher.match(uri))
		{
		case QUERY:
			c = db.rawQuery("select * from tb_pagemonitorrecord", null);
			Logger.i(TAG, "查询所有数据");
			break;
		case QUERYONE:
			// This produces a cursor of one row and one column holding the row count, for example
			// 20 when the table has 20 records.
			c = db.rawQuery("select count(*) from tb_pagemonitorrecord", null);
			Logger.i(TAG, "查询总的记录数");
			break;
		default:
			throw new IllegalArgumentException("路径不匹配，不能执行查询操作");
		}
		// The cursor stays open; closing it is left to the caller.
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		// No rows are changed, and 0 is always reported.
		return 0;
	}

	public static SQLiteHelper getSqlHelper()
	{
		if (dbHelper == null)
		{
			dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		}
		return dbHelper;
	}

	/**
	 * This replaces the helper that later query calls use, because getSqlHelper only creates one
	 * when the field is null.
	 */
	public static void SetSqlHelper(SQLiteHelper sqlHelper)
    {
		dbHelper=sqlHelper;    
	}
}
