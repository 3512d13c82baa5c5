/*
 * Abstract application base that records the open activities and the current one, guarding both
 * with a single fair read-write lock. A thread that has no handler of its own sends its uncaught
 * exception through an overridable logging hook and then to exit. Exit runs onBeforeExit, finishes
 * every recorded activity and kills the process. Subclasses must supply getSystemName and may hook
 * onBeforeCreate and onBeforeExit. The lock fields stay null until onCreate runs, so no tracking
 * method may be called before then.
 */
package com.calvidor.mhub.nethospital.lib.ui;

import android.app.Activity;
import android.app.Application;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class NetHospitalBaseApplication extends Application {
  
    private final String TAG = LogConsts.TAG_PREFIX + "NetHospitalBaseApplication";
    private Activity mCurrentActivity = null;
    private Set<Activity> mActivitySet = new HashSet<Activity>();
    private Lock mRLock;
    private Lock mWLock;

    /**
     * 处理未被捕获的异常
     * <p>
     * 如果子类需要自定义处理过程，可覆盖该方法。
     *
     * @param t 异常线程
     * @param e 被捕获的异常
     */
    protected void uncaughtException(Thread t, Throwable e) {
        Logcat.e(TAG, "Thread name is : " + t.getName(), e);
    }

    protected <T> void onBeforeExit(T obj) {
    }

    /**
     * 退出所有的活动页面
     */
    public void finishAllActivities() {
        mWLock.lock();
        try {
            // Iterates over a copy because removeActivity changes the set during the loop. Its
            // nested write-lock call succeeds because the write lock is reentrant for the thread
            // already holding it.
            List<Activity> list = new ArrayList<Activity>(this.mActivitySet);
            for (Activity activity : list) {
                removeActivity(activity);
                activity.finish();
            }
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 退出非当前活动页面的其他页面
     */
    public void finishAllNonCurrentActivities() {
        mWLock.lock();
        try {
            List<Activity> list = new ArrayList<Activity>(this.mActivitySet);
            // If the current activity is null or was never added, this removal does nothing and
            // every recorded activity is finished.
            list.remove(mCurrentActivity);
            for (Activity activity : list) {
                removeActivity(activity);
                activity.finish();
            }
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 在调用 {@link #onCreate()} 之前调用，子类可覆盖该方法
     */
    protected void onBeforeCreate() {
    }

    @Override
    public void onCreate() {
        onBeforeCreate();
        super.onCreate();

        // 初始化锁
        ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
        mRLock = rwLock.readLock();
        mWLock = rwLock.writeLock();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    NetHospitalBaseApplication.this.uncaughtException(t, e);
                } catch (Exception ex) {
                    Logcat.e(TAG, "Failed to execute 'uncaughtException'.", ex);
                }
                exit(null);
            }
        });
    }

    /**
     * 获取当前活动的页面
     * @return 当前活动的页面
     */
    public Activity getCurrentActivity() {
        // The read lock lets several threads read the current activity at once while blocking any
        // writer.
        mRLock.lock();
        try {
            return mCurrentActivity;
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 设置当前活动的页面
     * @param activity 设置为当前页面的活动页面
     */
    public void setCurrentActivity(Activity activity) {
        mWLock.lock();
        try {
            mCurrentActivity = activity;
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 标识一个活动页面
     * @param activity 待标识的活动页面
     */
    public void addActivity(Activity activity) {
        if (activity != null) {
            mWLock.lock();
            try {
                mActivitySet.add(activity);
            } finally {
                mWLock.unlock();
            }
        }
    }

    /**
     * 移除一个标识的活动页面
     * @param activity 待移除的活动页面
     * @return 移除成功返回true,反之false
     */
    public boolean removeActivity(Activity activity) {
        if (activity == null) {
            return false;
        } else {
            mWLock.lock();
            try {
                // Returns false if the activity was never added or has already been removed, for
                // example by a finish loop.
                return mActivitySet.remove(activity);
            } finally {
                mWLock.unlock();
            }
        }
    }

    /**
     * 退出应用
     * @param obj 参数
     */
    public final <T> void exit(T obj) {
        this.onBeforeExit(obj);
        try {
            // Finishing failures are caught so that killProcess is still reached.
            finishAllActivities();
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to finish all activitys.", e);
        }
        // Ends this app's own process; nothing after this line runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取子系统名称
     * @return 返回系统名称
     */
    public abstract String getSystemName();
}
