/*
 * Static helpers for the upgrade flow: checking a downloaded APK by extension and zip header,
 * reading its label and package info, comparing dotted version strings numerically, and storing
 * upgrade records with their install constraints in paired SQLite tables. The public database
 * methods obtain the helper, run their queries, log database errors and close the helper in
 * finally. saveUpgradeInfos replaces the rows of each (DeviceType, BusinessType) key and writes
 * the stored row IDs back into the entities. That is how constraints are linked by UpgradeID and
 * later attached again by getUpgradeInfoList.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 升级用的工具方法: 升级包(APK)的检查与安装、版本比较、升级信息表(mb_update*)的读写
 */
public class UpdateUtil {

    private static final String TAG = LogConsts.TAG_PREFIX + UpdateUtil.class.getSimpleName();

    /** zip(apk)文件头 PK\3\4 */
    private static final byte[] ZIP_MAGIC = { 'P', 'K', 3, 4 };

    private UpdateUtil() {
    }

    /**
     * 获取APK文件的应用名称
     * 
     * @param context 上下文
     * @param apkPath APK文件路径(可能尚未下载或未下载完)
     * @return 应用名称; 文件不存在或无法解析时返回空字符串
     */
    public static String getApkLabelValue(Context context, String apkPath) {
        // Every failure path yields an empty string, so callers can show the result without null
        // checks.
        if (context == null || apkPath == null || apkPath.length() == 0) {
            return "";
        }
        try {
            File file = new File(apkPath);
            if (!file.isFile()) {
                return "";
            }
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
            if (pi == null || pi.applicationInfo == null) {
                return "";
            }
            ApplicationInfo appInfo = pi.applicationInfo;
            // Pointing both source paths at the archive lets loadLabel resolve the label from the
            // file's own resources.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            CharSequence label = appInfo.loadLabel(pm);
            return label == null ? "" : label.toString();
        } catch (Exception e) {
            Logcat.w(TAG, e);
            return "";
        }
    }

