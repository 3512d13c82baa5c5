/*
 * Singleton that checks for, downloads and installs app upgrade packages. Init must run first: it
 * builds the downloader and the checker from configured URLs. onLoading then syncs the local
 * database tables with three concurrent maps: latest packages by ID, latest packages by
 * device/business key, and installed versions by key. It asks the checker for news and posts the
 * result to a Handler. download and stopDownload delegate to the downloader. updateSystem verifies
 * a package's file, MD5, APK form and version before installing; each failed check deletes the
 * file and its records.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.upgrade.checker.Checker;
import com.calvidor.mhub.nethospital.lib.upgrade.downloader.Downloader;
import com.calvidor.mhub.nethospital.lib.utils.MD5Util;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class UpdateManager {

	private static final String TAG = LogConsts.TAG_PREFIX + UpdateManager.class.getSimpleName();

	/**
	 * Built lazily; volatile for the double-checked locking in getInstance.
	 */
	private static volatile UpdateManager mSingleton = null;

	private Context mContext = null;

	private IChecker mChecker = null;
	private IDownloader mDownloader = null;

	/**
	 * Directory for downloaded packages; it stays null without an SD card, which makes
	 * deleteOldFiles a no-op.
	 */
	private String mUpdateDirPath = null;

	// 本地多个升级包的信息
	private ConcurrentMap<Integer, UpgradeEntity> mLatestUpgradeInfoForId = new ConcurrentHashMap<Integer, UpgradeEntity>();
	// 本地多个升级包的信息
	private ConcurrentMap<UpgradeKey, UpgradeEntity> mLatestUpgradeInfoForKey = new ConcurrentHashMap<UpgradeKey, UpgradeEntity>();
	// 本地多个应用的当前版本信息
	private ConcurrentMap<UpgradeKey, UpgradeEntity> mCurrentVersionInfoForKey = new ConcurrentHashMap<UpgradeKey, UpgradeEntity>();

	/**
	 * The what codes of the message onLoading posts; obj carries the phone package entity for
	 * UPDATE_NETHOSPITAL and null otherwise.
	 */
	public static final int UPDATE_NETHOSPITAL = 0x1001;
	public static final int NOT_UPDATE_NETHOSPITAL = 0x1002;
	
	/**
	 * Static, so the values from the latest Init call are shared and read by onLoading and the
	 * version maps.
	 */
	private static int mBusCode;
	private static String mBusName;
	private static String mVersion;
	
	public static UpdateManager getInstance(Context context) {
		if (mSingleton == null) {

			synchronized (UpdateManager.class) {
				if (mSingleton == null) {
					// Keeps the application context rather than the caller's context.
					mSingleton = new UpdateManager(context.getApplicationContext());
				}
			}
		}
		return mSingleton;
	}

	protected UpdateManager(Context context) {
		mContext = context;
	}

	/**
	 * Must run before onLoading, since it creates the downloader and checker the later calls rely
	 * on. Each is left null if its URL is empty, lacks a port or construction throws.
	 */
	public void Init(int businessCode, String businessName, String ver,int SubbizCode){
		mBusCode = businessCode;
		mBusName = businessName;
		mVersion = ver;

		if (Util.checkSDCard()) {
			mUpdateDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
					java.io.File.separator +
					"Nethospital.Update";

			new File(mUpdateDirPath).mkdirs();

			String downloadUrl = NethospitalUtil.getUrl(mContext, NethospitalConsts.SUBBIZ_UPDATE_DOWNLOAD).
					replace("/Services/rpcservice.ashx", "").
					replace("http://", "");

			if (!Util.isNullOrEmpty(downloadUrl)) {
				if (downloadUrl.indexOf(":") > -1) { // 包含端口号
					try {
						mDownloader = new Downloader(mContext, downloadUrl, mUpdateDirPath);
					} catch (Exception e) {
						Logcat.e(TAG, "Failed to create Downloader. downloadUrl:" + downloadUrl, e);
					}
				}
			}
		}

		String checkUrl = NethospitalUtil.getUrl(mContext, NethospitalConsts.SUBBIZ_UPDATE_CHECK).
				replace("/Services/rpcservice.ashx", "").
				replace("http://", "");

		if (!Util.isNullOrEmpty(checkUrl)) {
			if (checkUrl.indexOf(":") > -1) { // 包含端口号
				try {
					// Built after the downloader and given it, which may still be null when no SD
					// card is present.
					mChecker = new Checker(mContext, mBusCode, checkUrl, mDownloader, mBusName, mVersion,SubbizCode);
				} catch (Exception e) {
					Logcat.e(TAG, "Failed to create Checker. checkUrl:" + checkUrl, e);
				}
			}
		}
	}
	
	public void onLoading(Handler handler) {
		// Blocks the calling thread. It syncs local tables and files, asks the checker, then polls
		// every 100 ms until the checker flags fresh data; it returns at once when there is no
		// checker.
		init();
		requestLatestInfo();
		while (mChecker != null) {
			if (((Checker)mChecker).isbLatestInfo()) {
				((Checker)mChecker).setbLatestInfo(false);
				// Fresh data is moved from the latest tables into mb_update, and all maps are
				// rebuilt before the phone entry for mBusCode is looked up.
				loadLatestUpgradeInfo();
				initLatestUpgradeInfo();
				initCurUpgradeInfo();
				if(handler != null) {
					Message msg = Message.obtain();
					UpgradeEntity pfUpgradeInfo = mLatestUpgradeInfoForKey.get(
							new UpgradeKey(NethospitalConsts.DEVICE_PHONE, mBusCode));//注意这里，需要外面自己传递参数进来的
					if(pfUpgradeInfo != null) {
						msg.what = UpdateManager.UPDATE_NETHOSPITAL;
						msg.obj = pfUpgradeInfo;
					} else {
						msg.what = UpdateManager.NOT_UPDATE_NETHOSPITAL;
						msg.obj = null;
					}
					handler.sendMessage(msg);
				}
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public UpgradeEntity getUpgradeInfo(int upgradeId) {
		return mLatestUpgradeInfoForId.get(upgradeId);
	}

	public boolean requestLatestInfo() {
		boolean ret = false;

		if (mChecker == null) {
			return ret;
		}

		// The checker gets a copy of the current versions, so later clears of the map do not touch
		// it; true only means check was called.
		mChecker.check(new HashMap<UpgradeKey, UpgradeEntity>(mCurrentVersionInfoForKey));
		ret = true;

		return ret;
	}

	public boolean download(UpgradeEntity upgradeInfo, Handler handler) {
		if ((upgradeInfo == null) || (mDownloader == null)) {
			return false;
		}

		return mDownloader.download(upgradeInfo, handler);
	}

	public boolean stopDownload() {
		if (mDownloader == null) {
			return false;
		}

		return mDownloader.stop();
	}

	public boolean updateSystem(UpgradeEntity upgradeInfo) {
		boolean ret = false;

		// Each failed check deletes the file and its records so the package is not offered again.
		File upgradeFile = getAndCheckUpgradeFile(upgradeInfo);
		if (upgradeFile == null) {
			Logcat.w(TAG, "failed to check upgrade info.");
			deleteUpgradeInfo(upgradeInfo);
			return ret;
		}

		if (!UpdateUtil.isApk(upgradeFile)) {
			Logcat.w(TAG, "file is not a apk.");
			deleteUpgradeInfo(upgradeInfo);
			return ret;
		}

		PackageInfo pi = UpdateUtil.getApkPackageInfo(mContext, upgradeFile);
		if (pi == null) {
			Logcat.w(TAG, "failed to get package info:" + upgradeFile.getName());
			deleteUpgradeInfo(upgradeInfo);
			return ret;
		}

		Logcat.i(TAG,
				"new package name:" + pi.packageName +
				", new version name:" + pi.versionName +
				", new version code:" + pi.versionCode);

		UpgradeKey key = new UpgradeKey(upgradeInfo.getDeviceType(), upgradeInfo.getBusinessType());
		UpgradeEntity currentInfo = mCurrentVersionInfoForKey.get(key);
		if (currentInfo != null) {
			// Rejects the package only when the installed version is newer; an equal version still
			// goes to install.
			int cmp = UpdateUtil.compareVersion(currentInfo.getVersion(), upgradeInfo.getVersion());
			if (0 < cmp) {
				Logcat.w(TAG, "current version is newer:" + currentInfo.getVersion());
				deleteUpgradeInfo(upgradeInfo);
				return ret;
			}
		}

		Logcat.i(TAG, "current version name:" + (currentInfo != null ? currentInfo.getVersion() : null));

		UpdateUtil.installApp(mContext, upgradeFile);
		ret = true;

		return ret;
	}

	private void init() {
		// Order matters: pending rows are moved first, the maps are rebuilt from them and stale
		// entries pruned. Only then are files deleted that no remaining entry names.
		loadLatestUpgradeInfo();

		initLatestUpgradeInfo();
		initCurUpgradeInfo();
		checkLocalUpgradeInfo();
		deleteOldFiles();
	}
	
	public void refresh() {
		// Rebuilds the maps and prunes them without moving pending rows or deleting files.
		initLatestUpgradeInfo();
		initCurUpgradeInfo();
		checkLocalUpgradeInfo();
	}

	private void loadLatestUpgradeInfo() {
		// 将mb_update_latest中的升级信息保存到mb_update
		UpdateUtil.saveUpgradeInfos(mContext, "mb_update", UpdateUtil.getUpgradeInfoList(mContext, "mb_update_latest"));
		SQLiteHelper dbHelper =  NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// 删除本地控制表数据
			db.delete("mb_update_latest", null, null);
			db.delete("mb_update_constraint_latest", null, null);
		} catch (Exception e) {
			Logcat.e(TAG, "loadLatestUpgradeInfo: failed to clear data in " + 
					"mb_update_latest" + " and " + 
					"mb_update_constraint_latest",
					e);
		} finally {
			dbHelper.close();
		}
	}

	private void initLatestUpgradeInfo() {
		// Both maps are cleared first so entries removed from the database do not survive the
		// reload.
		mLatestUpgradeInfoForId.clear();
		mLatestUpgradeInfoForKey.clear();

		UpdateUtil.initLatestUpgradeInfo(mContext, mLatestUpgradeInfoForId, mLatestUpgradeInfoForKey);
	}

	private void initCurUpgradeInfo() {
		mCurrentVersionInfoForKey.clear();
		UpdateUtil.initCurrentVersionInfo(mContext, mCurrentVersionInfoForKey, mBusCode, mVersion);
	}

	private void checkLocalUpgradeInfo() {
		if ((mCurrentVersionInfoForKey == null) ||
				(mLatestUpgradeInfoForId == null) ||
				(mLatestUpgradeInfoForKey == null)) {
			throw new NullPointerException("upgrade map is null.");
		}

		for (Map.Entry<UpgradeKey, UpgradeEntity> cur : mCurrentVersionInfoForKey.entrySet()) {
			String curVersion = cur.getValue().getVersion();
			UpgradeKey curKey = cur.getKey();

			UpgradeEntity latestInfo = mLatestUpgradeInfoForKey.get(curKey);
			if (latestInfo == null) {
				continue;
			}

			File upgradeFile = new File(latestInfo.getFilePath());
			// Three cases per installed app. A package not newer than the installed version is
			// deleted with its records. A zero count with a file on disk drops the stray file. A
			// positive count with no file resets the in-memory count to 0.
			if (UpdateUtil.compareVersion(latestInfo.getVersion(), curVersion) <= 0) {
				deleteUpgradeInfo(latestInfo);
			} else if (latestInfo.getDownloadedSize() == 0 && upgradeFile.exists()) {
				upgradeFile.delete();
			} else if (latestInfo.getDownloadedSize() > 0 && !upgradeFile.exists()) {
				latestInfo.setDownloadedSize(0L);
			}
		}
	}

	private void deleteOldFiles() {
		if (mUpdateDirPath == null || !Util.checkSDCard()) {
			return;
		}

		File dir = new File(mUpdateDirPath);
		File[] files = dir.listFiles();
		if (files == null || files.length <= 0) {
			return;
		}

		List<String> paths = new ArrayList<String>();
		for (UpgradeEntity upgradeInfo : mLatestUpgradeInfoForId.values()) {
			paths.add(upgradeInfo.getFilePath());
		}

		for (File file : files) {
			// Keeps only files whose absolute path exactly equals a known package path; everything
			// else in the directory is deleted.
			if (!paths.contains(file.getAbsolutePath())) {
				file.delete();
			}
		}
	}

	private File getAndCheckUpgradeFile(UpgradeEntity upgradeInfo) {
		// Returns null for a null entity, an empty path, a missing file or an MD5 that differs
		// ignoring case; otherwise returns the file.
		if (upgradeInfo == null) {
			Logcat.w(TAG, "upgrade info is null or empty.");
			return null;
		}

		File file = null;

		String filePath = upgradeInfo.getFilePath();
		if (Util.isNullOrEmpty(filePath)) {
			Logcat.w(TAG, "file path is null or empty.");
			return null;
		}

		file = new File(filePath);
		if (!file.exists()) {
			Logcat.w(TAG, "file does not exist.");
			return null;
		}

		String fileMD5 = MD5Util.getMD5(file);
		if (!fileMD5.equalsIgnoreCase(upgradeInfo.getMD5())) {
			Logcat.w(TAG, "MD5 is wrong.");
			return null;
		}

		return file;
	}

	private void deleteUpgradeInfo(UpgradeEntity upgradeInfo) {
		if (upgradeInfo == null) {
			return;
		}

		String filePath = upgradeInfo.getFilePath();
		if (!Util.isNullOrEmpty(filePath)) {
			File file = new File(filePath);
			file.delete();
		}

		int upgradeId = upgradeInfo.getId();
		UpgradeKey upgradeKey = new UpgradeKey(upgradeInfo.getDeviceType(), upgradeInfo.getBusinessType());

		// After the file is deleted, removes the entry from both maps, then the rows for its ID
		// from mb_update and mb_update_constraint.
		mLatestUpgradeInfoForId.remove(Integer.valueOf(upgradeId));
		mLatestUpgradeInfoForKey.remove(upgradeKey);

		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			String[] idSelectionArgs = { String.valueOf(upgradeId) };
			db.delete("mb_update", " ID = ? ", idSelectionArgs);
			db.delete("mb_update_constraint", " UpgradeID = ? ", idSelectionArgs);
		} catch (Exception e) {
			Logcat.e(TAG, "", e);
		} finally {
			dbHelper.close();
		}
	}
}
