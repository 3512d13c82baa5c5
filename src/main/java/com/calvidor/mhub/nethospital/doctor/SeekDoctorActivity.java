/*
 * Shows a list of doctor-seeking entries parsed from an XML settings file, and sends each tap
 * either to an in-app web page or to an external plug-in app. getData fills both the adapter rows
 * and listSeekDoctorSummary, so a list position indexes straight into that list. When the plug-in
 * is missing, a dialog posts DOWN_MHUBAPK to mhandler, which starts UpdateManager loading on a
 * background thread. Progress, completion and found or not-found results come back as messages to
 * the same handler. onResume and onPause bracket a visit time that is recorded as a page visit.
 */
package com.calvidor.mhub.nethospital.doctor;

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
import com.calvidor.mhub.nethospital.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital.lib.bean.MySimpleAdapter;
import com.calvidor.mhub.nethospital.lib.bean.SeekDoctorSummary;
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

public class SeekDoctorActivity extends Activity {

    private static final String TAG = LogConsts.TAG_PREFIX+SeekDoctorActivity .class.getSimpleName();
    /**
     * Set by getData and stays null if parsing returns null, in which case item taps are ignored.
     * Its order matches the adapter rows because both are built from the same list in the same
     * loop.
     */
    private List<SeekDoctorSummary> listSeekDoctorSummary = null;
    private ListView listseekdoctor;
    /**
     * Stamped in onResume and used in onPause as the start of the recorded visit span.
     */
    private long visittime =0;
    private final static int DOWN_MHUBAPK = 1;
    /**
     * Holds the entity from the latest progress or end message; mHealthUpgradeInfo below holds the
     * one delivered by UPDATE_NETHOSPITAL.
     */
    private UpgradeEntity mHealthUpgradeEntity;
    private UpgradeEntity mHealthUpgradeInfo = null;
	private DoctorBroadCastReceiver seekDoctorBroadcast=null;
    
    private Button btn_seekdoctor_add = null;
    /**
     * Request code for MainTopRightDialog; onActivityResult acts only on results carrying this
     * code.
     */
    private final static int ATTENTION = 13;
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates it, here
	 * the activity's thread. So messages posted from the loading thread are handled on the UI
	 * thread.
	 */
	private Handler mhandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case DOWN_MHUBAPK:
				// If the hospital info has an empty project code, a toast is shown and no download
				// is started.
				if (ToolHelp.getInstance().getHospitalInfo().getProjectCode()
						.equals("")) {
					Toast.makeText(SeekDoctorActivity.this, "没有配置对应站点的项目名称",
							Toast.LENGTH_LONG).show();
					break;
				}
				UpdateManager.getInstance(SeekDoctorActivity.this).Init(NethospitalConsts.MHUB_BIZCODE_PLAYMANCODE,
						"支付插件", "1.0.0.1", NethospitalConsts.SUBBIZ_PROJECTCODE);

