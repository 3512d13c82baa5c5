/*
 * Signs a member into a hospital's health center. The account and password are sent, together with
 * the device's bound phone number, through a WebManager, and the reply arrives in
 * LoadHealthPlatFormCallBack. The callback turns results into Handler messages, so toasts, parsing
 * and navigation run in mhandler. A successful bind uploads a login visit record, then loads the
 * hospital's mobile site in a hidden WebView whose script calls LoginJsNotify through the
 * "android" bridge. userinfo is only set by the success message, so the order is: login reply,
 * handler success, LoadMember, then LoginJsNotify.
 */
package com.calvidor.mhub.nethospital.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.PageMonitor;
import com.calvidor.mhub.nethospital.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.message.MessageActivity;
import com.calvidor.mhub.nethospital.util.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 健康中心登录
 */
public class LoadHealthCenterActivity extends Activity 
{
	//log相关
	protected static final String TAG = LogConsts.TAG_PREFIX + "LoadHealthCenterActivity";
	
	/**
	 * Request code for the registration screen. It shares the value 0 with BINDUSER_SUCCESS, but
	 * it is only compared in onActivityResult and is never used as a handler message code.
	 */
	private static final int START_REGISTER = 0;
	
	/**
	 * 绑定用户成功
	 */
	private static final int BINDUSER_SUCCESS = 0;
	
	/**
	 * 绑定用户失败-账号不存在
	 */
	private static final int BINDUSER_FAIL_ACCOUNT = 1;
	
	/**
	 * 绑定用户失败-账号被冻结或注销
	 */
	private static final int BINDUSER_FREEZE_ACCOUNT = 2;
	
	/**
	 * 绑定用户失败-密码错误
	 */
	private static final int BINDUSER_FAIL_PASSWORD = 3;
	
	/**
	 * 绑定用户成功-获取用户信息失败
	 */
	private static final int BINDUSER_FAIL_GETUSERINFO = 4;
	
	/**
	 * 绑定用户失败-其他情况
	 */
	private static final int BINDUSER_FAIL_OTHER = 5;
	
	/**
	 * 发送失败
	 */
	private static final int SENDUSER_FAIL = 6;
	
	/* 平台回调*/
	private LoadHealthPlatFormCallBack callback = null;
	
	/* 平台管理类*/
	private WebManager manager  = null;
	
	/* 进度框对象*/
	private CustomProgressDialog dialog  = null;
	
	/* 编辑账号输入框*/
	private EditText editAccount = null;
	
	/* 编辑密码输入框*/
	private EditText editPassword = null;
	
	/* 登录按钮*/
	private Button btnLoad = null;
	
	/* 注册按钮*/	
	private TextView tvRegister = null;
	
	/* 忘记密码按钮*/
	private TextView tv_forgetPassword = null;
	
	/* 返回按钮*/	
	private Button btnBack = null;
	
	/* 医院名称控件*/
	private TextView tvHospitalName = null;
	
	/* 是否保存密码*/
	private CheckBox agree_cb;
	
	/*医院对象*/
	private HospitalInfo stHospital = null;
	
	/*用户对象*/
	private UserInfo userinfo = null;
	
	/**用户信息对象*/
	private UserLoadInfo stUserLoadInfo = null;
	
	/**登录用户记录管理类*/
	private UserLoadRecordManager userLoadRecordManager = null;
	
	/**访问的时间*/
	private long visittime = 0;
	
	/**后台下载任务类 */
	private DownZipFileTask asyncTask = null;
	
	/**消息说明*/
	private TextView tv_messagequestion = null;
	
	/**
	 * Created only in LoadMember after a successful bind. It is never added to the layout and is
	 * set invisible, so it only serves to run the mobile site's script off screen.
	 */
	private WebView mWebView = null;
	
