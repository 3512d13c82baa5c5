/*
 * Splash screen that makes two network requests in sequence and then routes the user. onCreate may
 * point the web address at a test server; sendData then starts a WebManager and asks for update
 * information. LoadPlatFormCallBack receives the replies and posts the results to mhandler on the
 * main thread. A successful update reply triggers the hospital list request. A successful hospital
 * reply replaces the stored hospitals, then opens NetHospitalMainActivity when a saved user exists
 * and PhoneNumberActivity otherwise. Any failure shows a dialog whose only button exits the app.
 */
package com.calvidor.mhub.nethospital;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.calvidor.mhub.nethospital.account.PhoneNumberActivity;
import com.calvidor.mhub.nethospital.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.lib.web.WebCommunication;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载页面：获取升级信息和医院列表，有登录用户则跳转到主界面，否则跳转到手机号码登录
 */
public class LoadActivity extends Activity {
	protected static final String TAG = LogConsts.TAG_PREFIX + "LoadActivity";

	/**
	 * These "what" codes are posted by LoadPlatFormCallBack and dispatched by the switch in
	 * mhandler.
	 */
	private static final int CHECKVERSION_SUCCESS = 0;
	private static final int CHECKVERSION_FAIL = 1;
	private static final int GETHOSPITALID_SUCCESS = 2;
	private static final int GETHOSPITALID_FAIL = 3;
	private static final int SEND_FAIL = 4;
	private static final int GETUPDATEAPKINFO_SUCCESS = 5;
	private static final int GETUPDATEAPKINFO_FAIL = 6;
	private LoadPlatFormCallBack callback = null;
	private WebManager manager = null;
	private Intent intentService = null;
	private SharedPreferences LoadSetting = null;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and can
	 * start activities and show dialogs.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GETHOSPITALID_SUCCESS:
				// 将HospitalInfo插入数据库
				byte[] recvData = (byte[]) msg.obj;
				List<HospitalInfo> listhospital = NethospitalUtil.parseJsonHospital(recvData);
				HospitalInfoManager hospitalmanager = new HospitalInfoManager(LoadActivity.this);
				// Existing hospital rows are deleted before saving, so the table holds only the
				// latest list; an empty reply list leaves the table empty.
				hospitalmanager.deleteHospitalInfo();
				for (int i = 0; i < listhospital.size(); i++) {
					hospitalmanager.saveHospitalInfo(listhospital.get(i));

				}
					List<UserInfo> listUserInfo = new ArrayList<UserInfo>();
					UserInfoManager userManager = new UserInfoManager(
							LoadActivity.this);
					// Only the first returned user is used; if the list is empty, phone-number
					// login starts instead.
					listUserInfo = userManager.getUserInfo(null, 2);
					if (listUserInfo.size() == 0) {
						Intent intent = new Intent(LoadActivity.this,
								PhoneNumberActivity.class);
						LoadActivity.this.startActivity(intent);
						LoadActivity.this.finish();
					} else {
						UserInfo userInfo = listUserInfo.get(0);
						// 将手机号码保存到ToolHelp工具类中
						ToolHelp toolhelp = ToolHelp.getInstance();
						// The account is stored in the ToolHelp singleton before the main activity
						// starts, so later screens can read it from there.
						toolhelp.setPhoneNum(userInfo.getStrXYSAccount());
						Intent intent = new Intent(LoadActivity.this,
								NetHospitalMainActivity.class);
						LoadActivity.this.startActivity(intent);
						LoadActivity.this.finish();
					}
				break;
			case GETHOSPITALID_FAIL:
				Logcat.i(TAG, "获取医院列表信息失败");
				showExitAlert();
				break;
			case SEND_FAIL:
				showExitAlert();
				break;
			// The second request goes out only after the update information succeeds, which chains
			// both calls on the same manager.
			case GETUPDATEAPKINFO_SUCCESS:
				// 请求医院列表信息
				manager.send(-1, 0, NethospitalConsts.FUNCODE_HOSPITALID, 0, null);
				break;
			case GETUPDATEAPKINFO_FAIL:
				Logcat.i(TAG, "获取升级服务信息失败");
				showExitAlert();
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		// The static context for WebCommunication is assigned before sendData creates the
		// WebManager.
		WebCommunication.sctx = LoadActivity.this;
		setContentView(R.layout.pf_loading);

		LoadSetting = getSharedPreferences("LoadSetting", Context.MODE_PRIVATE);
		String stateFlag = NetHospitalDBHelper.readConfig(this,
				"AddShortcut");
		// GuideMainActivity writes this same entry, so a shortcut it already added is not added
		// again here.
		if (Util.isNullOrEmpty(stateFlag)) {
			addShortcut();
		}

