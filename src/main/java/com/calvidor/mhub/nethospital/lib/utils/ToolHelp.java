/*
 * Holds one shared set of session values: phone number, hospital, member and server info, source
 * ids, doctor id and department id. It also downloads the current hospital's configuration
 * archives. DownZipFile takes a snapshot of the hospital set through setHospitalInfo and picks a
 * thread to work on. It then fetches, unpacks and deletes each of up to three zips in turn, and
 * finally sends one message to the caller's handler. The plain fields are read and written without
 * locking; only the activity list is guarded.
 */
package com.calvidor.mhub.nethospital.lib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.httpdown.HttpDownload;
import com.calvidor.mhub.nethospital.lib.httpdown.HttpDownloadHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

/**
 * 进程内的会话信息(单例): 登录的手机号码、绑定的医院、会员信息、推送服务器和咨询来源.
 */
public class ToolHelp {
	private static final String TAG = LogConsts.TAG_PREFIX + "ToolHelp";
	/**
	 * Built when the class loads, so getInstance never returns null and every caller sees the same
	 * fields.
	 */
	private static final ToolHelp instance = new ToolHelp();

	private String phoneNum;
	private HospitalInfo hospitalInfo;
	private UserInfo userInfo;
	private ServerInfo serverInfo;
	/**
	 * The four int ids stay 0 until a setter stores a value, so a 0 read back cannot be told apart
	 * from one that was never set.
	 */
	private int srcTypeId;
	private int srcDataPkId;
	private int doctorId;
	private int departmentId;
	/**
	 * Guarded by its own monitor in openArrayActivity; each activity instance is stored at most
	 * once, judged by contains.
	 */
	private final List<Activity> arrayActivity = new ArrayList<Activity>();

	private ToolHelp() {
	}

	public static ToolHelp getInstance() {
		return instance;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public HospitalInfo getHospitalInfo() {
		return hospitalInfo;
	}

	public void setHospitalInfo(HospitalInfo hospitalInfo) {
		this.hospitalInfo = hospitalInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public int getSrcTypeId() {
		return srcTypeId;
	}

	public void setSrcTypeId(int srcTypeId) {
		this.srcTypeId = srcTypeId;
	}

	public int getSrcDataPkId() {
		return srcDataPkId;
	}

	public void setSrcDataPkId(int srcDataPkId) {
		this.srcDataPkId = srcDataPkId;
	}

	public int getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(int doctorId) {
		this.doctorId = doctorId;
	}

	public int getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(int departmentId) {
		this.departmentId = departmentId;
	}

	/**
	 * 将未关闭的Activity统一管理
	 */
	public void openArrayActivity(Activity activity) {
		// Locking the list itself lets activities register from any thread, and the contains check
		// means registering the same activity twice leaves one entry.
		synchronized (arrayActivity) {
			if (!arrayActivity.contains(activity)) {
				arrayActivity.add(activity);
			}
		}
	}

	/**
	 * 下载当前医院的配置文件(健康、找医生、消息类型三个zip包)并解压到 AppSettings 目录,
	 * 完成后向handler发送what消息. 在主线程调用时另起线程下载, 在后台线程调用时阻塞到完成.
	 */
	public void DownZipFile(final Context context, final int what, final Handler handler) {
		// The field is read once so a later setHospitalInfo from another thread cannot change
		// which hospital a running download uses; with no hospital nothing is fetched and the
		// handler gets no message.
		final HospitalInfo hospital = hospitalInfo;
		if (hospital == null) {
			Logcat.w(TAG, "DownZipFile: no hospital");
			return;
		}
		// On the main looper the network work moves to a new thread so the UI is not blocked; on
		// any other thread it runs inline and returns only after every entry has been handled.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread("DownZipFile") {
				@Override
				public void run() {
					downZipFiles(context, hospital, what, handler);
				}
			}.start();
		} else {
			downZipFiles(context, hospital, what, handler);
		}
	}

	private void downZipFiles(Context context, HospitalInfo hospital, int what, Handler handler) {
		// Each row pairs a download URL with the base name used for the zip on disk; rows are
		// handled in this order.
		String[][] files = {
				{hospital.getHealthFunUrl(), NethospitalConsts.HEALTH_FILENAME},
				{hospital.getJyFunUrl(), NethospitalConsts.SEEKDOCTOR_FILENAME},
				{hospital.getMessageTypeUrl(), NethospitalConsts.MSGTYPE_FILENAME}};
		String folder = NethospitalConsts.IDENTITY_FILEFOLDNAME;
		for (String[] file : files) {
			// A hospital with no URL for an entry just skips that entry; the others still
			// download.
			if (Util.isNullOrEmpty(file[0])) {
				continue;
			}
			String zipName = file[1] + ".zip";
			try {
				// Downloads with a 64 KB buffer; the zip is then read from the path
				// getParseXmlPath gives for the same folder and name, unpacked beside itself, and
				// deleted.
				HttpDownloadHelper helper = new HttpDownloadHelper(new HttpDownload(new URL(file[0])), 0, zipName, folder, context);
				helper.get(new byte[1024 * 64]);
				File zip = new File(NethospitalUtil.getParseXmlPath(context, folder, zipName));
				unZip(zip, zip.getParentFile());
				zip.delete();
			} catch (Exception e) {
				Logcat.e(TAG, "download " + file[0] + " failed", e);
			}
		}
		// A null handler is allowed when the caller only wants the files on disk.
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * Writes each file entry into dir under only the last part of its name, so nested paths are
	 * flattened and entries sharing a name overwrite each other in archive order; directory
	 * entries are skipped.
	 */
	private static void unZip(File zip, File dir) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			List<? extends ZipEntry> entries = java.util.Collections.list(zipFile.entries());
			byte[] buffer = new byte[8192];
			for (ZipEntry entry : entries) {
				if (entry.isDirectory()) {
					continue;
				}
				File out = new File(dir, new File(entry.getName()).getName());
				InputStream in = zipFile.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					int len;
					while ((len = in.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
				} finally {
					// Closing in finally releases both streams for each entry even when a read or
					// write throws; the outer finally closes the archive the same way.
					os.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