	/**
	 * Created as a field while the activity is constructed, so the no-argument Handler binds to
	 * the main thread's looper. The platform callback posts here so that toasts, WebView creation
	 * and navigation run there. Each failure code shows one fixed toast.
	 */
	private Handler mhandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case BINDUSER_FAIL_ACCOUNT:
					Tools.DisplayToast(LoadHealthCenterActivity.this, 
							getResources().getString(R.string.healthcareload_page_bindmsg_two), false);
					break;
				case BINDUSER_FREEZE_ACCOUNT:
					Tools.DisplayToast(LoadHealthCenterActivity.this, 
							getResources().getString(R.string.healthcareload_page_bindmsg_three), false);
					break;
				case BINDUSER_FAIL_PASSWORD:
					Tools.DisplayToast(LoadHealthCenterActivity.this, 
							getResources().getString(R.string.healthcareload_page_bindmsg_four), false);
					break;
				case BINDUSER_FAIL_GETUSERINFO:
					Tools.DisplayToast(LoadHealthCenterActivity.this, 
							getResources().getString(R.string.healthcareload_page_bindmsg_five), false);
					break;
				case BINDUSER_FAIL_OTHER:
					Tools.DisplayToast(LoadHealthCenterActivity.this, 
							getResources().getString(R.string.healthcareload_page_bindmsg_six), false);
					break;
				case SENDUSER_FAIL:
					Tools.DisplayToast(LoadHealthCenterActivity.this, 
							getResources().getString(R.string.healthcareload_page_bindmsg_seven), false);
					break;
				case BINDUSER_SUCCESS:				
					List<PageMonitor> pageMonitorList = new ArrayList<PageMonitor>();
					byte[] recvData = (byte[])msg.obj;
					// The raw reply bytes passed on by OnReceive are parsed into the user. The
					// hospital ID is then overwritten from stHospital, so later records use the
					// hospital chosen on this screen.
					userinfo = NethospitalUtil.parseJsonUserInfo(recvData); //解析返回的用户对象
					userinfo.setiHospitalID(stHospital.getHospitalID());
					
					Bundle bundle = msg.getData();
					// visitime is the onResume timestamp and staytime the moment the login reply
					// arrived; OnReceive copied both into the bundle. 0 is used if a key is
					// missing.
					long visitime = bundle.getLong("visitime", 0);
					long staytime = bundle.getLong("staytime", 0);				
					String startCurrentTime = Util.formatDate(new Date(visitime));    
					String  endCurrentTime = Util.formatDate(new Date(staytime));        
					// Both instants are formatted to date strings and Tools.getTimeSimpleDate
					// derives the stay from them. That difference replaces the raw end timestamp
					// before it is recorded.
					staytime = Tools.getTimeSimpleDate(startCurrentTime, endCurrentTime);					
					
					PageMonitor pageMonitor = new PageMonitor();	
					pageMonitor.setVisittime(visitime);
					pageMonitor.setStaytime(staytime);
					pageMonitor.setHospitalID(userinfo.getiHospitalID());
					// The record tags this as an app login with a fixed title and path. It is sent
					// as a one-item list under FUNCODE_UPLOADDATA, and OnReceive only logs the
					// reply.
					pageMonitor.setPagetitle("APP登陆");
					pageMonitor.setUrl("//app/login");
					
					pageMonitor.setPhoneNumber(ToolHelp.getInstance().getPhoneNum());
					pageMonitorList.add(pageMonitor);
					if(pageMonitorList != null && pageMonitorList.size() > 0)
					{
						byte[] data = NethospitalUtil.jsonUpLoadStayTime(pageMonitorList);
						manager.send(-1, 0, NethospitalConsts.FUNCODE_UPLOADDATA, 0, data);
					}
						