		boolean bTestMode = LoadSetting.getBoolean(
				"testMode", false);
		// Both branches call sendData. Test mode only replaces NethospitalConsts.WEB_ADDRESS
		// first, which happens before the first request is sent.
		if (bTestMode) {
			NethospitalConsts.WEB_ADDRESS = "http://203.0.113.10:8082";
			Logger.i(TAG, "\t测式环境:" + NethospitalConsts.WEB_ADDRESS);
			sendData();
		} else {
			Logger.i(TAG, "\t正式环境:" + NethospitalConsts.WEB_ADDRESS);
			sendData();
		}

	}

	/**
	 * 创建并开启异步通讯线程
	 */
	private void sendData() {
		// The callback is created first because WebManager receives it in its constructor and
		// reports sends and receives through it.
		callback = new LoadPlatFormCallBack();

		// 创建异步通讯线程
		manager = new WebManager(false, callback);
		// The manager is started and then sent the update request, the first message, which
		// carries the data built by jsonUpdateAPKInfo.
		manager.start();
		byte[] data = null;

		// 获取升级信息
		data = NethospitalUtil.jsonUpdateAPKInfo(this);
		manager.send(-1, 0, NethospitalConsts.FUNCODE_GETUPDATEINFO, 0,
				data);
	}

	protected void addShortcut() {

		// 创建快捷方式的Intent
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建，这里是false
		shortcutIntent.putExtra("duplicate", false);
		// 需要现实的名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.NetHospotal));

		// 点击快捷图片，运行的程序主入口
		Intent intent2 = new Intent(Intent.ACTION_MAIN);
		intent2.addCategory(Intent.CATEGORY_LAUNCHER);
		// This shortcut launches LoadActivity itself, named through this.getClass(), and uses the
		// pub_icon drawable.
		intent2.setComponent(new ComponentName(getApplicationContext()
				.getPackageName(), this.getClass().getName()));
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);

		shortcutIntent.putExtra(
				Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(
						getApplicationContext(), R.drawable.pub_icon));
		sendBroadcast(shortcutIntent);
		NetHospitalDBHelper.writeConfig(this,
				"AddShortcut", "1");
	}

	/**
	 * 显示应用程序退出界面
	 */
	private void showExitAlert() {

		final DialogBox dialog = new DialogBox(LoadActivity.this, 0);
		dialog.setTitle(getResources().getString(R.string.NetHospotal));
		dialog.setMessage(getResources().getString(R.string.load_page_msg_faile));

		// 设置不可取消
		dialog.setCancelable(false);
		// Cancelling is disabled and only the positive button stays visible, so the dialog's only
		// way out finishes the activity, stops the manager and runs the application's exit.
		dialog.getClickedState(new DialogBox.OnStateListener() {

			@Override
			public void OnClick(String clickedButton) {
				LoadActivity.this.finish();
				manager.stop();

				((NetHospitalBaseApplication) getApplication()).exit(null);

			}
		});

		// 将底部两个button设置为隐藏
		dialog.setBtnVisible(2, View.GONE);

		dialog.setBtnVisible(1, View.GONE);

		dialog.getBtnPos().setText(getResources().getString(R.string.pf_quit));
		dialog.show();
	}

	public boolean checkActivity() {
		boolean bRunMainActivity = false;
		ActivityManager mActivityManager = (ActivityManager) this
				.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans at most 40 running tasks and returns true at the first one whose base activity is
		// a class in this package other than LoadActivity.
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(40);
		for (ActivityManager.RunningTaskInfo taskInfo : rti) {
			String info = "";
			info = info + "启动当前任务的activity名称:"
					+ taskInfo.baseActivity.getClassName();
			Logcat.i(TAG, info);
			if (taskInfo.baseActivity.getClassName().startsWith(
					"com.calvidor.mhub.nethospital.")
					&& !taskInfo.baseActivity.getClassName().equals(
							"com.calvidor.mhub.nethospital.LoadActivity")) {
				Logcat.i(TAG, "bRunMainActivity = ture");
				bRunMainActivity = true;
				break;
			}
		}

		return bRunMainActivity;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the network manager and exits the whole application, then still passes the
		// key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			manager.stop();
			((NetHospitalBaseApplication) getApplication()).exit(null);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 实现自己的网络回调接口
	 */
	public class LoadPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {
			// Any error code other than 11111 is reported as SEND_FAIL, which shows the exit
			// dialog.
			if (lErrorCode != 11111L) {
				mhandler.sendEmptyMessage(SEND_FAIL);
			}

		}

		@Override
		public void OnMessage() {

		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			int iSuccess = -1;
			if (funcCode == NethospitalConsts.FUNCODE_HOSPITALID) {
				// The hospital list is the last request, so the manager is stopped before the
				// reply is parsed.
				manager.stop();
				iSuccess = NethospitalUtil
						.parseNetMessageSuccess(recvData);
				if (iSuccess == 0) {
					// Keeps the loading screen up for two seconds before navigating. The wait runs
					// on this network thread, so the main thread stays free meanwhile.
					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = Message.obtain();
					msg.what = GETHOSPITALID_SUCCESS;
					msg.obj = recvData;
					mhandler.sendMessage(msg);
				} else {
					mhandler.sendEmptyMessage(GETHOSPITALID_FAIL);
				}
			} else if (funcCode == NethospitalConsts.FUNCODE_GETUPDATEINFO) {
				// A result of 0 means success. On failure the manager is stopped, because no
				// further request will follow.
				iSuccess = NethospitalUtil
						.parseJsonUpdateApkInfo(recvData, LoadActivity.this);
				if (iSuccess == 0) {
					Message msg = Message.obtain();
					msg.what = GETUPDATEAPKINFO_SUCCESS;
					msg.obj = recvData;
					mhandler.sendMessage(msg);
				} else {
					manager.stop();
					mhandler.sendEmptyMessage(GETUPDATEAPKINFO_FAIL);
				}
			}
		}
	}

}
