/*
 * Application object that names the app and, at startup, starts a log-saving scheduler and
 * registers the database creator and updater; it stops the scheduler before exit. On an uncaught
 * exception it shows a centred toast from a temporary looper thread, waits a fixed time, then
 * returns.
 */
package com.calvidor.mhub.nethospital;

import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBCreator;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalUpdater7;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.log.SaveScheduler;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;

/**
 * 网络医院的应用程序对象.
 */
public class NetHospitalMainApplication extends NetHospitalBaseApplication {
	
	private static final String TAG = LogConsts.TAG_PREFIX + "NetHospitalMainApplication";
	private Looper mLooper;
	private static final int WAIT_TIME_BEFORE_QUIT = 3000;
	private String mSystemName = null;
	
	@Override
	public String getSystemName() {
		// The name is resolved once from app_name and cached in mSystemName.
		if (mSystemName == null) {
			mSystemName = this.getString(R.string.app_name);
		}
		return mSystemName;
	}

	@Override
	protected void onBeforeCreate() {
		Logger.i(TAG, "onBeforeCreate()");
		super.onBeforeCreate();
	} 
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i(TAG, "onCreate()");
		SaveScheduler.instance(this, getPackageName()).start();
		
		NetHospitalDBHelper.setNetHospitalDBHelper(new NetHospitalDBCreator(), new NetHospitalUpdater7(this.getApplicationContext()));
	}

	@Override
	protected void uncaughtException(Thread thread, Throwable ex) {
		super.uncaughtException(thread, ex);
		showUncaughtMessage();
	}

	private void showUncaughtMessage() {
		new Thread() {
		    @Override
		    public void run() {
		        // A background thread needs its own prepared Looper before it can show a Toast;
		        // mLooper stores that looper so the caller can quit the loop.
		        Looper.prepare();
		        mLooper = Looper.myLooper();
		        String text = getResources().getString(R.string.nethospiatl_exception_tips);
		        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
		        Looper.loop();
		    }
		}.start();
		
		try {
			// The crashing thread waits 3000 ms so the toast can appear. If the toast thread has
			// not stored its looper by then, nothing is quit.
			Thread.sleep(WAIT_TIME_BEFORE_QUIT);
		} catch (InterruptedException e) {
		}
		
		if (mLooper != null) {
            mLooper.quit();
            mLooper = null;
        }
	}

    @Override
    public <T> void onBeforeExit(T arg) {
        Logger.i(TAG, "onBeforeExit(T ARG)");
        // Stops the same package-keyed SaveScheduler instance that onCreate started.
        SaveScheduler.instance(this, getPackageName()).stop();
    }

}