					// Continues the login by loading the hospital's mobile site for the parsed
					// user.
					LoadMember(userinfo);
					break;
				case NetHospitalMainActivity.IDENTITY_ZIP_DOWN_OVER:
					// Reached after the zip download finishes. The broadcast carries the hospital
					// ID held by ToolHelp so receivers know which hospital's data arrived; then
					// the dialog closes and the manager stops.
					Intent intent = new Intent("NetHospitalMainActivity.IdentityZip.DownOver");
					intent.putExtra("HospitalID", ToolHelp.getInstance().getHospitalInfo().getHospitalID());
					sendBroadcast(intent);
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					manager.stop();					
					break;
				default:
					break;
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        setContentView(R.layout.page_healthcare_load);
        editAccount = findViewById(R.id.healthcareload_edit_account);
        editPassword = findViewById(R.id.healthcareload_edit_password);
        dialog = new CustomProgressDialog(this,R.style.loading_dialog);
        asyncTask = new DownZipFileTask(this, mhandler);
        callback = new LoadHealthPlatFormCallBack();
        // The manager is started before any UI wiring, so the login button can send at once. The
        // back button, both LoginJsNotify branches, download completion and onDestroy all call
        // stop.
        manager = new WebManager(false, callback);
        manager.start();
        // The caller must pass a HospitalInfo extra, because stHospital is dereferenced right away
        // and throughout the screen without a null check.
        stHospital = getIntent().getParcelableExtra("HospitalInfo");
		ToolHelp.getInstance().setHospitalInfo(stHospital);
		tv_messagequestion = findViewById(R.id.tv_messagequestion);
		// A service tip that is null, empty or the literal text "null" leaves the message line
		// blank.
		if(stHospital.getServiceTip() != null && !stHospital.getServiceTip().equals("") && !stHospital.getServiceTip().equals("null"))
		{
			tv_messagequestion.setText(stHospital.getServiceTip());
		}else
		{
			tv_messagequestion.setText("");
		}
        tvHospitalName = findViewById(R.id.healthcareload_text_one);
        String strHospitalName = stHospital.getHospitalName() + getString(R.string.healthcareload_page_title);
        tvHospitalName.setText(strHospitalName);
        //读取保存的登录记录
        userLoadRecordManager = new UserLoadRecordManager(this); 
        // Only the account, hospital ID and save flag come from preferences. The password comes
        // from the stored login record and is filled in only when isSave is 1.
        SharedPreferences preferences = getSharedPreferences("UserLoadInfo_Pre", MODE_PRIVATE);
        String account = preferences.getString("account", null);
        int HospitalID = preferences.getInt("HospitalID", 0);
        int isSave = preferences.getInt("isSave", 0);
        // When no saved record matches the account and hospital, a fresh UserLoadInfo is made and
        // only the account is prefilled.
        UserLoadInfo tem_UserLoadInfo = userLoadRecordManager.getUserLoadRecordForSave(account,HospitalID);
        if(tem_UserLoadInfo == null){
        	stUserLoadInfo = new UserLoadInfo();
        	stUserLoadInfo.setiSave(isSave);
        	editAccount.setText(account);
        }else{
        	stUserLoadInfo = tem_UserLoadInfo;
        	stUserLoadInfo.setiSave(isSave);
        	editAccount.setText(stUserLoadInfo.getAccount());
        	if(isSave == 1){
        		editPassword.setText(stUserLoadInfo.getPassWord());
        	}else{
        		// With saving off, the password field is cleared and unfocused so no earlier text
        		// stays visible.
        		editPassword.getText().clear();
        		editPassword.clearFocus();
        		editPassword.setText("");
        	}
        }
           
