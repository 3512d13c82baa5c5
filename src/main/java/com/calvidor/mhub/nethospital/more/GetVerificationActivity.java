/*
 * Lets the user enter an SMS verification code during password recovery and, once the server
 * accepts it, opens RestPassWordActivity with the same FindPasswordInfo. initView reads that
 * object from the launching intent, starts a WebManager with the inner callback and starts the
 * resend-button countdown. Button taps build JSON bodies and post manager.send calls through
 * mhandler. The callback turns each reply's error code into a message number, which mhandler maps
 * to a toast, the next screen, a new countdown or finishing. Replies to a send-code request use
 * numbers from 100 up and replies to a check use the raw code, so one switch tells them apart.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.FindPasswordInfo;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.util.CountDownTime;
import com.calvidor.mhub.nethospital.util.Tools;


import org.json.JSONException;
import org.json.JSONObject;

public class GetVerificationActivity extends Activity implements
		View.OnClickListener, TextWatcher {

	/**
	 * 获取验证码界面
	 */

	private Button btn_VerificationBack = null;// 返回按钮
	private TextView tv_authcodeByPhone = null;// 已为您发送短信至手机号码
	private EditText et_verificationCode = null;
	private Button btn_getVerification = null;
	private Button btn_verification_next = null;// 下一步按钮，跳转到重置密码界面

	// 倒计时参数
	final int millisUntilFinished = 90000; // 90秒
	final int countDownInterval = 1000;

	/**
	 * Read from the launching intent in initView; its mobile number and ProcessKey are used by
	 * initView, both send paths and the next screen.
	 */
	private FindPasswordInfo fpi = null;
	private WebManager manager = null;
	private GetVerificationPlatFormCallBack callback = null;
	private UserInfoManager usermanager = null;
	private static final String TAG = "GetVerificationActivity";

	private CustomProgressDialog dialog;

	// 处理接口返回结果
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message numbers come from GetVerificationPlatFormCallBack: 100 plus the server code
			// for a resend reply, the bare code for a check reply; every branch first dismisses
			// the progress dialog.
			switch (msg.what) {

			// Check reply accepted; the same fpi is handed on so the reset screen keeps the
			// ProcessKey.
			case 0:
				closeDialog();
				Intent recoverPsWordIntent = new Intent(
						GetVerificationActivity.this,
						RestPassWordActivity.class);
				recoverPsWordIntent.putExtra("FindPasswordInfo", fpi);
				startActivity(recoverPsWordIntent);
				break;
			// Resend reply with server code 0 (0 + 100).
			case 100:
				closeDialog();
				Tools.DisplayToast(GetVerificationActivity.this,
						"验证码发送成功；请注意查收!", true);
				
				 // Restarts the countdown so the resend button is disabled again after each
				 // successful send.
				 startCountDownTimeCode();
				break;
			case 101:
				closeDialog();
				Tools.DisplayToast(GetVerificationActivity.this,
						"验证短信接口出现异常!请稍后重试..", false);
				break;
			case 102:
				closeDialog();
				Tools.DisplayToast(GetVerificationActivity.this,
						"短信发送失败!请稍后重试..", false);
				break;
			case 103:
				closeDialog();
				Tools.DisplayToast(GetVerificationActivity.this,
						"ProcessKey无效!请稍后重试..", false);
				
				// An invalid ProcessKey on resend closes this screen, while the same code on a
				// check (case 3) only shows a toast.
				finish();
				break;
			
			case 1:
				closeDialog();
				Tools.DisplayToast(GetVerificationActivity.this,
						"验证码接口出现异常!", false);
				break;
			case 2:
				closeDialog();
				Tools.DisplayToast(GetVerificationActivity.this,
						"验证码不对!", false);
				break;
			case 3:
				closeDialog();
				Tools.DisplayToast(GetVerificationActivity.this,
						"ProcessKey无效!", false);
				break;
			// Any other number lands here, e.g. a resend reply with server code 4 arrives as 104.
			default:
				closeDialog();
				Tools.DisplayToast(GetVerificationActivity.this,
						"获取服务异常，请稍后重试..", false);
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(GetVerificationActivity.this);
		setContentView(R.layout.getverification);
		initView();
	}

	// 初始化界面
	private void initView() {
		//创建Usermanager对象
		usermanager = new UserInfoManager(this);
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		// The launching intent supplies, under this key, the FindPasswordInfo that every later
		// step reads.
		boolean isFindPassWordInfo = getIntent().getExtras().containsKey(
				"FindPasswordInfo");
		if (isFindPassWordInfo) {
			fpi = (FindPasswordInfo) getIntent().getExtras().getSerializable(
					"FindPasswordInfo");
		}

		callback = new GetVerificationPlatFormCallBack();
		// The WebManager reports replies to callback; it is stopped again in onDestroy.
		manager = new WebManager(false, callback);
		manager.start();

		btn_VerificationBack = findViewById(R.id.btn_VerificationBack);
		tv_authcodeByPhone = findViewById(R.id.tv_authcodeByPhone);
		et_verificationCode = findViewById(R.id.et_verificationCode);
		et_verificationCode.addTextChangedListener(this);
		btn_getVerification = findViewById(R.id.btn_getVerification);
		btn_verification_next = findViewById(R.id.btn_verification_next);
		String strPhoneNum = fpi.getMobile();
		// An invalid number only warns; the screen stays usable and the label keeps its layout
		// text.
		if(Tools.isMobile(strPhoneNum)){
			strPhoneNum = getPhoneNum(strPhoneNum);
			tv_authcodeByPhone.setText(strPhoneNum);
		}else{
			Tools.DisplayToast(this, "手机号无效！您的手机将无法收到验证码？", false);
		}
		btn_VerificationBack.setOnClickListener(this);
		btn_getVerification.setOnClickListener(this);
		btn_verification_next.setOnClickListener(this);

		// Locks the resend button from the moment the screen opens, before any resend tap.
		startCountDownTimeCode();

	}
	
	/**
	 * Does nothing unless the dialog is showing, so every handler branch can call it
	 * unconditionally.
	 */
	private void closeDialog(){
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	//开始获取验证码时倒计时
	private void startCountDownTimeCode(){
		//disable button
		btn_getVerification.setEnabled(false);
		btn_getVerification.setTextColor(getResources().getColor(R.color.black));
		//倒计时
		CountDownTime myCount = new CountDownTime(millisUntilFinished, countDownInterval);
		myCount.setBtn_authcode(btn_getVerification);
		myCount.setmContext(this);
		myCount.start();
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_VerificationBack: // 返回
			finish();
			break;
		case R.id.btn_getVerification:// 重获验证码
			// The dialog is skipped while the activity is finishing, but the request below is
			// still sent.
			if(! isFinishing()){
				
				dialog.show();
				
			}
		
			String ProcessKey = fpi.getProcessKey();
			sendProcessKeyData(ProcessKey);

			break;
		case R.id.btn_verification_next:// 下一步
			
			String Process_Key = fpi.getProcessKey();
			String ValidCode = et_verificationCode.getText().toString().trim();
			// Because of trim(), an all-space entry is rejected here even though afterTextChanged
			// enabled the button for it.
			if(ValidCode == null || ValidCode.equals("")){
				Tools.DisplayToast(this, getResources().getString(R.string.msg_inputnotnull), false);
				return;
			}
			if(! isFinishing()){
				
				dialog.show();
			}
				sendCheckVerification(Process_Key,ValidCode);
		
			break;
			

		default:
			break;

		}
	}

	/**
	 * 发送后台数据请求
	 * 
	 * @param ProcessKey
	 */
	private void sendProcessKeyData(String ProcessKey) {

		final byte[] data = getProcessKeyBuildJsonParam(ProcessKey);
		// The first stored user for the current phone number becomes the current user; with none
		// stored, the token is derived from the unbound user ID 0.
		int userID = Tools.phoneUserId(usermanager);
		final long token = Tools.getToken(userID);
		final String strWebAddress = ToolHelp.getInstance().getHospitalInfo()
				.getMobileSiteUrl();

		// The send runs later on the handler's thread, after onClick has returned, not inline.
		mhandler.post(new Runnable() {

			@Override
			public void run() {
				manager.send(strWebAddress, token, -1, 10, NethospitalConsts.FUNCODE_VERIFICATION_CODE, 0,
						data);
			}
		});

	}

	// 检查验证码是否正确
	private void sendCheckVerification(String ProcessKey,String ValidCode) {

		// Same token and address lookup as sendProcessKeyData, with a body that also carries the
		// entered code.
		final byte[] data = getCheckVerification(ProcessKey,ValidCode);
		int userID = Tools.phoneUserId(usermanager);
		final long token = Tools.getToken(userID);

		final String strWebAddress = ToolHelp.getInstance().getHospitalInfo()
				.getMobileSiteUrl();

		mhandler.post(new Runnable() {

			@Override
			public void run() {
				manager.send(strWebAddress, token, -1, 10, NethospitalConsts.FUNCODE_CHECKVERIFICATION_CODE, 0,
						data);
			}
		});

	}

	/**
	 * 返回Json data param data。
	 * 
	 * @return
	 */
	public byte[] getProcessKeyBuildJsonParam(String ProcessKey) {
		// Produces a body like {"ProcessKey":"abc"} before NethospitalUtil.buildJsonDatabyte
		// converts the string to bytes.
		JSONObject jsonObj = new JSONObject();
		byte[] data = null;

		try {

			jsonObj.put("ProcessKey", ProcessKey);
			data = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null if a JSON put fails; the caller sends whatever comes back.
		return data;

	}

	/**
	 * 检查验证码是否正确
	 * 
	 * @return
	 */
	public byte[] getCheckVerification(String ProcessKey, String ValidCode) {
		JSONObject jsonObj = new JSONObject();
		byte[] data = null;

		try {

			jsonObj.put("ProcessKey", ProcessKey);
			jsonObj.put("ValidCode", ValidCode);
			data = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;

	}
	// 隐藏手机号中间四位
	public String getPhoneNum(String strPhoneNum) {
		String strPhoneNumEnd = "";
		// Numbers shorter than 11 characters give an empty string instead of a masked one.
		if(strPhoneNum.length()<11){
			return strPhoneNumEnd;
		}else{
			// Keeps characters 0–2 and 7–10, e.g. 13812345678 becomes 138****5678; anything past
			// the eleventh character is dropped.
			String strfront = strPhoneNum.substring(0, 3);
			String strlast = strPhoneNum.substring(7, 11);
			 strPhoneNumEnd = strfront + "****"+strlast;
		}
		
		
		return strPhoneNumEnd;

		
	}

	/**
	 * Bridges WebManager replies into mhandler messages; only OnReceive does any work.
	 */
	public class GetVerificationPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {

		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			if (funcCode == NethospitalConsts.FUNCODE_VERIFICATION_CODE) { // 发验证短信
				int errorCode = NethospitalUtil.getVerification(recvData);
				if(errorCode == 0){
					// Both outcomes send errorCode + 100; the branches differ only in the log
					// text.
					mhandler.sendEmptyMessage(errorCode + 100);
					Logger.i(TAG, errorCode + 100 + "--"+"发验证短信接口成功");
				}else{
					mhandler.sendEmptyMessage(errorCode + 100);
					Logger.i(TAG, errorCode + 100 + "--"+"发验证短信接口失败");
				}
				
			} else if (funcCode == NethospitalConsts.FUNCODE_CHECKVERIFICATION_CODE) { // 检查验证码
				// Check replies are sent unshifted, so 0 opens the next screen and 1–3 show their
				// own toasts.
				int errorCode = NethospitalUtil.getVerification(recvData);
				if(errorCode == 0){
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG, errorCode + "--"+"检查验证码接口成功");
				}else{
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG, errorCode + "--"+"检查验证码接口失败");
				}
			}
		}

		@Override
		public void OnMessage() {

		}

	}

	@Override
	protected void onDestroy() {
		// Stops the WebManager started in initView.
		if(manager != null){
			manager.stop();
		}
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		String textChanged = s.toString();
		// Only emptiness counts: any character, even a space, enables the next button and turns
		// its text white.
		if(textChanged == null || textChanged.equals("") || textChanged.length() <= 0){
			btn_verification_next.setEnabled(false);
			btn_verification_next.setTextColor(getResources().getColor(R.color.gray));
		}else{
			btn_verification_next.setEnabled(true);
			btn_verification_next.setTextColor(getResources().getColor(R.color.white));
		}
	

	}

}
