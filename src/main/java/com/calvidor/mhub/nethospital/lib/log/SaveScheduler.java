/*
 * Appends the lines cached by Logger to files/log/<package>.log as UTF-8, one entry per line.
 * instance() builds the single shared object. start() launches a daemon timer that calls save()
 * every 30 seconds, beginning 30 seconds after the call. stop() cancels the timer and runs one
 * more save to flush what is cached at that moment.
 */
package com.calvidor.mhub.nethospital.lib.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import android.content.Context;

/**
 * 定时把Logger缓存的日志追加到 files/log/&lt;包名&gt;.log; 每个进程一个实例.
 */
public class SaveScheduler {
    private static final String TAG = LogConsts.TAG_PREFIX + "SaveScheduler";
    private static final long SAVE_PERIOD = 30 * 1000;
    private static SaveScheduler sInstance;

    private final File mLogFile;
    private Timer mTimer;

    private SaveScheduler(Context context, String packageName) {
        mLogFile = new File(new File(context.getFilesDir(), "log"), packageName + ".log");
    }

    public static synchronized SaveScheduler instance(Context context, String packageName) {
        if (sInstance == null) {
            // The application context is kept when there is one, so the singleton does not hold an
            // Activity. The first caller's package name fixes the file for every later call.
            sInstance = new SaveScheduler(context.getApplicationContext() == null ? context
                    : context.getApplicationContext(), packageName);
        }
        return sInstance;
    }

    public synchronized void start() {
        // A second start() is ignored, so only one timer runs.
        if (mTimer != null) {
            return;
        }
        mTimer = new Timer("SaveScheduler", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                save();
            }
        }, SAVE_PERIOD, SAVE_PERIOD);
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Saves even when no timer was running, flushing lines cached since the last tick.
        save();
    }

    /** 把缓存的日志追加写入日志文件. */
    void save() {
        List<String> lines = Logger.takeLines();
        // An empty batch returns before any file is opened, so no empty log file is created.
        if (lines.isEmpty()) {
            return;
        }
        Writer writer = null;
        try {
            // Creates files/log on first use; append mode keeps earlier lines.
            mLogFile.getParentFile().mkdirs();
            writer = new OutputStreamWriter(new FileOutputStream(mLogFile, true), "UTF-8");
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            Logcat.e(TAG, "save log failed", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
