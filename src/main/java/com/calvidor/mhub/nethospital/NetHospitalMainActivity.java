/*
 * Runs the app's main screen: a tabbed ActivityGroup whose four tabs host the message, health,
 * doctor and more activities, switched by a row of radio buttons that stand in for tab indicators.
 * On creation it looks up the stored user for the current phone number. An unbound user is sent to
 * pick a hospital. For a bound user it loads the hospital, starts an identity zip download and, a
 * second later, runs a hidden WebView login whose JavaScript result is parsed into server info.
 * The single Handler mhandler carries unread-count updates, tab switches, and the upgrade check
 * and download results that UpdateManager posts back from a worker thread. A content observer
 * watches the page-visit table and, once it holds enough rows, uploads them all through a
 * WebManager, then deletes them when the reply arrives.
 */
package com.calvidor.mhub.nethospital;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.doctor.SeekDoctorActivity;
import com.calvidor.mhub.nethospital.health.HealthyActivity;
import com.calvidor.mhub.nethospital.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.PageMonitor;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital.lib.upgrade.Action;
import com.calvidor.mhub.nethospital.lib.upgrade.IVirtualClickListener;
import com.calvidor.mhub.nethospital.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeConsts;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.message.MessageActivity;
import com.calvidor.mhub.nethospital.message.MessageService;
import com.calvidor.mhub.nethospital.more.ChooseHealthCenterActivity;
import com.calvidor.mhub.nethospital.more.LoadHealthCenterActivity;
import com.calvidor.mhub.nethospital.more.MoreActivity;
import com.calvidor.mhub.nethospital.util.AppConstants;
import com.calvidor.mhub.nethospital.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NetHospitalMainActivity extends ActivityGroup  {
	
	/**
	 * Row count of the page-visit table at which the observer starts an upload: at 19 rows nothing
	 * is sent, while at 20 or more every row is read and sent.
	 */
	private static final int TOTALCOUNT = 20;
	private static final String TAG = LogConsts.TAG_PREFIX + "NetHospitalMainActivity";

	/**
	 * Public static so code outside this class can post to the latest instance's mhandler. It is
	 * set in onCreate and cleared in onDestroy only while it still points at this instance.
	 */
	public static Handler stHandler = null;
	
	private MsgSummaryManager msgManager = null;
	private LayoutInflater inflater;
	private View layout;
	
	private InputMethodManager inputmanager = null;
	private TabHost tabHost;
	private RadioButton[] mRadio;
	/**
	 * These four codes, with IDENTITY_ZIP_DOWN_OVER, are the msg.what values that mhandler handles
	 * itself. Upgrade results arrive under UpgradeConsts and UpdateManager codes instead.
	 */
	public static final int NOTREAD_MSG_NUM = 0;//未读消息数
	public static final int SHOW_MESSAGE_PAGE = 1;//进入消息页面
	public static final int UPDATE_PROGRAM = 2;//升级
	public static final int CHECK_UPDATE_APP = 3;//启动检查升级
	private TextView textMsgNum;
	/**
	 * Version of the most recent upgrade passed to NetHospitalUpdateProgram. It starts empty until
	 * an upgrade entity arrives.
	 */
	public static String NewVersion = new String();
	/**
	 * Passed with mhandler to DownZipFile. When a message with this code arrives, mhandler
	 * broadcasts IdentityZipAction carrying the current hospital ID.
	 */
	public static final int IDENTITY_ZIP_DOWN_OVER = 10;
	public static final String IdentityZipAction = "NetHospitalMainActivity.IdentityZip.DownOver";
	
	private ContentResolver resolver = null;
	private ContentObserver cob = null;
	   
	/**
	 * True while a page-visit upload is in flight, so further table changes do not start a second
	 * WebManager. It is volatile so a write from a callback is seen by the observer.
	 */
	private volatile boolean bUpLoadStayTime = false;

	/**
	 * Entity from the latest download progress or download-end message, replaced by each such
	 * message.
	 */
	private UpgradeEntity mUpgradeEntity;
	/**
	 * Set by the CHECK_UPDATE_APP case and then handed to every SubUpgradeUtils call and to the
	 * install-confirm callback, so that case must run before any upgrade result is handled.
	 */
	private UpdateManager updateManager = null;
	/**
	 * Upgrade found by the check, kept so the UPDATE_PROGRAM case can show its dialog later.
	 */
	private UpgradeEntity pfUpgradeInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		// Keeps the soft keyboard hidden when this window gains focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.nethospital_main);
		
		//注册监听pageMonitor数据表的变化，当记录数达到20条时候，上传记录
		registerResolver();
		Logger.i(TAG, "注册监听数据表的记录数的变化");
		
		inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
 		// stHandler and AppConstants.instance are published before checkBindUser, which already
 		// posts to mhandler.
 		stHandler = this.mhandler;
 		AppConstants.instance = this;
 		
 		msgManager = new MsgSummaryManager(this);
 		
 		// The badge view must be found before checkBindUser, which hides it for an unbound user.
 		textMsgNum = findViewById(R.id.main_tab_unread_message);

 		checkBindUser();
 		
 		// Tabs are built before init wires the radio buttons. mRadio is filled only by init, so
 		// setCurrentTab fails if it is called before init.
 		initTab();
 		
 		init();
 		
 		//检查更新程序
 		mhandler.sendEmptyMessage(CHECK_UPDATE_APP);
 		//如果存在消息服务，则结束消息服务
 		boolean isRunning = Tools.isServiceRunning(this, "com.calvidor.mhub.nethospital.message.MessageService");
 		// A standalone message service left running is stopped, then MessageActivity's static
 		// handler receives an empty message with code 0.
 		if(isRunning){
 			Intent service = new Intent(this,MessageService.class);
 			stopService(service);
 			MessageActivity.myHandler.sendEmptyMessage(0);
 		}
	}
	/**
	 * Shows the uninstall prompt only when Tools reports that the old package is installed.
	 */
	private void initCheckOldPackageName() {
		boolean isInstall = Tools.CheckOldPackageName(this);
		if(isInstall){
 			ShowUnInstallAlert();
 		}
	}

	/**
 	 * 显示卸载提示框
 	 */
 	private void ShowUnInstallAlert() {
 		 // The dialog cannot be cancelled and shows only its positive button, so the single click
 		 // both dismisses it and opens the system uninstall screen for the named package.
 		 final DialogBox dialog = new DialogBox(NetHospitalMainActivity.this, 0);
 		 dialog.setTitle(getResources().getString(R.string.NetHospotal));
 		 dialog.setMessage("是否卸载掉老版本的网络医院?");
 		 dialog.setCancelable(false);
 		 dialog.getClickedState(new DialogBox.OnStateListener() {
 			
 			@Override
 			public void OnClick(String clickedButton) {
 				dialog.dismiss();
 				Intent intent = new Intent();     
     			intent.setAction(Intent.ACTION_DELETE);//卸载程序的action
     			intent.setData(Uri.parse("package:"+"com.calvidor.mhub.nethospital"));    //"com.calvidor.mhub.nethospital"为卸载程序的包名            
     			startActivity(intent);//开启卸载的意图	
 			}
 		});
 		 dialog.setBtnVisible(2, View.GONE);//不显示NegativeButton
 		 dialog.setBtnVisible(1, View.GONE);//不显示NeutralButton
 		 dialog.getBtnPos().setText(getResources().getString(R.string.pf_ok));
         dialog.show();
	}
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down that reaches this activity, because no child view consumed it, closes the
		// keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			CloseinputMethod();
		}
		return super.onTouchEvent(event);

	}
	protected void onResume() {
		super.onResume();
		Logcat.i(TAG, "onResume..................");
		// Each return to the foreground clears the call notification through MessageActivity.
		MessageActivity.removeCallNotification();
	}
	
	protected void onPause() {
		super.onPause();
		Logcat.i(TAG, "onPause..................");
	}
	
	protected void onDestroy() {
		// Unregistered first, so no onChange runs while the rest of the activity is torn down.
		unregisterResolver();
		Logger.i(TAG, "取消注册监听数据表的记录数的变化");
		// A LoadMember still pending is dropped, and the hidden login WebView is destroyed.
		mhandler.removeCallbacks(mRunnable);
		if (webView != null) webView.destroy();
		// The static references are cleared unless a newer instance has replaced them.
		if (stHandler == mhandler) stHandler = null;
		if (AppConstants.instance == this) AppConstants.instance = null;
		super.onDestroy();
	}

	/**
	 * Reads the first stored user for the phone number and does nothing when there is none. An
	 * iBind of 0 means unbound: the badge is hidden, the current hospital is cleared, and the user
	 * goes to LoadHealthCenterActivity when exactly one hospital is stored, otherwise to
	 * ChooseHealthCenterActivity, even with zero. Any other iBind is treated as bound: if that
	 * user's hospital row exists it becomes current along with the user, its project code is
	 * saved, the zip download starts and the login is queued. A missing row stops everything here.
	 */
	public void checkBindUser(){
		
		UserInfoManager usermanager = new UserInfoManager(this);
		List<UserInfo> listuser =  usermanager.getUserInfo(ToolHelp.getInstance().getPhoneNum(), 1);
		HospitalInfoManager hospitalmanager = new HospitalInfoManager(this);
		if(listuser.size() != 0){
			int iBind = listuser.get(0).getiBind();
			if(iBind == 0){//当未绑定的时候，进入医院页面让用户绑定
				textMsgNum.setVisibility(View.INVISIBLE);
				//再次检查未解绑或没有与医院绑定的用户，如果改用户未绑定，则重新登陆app后，再次绑定该用户
				ToolHelp.getInstance().setHospitalInfo(null);
				List<HospitalInfo> listhospital = hospitalmanager.getHospitalInfo();
				int hospitalListCount = listhospital.size();
				//如果只有一家医院，则直接进入该医院页面
				if(hospitalListCount == 1) {
					Intent intent = new Intent(this,LoadHealthCenterActivity.class);
					intent.putExtra("HospitalInfo", listhospital.get(0));
					startActivity(intent);
				}else{
					Intent intent = new Intent(this,ChooseHealthCenterActivity.class);
					startActivity(intent);
				}
			}else{
				//加载已绑定的医院
				HospitalInfoManager hosmanager = new HospitalInfoManager(this);
				List<HospitalInfo> listhospital = hosmanager.getHospitalInfo(listuser.get(0).getiHospitalID());
				if(listhospital.size() != 0){
					ToolHelp.getInstance().setHospitalInfo(listhospital.get(0));
					ToolHelp.getInstance().setUserInfo(listuser.get(0));
					NethospitalUtil.saveUrl(this, NethospitalConsts.SUBBIZ_PROJECTCODE,listhospital.get(0).getProjectCode());
					ToolHelp.getInstance().DownZipFile(this, IDENTITY_ZIP_DOWN_OVER,mhandler);
					// mRunnable reads the user from ToolHelp when it runs, 1000 ms later, so it
					// uses the user set just above. onDestroy removes it if it is still pending.
					mhandler.postDelayed(mRunnable, 1000);
				}
			}
		}
		
	}
	
	/**
	 * Builds the login URL from the user, the hospital's mobile site URL and the version, then
	 * loads it in a fresh hidden WebView. It returns at once when the hospital is not stored. The
	 * page reports back only through the bridge object named "android".
	 */
	@SuppressLint("JavascriptInterface")
	public void LoadMember(UserInfo user){
		HospitalInfoManager hospitalmanager = new HospitalInfoManager(this);
		List<HospitalInfo> listHospital = hospitalmanager.getHospitalInfo(user.getiHospitalID());
		if((listHospital == null)||(listHospital.size() == 0)) return;
		
		String version = this.getResources().getString(R.string.version) ;
		// The last dot-separated part of the version resource is cut off, so "2.1.5" becomes
		// "2.1". The version must contain a dot, because a lastIndexOf of -1 makes substring
		// throw.
		int index = version.lastIndexOf(".");
		version = version.substring(0, index);
		String  webUrl = NethospitalUtil.redirect(user, listHospital.get(0).getMobileSiteUrl(), version);
	    // This WebView is kept invisible and is only used to run the login page. Each call
	    // destroys and replaces the previous instance in the field.
	    if (webView != null) webView.destroy();
	    webView = new WebView(this);  
		webView.setWebViewClient(new webViewClient());
		 webView.setWebChromeClient(new MyWebChromeClient());
		 webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		 webView.setVisibility(View.INVISIBLE);
		 webView.getSettings().setJavaScriptEnabled(true);
		 // Page script calls android.GetLoginJsNotify(result) and the call is forwarded to the
		 // outer method. WebView makes bridge calls on its own thread, not the main thread.
		 webView.addJavascriptInterface(new Object() {
			 @JavascriptInterface
			 public void GetLoginJsNotify(String result) {
				 NetHospitalMainActivity.this.GetLoginJsNotify(result);
			 }
		 }, "android");
		 webView.loadUrl(webUrl);
		 Logcat.i(TAG, webUrl);
	}
	
	private WebView webView = null;
	class webViewClient extends WebViewClient{
	    //返回true，则不跳入浏览器里面访问另外的URL
	      @Override  
	         public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	             // Returning true tells WebView the app has handled the URL, so any navigation the
	             // page starts is dropped: neither this view nor a browser loads it.
	             return true;  
	         }
	      
	      @Override
		    public void onPageFinished(WebView view, String url) {
			  Logcat.i(TAG, "onPageFinished");
			  // After each finished page this runs the page's GetLoginResult function. Its result
			  // comes back, if at all, through the bridge.
			  view.loadUrl("javascript:GetLoginResult()");
		    	super.onPageFinished(view, url);
		    }
	      
	      //WebViewClient帮助WebView去处理一些页面控制和请求通知
		    @Override  
		    public void onReceivedError(WebView view, int errorCode, String description,  
		            String failingUrl) {
		    	Logcat.i(TAG, "errorCode:"+String.valueOf(errorCode)+",description:"+description+",failingUrl"+failingUrl);
		    	super.onReceivedError(view, errorCode, description, failingUrl);
		    }
		    
		    @SuppressLint("NewApi")
			@Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler,
		            SslError error) {
		        // The default WebViewClient handling cancels a load that hits an SSL error.
		        super.onReceivedSslError(view, handler, error);
		    }
	}
	
	class MyWebChromeClient extends WebChromeClient{
		//获得网页的加载进度
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Only logs progress; the view is never shown, so nothing is displayed.
			Logcat.i(TAG, "progress:"+String.valueOf(newProgress));
		}
	}
	
	//页面加载完成后的回调
	public void GetLoginJsNotify(String result) {
		Logcat.i(TAG, result);
		// A return value of 0 means success. Hospital info must already be set here, because it is
		// read without a null check. The push servers are counted before parsing stores one.
		ServiceInfoManager serviceInfoManager = new ServiceInfoManager(this);
		long serviceCount = serviceInfoManager.countServiceInfoRecord(ToolHelp.getInstance().getHospitalInfo().getHospitalID());
		int iSuccess = NethospitalUtil.parseJsonServerInfo(result, ToolHelp.getInstance().getHospitalInfo().getHospitalID(),this);
		// On success a toast names the member if a current user is set. The broadcast that asks
		// MessageActivity's receiver to start the message service goes out only when the hospital
		// had no server record before this parse.
		if (iSuccess == 0) {
			//显示绑定成功
			if(ToolHelp.getInstance().getUserInfo() != null)
				Tools.DisplayToast(this,"会员"+ToolHelp.getInstance().getUserInfo().getMemberName()+this.getResources().getString(R.string.healthcareload_page_bindmsg_one), true);
			//发送给广播接收器，启动服务
			//如果没有服务信息记录
			if(serviceCount == 0){
				String ActionName = "MessageActivity.MsgBroadCastReceiver";
				Intent msgIntent = new Intent(ActionName);
				sendBroadcast(msgIntent);
			}
		}else{
			Tools.DisplayToast(this,this.getResources().getString(R.string.healthcareload_page_bindmsg_six), false);
		}
	}
	
	
	private void initTab(){
		
		tabHost=findViewById(R.id.tabhost);
		// Intent-based tab content needs the group's LocalActivityManager, which is why setup
		// receives it.
		tabHost.setup(this.getLocalActivityManager());
		
		// Tabs are added in the order message, health, doctor, more, giving indexes 0 to 3. That
		// matches mRadio's order, which setCurrentTab relies on.
		tabHost.addTab(createTabSpec(AppConstants.TAB_TAG_MESSAGE, new Intent(this,MessageActivity.class)));
		tabHost.addTab(createTabSpec(AppConstants.TAB_TAG_HEALTH, new Intent(this,HealthyActivity.class)));
		tabHost.addTab(createTabSpec(AppConstants.TAB_TAG_DOCTOR, new Intent(this,SeekDoctorActivity.class)));
		tabHost.addTab(createTabSpec(AppConstants.TAB_TAG_MORE, new Intent(this,MoreActivity.class)));
	}
	private void init() {
		 // The four radio buttons act as the tab bar. Each listener switches the tab by tag and
		 // then unchecks the others itself.
		 mRadio = new RadioButton[4];
		 
	     mRadio[0]=findViewById(R.id.main_tab_message);
	     mRadio[1]=findViewById(R.id.main_tab_healthy);
	     mRadio[2]=findViewById(R.id.main_tab_seek_doctor);
	     mRadio[3]=findViewById(R.id.main_tab_more);
	     
	     for (final RadioButton data : mRadio) {
	            data.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						//关闭键盘
						CloseinputMethod();
						if (isChecked) {
	                        switch (buttonView.getId()) {
		                        case R.id.main_tab_message:
		                               // 点击消息按钮
		                        	setCurrentTabByTag(AppConstants.TAB_TAG_MESSAGE);
		                                break;
		                        case R.id.main_tab_healthy: 
		                        		setCurrentTabByTag(AppConstants.TAB_TAG_HEALTH);
		                        	break;
		                        case R.id.main_tab_seek_doctor:
		                        	setCurrentTabByTag(AppConstants.TAB_TAG_DOCTOR);
		                        	break;
		                        case R.id.main_tab_more:
		                        	setCurrentTabByTag(AppConstants.TAB_TAG_MORE);
		                        	break;
		                        default : 
		                        break;
	                        }
	                       // Each setChecked(false) here calls this listener again with isChecked
	                       // false, which only closes the keyboard, so there is no recursion into
	                       // tab switching.
	                       for (final RadioButton data : mRadio) {
		                            if(data.getId() != buttonView.getId()) {
		                                    data.setChecked(false);
		                            }
	                        }
	                 }         
					}
				});
	     }	     
	}
	private TabHost.TabSpec createTabSpec(String tag,Intent intent) {
        // The tag is used both as the lookup key for setCurrentTabByTag and as the indicator
        // label.
        return tabHost.newTabSpec(tag).setIndicator(tag).setContent(intent);
	}
	public void setCurrentTabByTag(String tag) {
        tabHost.setCurrentTabByTag(tag);     
	}
	/**
	 * The index must be 0 to 3, or mRadio[index] throws. Checking the matching button runs its
	 * listener, which selects the same tab again by tag.
	 */
	public void setCurrentTab(int index) {
        tabHost.setCurrentTab(index);
        for (final RadioButton data : mRadio) {
            if(data.getId()==mRadio[index].getId()) {
                data.setChecked(true);
            }else {
                data.setChecked(false);
            }
        }
	}
	 @Override
	    public boolean dispatchKeyEvent(KeyEvent event) {
	        // Back key-down sends the whole task to the background instead of finishing, and is
	        // reported as unhandled without reaching super, so the tab activities never see it.
	        // Back key-up and every other key go to super.
	        boolean dispatch = false;
	        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) {
	        	//返回首页
	        	moveTaskToBack(false);
	        }
	        else {
	        	dispatch = super.dispatchKeyEvent(event);
	        }
	        return dispatch;        
	}
	 
  /**
  	 * 显示绑定医院提示框
  	 */
  	private void showBindHospitalMessage() {
  		 // Positive opens the hospital chooser without dismissing the dialog; negative only
  		 // dismisses it.
  		 final DialogBox dialog = new DialogBox(NetHospitalMainActivity.this, 0);
         dialog.setTitle(getResources().getString(R.string.NetHospotal));
         dialog.setMessage(getResources().getString(R.string.main_msg_one));
         dialog.getClickedState(new DialogBox.OnStateListener() {
			
			@Override
			public void OnClick(String clickedButton) {
				if (clickedButton.equals("PositiveButton"))
                {
					Intent intent = new Intent(NetHospitalMainActivity.this,ChooseHealthCenterActivity.class);
					startActivity(intent);
                }
                   else if (clickedButton.equals("NegativeButton"))
                {
                   dialog.dismiss();
                } 
			}
		});
         dialog.setBtnVisible(2, View.GONE);
         dialog.getBtnNeg().setText(getResources().getString(R.string.main_btnmsg_one));
         dialog.getBtnPos().setText(getResources().getString(R.string.pf_ok));
         dialog.show();
	}
	
 /**
 	 * 显示退出程序提示框
 	 */
 	private void showCloseDiag() {
 		 // Confirming closes the dialog, broadcasts the TCPClose action to the message receiver
 		 // and finishes this activity. Any other button just closes the dialog.
 		 final DialogBox dialog = new DialogBox(NetHospitalMainActivity.this, 0);
         dialog.setTitle(getResources().getString(R.string.pf_quit));
         dialog.setMessage(getResources().getString(R.string.exit_system));
         dialog.getClickedState(new DialogBox.OnStateListener() {
			
			@Override
			public void OnClick(String clickedButton) {
				if (clickedButton.equals("PositiveButton"))
                {
					dialog.Close();
					String ActionName = "MessageActivity.MsgBroadCastReceiver.TCPClose";
   					Intent msgIntent =new Intent(ActionName);
   		    		sendBroadcast(msgIntent);  
                    finish();
                }
                   else
                {
                   dialog.Close();
                } 
			}
		});
         dialog.setBtnVisible(2,  View.GONE);
         dialog.show();
	}
	 
	 
	 private void CloseinputMethod(){
		 // Hides the keyboard only when some view has focus and is attached to a window; otherwise
		 // nothing happens.
		 if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {   
			 inputmanager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);   
	     }  
	 }
	 
	 	/**
	 	 * Created during construction on the main thread with the no-argument Handler, so every
	 	 * case below runs on the main thread and may touch views.
	 	 */
	 	private  Handler mhandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case NOTREAD_MSG_NUM://未读消息数
					// The badge stays hidden without a current hospital or user. Otherwise it
					// shows the unread count for that hospital and patient, so 3 shows "3" and 0
					// hides it.
					if(ToolHelp.getInstance().getHospitalInfo() == null)   {
						 textMsgNum.setVisibility(View.INVISIBLE);
						 break;
					}
					if(ToolHelp.getInstance().getUserInfo() == null) {
						 textMsgNum.setVisibility(View.INVISIBLE);
						 break;
					}
  					 int HospitalID = ToolHelp.getInstance().getHospitalInfo().getHospitalID();
					 int PatientID = ToolHelp.getInstance().getUserInfo().getiUserID();
					 long num = msgManager.countMsgSummaryNotRead(HospitalID, PatientID);
					 
					 if(num == 0){
						 textMsgNum.setVisibility(View.INVISIBLE);
					 }else {
						 textMsgNum.setVisibility(View.VISIBLE);
						 textMsgNum.setText(String.valueOf(num));
					 }
					break;
				case SHOW_MESSAGE_PAGE://进入消息页面
					// Selects the message tab, index 0, and checks its radio button.
					setCurrentTab(0);
					break;
				case UPDATE_PROGRAM: {//升级
					String strBusinessName = getString(R.string.NetHospotal);
					String strVersion = getString(R.string.version);
					// pfUpgradeInfo is only set by case UPDATE_NETHOSPITAL. If that case has not arrived yet,
					// the call below does nothing.
					UpdateManager.getInstance(NetHospitalMainActivity.this).Init(0,strBusinessName, strVersion, 102);
					NetHospitalUpdateProgram(pfUpgradeInfo, 1);
					break;
				}
				case CHECK_UPDATE_APP: {
					String strBusinessName = getString(R.string.NetHospotal);
					String strVersion = getString(R.string.version);
					updateManager = UpdateManager.getInstance(NetHospitalMainActivity.this);
					updateManager.Init(0,strBusinessName, strVersion, 102);
					// onLoading runs off the main thread. Its results come back through mhandler
					// as the cases below.
					new Thread() {
						public void run() {
							// onLoading receives mhandler so it can post its results, such as
							// UPDATE_NETHOSPITAL, back to the main thread.
							updateManager.onLoading(mhandler);
						}
					}.start();
					break;
				}
				case UpgradeConsts.MSG_REFRESH_DOWNLOAD_PACKAGE_PERCENT:
					if (mUpgradeEntity != null){
						mUpgradeEntity = null;
					}
					// Each progress message replaces the held entity and refreshes the upgrade
					// info display through SubUpgradeUtils.
					mUpgradeEntity = (UpgradeEntity) msg.obj;
					SubUpgradeUtils.updateUpgradeInfo(NetHospitalMainActivity.this, mUpgradeEntity);
					break;
				case UpgradeConsts.MSG_DOWNLOAD_PACKAGE_END:
					if (mUpgradeEntity != null)
					{
						mUpgradeEntity = null;
					}
					// The download dialog is dismissed and cleared before installing. msg.obj must
					// be an UpgradeEntity whose path points to the downloaded file.
					if (SubUpgradeUtils.dl != null)
			        {
						SubUpgradeUtils.dl.dismiss();
						SubUpgradeUtils.dl = null;
			        }
					mUpgradeEntity = (UpgradeEntity) msg.obj;
					NethospitalUtil.installApp(NetHospitalMainActivity.this, new File(mUpgradeEntity.getFilePath()));
					break;
				case IDENTITY_ZIP_DOWN_OVER:
					// The broadcast is sent only when a hospital is current; otherwise the message
					// is dropped.
					if(ToolHelp.getInstance().getHospitalInfo() != null) {
						Intent intent = new Intent(IdentityZipAction);
						intent.putExtra("HospitalID", ToolHelp.getInstance().getHospitalInfo().getHospitalID());
						NetHospitalMainActivity.this.sendBroadcast(intent);
					}
					break;
				case UpdateManager.UPDATE_NETHOSPITAL:
					// A found upgrade is stored for UPDATE_PROGRAM and sent straight to download
					// with iType 0, without a dialog.
					pfUpgradeInfo = (UpgradeEntity) msg.obj;
					NetHospitalUpdateProgram(pfUpgradeInfo, 0);
					break;
				default:
					break;
				}
			}
		};

		private Runnable mRunnable = new Runnable(){

		@Override
		public void run() {
			// Skips the login when no current user is set by the time the delay ends.
			if(ToolHelp.getInstance().getUserInfo() != null)
				LoadMember(ToolHelp.getInstance().getUserInfo());
		}
		 
	 };
	
	/*
     * 注册一个监听数据库的某个表的记录数，当记录数达到20时候，上行发送所有记录到后台
     */
    private void registerResolver(){
    	// Watches the insert URI with notifyForDescendants true, so a change to it or any path
    	// below it triggers onChange. The observer's Handler is created on the main thread, so
    	// onChange and its queries run there.
    	final Uri uri = Uri.parse("content://com.NetHospital.MycContextProvider.Demo2/insert");
        resolver = getContentResolver();
        cob = new PageMonitorContentObserver(new Handler());
        resolver.registerContentObserver(uri, true, cob);
        Logger.i(TAG, "registerContentObserver监听指定数据库，或数据库表");
    }
    
    private void unregisterResolver(){
    	// Unregisters only when registerResolver has run and set both fields.
    	if(resolver!=null&&cob!=null){
    		Logger.i(TAG, "销毁掉unregisterContentObserver");
    		resolver.unregisterContentObserver(cob);
    	}
    }

    /**
     * Does nothing for a null entity. Unfinished downloads go to SubUpgradeUtils, which fetches
     * the file for iType 0 or asks the user first for iType 1; other types do nothing. A finished
     * download offers install instead: with size 5000 and 5000 downloaded the install dialog
     * appears, with 1200 downloaded the download path runs. If updateSystem returns false, the
     * downloaded size is reset to 0 and the file is fetched again. Cancel does nothing.
     */
    public void NetHospitalUpdateProgram(final UpgradeEntity upgradeInfo, int iType) {
    	if (upgradeInfo != null) {
    		NewVersion = upgradeInfo.getVersion();
    		if (upgradeInfo.getFileSize() > upgradeInfo.getDownloadedSize()) {
    			if (iType == 0) {
    				SubUpgradeUtils.getUpgradeFile(this, new UpgradeAction(), upgradeInfo, mhandler, updateManager);
    			} else if (iType == 1) {
    				SubUpgradeUtils.showUpgradeDialog(this, new UpgradeAction(), upgradeInfo, mhandler, updateManager);
    			}
    		} else {
    			//已下载完成，提示安装；安装失败则重新下载
    			SubUpgradeUtils.installAppDialogBox(this, new IVirtualClickListener() {
    				@Override
    				public void onClick() {
    					boolean ret = updateManager.updateSystem(upgradeInfo);
    					if (!ret) {
    						upgradeInfo.setDownloadedSize(0L);
    						SubUpgradeUtils.getUpgradeFile(NetHospitalMainActivity.this, new UpgradeAction(),
    								upgradeInfo, mhandler, updateManager);
    					}
    				}
    			}, new IVirtualClickListener() {
    				@Override
    				public void onClick() {
    				}
    			});
    		}
    	}
    }

    /**
     * Fills the Action parameter that SubUpgradeUtils takes. execute ignores its argument.
     */
    public static class UpgradeAction extends Action<Object> {
    	@Override
    	public void execute(Object param) {
    	}
    }

    class PageMonitorContentObserver extends ContentObserver{
    	/**
    	 * Set true by a successful upload reply and never reset.
    	 */
    	boolean result = false;
		UploadDataFromCallBack callback = null;
		/**
		 * Replaced for each upload; the callbacks stop it when the send fails or the reply
		 * arrives.
		 */
		private WebManager manager = null;
        public PageMonitorContentObserver(Handler handler) {
            super(handler);
        }
          @Override
        public void onChange(boolean selfChange) {
            // Reads the row count from the first column of the first row of the count URI. An
            // empty cursor or an SQLException leaves the count at 0, so no upload happens.
            Logger.i(TAG, "监测到数据库的有变化--判断是否已经达到了20条记录？？");
            Cursor cCont = null ;
            long count = 0;
            final ContentResolver  contentResolver = getApplicationContext().getContentResolver();
            try {
            	Uri  uriCount = Uri.parse("content://com.NetHospital.MycContextProvider.Demo2/query/1");
            	cCont = contentResolver.query(uriCount, null,null, null, null);
            	if(cCont.moveToFirst()) {
            		count = cCont.getLong(0);
            	}
            } catch (SQLException e1) {
            	Logcat.i(TAG, "数据库异常", e1);
            }
            finally{
             	if ((cCont != null) && (!cCont.isClosed())) {
             		cCont.close();
	 			}
	 			// After each query the cursor is closed first, then PageMonitorManager's SQL
	 			// helper is closed and cleared.
	 			PageMonitorManager.getSqlHelper().close();
	 			PageMonitorManager.SetSqlHelper(null);
            }
            
          // With 25 rows, all 25 are read and serialized and sent if no upload is in flight. The
          // rows stay in the table until the reply triggers deletion.
          if(count >= TOTALCOUNT) {
          	Logger.i(TAG," 数据库的总的记录数为：" +count+ "大于等于"+TOTALCOUNT+"条记录；开始上传记录");
          	//取出所有的记录
         	 List<PageMonitor> pageMonitorList = getPageMonitorList(contentResolver);
         	 // An empty list, for example after a query error, sends nothing and leaves the flag
         	 // untouched.
         	 if((pageMonitorList != null) && (pageMonitorList.size() > 0)) {
				 byte[] data = NethospitalUtil.jsonUpLoadStayTime(pageMonitorList);
				  // Only one upload is in flight at a time. The flag is cleared when a reply with
				  // function code 20006 arrives or when the send fails.
				  if(!bUpLoadStayTime) {
					  bUpLoadStayTime = true;
					  callback = new UploadDataFromCallBack();
					  manager = new WebManager(false, callback);
					  manager.start();
					  // The function code 20006 here must match the code checked in OnReceive, or
					  // a successful upload never clears the in-flight flag.
					  manager.send(-1 , 0, NethospitalConsts.FUNCODE_UPLOADDATA, 0, data);
				  }
			}
        }
        else {
        	Logger.i(TAG,"count 的数量为："+count+ " 还不满"+TOTALCOUNT+"条记录；继续添加记录");
        }
       }
          
          //删除所有的记录
          private void  deleteAllRecord(ContentResolver contentResolver){
        	// Deletes through the delete URI with no selection, which removes every record.
        	Uri  deleteUri= Uri.parse("content://com.NetHospital.MycContextProvider.Demo2/delete");
  			contentResolver.delete(deleteUri,  null, null);
          }
          
          /**
           * Copies every row of the query URI into PageMonitor objects, looking columns up by
           * name. On SQLException it returns the rows read so far, possibly none, and always
           * closes the cursor and helper.
           */
          private List<PageMonitor> getPageMonitorList(ContentResolver contentResolver){
        	  Cursor c = null;
        	  List<PageMonitor> pageMonitorList = new ArrayList<PageMonitor>();
        	  try{
        		  Uri  uriQuery= Uri.parse("content://com.NetHospital.MycContextProvider.Demo2/query");
        		  c = contentResolver.query(uriQuery,  null, null, null, null);
        		  while(c.moveToNext()) {
        			  PageMonitor page = new PageMonitor();
        			  page.setUserId(c.getInt( c.getColumnIndex("userId")));
        			  page.setHospitalID(c.getInt( c.getColumnIndex("hospitalID")));
        			  page.setPhoneNumber(c.getString(c.getColumnIndex("phoneNumber")));
        			  page.setUrl(c.getString(c.getColumnIndex("url")));
        			  page.setPagetitle(c.getString(c.getColumnIndex("pagetitle")));
        			  page.setVisittime(c.getLong(c.getColumnIndex("visittime")));
        			  page.setStaytime(c.getLong(c.getColumnIndex("staytime")));
        			  pageMonitorList.add(page);
        		  }
        	  } catch (SQLException e) {
            	Logcat.i(TAG, "数据库错误", e);
              }
         	finally{
	         	if ((c != null) && (!c.isClosed())) {
	         		c.close();
	 			}
	 			PageMonitorManager.getSqlHelper().close();
	 			PageMonitorManager.SetSqlHelper(null);
        	}
        	  return pageMonitorList;
          }
 		/**
 		 * Receives the WebManager results for the upload started in onChange and clears the
 		 * in-flight flag on either path.
 		 */
 		private class UploadDataFromCallBack implements IPlatFormCallBack {
 			public void OnSend(int bizCode, int sendIndex, int funcCode,
 							long lErrorCode) {
 				// A failed send gets no reply, so the manager is stopped and the flag cleared
 				// here; the records stay for the next upload.
 				if (lErrorCode != 11111) {
 					manager.stop();
 					bUpLoadStayTime = false;
 				}
 			}

 			public void OnReceive(int bizCode, int sendIndex, int funcCode,
 					int subCmd, byte[] recvData) {
 				// Replies with any other function code are ignored and leave the flag set.
 				if (funcCode == NethospitalConsts.FUNCODE_UPLOADDATA) {
 					bUpLoadStayTime = false;
 					manager.stop();
 					int backCode = NethospitalUtil.getUploadCode(recvData);
 					// A back code of 0 counts as success. Both branches delete every record, so a
 					// rejected batch is dropped rather than sent again.
 					if(backCode == 0) {
 						result = true;
 						if(result) {
 		          			deleteAllRecord(getApplicationContext().getContentResolver());
 		          		}
 						Logger.i(TAG, "上传数据完成....."+backCode);
 					}
 					else {
 						Logger.i(TAG, "上传 失败"+backCode);
 						//删除所有的记录
 						deleteAllRecord(getApplicationContext().getContentResolver());
 					}
 				}
 			}
 		/**
 		 * No action is taken for platform messages.
 		 */
 		public void OnMessage() {
 		}
 	};
    }
}
