/*
 * Downloads one file from a URL through HttpDownloadHelper and keeps retrying after failures. The
 * constructor builds the helper once from the URL, file name and folder. downFile runs the
 * transfer. On an exception it resets the start position to 0 and schedules mRunnable on mhandler,
 * which starts a new thread that calls downFile again. A success is reported to the caller's UI
 * handler as an empty message carrying the given message ID.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import android.content.Context;
import android.os.Handler;

import com.calvidor.mhub.nethospital.lib.httpdown.HttpDownload;
import com.calvidor.mhub.nethospital.lib.httpdown.HttpDownloadHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 文件下载管理器
 */
public class DownFileManager {
	private static final String TAG = LogConsts.TAG_PREFIX + "DownFileManager";

	private HttpDownloadHelper downHelper = null;
	private String FileFoldName;
	private String FileName;
	private String DownUrl;
	private Context context;
	private Handler mUIHandler = null;
	private int mMessageID = -1;

	public DownFileManager(Context context, final String FileName, final String FileFoldName, final String Url, Handler UIHandler, int MessageID) {
		this.FileFoldName = FileFoldName;
		this.FileName = FileName;
		this.context = context;
		this.DownUrl = Url;
		// Stays null if the URL is malformed; the exception is only printed and construction
		// carries on.
		URL url1 = null;
		this.mUIHandler = UIHandler;
		this.mMessageID = MessageID;
		try {
			url1 = new URL(DownUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpDownload httpDownload = new HttpDownload(url1);

		try {
			// Stays null if this throws; each later downFile call then fails on the null helper
			// and schedules another retry 10 seconds later.
			downHelper = new HttpDownloadHelper(httpDownload, 0, this.FileName, this.FileFoldName, context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean interrupt = false;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates this object; each
	 * retry it runs starts the download on a thread of its own, off that looper.
	 */
	private Handler mhandler = new Handler();
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			new Thread() {
				@Override
				public void run() {
					downFile();
				}
			}.start();
		}
	};

	/**
	 * 文件下载，失败后10秒重试
	 */
	public void downFile() {
		// A 409,600-byte buffer (1024 × 400), allocated afresh and handed to the helper on each
		// attempt.
		byte[] data = new byte[1024 * 400];
		try {
			// Only a failed attempt sets this flag. Clearing it and removing any queued retry
			// means a direct call made after a failure does not leave a second attempt still
			// scheduled.
			if (interrupt) {
				interrupt = false;
				mhandler.removeCallbacks(mRunnable);
			}
			downHelper.get(data);
			if (mUIHandler != null) {
				mUIHandler.sendEmptyMessage(mMessageID);
			}
			Logcat.i(TAG, "download " + FileName + ".zip file finish");
		} catch (Exception e) {
			e.printStackTrace();
			interrupt = true;
			// downHelper is null when the constructor could not build it.
			if (downHelper != null) {
				downHelper.setfStartPos(0);
			}
			mhandler.postDelayed(mRunnable, 10000);
		}
	}
}