        tvRegister = findViewById(R.id.healthcareload_page_btn_register);
        tvRegister.getPaint().setFlags(tvRegister.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvRegister.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoadHealthCenterActivity.this, MemberRegisterActivity.class);
				intent.putExtra("hospitalID", stHospital.getHospitalID());
				intent.putExtra("ConfigItem", stHospital.getConfigItem());
				intent.putExtra("ServiceTip", stHospital.getServiceTip());
				// The registration screen's result comes back in onActivityResult under
				// START_REGISTER.
				startActivityForResult(intent,START_REGISTER);
			}        	
        });
        
        tv_forgetPassword = findViewById(R.id.tv_forgetPass);
        tv_forgetPassword.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoadHealthCenterActivity.this, ForgetPasswordActivity.class);
				intent.putExtra("ServiceTip", stHospital.getServiceTip());
				intent.putExtra("OrgId", stHospital.getOrgId());
				startActivity(intent);
			}
        });
        
        btnLoad = findViewById(R.id.healthcareload_page_load);
        
        btnLoad.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {				
				String  Account = LoadHealthCenterActivity.this.editAccount.getText().toString().trim();
				final String Password = LoadHealthCenterActivity.this.editPassword.getText().toString().trim();
				// Inputs are trimmed first, so an account made only of spaces fails validation.
				if(checkingLoginInfo(Account, Password)){
					stUserLoadInfo.setAccount(Account);
                	stUserLoadInfo.setPassWord(Password);
                	String Phone = ToolHelp.getInstance().getPhoneNum();
                	// The bind request needs the phone number held by ToolHelp. Without one,
                	// nothing is sent and only a toast is shown.
                	if(Phone != null && !Phone.equals(""))
                	{
						// The dialog is not shown once the activity is finishing, so no window is
						// opened for a closing screen.
						if(!isFinishing()){
							dialog.show(false);
						}
						byte[] data = NethospitalUtil.jsonPhoneBindAccount(Phone, Account, Password, stHospital.getHospitalID());
						// The reply comes back through LoadHealthPlatFormCallBack.OnReceive with
						// FUNCODE_LOGINCODE.
						manager.send(-1, 0, NethospitalConsts.FUNCODE_LOGINCODE, 0, data);				
                	}else{
                		Tools.DisplayToast(getApplicationContext(), "您绑定的手机因为某种原因，为空了；请注销后重新登！", false);					
                	}
				}					
			}        	
        });
        
        btnBack = findViewById(R.id.healthcareload_back_btn);
        
        btnBack.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				manager.stop();
				LoadHealthCenterActivity.this.finish();
			}        	
        });
        
        agree_cb = findViewById(R.id.agree_cb);
		// The checkbox starts from the stored flag. Its listener only updates stUserLoadInfo,
		// which is persisted when the login reply succeeds.
		if(isSave == 1){
            agree_cb.setChecked(true);
        }else{
        	agree_cb.setChecked(false);
        }
        agree_cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					stUserLoadInfo.setiSave(1);
				}else
				{
					stUserLoadInfo.setiSave(0);
				}
			}         	
         });		        
    }
    
    /**
     * Returns true only when both fields are non-empty. The account is checked before the
     * password, and a toast names the first missing one.
     */
    private boolean checkingLoginInfo(String account,String pass){
		boolean flag = false;
		if(Util.isNullOrEmpty(account)){
			Tools.displayToast(this, "账号不能为空，请输入！");
		}else if(Util.isNullOrEmpty(pass)){
			Tools.displayToast(this, "密码不能为空，请输入！");
		}else{
			flag = true;
		}
		return flag;
	}
    
    @Override
    protected void onResume() {
    	// Marks when the screen became visible; it resets on every resume. onPause and the login
    	// success record both measure stay time from this value.
    	visittime = System.currentTimeMillis();
    	Logger.i(TAG, "  onResume()"+"开始时间"+visittime);
    	
	    //如果提示还未消失，则去除提示
		MessageActivity.removeCallNotification();    	
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	Logger.i(TAG, "  onPause()");
    	long currentTime = System.currentTimeMillis(); //离开的时间	
		// Both branches record the same page visit; the screen-off branch only adds a log line.
		if(Tools.isScreenOn(this)){
			Tools.pageRecordMethod(this, visittime, currentTime, "网络保健中心登陆","//app/more/ChooseHealthCenter/LoadHealthCenter");			
		}else{
			Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
			Tools.pageRecordMethod(this, visittime, currentTime, "网络保健中心登陆","//app/more/ChooseHealthCenter/LoadHealthCenter");
		}		
    	super.onPause();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode){
    	case START_REGISTER:
    		// A successful registration returns the new account and password. They replace
    		// whatever was typed, so the user can log in directly.
    		if(resultCode == RESULT_OK && data!=null){
    			editAccount.setText("");
    			String account = data.getStringExtra("account");
    			String password = data.getStringExtra("password");
    			editAccount.getText().clear();
        		editPassword.getText().clear();
        		editAccount.clearFocus();
          		editPassword.clearFocus();
    			editAccount.setText(account);
    			editPassword.setText(password);
    		}
    		break;
    	}
    }
    
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void LoadMember(UserInfo user){    	
    	String version = getResources().getString(R.string.version);
    	// Drops the last dotted segment of the version resource, e.g. "2.3.1" becomes "2.3". A
    	// version with no dot gives index -1, and substring then throws.
    	int index = version.lastIndexOf(".");
    	version = version.substring(0, index);
    	// The redirect URL is built from the parsed user, the hospital's mobile site URL and the
    	// shortened version.
    	final String webUrl = NethospitalUtil.redirect(user, stHospital.getMobileSiteUrl(), version);
    	mWebView = new WebView(this);
    	// The client returns true for every link, so the WebView never navigates away from the
    	// loaded page by itself.
    	mWebView.setWebViewClient(new webViewClient());
    	mWebView.setVisibility(View.INVISIBLE);
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	// Exposes this activity to page script as "android". The page reports back through
    	// LoginJsNotify, the only method here annotated for script access.
    	mWebView.addJavascriptInterface(this, "android");
    	// Loading is posted to mhandler rather than run inline, so it starts after the current
    	// message has been handled.
    	mhandler.post(new Runnable()
    	{
			@Override
			public void run()
			{
				mWebView.loadUrl(webUrl);
			}    		
    	});
    	Logcat.i(TAG, webUrl);

    }
    
    /**
     * 支持JS回调java方法
     * @param result
     */
    @JavascriptInterface
    public void LoginJsNotify(String result)
    {
    	Logcat.i(TAG, "LoginJsNotify result ="+result);
    	ServerInfo serverinfo = new ServerInfo();
    	// Zero counts as success. The server info is then read back from ToolHelp rather than
    	// taken from a return value.
    	int iSuccess = NethospitalUtil.parseJsonServerInfo(result, stHospital.getHospitalID(), this);
    	if(iSuccess == 0)
    	{
    		serverinfo = ToolHelp.getInstance().getServerInfo();
    		   
            // userinfo was set by the BINDUSER_SUCCESS message, so this step needs that message to
            // have run first. Here the user is marked bound and auto-login and tied to the phone
            // number.
            userinfo.setiBind(1);
            userinfo.setiHospitalID(stHospital.getHospitalID());    
            userinfo.setiAutoLoad(1);
            userinfo.setStrXYSAccount(ToolHelp.getInstance().getPhoneNum());
            
            if(serverinfo != null)
            {
            	userinfo.setiXYSToken(Integer.valueOf(serverinfo.getToken()));
            }
            ToolHelp.getInstance().setHospitalInfo(stHospital);
            ToolHelp.getInstance().setUserInfo(userinfo);
            UserInfoManager usermanager = new UserInfoManager(this);        
            // The updated user is saved keyed by that phone number.
            usermanager.updateUserInfo(userinfo, userinfo.getStrXYSAccount());
            
            String currName = NethospitalUtil.getUrl(LoadHealthCenterActivity.this, NethospitalConsts.SUBBIZ_PROJECTCODE);			
			/* 如果用户数据不需要更新的情况下*/
			if(currName.equals(stHospital.getProjectCode())){
				NethospitalUtil.saveUrl(this, NethospitalConsts.SUBBIZ_PROJECTCODE,stHospital.getProjectCode());		
				dialog.dismiss();
     		   	manager.stop();
                String ActionName = "MessageActivity.MsgBroadCastReceiver";
                Intent msgIntent = new Intent(ActionName);
                sendBroadcast(msgIntent);
                
                Intent intent = new Intent(this, MySubscriptionActivity.class);
                startActivity(intent);
                
                NetHospitalMainActivity.stHandler.sendEmptyMessage(NetHospitalMainActivity.SHOW_MESSAGE_PAGE);         		
                if(ToolHelp.getInstance().getUserInfo() != null){
	        		Tools.DisplayToast(this, "会员"+ToolHelp.getInstance().getUserInfo().getMemberName()+
	        			      getResources().getString(R.string.healthcareload_page_bindmsg_one), true);
                }
         		// The welcome toast reads the member name back from ToolHelp, which was set just
         		// above.
         		finish();				
			}else{
				// Otherwise the new project code is saved first and the download task starts. That
				// task was given mhandler, whose IDENTITY_ZIP_DOWN_OVER case finishes this path.
				manager.stop();
				NethospitalUtil.saveUrl(this, NethospitalConsts.SUBBIZ_PROJECTCODE, stHospital.getProjectCode());				
				asyncTask.execute();
			}
    	}else{
    		// Any nonzero parse result shows the same generic failure text as BINDUSER_FAIL_OTHER.
    		dialog.dismiss();
			Tools.DisplayToast(this, getResources().getString(R.string.healthcareload_page_bindmsg_six), false);
    	}
    }
  
    @Override
    protected void onDestroy() 
    {
    	// Closes the dialog and stops the manager in case the screen is destroyed while a request
    	// is still running.
    	if(dialog != null){
    		dialog.dismiss();    		
    	}
    	if(manager != null){
    		manager.stop();
    	}
    	super.onDestroy();
    }
    
	/**
	 * Receives the manager's results. It only touches the dialog and shared fields, and hands
	 * user-visible work to mhandler.
	 */
	public class LoadHealthPlatFormCallBack implements IPlatFormCallBack
	{
		@Override
		public void OnMessage() 
		{	
			
		}
	
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,long lErrorCode) 
		{
			// Every send report closes the dialog. Only error code 11111 counts as success; any
			// other value shows the send-failure toast.
			dialog.dismiss();
			if(lErrorCode != 11111L)
			{
				mhandler.sendEmptyMessage(SENDUSER_FAIL);
			}
		}
		
		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,int subCmd, byte[] recvData) 
		{
			if(NethospitalConsts.FUNCODE_LOGINCODE == funcCode)
			{
				// The login reply's status code maps one-to-one onto the handler codes. Unknown
				// codes fall into the default BINDUSER_FAIL_OTHER branch.
				int iSuccess = NethospitalUtil.parseNetMessageSuccess(recvData);
				switch(iSuccess)
				{
					case BINDUSER_SUCCESS:  //登录成功
						// The record is saved only on success, with the hospital and date set here
						// and the save flag from the checkbox, so onCreate can refill the form
						// next time.
						stUserLoadInfo.setiHospitalID(stHospital.getHospitalID());
			        	stUserLoadInfo.setLoadDate(new Date());
			        	Logger.i("getiSave", "getiSave"+stUserLoadInfo.getiSave());
			        	userLoadRecordManager.saveUserLoadRecord(stUserLoadInfo);
			           
		            	Message msg = Message.obtain();
		            	msg.what = BINDUSER_SUCCESS;
		            	// Takes the resume time and the reply time and carries them in the bundle,
		            	// so the handler can compute the stay time from them.
		            	long visitime = visittime;
		            	long staytime = System.currentTimeMillis(); 	

		            	Bundle bundle = new Bundle();
		            	bundle.putLong("visitime", visitime);
		            	bundle.putLong("staytime", staytime);
		            	msg.setData(bundle);
		            	// The raw reply is passed along unparsed; the handler parses it into
		            	// userinfo.
		            	msg.obj = recvData;
						mhandler.sendMessage(msg);
						break;
					case BINDUSER_FAIL_ACCOUNT:
						dialog.dismiss();
						
						mhandler.sendEmptyMessage(BINDUSER_FAIL_ACCOUNT);
						break;
					case BINDUSER_FREEZE_ACCOUNT:
						dialog.dismiss();
						
						mhandler.sendEmptyMessage(BINDUSER_FREEZE_ACCOUNT);
						break;
					case BINDUSER_FAIL_PASSWORD:
						dialog.dismiss();
						
						mhandler.sendEmptyMessage(BINDUSER_FAIL_PASSWORD);
						break;
					case BINDUSER_FAIL_GETUSERINFO:
						dialog.dismiss();
						
						mhandler.sendEmptyMessage(BINDUSER_FAIL_GETUSERINFO);
						break;
					case BINDUSER_FAIL_OTHER:
					default:
						dialog.dismiss();
						
						mhandler.sendEmptyMessage(BINDUSER_FAIL_OTHER);
						break;		
				}
			}else if(NethospitalConsts.FUNCODE_UPLOADDATA == funcCode){
				// Upload replies are only logged; a nonzero code does not affect the login.
				int backCode = NethospitalUtil.getUploadCode(recvData);
				if(backCode == 0){
					Logger.i(TAG, "登陆成功上传停留记录 成功"+backCode);
				}else{
					Logger.i(TAG, "登陆成功上传停留记录 失败"+backCode);
				}
			} 
		}
		
	}
	
	/**
	 * Keeps every link click inside the hidden page and adds nothing on page finish beyond the
	 * default.
	 */
	class webViewClient extends WebViewClient  
	{  
		@Override  
		public boolean shouldOverrideUrlLoading(WebView view, String url)   
		{   
            //如果希望点击链接跳出当前Web View，则return false，否则ture
			return true;  
		}
		
		@Override  
		public void onPageFinished(WebView view, String url)   
		{  
			super.onPageFinished(view, url);
			
		}  
	}  
	
	
}
