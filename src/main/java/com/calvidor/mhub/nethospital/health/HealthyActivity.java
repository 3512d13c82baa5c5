/*
 * Shows the health space list, built from a parsed XML settings file, and sends each item tap to a
 * page on the hospital's mobile site. The measurement entry is the exception: it launches an
 * external measurement app, or offers to download and install it when it is missing. getData both
 * builds the adapter rows and refills listHealthSummary, so click positions index the same list
 * the adapter shows, and the DownOver broadcast for the current hospital rebuilds both. The plus
 * button opens MainTopRightDialog for a result whose url is opened in WebviewActivity. Download
 * and install steps arrive as messages on mhandler, fed by UpdateManager from a background thread.
 * onResume and onPause bracket visittime to record how long the page was visible.
 */
package com.calvidor.mhub.nethospital.health;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital.lib.bean.HealthSummary;
import com.calvidor.mhub.nethospital.lib.bean.MySimpleAdapter;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeConsts;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.WebviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

//健康页面
public class HealthyActivity extends Activity{

	private  static  final  String  TAG = LogConsts.TAG_PREFIX + HealthyActivity.class.getSimpleName();
	private    ListView  listhealthy = null;
	private    List<HealthSummary>  listHealthSummary  = null;
	/**
	 * Start of the current visit, set in onResume and read in onPause to record the visited span.
	 */
	private  long  visittime =0L;
	/**
	 * Latest upgrade info delivered by the UPDATE_NETHOSPITAL message and handed to
	 * DownMhubApkProgram.
	 */
	private  UpgradeEntity mHealthUpgradeInfo = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private     HealthyBroadCastReceiver healthyBroadcast = null;// BroadCast
	private  Button  btn_healthy_add  = null;
	/**
	 * Request code used to recognise the result of MainTopRightDialog in onActivityResult.
	 */
	private  static final int ATTENTION = 13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.page_healthy);
		healthyBroadcast = new HealthyBroadCastReceiver();
		// Listens for the DownOver action so the list can be rebuilt after new settings arrive for
		// the current hospital.
		IntentFilter filter = new IntentFilter();
		filter.addAction("NetHospitalMainActivity.IdentityZip.DownOver");
		registerReceiver(healthyBroadcast, filter);
		//获得控件
		listhealthy = findViewById(R.id.list_healthy);
		btn_healthy_add = findViewById(R.id.btn_healthy_add);

		//点击加号事件
		btn_healthy_add.setOnClickListener(new  View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Hospital and user info must both be present, which is the logged-in state;
				// otherwise only a toast is shown.
				if (ToolHelp.getInstance().getHospitalInfo() != null && ToolHelp.getInstance().getUserInfo() != null) {
					Intent intent = new Intent(HealthyActivity.this, MainTopRightDialog.class);
					// An empty Myurl makes the QrCodeBackUrl parameter that the dialog builds
					// after a scan empty as well.
					intent.putExtra("Myurl","");
					
					startActivityForResult(intent, ATTENTION);
				}else{
					Tools.DisplayToast(HealthyActivity.this, "您还没有登陆；请登录获得更多的服务！",false);
				}

			}

		});

		// getData also reloads listHealthSummary, so adapter row positions match the indexes used
		// in the click handler below; the two keys fill the icon and title views in that order.
		MySimpleAdapter  adapter = new MySimpleAdapter(this, getData(), R.layout.page_healthy_listitem, new String[] { "touxiang", "title"},
				new int[] { R.id.healthy_item_touxiang, R.id.healthy_item_title });
		listhealthy.setAdapter(adapter);

		listhealthy.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,int position, long id) {
				// position indexes listHealthSummary directly, which relies on getData having
				// produced exactly one row per summary.
				if(listHealthSummary!=null){
					Intent intent = new Intent(HealthyActivity.this, WebviewActivity.class);
					String url ="";
					if ((ToolHelp.getInstance().getHospitalInfo() != null) && (ToolHelp.getInstance().getUserInfo() != null)) {
						// changeWebUri joins the hospital's mobile site URL with the item's own
						// health URL.
						url = NethospitalUtil.changeWebUri(ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl(), listHealthSummary.get(position).getHealthUrl());
						Logcat.i(TAG, "url = " + url);
						// The entry is matched by its exact title and opens the external
						// measurement app instead of a web page.
						if(listHealthSummary.get(position).getHealthSummaryTitle().equals("我要测量")){

							long visittime = System.currentTimeMillis();
							// Start and end are both taken at tap time, so this records a
							// near-zero span that logs the tap under the measure page path.
							Tools.pageRecordMethod(HealthyActivity.this,visittime,System.currentTimeMillis(),"我要测量","//app/measure");
							HealthyActivity.this.InstallMhub(HealthyActivity.this);
						}else{
							intent.putExtra("url", url); 
							startActivity(intent);
						}

					}else {
						Tools.DisplayToast(HealthyActivity.this, "您还没有登陆；请登录获得更多的服务！",false);
					}
				}
			}

		});
	}

	/**
	 * 扫描返回的数据处理；进入咨询医生页面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == ATTENTION){
			if(resultCode == RESULT_OK){
				// url is the extra set by MainTopRightDialog after a recognised expert QR scan;
				// the page opens only on RESULT_OK.
				String  url = data.getExtras().getString("url");
				Intent intent_web = new Intent(this,WebviewActivity.class);
				intent_web.putExtra("url", url);
				startActivity(intent_web);
			}
		}
	}

	@Override
	protected void onResume() {
		// Marks the visit start; onPause records the span from here to the pause time.
		visittime = System.currentTimeMillis();
		Logger.i(TAG, "onResume()开始时间......"+visittime);
		NethospitalUtil.CheckToolHelpIsNull(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		long currentTime = System.currentTimeMillis();
		// Both branches record the same span from visittime to now; only the log message differs.
		if(Tools.isScreenOn(this)){
			Tools.pageRecordMethod(this, visittime, currentTime,"健康空间","//app/health");
			Logger.i(TAG, "添加到数据库");
		}else{//屏幕是黑屏的时候也直接添加到数据库
			Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
			Tools.pageRecordMethod(this, visittime, currentTime,"健康空间","//app/health");
		}
		super.onPause();
	}



	// 取得listview需要显示的信息
	private ArrayList<HashMap<String, Object>> getData() {
		ArrayList<HashMap<String, Object>> listitem = new ArrayList<HashMap<String, Object>>();
		// The list comes from HealthFunList.xml under AppSettings; a null parse result yields an
		// empty list, so the ListView shows no rows.
		String xmlFilePath = NethospitalUtil.getParseXmlPath(this, "AppSettings", "HealthFunList.xml");
		listHealthSummary = NethospitalUtil.getHealthXmlParse(this,xmlFilePath);
		if (listHealthSummary != null) {

			// One map per summary, in the same order, so row i matches listHealthSummary.get(i).
			for (int i = 0; i < listHealthSummary.size(); i++) {
				HashMap<String, Object> pMap = new HashMap<String, Object>();
				pMap.put("touxiang", listHealthSummary.get(i).getIconame());
				pMap.put("title", listHealthSummary.get(i).getHealthSummaryTitle());
				listitem.add(pMap);
			}
		}
		return listitem;
	}

	//判断手机上是否安装Mhub；有就打开入口页面；没有就弹出“安装Mhub提示框”
	public  void  InstallMhub(Context context){
		getSharedPreferences("MhubSetting", MODE_PRIVATE);
		PackageManager packageManager = context.getPackageManager();
		// Scans every installed application for the companion package name; bInstall later decides
		// between launching it and offering the download.
		List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(0);
		boolean bInstall = false;
		for (ApplicationInfo applicationInfo : applicationInfos) {
			String packageName = applicationInfo.packageName;
			if (packageName.equals("com.calvidor.mhub2")) {
				bInstall = true;
				break;
			}
		}
		// Nothing happens unless a user is logged in and a saved login record exists for the
		// current hospital; the first saved record supplies the account and password.
		if (ToolHelp.getInstance().getUserInfo() !=null ) {
			UserLoadRecordManager  userLoadRecordManager = new UserLoadRecordManager(this);
			List<UserLoadInfo> listUserLoadInfo = userLoadRecordManager.getUserLoadRecordForSave(ToolHelp.getInstance().getHospitalInfo().getHospitalID());
			if(listUserLoadInfo.size()!=0){
				String userinfoName = listUserLoadInfo.get(0).getAccount();
				String password = listUserLoadInfo.get(0).getPassWord();
				String DoctorUrl = ToolHelp.getInstance().getHospitalInfo().getDoctorUrl();

				// The clipboard receives the username, doctor URL, hospital name and ID and the
				// launch target as JSON, whether or not the app is installed.
				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				JSONObject  obj = new JSONObject();
				try {
					obj.put("username", userinfoName); // 密码不放进系统剪贴板(其他应用都能读到); 已安装的插件由Intent得到它
					obj.put("DoctorUrl", DoctorUrl);
					obj.put("falg", true);
					obj.put("startActivityName", "measure");
					obj.put("DoctorUrlName", ToolHelp.getInstance().getHospitalInfo().getHospitalName());
					obj.put("DoctorUrlID", ToolHelp.getInstance().getHospitalInfo().getHospitalID());
				} catch (Exception e) {
					e.printStackTrace();
				}			
				cmb.setText(obj.toString());

				if (bInstall) {
					String activityName = "com.calvidor.mhub2.LoadingActivity";
					Intent mIntent = new Intent();

					// The app is launched only when account, password and doctor URL are all
					// non-null and non-empty; otherwise nothing is started.
					if(userinfoName != null && password != null && DoctorUrl != null && !userinfoName.equals("") && !password.equals("") && !DoctorUrl.equals("")){

						mIntent.putExtra("username",userinfoName); 
						mIntent.putExtra("password",password);
						mIntent.putExtra("DoctorUrl", DoctorUrl);
						mIntent.putExtra("falg", true);
						mIntent.putExtra("startActivityName", "measure");
						mIntent.putExtra("DoctorUrlName", ToolHelp.getInstance().getHospitalInfo().getHospitalName());
						mIntent.putExtra("DoctorUrlID", ToolHelp.getInstance().getHospitalInfo().getHospitalID());
						ComponentName comp;
						comp = new ComponentName("com.calvidor.mhub2", activityName);
						mIntent.setComponent(comp);
						// Tries the LoadingActivity class at the package root first, then the one
						// under ui.main; if both fail, the failure is only logged.
						try {
							startActivity(mIntent);
						} catch (Exception e) {
							Logcat.e(TAG, "can't start Activity:" + activityName);
							comp = new ComponentName("com.calvidor.mhub2", "com.calvidor.mhub.ui.main.LoadingActivity");
							mIntent.setComponent(comp);
							try{
								startActivity(mIntent);
							}catch(Exception ee){
								Logcat.e(TAG, "can't start Activity:" + "com.calvidor.mhub.ui.main.LoadingActivity");
							}
						}
					}
				}else{//安装Mhub
					// The download needs an SD card; without one only a toast is shown.
					if(Util.checkSDCard()){
						showInstallMhubDiag(this);
					}else{
						Tools.DisplayToast(this, "需要SD卡才能下载安装",false);
					}
				}
			}
		}
	}

	/**
	 * 个人测量弹出框
	 * */
	private  void showInstallMhubDiag(Context context) {
		// Confirming posts DOWN_MHUBAPK to mhandler, which starts the upgrade query; any other
		// button just closes the dialog.
		final  DialogBox dialog = new DialogBox(this, 0);
		dialog.setTitle(getResources().getString(R.string.prompt));
		dialog.setMessage(getResources().getString(R.string.prompt_installmhub));
		dialog.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String clickedButton) {
				if (clickedButton.equals("PositiveButton")) {
					dialog.Close();
					Message msg = Message.obtain();
					msg.what = DOWN_MHUBAPK;
					msg.obj = context;
					mhandler.sendMessage(msg);
				} else {
					dialog.Close();
				}

			}
		});
		dialog.setBtnVisible(2, View.GONE);
		dialog.show();
	}

	/**
	 * Entity of the package being downloaded, replaced on each progress and end message.
	 */
	private UpgradeEntity  mHealthUpgradeEntity = null;
	private static final int DOWN_MHUBAPK = 1;
	/**
	 * Created without a Looper, so it runs on the thread that built the activity and can show
	 * toasts and dialogs; UpdateManager's worker thread reports back through it.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//请求Mhub升级信息
			case DOWN_MHUBAPK:
			{
				// A blank project code stops the flow with a toast before any download work
				// starts.
				if(ToolHelp.getInstance().getHospitalInfo().getProjectCode().equals("")){
					Toast.makeText(HealthyActivity.this, "没有配置对应站点的项目名称", Toast.LENGTH_LONG).show();
					break;
				}
				// Init must run before onLoading, which is given mhandler so that its results come
				// back as the messages handled below.
				UpdateManager.getInstance(HealthyActivity.this).Init(NethospitalConsts.MHUB_BIZCODE, "远程健康监护平台", "1.0.0.1", NethospitalConsts.SUBBIZ_PROJECTCODE);
				new Thread() {
					public void run() {
						UpdateManager.getInstance(HealthyActivity.this).onLoading(mhandler);
					}
				}.start();

			} break;
			//升级信息返回
			case UpgradeConsts.MSG_REFRESH_DOWNLOAD_PACKAGE_PERCENT:
			{
				if(mHealthUpgradeEntity != null){
					mHealthUpgradeEntity  = null;
				}
				// Each progress message replaces the held entity and refreshes the progress
				// display through SubUpgradeUtils.
				mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
				SubUpgradeUtils.updateUpgradeInfo(HealthyActivity.this, mHealthUpgradeEntity );
			} break;
			//安装下载好的apk
			case UpgradeConsts.MSG_DOWNLOAD_PACKAGE_END:
				{
					if(mHealthUpgradeEntity != null){
						mHealthUpgradeEntity  = null;
					}
					// The progress dialog is dismissed and cleared before the downloaded file at
					// the entity's path is installed.
					if(SubUpgradeUtils.dl != null){
						SubUpgradeUtils.dl.dismiss();
						SubUpgradeUtils.dl = null;
					}
					mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
					NethospitalUtil.installApp(HealthyActivity.this, new File(mHealthUpgradeEntity.getFilePath()));
				}
				break;
			//下载Mhub安装包
			case UpdateManager.UPDATE_NETHOSPITAL:
			{
				mHealthUpgradeInfo = (UpgradeEntity)msg.obj;
				DownMhubApkProgram(mHealthUpgradeInfo);
				break;
			}
			//未找到apk
			case UpdateManager.NOT_UPDATE_NETHOSPITAL:
			{
				Tools.DisplayToast(HealthyActivity.this, "未找到该apk",false);
			}
			break;
			default:
				break;
			}
		}
	};

	// 文件未下载完则弹出下载框，否则直接升级，失败时重新下载
	public void DownMhubApkProgram(UpgradeEntity upgradeInfo){
		// A file counts as complete once its downloaded size reaches its file size: 3,000,000 of
		// 5,000,000 bytes shows the download dialog, while 5,000,000 of 5,000,000 goes straight to
		// updateSystem.
		if(upgradeInfo !=null){
			if (upgradeInfo.getFileSize() > upgradeInfo.getDownloadedSize())
			{
				SubUpgradeUtils.showUpgradeDialog(this, new NetHospitalMainActivity.UpgradeAction(), upgradeInfo, mhandler, UpdateManager.getInstance(this));
			}
			else
			{
				boolean ret = UpdateManager.getInstance(this).updateSystem(upgradeInfo);
				if (!ret)
				{
					upgradeInfo.setDownloadedSize(0L);
					SubUpgradeUtils.getUpgradeFile(this, new NetHospitalMainActivity.UpgradeAction(), upgradeInfo, mhandler, UpdateManager.getInstance(this));
				}
			}
		}

	}
	@Override
	protected void onDestroy() {
		Logcat.i(TAG, "onDestroy.....");
		unregisterReceiver(healthyBroadcast);
		super.onDestroy();
	}

	class  HealthyBroadCastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("NetHospitalMainActivity.IdentityZip.DownOver")){
				if (listhealthy != null) {
					if(ToolHelp.getInstance().getHospitalInfo() !=null){
						// A broadcast without a HospitalID extra reads as -1, and only one that
						// equals the current hospital's ID triggers a rebuild.
						if (intent.getIntExtra("HospitalID", -1) == ToolHelp.getInstance().getHospitalInfo().getHospitalID()) {
							// getData re-parses the XML and replaces listHealthSummary, keeping
							// click positions aligned with the new rows.
							MySimpleAdapter  adapter = new MySimpleAdapter(HealthyActivity.this, getData(), R.layout.page_healthy_listitem, new String[] { "touxiang", "title"},
									new int[] { R.id.healthy_item_touxiang, R.id.healthy_item_title });
							listhealthy.setAdapter(adapter);    
						}
					}
				}
			}
		}
	}

}
