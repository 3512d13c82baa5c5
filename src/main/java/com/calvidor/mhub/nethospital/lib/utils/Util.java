/*
 * Static helpers: a null-or-empty string test, formatting and parsing of one fixed date pattern, a
 * mounted-storage check, and a per-user first-login flag kept in shared preferences.
 */
package com.calvidor.mhub.nethospital.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * 通用工具方法.
 */
public class Util {
    /** 日期的存储格式, 按字符串排序即按时间排序. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Name of the shared-preferences file for first-login flags; each user id is stored under its
     * decimal string as key.
     */
    private static final String FIRST_LOGIN_PREFERENCES = "UserFirstLogin";

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** 格式化为 yyyy-MM-dd HH:mm:ss, date为null时返回null. */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter on each call because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /** formatDate的逆操作, 无法解析(包括null和"null")时返回null. */
    public static Date parseDate(String str) {
        if (isNullOrEmpty(str)) {
            return null;
        }
        try {
            // Uses the same pattern and locale as formatDate so its output parses back; any text
            // not matching raises ParseException and yields null.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /** 是否有可用的存储卡. */
    public static boolean checkSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 该用户是否第一次登录(未设置过时为true). */
    public static boolean isUserFirstLogin(int userId, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FIRST_LOGIN_PREFERENCES, Context.MODE_PRIVATE);
        // The default of true makes a user id that was never written count as a first login.
        return preferences.getBoolean(String.valueOf(userId), true);
    }

    public static void setUserFirstLogin(int userId, boolean firstLogin, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FIRST_LOGIN_PREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before this returns.
        preferences.edit().putBoolean(String.valueOf(userId), firstLogin).commit();
    }
}