				// onLoading runs off the UI thread and is given mhandler, so its results arrive as
				// the messages handled below.
				new Thread() {
					public void run() {
						UpdateManager.getInstance(SeekDoctorActivity.this)
								.onLoading(mhandler);
					}
				}.start();
				break;
			// Replaces the stored entity with the one carried by the message and refreshes the
			// shown progress from it.
			case UpgradeConsts.MSG_REFRESH_DOWNLOAD_PACKAGE_PERCENT:
				if (mHealthUpgradeEntity != null) {
					mHealthUpgradeEntity = null;
				}
				mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
				SubUpgradeUtils.updateUpgradeInfo(SeekDoctorActivity.this,
						mHealthUpgradeEntity);					
				break;
			// Dismisses the shared progress dialog and clears the static field so a later download
			// creates a new one. Then it installs the file at the entity's path.
			case UpgradeConsts.MSG_DOWNLOAD_PACKAGE_END:
                if (mHealthUpgradeEntity != null) {
					mHealthUpgradeEntity = null;
				}
				if (SubUpgradeUtils.dl != null) {
					SubUpgradeUtils.dl.dismiss();
					SubUpgradeUtils.dl = null;
				}
				mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
				NethospitalUtil.installApp(
						SeekDoctorActivity.this,
						new File(mHealthUpgradeEntity.getFilePath()));
				break;
			// An entity was found; DownMhubApkProgram decides whether to show the download dialog
			// or install directly.
			case UpdateManager.UPDATE_NETHOSPITAL:
				mHealthUpgradeInfo = (UpgradeEntity) msg.obj;
				DownMhubApkProgram(mHealthUpgradeInfo);
    			break;
    		case UpdateManager.NOT_UPDATE_NETHOSPITAL:
				Tools.DisplayToast(SeekDoctorActivity.this,"未找到该apk", true);
				break;
			}
		}
	};
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication)getApplication()).addActivity(SeekDoctorActivity.this);
        setContentView(R.layout.page_seek_doctor);
        btn_seekdoctor_add = findViewById(R.id.btn_seekdoctor_add);
        // The dialog opens only when both hospital info and user info exist; otherwise a
        // login-prompt toast is shown.
        btn_seekdoctor_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ToolHelp.getInstance().getHospitalInfo()!=null&&ToolHelp.getInstance().getUserInfo()!=null){
				Intent intent = new Intent(SeekDoctorActivity.this,MainTopRightDialog.class);
				// The empty Myurl extra is passed as is; any chosen URL comes back through
				// onActivityResult under ATTENTION.
				intent.putExtra("Myurl","");
				SeekDoctorActivity.this.startActivityForResult(intent, SeekDoctorActivity.ATTENTION);
				}else{
					Tools.DisplayToast(SeekDoctorActivity.this, "您还没有登陆；请登录获得更多的服务！", false);
				}
			}
		});
        // Registered here and unregistered in onDestroy; the two calls must stay paired to the
        // same receiver field.
        seekDoctorBroadcast = new DoctorBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NetHospitalMainActivity.IdentityZip.DownOver");
		registerReceiver(seekDoctorBroadcast, intentFilter);
		
        listseekdoctor = findViewById(R.id.list_seekdoctor);
        Logcat.i(TAG, "onCreate");
        // The keys "touxiang" and "title" must match the map keys written in getData, and they map
        // to the two view ids in the same order.
        MySimpleAdapter adapter = new MySimpleAdapter(this,getData(),R.layout.page_seek_doctor_listitem,
                new String[] { "touxiang", "title"}, new int[] {  R.id.seekdoctor_item_touxiang,R.id.seekdoctor_item_title});
        listseekdoctor.setAdapter(adapter);
        listseekdoctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            	if(listSeekDoctorSummary!=null){
            		if(ToolHelp.getInstance().getHospitalInfo()!=null&&ToolHelp.getInstance().getUserInfo()!=null){
	                	// Entries whose URL starts with "//app" are plug-in entries handled by
	                	// InstallMhub. Other URLs are resolved against the hospital's mobile site
	                	// URL.
	                	if(listSeekDoctorSummary.get(position).getSeekDoctorUrl().startsWith("//app")){
	                		InstallMhub(SeekDoctorActivity.this,position);
	                	}else{
		                	String url = NethospitalUtil.changeWebUri(ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl(),listSeekDoctorSummary.get(position).getSeekDoctorUrl());
		                	Logcat.i(TAG, "URL:"+url);
		                	    // A title containing the fixed substring opens LocateWebActivity,
		                	    // and any other title opens WebviewActivity. Both receive the
		                	    // resolved address under the "url" extra.
		                	    if(listSeekDoctorSummary.get(position).getSeekDoctorSummaryTitle().indexOf("我周边")!= -1){
		            				Intent mIntent = new Intent(SeekDoctorActivity.this, LocateWebActivity.class);
		            				mIntent.putExtra("url", url);
		            				SeekDoctorActivity.this.startActivity(mIntent);
		            			}else{
		                    	Intent mIntent =new Intent(SeekDoctorActivity.this, WebviewActivity.class);
		                    	mIntent.putExtra("url", url);
		                    	SeekDoctorActivity.this.startActivity(mIntent);
		            			}
	                	}
	            	}else{
	                	Tools.DisplayToast(SeekDoctorActivity.this, "您还没有登陆；请登录获得更多的服务！", false);
	                }
            	}
            }
        });
    }

    @Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   		super.onActivityResult(requestCode, resultCode, data);
   		// Only a RESULT_OK for ATTENTION is handled; the returned "url" extra is opened in
   		// WebviewActivity.
   		if(requestCode==SeekDoctorActivity.ATTENTION && resultCode==RESULT_OK){
   			String returnURL=  data.getExtras().getString("url");
   			Intent mIntent = new Intent(SeekDoctorActivity.this, WebviewActivity.class);
   			mIntent.putExtra("url", returnURL);
   			startActivity(mIntent);
   		}
   	}
   	
    @Override
    protected void onResume() {
        // Start of the visit span that onPause records.
        visittime=System.currentTimeMillis();
        Logger.i(TAG,"ItiemMessageActivity  onResume()开始时间"+visittime);
        // 单例可能已被释放而Activity仍在，这里再检测一次
        NethospitalUtil.CheckToolHelpIsNull(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.i(TAG, "onPause()");
        long currentTime=System.currentTimeMillis();
        if(Tools.isScreenOn(SeekDoctorActivity.this)){
        	// Records the span from the onResume timestamp to now under the MyHospital title and
        	// path.
        	Tools.pageRecordMethod(SeekDoctorActivity.this, visittime, currentTime, "我的医院", "//app/MyHospital");
        }else{
            Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
        	Tools.pageRecordMethod(SeekDoctorActivity.this, visittime, currentTime, "我的医院", "//app/MyHospital");
        }
        super.onPause();
    }
    
    /**
     * Resolves the XML path, parses it into listSeekDoctorSummary, and turns each summary into a
     * row map of icon and title. With three parsed summaries the result has three rows, and
     * position 1 maps to summary index 1. A null parse yields an empty list.
     */
    private ArrayList<HashMap<String, Object>> getData() {
    	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> pMap;
        String xmlpath = NethospitalUtil.getParseXmlPath(SeekDoctorActivity.this,"AppSettings","JyFunList.xml");
        listSeekDoctorSummary = NethospitalUtil.getSeekDoctorXmlParse(SeekDoctorActivity.this,xmlpath);
        if(listSeekDoctorSummary !=null){
        	for (int i = 0; i < listSeekDoctorSummary.size(); i++) {
                pMap = new HashMap<String, Object>();
                pMap.put("touxiang", listSeekDoctorSummary.get(i).getIconame());
                pMap.put("title", listSeekDoctorSummary.get(i).getSeekDoctorSummaryTitle());
                data.add(pMap);
            }
        }
        return data;
    }
    //判断插件是否安装，如果安装就开启Activity；否则引导安装
    public void InstallMhub(Context context,int itemID){
    	// 插件是否已安装
 	   boolean bInstall = false;
 	   // 获取包管理器
 	   PackageManager pm = context.getPackageManager();
 	   // 获取已安装的所有应用
 	   List<ApplicationInfo> appinfos = pm.getInstalledApplications(0);
 	   // 遍历所有应用
 	   for (ApplicationInfo appinfo : appinfos) {
 	   // 获取应用的包名
 	   String packname = appinfo.packageName;
 	   // Scans the installed apps for this exact package name and stops at the first match.
 	   if (packname.equals("com.calvidor.mhub3")) {
 		   bInstall = true;
 		   // 跳出for循环
 		   break;
 		}
 	   }
 		//查询数据库中保存的登录用户；没有则不做处理
		if(ToolHelp.getInstance().getUserInfo()!= null){
			// Runs only when user info exists. It uses the first saved login record for the
			// current hospital ID; an empty record list means neither a launch nor an install
			// prompt happens.
			UserLoadRecordManager userLoadRecordManager = new UserLoadRecordManager(SeekDoctorActivity.this);
			List<UserLoadInfo> listUserLoadInfo = userLoadRecordManager.getUserLoadRecordForSave(ToolHelp.getInstance().getHospitalInfo().getHospitalID());
			if(listUserLoadInfo.size()!=0){
				String username = listUserLoadInfo.get(0).getAccount();
				String password = listUserLoadInfo.get(0).getPassWord();
				String DoctorUrl = ToolHelp.getInstance().getHospitalInfo().getDoctorUrl();
				// Before either branch, a JSON object is written to the clipboard as text. It
				// holds the username, doctor URL, flag, a "measure" start name, and the hospital
				// name and ID. If a put throws, the partly filled object is still written.
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				JSONObject obj = new JSONObject();
				try {
					obj.put("username",username);//密码不放进系统剪贴板(其他应用都能读到); 已安装的插件由Intent得到它
					obj.put("DoctorUrl",DoctorUrl);
					obj.put("falg",true);
					obj.put("startActivityName","measure");
					obj.put("DoctorUrlName",ToolHelp.getInstance().getHospitalInfo().getHospitalName());//用户绑定的机构名称
					obj.put("DoctorUrlID",ToolHelp.getInstance().getHospitalInfo().getHospitalID());//用户绑定的机构ID
				} catch (Exception e) {
					e.printStackTrace();
				}
				cmb.setText(obj.toString());

		        // Installed case: the records are read again and the account details go to the
		        // plug-in as Intent extras.
		        if(bInstall){
	    			Intent mIntent =  new Intent();
	        		UserLoadRecordManager userLoadRecordManager1 = new UserLoadRecordManager(SeekDoctorActivity.this);
	    			listUserLoadInfo = userLoadRecordManager1.getUserLoadRecordForSave(ToolHelp.getInstance().getHospitalInfo().getHospitalID());
	    			if(listUserLoadInfo.size()!=0){
	    				username = listUserLoadInfo.get(0).getAccount();
	    				password = listUserLoadInfo.get(0).getPassWord();
						mIntent.putExtra("username", username);
						mIntent.putExtra("password", password);
						DoctorUrl = ToolHelp.getInstance().getHospitalInfo().getDoctorUrl();
						mIntent.putExtra("falg", true);
						mIntent.putExtra("DoctorUrl", DoctorUrl);
						mIntent.putExtra("DoctorUrlName",ToolHelp.getInstance().getHospitalInfo().getHospitalName());//用户绑定的机构名称
						mIntent.putExtra("DoctorUrlID",ToolHelp.getInstance().getHospitalInfo().getHospitalID());//用户绑定的机构ID
						// The title is compared with string resources to pick startActivityName
						// and record a zero-length page visit. Other titles add no
						// startActivityName extra.
						if(listSeekDoctorSummary.get(itemID).getSeekDoctorSummaryTitle().equals(getString(R.string.make_appointment))){
							mIntent.putExtra("startActivityName","appointment");
		        			String pageTitle = "预约挂号";
		        			long visittime = System.currentTimeMillis();
		        			Tools.pageRecordMethod(SeekDoctorActivity.this,visittime, System.currentTimeMillis(),pageTitle, "//app/appointment");
						}else if(listSeekDoctorSummary.get(itemID).getSeekDoctorSummaryTitle().equals(getString(R.string.mobile_payment))){
							mIntent.putExtra("startActivityName","mobilepayment");
		        			String pageTitle = "移动支付";
		        			long visittime = System.currentTimeMillis();
		        			Tools.pageRecordMethod(SeekDoctorActivity.this,visittime, System.currentTimeMillis(),pageTitle, "//app/mobilepayment");
						}
		        	
		        		// Tries the first launcher component and on any exception retries with the
		        		// second. If both fail, the failure is only logged.
		        		ComponentName comp = new ComponentName("com.calvidor.mhub3",
							"com.calvidor.mhub3.LoadingActivity");
						
						mIntent.setComponent(comp);
						try {
						     startActivity(mIntent);
						} catch (Exception e) {
							Logcat.e(TAG, "can't start Activity:"+"com.calvidor.mhub3.LoadingActivity");
							ComponentName comp2 = new ComponentName("com.calvidor.mhub3",
									"com.calvidor.mhub.ui.main.LoadingActivity");

							mIntent.setComponent(comp2);
							try {
							     startActivity(mIntent);
							} catch (Exception e1) {
								Logcat.e(TAG, "can't start Activity:"+"com.calvidor.mhub.ui.main.LoadingActivity");
							}
						}
					}
		        }else if(Util.checkSDCard()){
	        		String itemTitle ="";
	        		if(listSeekDoctorSummary.get(itemID).getSeekDoctorSummaryTitle().equals(getString(R.string.make_appointment))){
	        			long visittime = System.currentTimeMillis();
	        			Tools.pageRecordMethod(SeekDoctorActivity.this,visittime, System.currentTimeMillis(),"预约挂号", "//app/appointment");
	        			itemTitle = getString(R.string.make_appointment);
	        		}else if(listSeekDoctorSummary.get(itemID).getSeekDoctorSummaryTitle().equals(getString(R.string.mobile_payment))){
	        	   		long visittime = System.currentTimeMillis();
	    	   			Tools.pageRecordMethod(SeekDoctorActivity.this,visittime, System.currentTimeMillis(),"移动支付", "//app/mobilepayment");
	    	   			itemTitle = getString(R.string.mobile_payment);
	        		}
	        		// 提示用户安装预约挂号；移动支付 插件
	        		showInstallMhubDiag(this,itemTitle);
	        	}else{
	        		// Without an SD card no download is offered.
	        		Tools.DisplayToast(this, "需要SD卡才能下载安装", false);
	        	}
			}
		}
    }
	
	/**
	 * 提示安装对应插件的对话框，引导下载安装
	 */
	private void showInstallMhubDiag(final Context context,String itemTitle) {
		// The generic text is kept unless the title matches the appointment or mobile-payment
		// string resource.
		String content = "安装插件；获取更多服务";
		if(itemTitle.equals(getString(R.string.make_appointment))){
			content = "安装预约挂号插件；获取更多服务！";
		}else if(itemTitle.equals(getString(R.string.mobile_payment))){
			content = "安装移动支付插件；获取更多服务！";
		}
		final DialogBox dialogBox = new DialogBox(SeekDoctorActivity.this, 0);
		dialogBox.setTitle(getResources().getString(R.string.prompt));
		dialogBox.setMessage(content);
		dialogBox.getClickedState(new DialogBox.OnStateListener() {	
			@Override
			public void OnClick(String content) {						
				// The positive button closes the dialog and posts DOWN_MHUBAPK with the context as
				// obj; any other button only closes it.
				if(content.equals("PositiveButton")){			
					dialogBox.Close();
					Message msg = Message.obtain();
	                msg.what = DOWN_MHUBAPK;
	                msg.obj = context;
	                mhandler.sendMessage(msg);
				}else{
					dialogBox.Close();
				}
			}
		});	
		// Button 2 is set to GONE before the dialog is shown.
		dialogBox.setBtnVisible(2, View.GONE);
		dialogBox.show();	
	}
	/**
	 * A null entity is ignored. If fileSize exceeds downloadedSize, the upgrade dialog starts or
	 * resumes the download; otherwise the finished file is installed. For example, with size 5000
	 * and 5000 downloaded, installation runs. If it fails, downloaded is reset to 0, so the fetch
	 * starts again from zero.
	 */
	public void DownMhubApkProgram(UpgradeEntity upgradeInfo){
		if (upgradeInfo != null) {
			if (upgradeInfo.getFileSize() > upgradeInfo.getDownloadedSize()) {
				// 显示更新对话框
				SubUpgradeUtils.showUpgradeDialog(
						SeekDoctorActivity.this,
						new NetHospitalMainActivity.UpgradeAction(),
						upgradeInfo, mhandler,
						UpdateManager.getInstance(SeekDoctorActivity.this));
			} else {
				// 下载已经完成，直接安装
				boolean ret = UpdateManager.getInstance(
						SeekDoctorActivity.this).updateSystem(
						upgradeInfo);
				// 如果安装失败，重新开始下载文件
				if (ret == false) {
					upgradeInfo.setDownloadedSize(0L);
					SubUpgradeUtils.getUpgradeFile(
							SeekDoctorActivity.this,
							new NetHospitalMainActivity.UpgradeAction(),
							upgradeInfo, mhandler,
							UpdateManager.getInstance(SeekDoctorActivity.this));
				}
			}
		}
	}
	@Override
	protected void onDestroy(){
		Logcat.i(TAG, "onDestroy");
    	// Matches the registerReceiver call in onCreate.
    	unregisterReceiver(seekDoctorBroadcast);
        super.onDestroy();
	}
	/**
	 * Reloads the list when the matching download-finished broadcast arrives while the list view
	 * exists.
	 */
	class DoctorBroadCastReceiver extends BroadcastReceiver{
    	@Override
		public void onReceive(Context context, Intent intent) {
    		// Acts only when the broadcast's HospitalID extra equals the current hospital's ID; a
    		// missing extra defaults to -1.
    		if (intent.getAction().equals("NetHospitalMainActivity.IdentityZip.DownOver")) {
				if (listseekdoctor != null) {
					if(ToolHelp.getInstance().getHospitalInfo()!=null &&
							intent.getIntExtra("HospitalID", -1)==ToolHelp.getInstance().getHospitalInfo().getHospitalID()){
						// getData also replaces listSeekDoctorSummary, so later taps index into
						// the reloaded list that backs the new adapter.
						MySimpleAdapter adapter = new MySimpleAdapter(SeekDoctorActivity.this,getData(),R.layout.page_seek_doctor_listitem,
				                new String[] { "touxiang", "title"}, new int[] {  R.id.seekdoctor_item_touxiang,R.id.seekdoctor_item_title});
				        listseekdoctor.setAdapter(adapter);
					}
				}   	        
			}
		}
    }
	
}
