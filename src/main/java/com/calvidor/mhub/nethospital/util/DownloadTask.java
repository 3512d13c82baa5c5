/*
 * Downloads one URL to a local file in the background and shows the progress in a custom
 * notification. onPreExecute posts the notification at 0%. doInBackground streams the response
 * body to filePath and publishes a percentage, or -1 or -2 on failure. onProgressUpdate updates or
 * cancels the notification and shows toasts. Tapping the notification opens the file through the
 * intent from Tools.getFileIntent.
 */
package com.calvidor.mhub.nethospital.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import com.calvidor.mhub.nethospital.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 异步下载数据 */
public class DownloadTask extends AsyncTask<String, Integer, Void>
{
	private NotificationManager notificationManager;

	private Notification notification;

	private int downloadSize = 0;

	private int fileSize;

	private Context mContext = null;
	
	private String fileName;
	
	private String filePath;

	/**
	 * Every notify and cancel call uses this one ID, so they all address the same notification.
	 */
	private static final int NOTIFI_ID = 0;

	//下载文件名、本地文件地址
	public DownloadTask(Context mContext,String fileName,String filePath)
	{
		// fileName is only the label shown in the notification. filePath is where the body is
		// written, what is deleted on failure and what the notification opens.
		this.mContext = mContext;
		this.fileName = fileName;
		this.filePath = filePath;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		initNotification();
		// This runs before doInBackground, so the notification shows 0% before any bytes arrive.
		notificationManager.notify(NOTIFI_ID, notification);
	}

	@Override
	protected Void doInBackground(String... params)
	{
		// Without mounted external storage, -1 is published, which onProgressUpdate treats as "no
		// SD card"; a failed download publishes -2.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream os = null;
			try
			{
				// The URL is the first argument passed to execute().
				URL url = new URL(params[0]);
				conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(10 * 1000);
				conn.connect();
				fileSize = conn.getContentLength();//获取返回数据长度, 服务器没有给出时为-1
				is = conn.getInputStream();
				os = new FileOutputStream(Tools.createFile(filePath));
				byte[] buffer = new byte[1024];
				int len;
				// tmp counts reads, not bytes, because a read may return less than the 1024-byte
				// buffer. Progress is published once tmp passes 128, or when the percentage
				// reaches 100.
				int tmp = 0;
				
				while ((len = is.read(buffer)) != -1)
				{
					os.write(buffer, 0, len);
					downloadSize += len;
					// This is the percentage of the reported length; for example, 51200 of 102400
					// bytes gives 50. Without a reported length it stays 0 until the end.
					int downLoadPer = fileSize > 0 ? (int)(downloadSize * 100.0 / fileSize) : 0;
					Log.i("tag", downLoadPer + "%");
					//一次性读取的数据长度在变化，拉长间隔，刷新notification
					if (tmp > 128 || downLoadPer == 100)//此处限制，接收1024*128字节刷新一次
					{
						tmp = 0;
						publishProgress(downLoadPer);
					}
					
					tmp++;
				}
				// With no reported length the loop can only publish 0, so 100 is sent after the
				// body has been read, to fill the bar and show the done toast.
				if (fileSize <= 0)
				{
					publishProgress(100);
				}
			}
			catch (Exception e)
			{
				// A failure (no connection, an error status, a broken read or write): the partial
				// file is removed, and onProgressUpdate tells the user and removes the notification.
				e.printStackTrace();
				new File(filePath).delete();
				publishProgress(-2);
			}
			finally
			{
				try
				{
					// The file stream is closed before the input stream. A failure while closing
					// is only logged, and the connection is released either way.
					if (os != null)
						os.close();
					if (is != null)
						is.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (conn != null)
					conn.disconnect();
			}
		}
		else
		{
			/** 没有sd卡 */
			publishProgress(-1);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		// A negative value: -1 no SD card, -2 the download failed.
		int progress = values[0];
		
		//SD存储存在，报告下载进度
		if (progress >= 0)
		{
			Log.i("tag", "已下载" + progress + "%");
			notification.contentView.setProgressBar(R.id.progressBar, 100, progress, false);
			notification.contentView.setTextViewText(R.id.progressText, "已下载\n" + progress + "%");
			notification.contentView.setTextViewText(R.id.text, fileName);
			notificationManager.notify(NOTIFI_ID, notification);
			// A completed download leaves the notification at 100%, and auto-cancel removes it
			// when it is tapped.
			if (progress == 100)
			{
				Tools.DisplayToast(mContext, "文件已下载到SD卡download中", true);
			}
		}
		else
		{
			notificationManager.cancel(NOTIFI_ID);
			Tools.DisplayToast(mContext, progress == -1 ? "没有SD卡,下载失败" : "文件下载失败", false);
		}
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
	}

	public void initNotification()
	{
		notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		/** Notification参数：图标、提示文字、时间 */
		notification = new Notification(R.drawable.xys_ico1, "文件下载中", System.currentTimeMillis());
		// The progress bar, percentage text and file name in this layout are the views that
		// onProgressUpdate later rewrites.
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_download);
		notification.contentView.setProgressBar(R.id.progressBar, 100, 0, false);
		notification.contentView.setTextViewText(R.id.progressText, "已下载\n" + "0%");
		notification.contentView.setTextViewText(R.id.text, fileName);
		/** 点击通知时打开下载的文件 */
		File file = new File(filePath);
		Intent intent2 = Tools.getFileIntent(file);
		PendingIntent pendingIntent2 = PendingIntent.getActivity(mContext, 0, intent2, 0);
		notification.contentIntent = pendingIntent2;
		//点击Notification响应后，自动从Notification上清除
		notification.flags = Notification.FLAG_AUTO_CANCEL;
	}
}