    /**
     * 是否为APK文件: 扩展名为.apk且文件以zip文件头开始
     * 
     * @param file 要检查的文件
     */
    public static boolean isApk(File file) {
        // The name check runs first, so files with another extension are never opened.
        if (file == null || !file.isFile()
                || !file.getName().toLowerCase().endsWith(UpgradeConsts.UPGRADE_SUB_SYSTEM_FILE_SUFFIX)) {
            return false;
        }

        byte[] head = new byte[ZIP_MAGIC.length];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = 0;
            // read() may return fewer bytes than asked, so this loops until four are in. A file
            // shorter than four bytes reaches end of stream and fails.
            while (read < head.length) {
                int count = in.read(head, read, head.length - read);
                if (count < 0) {
                    return false;
                }
                read += count;
            }
        } catch (IOException e) {
            Logcat.w(TAG, e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        for (int i = 0; i < ZIP_MAGIC.length; i++) {
            if (head[i] != ZIP_MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 解析APK文件的包信息
     * 
     * @return 无法解析时返回null
     */
    public static PackageInfo getApkPackageInfo(Context context, File file) {
        // Returns null for a missing file or any parse exception; a null from the platform parser
        // is passed through.
        if (context == null || file == null || !file.isFile()) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        } catch (Exception e) {
            Logcat.w(TAG, e);
            return null;
        }
    }

    /**
     * 按数字逐段比较两个版本号(如"2.1.5"与"2.1.10"), 缺少的段按0处理, 每段取其中第一串数字(没有数字时为0),
     * null与空串相当于"0"
     * 
     * @return 负数: version1较旧; 0: 相同; 正数: version1较新
     */
    public static int compareVersion(String version1, String version2) {
        // For example, "2.1.5" vs "2.1.10" gives parts 2,1,5 and 2,1,10. The first two tie, and
        // "5" is shorter than "10", so the result is -1. "1.0" vs "1" ties, because the missing
        // part is an empty string, which counts as 0 like "0".
        String[] parts1 = splitVersion(version1);
        String[] parts2 = splitVersion(version2);
        int count = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < count; i++) {
            String p1 = i < parts1.length ? parts1[i] : "";
            String p2 = i < parts2.length ? parts2[i] : "";
            int cmp = compareNumber(versionNumber(p1), versionNumber(p2));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * 启动系统的安装程序安装APK, 与{@link NethospitalUtil#installApp(Context, File)}相同
     */
    public static void installApp(Context context, File file) {
        NethospitalUtil.installApp(context, file);
    }

    /**
     * 保存升级信息及其安装条件<br>
     * 同一(DeviceType, BusinessType)只保留一行: 先删除表中该Key的原有行及其安装条件;
     * 实体的ID若已被表中其他Key的行使用, 则按新行插入。保存后实体的ID为表中的行ID。
     * 
     * @param context 上下文
     * @param table 升级信息表(mb_update 或 mb_update_latest), 安装条件保存到对应的约束表
     * @param upgradeInfos 要保存的升级信息
     */
    public static void saveUpgradeInfos(Context context, String table, List<UpgradeEntity> upgradeInfos) {
        // A null or empty list returns before the table name is checked or the database opened.
        if (upgradeInfos == null || upgradeInfos.isEmpty()) {
            return;
        }

        // This is resolved outside the try, so an unknown table name throws
        // IllegalArgumentException to the caller instead of being logged.
        String constraintTable = getConstraintTable(table);
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(context);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // All entities share one transaction, so an exception reaching here rolls back every
            // delete and insert. Errors that saveUpgradeInfo catches itself do not stop the
            // commit.
            db.beginTransaction();
            try {
                for (UpgradeEntity upgradeInfo : upgradeInfos) {
                    if (upgradeInfo != null) {
                        saveUpgradeInfo(db, table, constraintTable, upgradeInfo);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to save upgrade infos to " + table, e);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * 读取升级信息表的全部行及其安装条件
     * 
     * @param context 上下文
     * @param table 升级信息表(mb_update 或 mb_update_latest)
     * @return 升级信息列表, 不为null
     */
    public static List<UpgradeEntity> getUpgradeInfoList(Context context, String table) {
        List<UpgradeEntity> upgradeInfos = new ArrayList<UpgradeEntity>();
        String constraintTable = getConstraintTable(table);
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(context);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // readFromCursor builds one entity per row of the UPDATE_INFO_INDEXES columns; ORDER
            // BY ID gives a stable list order.
            cursor = db.rawQuery("SELECT " + NethospitalConsts.UPDATE_INFO_INDEXES + " FROM " + table
                    + " ORDER BY ID", null);
            while (cursor.moveToNext()) {
                upgradeInfos.add(UpgradeEntity.readFromCursor(cursor));
            }
            // The row cursor is closed before the per-entity constraint queries, so only one
            // cursor is open at a time. Nulling it keeps finally from closing it again.
            cursor.close();
            cursor = null;

            for (UpgradeEntity upgradeInfo : upgradeInfos) {
                upgradeInfo.setConstraints(readConstraints(db, constraintTable, upgradeInfo.getId()));
            }
        } catch (Exception e) {
            // On failure, the rows read so far are returned, possibly without constraints, so the
            // result is never null.
            Logcat.e(TAG, "Failed to read upgrade infos from " + table, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return upgradeInfos;
    }

    /**
     * 读取mb_update中的升级信息, 按ID与按Key分别放入两个Map; 同一Key有多行时保留版本最高的一行
     */
    public static void initLatestUpgradeInfo(Context context, Map<Integer, UpgradeEntity> upgradeInfoForId,
            Map<UpgradeKey, UpgradeEntity> upgradeInfoForKey) {
        List<UpgradeEntity> upgradeInfos = getUpgradeInfoList(context, NethospitalConsts.TABLE_UPDATE_INFO);
        for (UpgradeEntity upgradeInfo : upgradeInfos) {
            // Every row goes into the ID map; only the key map collapses duplicates.
            upgradeInfoForId.put(upgradeInfo.getId(), upgradeInfo);

            UpgradeKey key = new UpgradeKey(upgradeInfo.getDeviceType(), upgradeInfo.getBusinessType());
            UpgradeEntity old = upgradeInfoForKey.get(key);
            // Because of >= 0, a later row with an equal version wins, and rows arrive in ID
            // order. For example, 1.2 (ID 3) and 1.10 (ID 5) under one key keep ID 5, while 1.10
            // (ID 3) and 1.2 (ID 5) keep ID 3.
            if (old == null || compareVersion(upgradeInfo.getVersion(), old.getVersion()) >= 0) {
                upgradeInfoForKey.put(key, upgradeInfo);
            }
        }
    }

    /**
     * 生成当前已安装版本的信息: Key为(手机, businessCode), 版本为version;
     * mb_update中已有该Key的行时沿用其ID, 使之后保存的最新升级信息替换该行
     * 
     * @param context 上下文
     * @param currentVersionInfo 保存当前版本信息的Map
     * @param businessCode 业务编号
     * @param version 当前版本
     */
    public static void initCurrentVersionInfo(Context context, Map<UpgradeKey, UpgradeEntity> currentVersionInfo,
            int businessCode, String version) {
        // The entity keeps UpgradeEntity's default ID unless a matching TABLE_UPDATE_INFO row is
        // found below.
        UpgradeEntity current = new UpgradeEntity();
        current.setDeviceType(NethospitalConsts.DEVICE_PHONE);
        current.setBusinessType(businessCode);
        current.setVersion(version);

        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(context);
        Cursor cursor = null;
        try {
            // ORDER BY ID DESC picks the highest ID when the key has several rows.
            cursor = dbHelper.getReadableDatabase().rawQuery(
                    "SELECT ID FROM " + NethospitalConsts.TABLE_UPDATE_INFO
                            + " WHERE DeviceType = ? AND BusinessType = ? ORDER BY ID DESC",
                    new String[] { String.valueOf(NethospitalConsts.DEVICE_PHONE), String.valueOf(businessCode) });
            if (cursor.moveToFirst()) {
                current.setId(cursor.getInt(0));
            }
        } catch (Exception e) {
            // A read error only leaves the default ID; the entity is still put into the map below.
            Logcat.e(TAG, "Failed to read the id of business " + businessCode, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }

        // Stored under the same UpgradeKey type the other maps use, so it can be looked up next to
        // the upgrade records.
        currentVersionInfo.put(new UpgradeKey(current.getDeviceType(), current.getBusinessType()), current);
    }

    private static void saveUpgradeInfo(SQLiteDatabase db, String table, String constraintTable,
            UpgradeEntity upgradeInfo) {
        // 删除同一Key的原有行及其安装条件
        String[] keyArgs = { String.valueOf(upgradeInfo.getDeviceType()),
                String.valueOf(upgradeInfo.getBusinessType()) };
        List<Integer> oldIds = new ArrayList<Integer>();
        // IDs are collected first, and the deletes run after the cursor is closed, so rows are not
        // removed under an open query.
        Cursor cursor = db.rawQuery("SELECT ID FROM " + table + " WHERE DeviceType = ? AND BusinessType = ?",
                keyArgs);
        try {
            while (cursor.moveToNext()) {
                oldIds.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        for (Integer oldId : oldIds) {
            String[] idArgs = { String.valueOf(oldId) };
            db.delete(table, "ID = ?", idArgs);
            // Constraints go with the same ID, so no install conditions stay behind for a replaced
            // row.
            db.delete(constraintTable, "UpgradeID = ?", idArgs);
        }

        ContentValues values = upgradeInfo.getContentValues();
        // Integer.MIN_VALUE is treated as "no ID", so the ID checks are skipped.
        if (upgradeInfo.getId() != Integer.MIN_VALUE) {
            String[] idArgs = { String.valueOf(upgradeInfo.getId()) };
            // Same-key rows are already gone, so a row still holding this ID belongs to another
            // key. For example, if the entity has ID 7 for key A while row 7 holds key B, dropping
            // ID stores the entity as a new row and row 7 stays. Otherwise the ID is free, and any
            // constraint rows still carrying it are deleted so they do not attach to the new row.
            if (countRows(db, table, "ID = ?", idArgs) > 0) {
                // 该ID属于其他Key的行, 作为新行插入
                values.remove("ID");
            } else {
                // 清除残留的安装条件
                db.delete(constraintTable, "UpgradeID = ?", idArgs);
            }
        }

        long rowId;
        try {
            // On failure the method logs and returns, so no constraints are written for this
            // entity.
            rowId = db.replaceOrThrow(table, null, values);
        } catch (SQLException e) {
            Logcat.e(TAG, "Failed to save upgrade info of business " + upgradeInfo.getBusinessType()
                    + " to " + table, e);
            return;
        }
        // The row ID is written back to the entity, narrowed to int, so callers see the stored ID.
        upgradeInfo.setId((int) rowId);

        List<UpgradeConstraint> constraints = upgradeInfo.getConstraints();
        if (constraints == null) {
            return;
        }
        for (UpgradeConstraint constraint : constraints) {
            if (constraint == null) {
                continue;
            }
            // Each constraint, in the entity's own list too, is pointed at the new row ID before
            // insertion.
            constraint.setUpgradeId((int) rowId);
            ContentValues cv = new ContentValues();
            cv.put("UpgradeID", constraint.getUpgradeId());
            cv.put("ParentID", constraint.getParentId());
            cv.put("ParentMaxVersion", constraint.getParentMaxVersion());
            cv.put("ParentMinVersion", constraint.getParentMinVersion());
            cv.put("ChildID", constraint.getChildId());
            cv.put("ChildMaxVersion", constraint.getChildMaxVersion());
            cv.put("ChildMinVersion", constraint.getChildMinVersion());
            // A failed constraint insert is logged and skipped; the other constraints and the
            // upgrade row still commit.
            try {
                db.insertOrThrow(constraintTable, null, cv);
            } catch (SQLException e) {
                Logcat.e(TAG, "Failed to save upgrade constraint to " + constraintTable, e);
            }
        }
    }

    private static List<UpgradeConstraint> readConstraints(SQLiteDatabase db, String constraintTable, int upgradeId) {
        List<UpgradeConstraint> constraints = new ArrayList<UpgradeConstraint>();
        Cursor cursor = db.rawQuery("SELECT " + NethospitalConsts.UPDATE_CONSTRAINT_INFO_INDEXES + " FROM "
                + constraintTable + " WHERE UpgradeID = ?", new String[] { String.valueOf(upgradeId) });
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position, so UPDATE_CONSTRAINT_INFO_INDEXES must list them
                // in exactly this order: UpgradeID, ParentID, ParentMaxVersion, ParentMinVersion,
                // ChildID, ChildMaxVersion, ChildMinVersion.
                int index = 0;
                UpgradeConstraint constraint = new UpgradeConstraint();
                constraint.setUpgradeId(cursor.getInt(index++));
                constraint.setParentId(cursor.getInt(index++));
                constraint.setParentMaxVersion(cursor.getString(index++));
                constraint.setParentMinVersion(cursor.getString(index++));
                constraint.setChildId(cursor.getInt(index++));
                constraint.setChildMaxVersion(cursor.getString(index++));
                constraint.setChildMinVersion(cursor.getString(index++));
                constraints.add(constraint);
            }
        } finally {
            cursor.close();
        }
        return constraints;
    }

    private static int countRows(SQLiteDatabase db, String table, String where, String[] args) {
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + table + " WHERE " + where, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 升级信息表对应的安装条件表: mb_update → mb_update_constraint, mb_update_latest → mb_update_constraint_latest
     */
    private static String getConstraintTable(String table) {
        // Any other table name throws IllegalArgumentException before any database work.
        if (NethospitalConsts.TABLE_UPDATE_LATEST_INFO.equals(table)) {
            return NethospitalConsts.TABLE_UPDATE_CONSTRAINT_LATEST_INFO;
        }
        if (NethospitalConsts.TABLE_UPDATE_INFO.equals(table)) {
            return NethospitalConsts.TABLE_UPDATE_CONSTRAINT_INFO;
        }
        throw new IllegalArgumentException("not an upgrade table: " + table);
    }

    private static String[] splitVersion(String version) {
        // Null or blank input gives zero parts, which compareVersion pads with empty strings worth
        // 0. Surrounding spaces are trimmed.
        if (version == null || version.trim().length() == 0) {
            return new String[0];
        }
        // split drops trailing empty strings, so "1.2." has two parts. An inner empty part, as in
        // "1..2", counts as 0.
        return version.trim().split("\\.");
    }

    /**
     * 取版本段中的第一串数字(如"5beta3"取"5")并去掉前导0
     */
    private static String versionNumber(String part) {
        StringBuilder digits = new StringBuilder();
        boolean inDigits = false;
        // For example, "05rc12" skips the leading 0, keeps 5, stops at 'r' and yields "5". "rc" or
        // "000" yields "", which compares as zero.
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (c >= '0' && c <= '9') {
                inDigits = true;
                // Dropping leading zeros reduces numeric order to length first, then text order.
                if (digits.length() == 0 && c == '0') {
                    continue;
                }
                digits.append(c);
            } else if (inDigits) {
                break;
            }
        }
        return digits.toString();
    }

    /**
     * 比较两个去掉前导0的数字串(任意长度)
     */
    private static int compareNumber(String n1, String n2) {
        // With no leading zeros, a longer digit string is the larger number, so any length
        // compares without overflow. Equal lengths compare by character: "10" beats "9" by length,
        // and "12" is below "19" by text.
        if (n1.length() != n2.length()) {
            return n1.length() < n2.length() ? -1 : 1;
        }
        int cmp = n1.compareTo(n2);
        return cmp < 0 ? -1 : (cmp > 0 ? 1 : 0);
    }
}
