/*
 * Writes each info message to logcat and keeps a timestamped copy in a shared list. takeLines
 * hands the whole batch to the file writer in this package and empties the list; both the add and
 * the take hold the list's lock.
 */
package com.calvidor.mhub.nethospital.lib.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 需要保存到文件的日志: 输出到logcat, 同时缓存起来, 由SaveScheduler定时写入日志文件.
 */
public class Logger {
    private static final int MAX_CACHE_LINES = 2000;
    private static final List<String> sCache = new ArrayList<String>();

    public static void i(String tag, String msg) {
        Logcat.i(tag, msg);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " I/" + tag + ": " + msg;
        synchronized (sCache) {
            // At 2000 lines the oldest line is removed first, so a 2001st line evicts line one and
            // the cache stays bounded.
            if (sCache.size() >= MAX_CACHE_LINES) {
                sCache.remove(0);
            }
            sCache.add(line);
        }
    }

    /** 取出并清空缓存的日志行. */
    static List<String> takeLines() {
        synchronized (sCache) {
            List<String> lines = new ArrayList<String>(sCache);
            sCache.clear();
            return lines;
        }
    }
}
