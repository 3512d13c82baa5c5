/*
 * Manages user profile rows in the tb_user table, looked up by XYSAccount. getUserInfo returns a
 * list of rows chosen by a mode flag. saveUserInfo always inserts, while updateUserInfo overwrites
 * every column except the account. countUserInfo reports how many rows an account has, which a
 * caller can use to choose between those two. updateUserIsAutoLoad changes only the auto-login
 * flag, and that flag is what getUserInfo's third mode filters on. Birthday is written as text
 * through Util.formatDate and read back through Util.parseDate.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import android.content.Context;
import android.database.Cursor;

import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserInfoManager{

	/**
	 * The tag text differs from the class name, so log lines from this class appear under
	 * "UserLoginRecordManager".
	 */
	private static final String TAG = LogConsts.TAG_PREFIX + "UserLoginRecordManager";
	private Context mContext;

	public UserInfoManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * 按类型查询用户：0 全部，1 指定账号，其他 自动登录的用户
	 */
	public List<UserInfo> getUserInfo(String strPhoneAccount, int iType) {
		// 50 is only the starting capacity; the builder grows to fit the longer queries.
		StringBuilder sql = new StringBuilder(50);
		String[] args = null;
		// args stays null for mode 0 and the AutoLoad mode, and rawQuery takes null as meaning no
		// bind arguments.
		if (iType == 0) {
			sql.append("select * from ").append("tb_user");
		} else if (iType == 1) {
			sql.append("select * from ").append("tb_user")
					.append(" where XYSAccount = ?");
			// A null account is bound as the text "null", so it matches only a row stored with
			// that text.
			args = new String[]{String.valueOf(strPhoneAccount)};
		} else {
			sql.append("select * from ").append("tb_user")
					.append(" where AutoLoad = 1");
		}

		// The returned list is never null. It is empty when nothing matches or when the query
		// fails before any row is read.
		List<UserInfo> records = new ArrayList<UserInfo>();
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		Cursor cur = null;
		try {
			String strXYSAccount;
			int iAutoLoad;
			int iBind;
			int iXYSToken;
			int iUserID;
			String strMemberAccount;
			String Password;
			String MemberName;
			int SexCode;
			Date Birthday;
			String strPidCode;
			String strPhone;
			String strEMail;
			String strSubSysID;
			String strEmergencyContact;
			String strEmergencyPhone;
			int iHospitalID;
			cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(),
					args);
			// Checking getCount() first skips the loop on an empty result, so moveToFirst is
			// called only when there is at least one row.
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				// Visits each row once, building one UserInfo per row, until the cursor moves past
				// the last row.
				while (!cur.isAfterLast()) {
					strXYSAccount = cur.getString(cur
							.getColumnIndex("XYSAccount"));
					iAutoLoad = cur.getInt(cur
							.getColumnIndex("AutoLoad"));
					iBind = cur.getInt(cur
							.getColumnIndex("BindUser"));
					iXYSToken = cur.getInt(cur
							.getColumnIndex("XYSToken"));
					iUserID = cur.getInt(cur
							.getColumnIndex("UserID"));
					strMemberAccount = cur.getString(cur
							.getColumnIndex("MemberAccount"));
					Password = cur.getString(cur
							.getColumnIndex("Password"));
					MemberName = cur.getString(cur
							.getColumnIndex("MemberName"));
					SexCode = cur.getInt(cur
							.getColumnIndex("SexCode"));
					// Birthday is stored as text written by Util.formatDate, so it must be parsed
					// back into a Date here.
					Birthday = Util.parseDate(cur.getString(cur
							.getColumnIndex("Birthday")));
					strPidCode = cur.getString(cur
							.getColumnIndex("PidCode"));
					strPhone = cur.getString(cur
							.getColumnIndex("Phone"));
					strEMail = cur.getString(cur
							.getColumnIndex("EMail"));
					strSubSysID = cur.getString(cur
							.getColumnIndex("SubSysID"));
					strEmergencyContact = cur.getString(cur
							.getColumnIndex("EmergencyContact"));
					strEmergencyPhone = cur.getString(cur
							.getColumnIndex("EmergencyPhone"));
					iHospitalID = cur.getInt(cur
							.getColumnIndex("HospitalID"));
					records.add(new UserInfo(strXYSAccount, iAutoLoad, iBind,
							iXYSToken, iUserID, strMemberAccount, Password,
							MemberName, SexCode, Birthday, strPidCode,
							strPhone, strEMail, strSubSysID,
							strEmergencyContact, strEmergencyPhone, iHospitalID));
					cur.moveToNext();
				}
			}
		} catch (Exception e) {
			// Rows added before the exception stay in the list, so a failure partway through
			// returns a partial result rather than an empty one.
			Logcat.e(TAG, "Failed to getUserLoginRecord! sql = " + sql, e);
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
	 * Inserts without checking for an existing row with the same XYSAccount. Any exception, such
	 * as a constraint failure, is logged and returned as false.
	 */
	public boolean saveUserInfo(UserInfo stUserInfo) {
		boolean result = true;
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		try {
			// 17 columns, 17 placeholders and 17 bind values. Adding a column means changing all
			// three in the same order.
			dbHelper.getWritableDatabase().execSQL(
					"insert into tb_user(XYSAccount ,AutoLoad ,BindUser,XYSToken ,UserID ,MemberAccount ,Password ,MemberName ,SexCode ,Birthday ,PidCode ,Phone,EMail ,SubSysID ,EmergencyContact ,EmergencyPhone ,HospitalID ) values("
							+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[]{
							String.valueOf(stUserInfo.getStrXYSAccount()),
							stUserInfo.getiAutoLoad(),
							stUserInfo.getiBind(),
							stUserInfo.getiXYSToken(),
							stUserInfo.getiUserID(),
							String.valueOf(stUserInfo.getStrMemberAccount()),
							String.valueOf(stUserInfo.getPassword()),
							String.valueOf(stUserInfo.getMemberName()),
							stUserInfo.getSexCode(),
							String.valueOf(Util.formatDate(stUserInfo.getBirthday())),
							String.valueOf(stUserInfo.getStrPidCode()),
							String.valueOf(stUserInfo.getStrPhone()),
							String.valueOf(stUserInfo.getStrEMail()),
							String.valueOf(stUserInfo.getStrSubSysID()),
							String.valueOf(stUserInfo.getStrEmergencyContact()),
							String.valueOf(stUserInfo.getStrEmergencyPhone()),
							stUserInfo.getiHospitalID()});
		} catch (Exception e) {
			Logcat.e(TAG, "Failed to saveLoginRecord!", e);
			result = false;
		}finally {
				dbHelper.close();
		}

		return result;
	}

	/**
	 * Rows are matched by the separate strXYSAccount argument, not by the account inside
	 * stUserInfo, and the XYSAccount column itself is not rewritten. The method returns true even
	 * when no row matches, because execSQL reports no affected-row count.
	 */
	public boolean updateUserInfo(UserInfo stUserInfo, String strXYSAccount) {
		boolean result = true;
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		try {
			// The first 16 bind values fill the SET placeholders in order, and the 17th fills the
			// WHERE account.
			dbHelper.getWritableDatabase().execSQL(
					"update tb_user set "
							+ "AutoLoad = ?,"
							+ "BindUser = ?, "
							+ "XYSToken = ?,"
							+ "UserID = ?,"
							+ "MemberAccount = ?,"
							+ "Password = ?,"
							+ "MemberName = ?,"
							+ "SexCode = ?,"
							+ "Birthday = ?,"
							+ "PidCode = ?,"
							+ "Phone = ?,"
							+ "EMail = ?,"
							+ "SubSysID = ?,"
							+ "EmergencyContact = ?,"
							+ "EmergencyPhone = ?,"
							+ "HospitalID = ? where "
							+ "XYSAccount = ?",
					new Object[]{
							stUserInfo.getiAutoLoad(),
							stUserInfo.getiBind(),
							stUserInfo.getiXYSToken(),
							stUserInfo.getiUserID(),
							String.valueOf(stUserInfo.getStrMemberAccount()),
							String.valueOf(stUserInfo.getPassword()),
							String.valueOf(stUserInfo.getMemberName()),
							stUserInfo.getSexCode(),
							String.valueOf(Util.formatDate(stUserInfo.getBirthday())),
							String.valueOf(stUserInfo.getStrPidCode()),
							String.valueOf(stUserInfo.getStrPhone()),
							String.valueOf(stUserInfo.getStrEMail()),
							String.valueOf(stUserInfo.getStrSubSysID()),
							String.valueOf(stUserInfo.getStrEmergencyContact()),
							String.valueOf(stUserInfo.getStrEmergencyPhone()),
							stUserInfo.getiHospitalID(),
							String.valueOf(strXYSAccount)});
		} catch (Exception e) {
			Logcat.e(TAG, "Failed to updateLoginRecord!", e);
			result = false;
		}finally {
			dbHelper.close();
		}

		return result;
	}

	/**
	 * Counts rows for the account, with the account passed as a bind argument.
	 */
	public long countUserInfo(String phoneAccount) {
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		Cursor c = dbHelper.getWritableDatabase().rawQuery(
				"select count(*) from tb_user"
						+ " where XYSAccount = ?",
				new String[]{String.valueOf(phoneAccount)});
		// count(*) returns one row, so column 0 holds the count even when no user matches.
		c.moveToFirst();
		long count = c.getLong(0);
		if (c != null) {
			c.close();
		}
		dbHelper.close();
		return count;
	}

	/**
	 * 更新用户的自动登录标志
	 */
	public boolean updateUserIsAutoLoad(String strXYSAccount, int iAutoLoad) {
		// Returns false only if the update throws. A missing account still returns true.
		boolean result = true;
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		try {
			// The flag is written into the SQL as its decimal value, e.g. 1 gives "AutoLoad = 1",
			// which is the value getUserInfo's third mode selects.
			dbHelper.getWritableDatabase().execSQL(
					"update tb_user set "
							+ "AutoLoad = " 
							+ iAutoLoad + " where "
							+ "XYSAccount = ?",
					new Object[]{String.valueOf(strXYSAccount)});
		} catch (Exception e) {
			Logcat.e(TAG, "Failed to updateLoginRecord!", e);
			result = false;
		}finally {
				dbHelper.close();
		}

		return result;
	}

	/**
	 * 删除指定账号的用户记录
	 * 
	 * @param phoneAccount
	 *            要删除的用户账号
	 */
	public void deleteUserInfoForAccount(String phoneAccount) {
		// There is no catch here, unlike the other write methods, so an exception from execSQL
		// reaches the caller after the finally block closes the helper.
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		try {
			dbHelper.getWritableDatabase().execSQL(
					"delete from tb_user"
							+ " where XYSAccount = ?",
					new Object[]{String.valueOf(phoneAccount)});
		} finally {
			dbHelper.close();
		}
	}

}
