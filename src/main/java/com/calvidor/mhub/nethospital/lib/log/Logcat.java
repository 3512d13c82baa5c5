/*
 * Static wrappers over android.util.Log for each level, where every call converts the message with
 * String.valueOf and swallows any Throwable. A call therefore never throws, which keeps it usable
 * inside catch blocks and exception handlers.
 */
package com.calvidor.mhub.nethospital.lib.log;

import android.util.Log;

/**
 * android.util.Log 的封装; 在catch块和未捕获异常处理中调用, 自身不抛出异常.
 */
public class Logcat {

    public static void i(String tag, String msg) {
        try {
            // String.valueOf turns a null message into the text "null".
            Log.i(tag, String.valueOf(msg));
        } catch (Throwable e) {
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        try {
            Log.i(tag, String.valueOf(msg), tr);
        } catch (Throwable e) {
        }
    }

    public static void d(String tag, String msg) {
        try {
            Log.d(tag, String.valueOf(msg));
        } catch (Throwable e) {
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        try {
            Log.d(tag, String.valueOf(msg), tr);
        } catch (Throwable e) {
        }
    }

    public static void w(String tag, String msg) {
        try {
            Log.w(tag, String.valueOf(msg));
        } catch (Throwable e) {
        }
    }

    public static void w(String tag, Throwable tr) {
        try {
            // Logs only the throwable, with no message.
            Log.w(tag, tr);
        } catch (Throwable e) {
        }
    }

    public static void e(String tag, String msg) {
        try {
            Log.e(tag, String.valueOf(msg));
        } catch (Throwable e) {
        }
    }

    /**
     * Used with a throwable from catch blocks, and its output includes the stack trace.
     */
    public static void e(String tag, String msg, Throwable tr) {
        try {
            Log.e(tag, String.valueOf(msg), tr);
        } catch (Throwable e) {
        }
    }
}
