/*
 * Runs the second step of password recovery. It shows one of three input layouts, chosen by the
 * "find_code" extra: account, ID card, or phone plus name. It checks the input and posts a
 * password-application request through a WebManager. Each reply reaches
 * FindPassWordPlatFormCallBack.OnReceive, which turns it into a code sent to mhandler. Code 0
 * starts a second request carrying the returned ProcessKey, and that reply comes back as its code
 * plus 100. Code 100 opens GetVerificationActivity; every other code except 0 closes the progress
 * dialog and shows a toast. initView starts the manager and onDestroy stops it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.FindPasswordInfo;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.IdCardHelper;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.util.Tools;


import org.json.JSONException;
import org.json.JSONObject;

public class Find_PassWordActivity extends Activity implements View.OnClickListener,TextWatcher {
	private static final String TAG = "Find_PassWordActivity";
	private RelativeLayout rl_find_account;    //根据帐号找回密码布局
	private RelativeLayout rl_find_identitycardt;  //根据身份证找回密码布局
	private RelativeLayout rl_findbyPhone_Name;  //根据手机号找回密码布局
	private CustomProgressDialog dialog;
	private final String FIND_CODE = "find_code";
	private final String KEY_ORGID = "OrgId";
	/**
	 * These three values must match the ones ForgetPasswordActivity puts under "find_code". They
	 * are also sent to the server unchanged as FindType.
	 */
	private final int FIND_ACCOUNT_CODE = 1;
	private final int FIND_IDENTITYCARD_CODE = 2;
	private final int FIND_PHONEANDNAME_CODE = 3;
	/**
	 * Stays 0 when the intent has no "find_code". In that case initView binds no views and sets no
	 * listeners.
	 */
	private int find_code_value = 0;
	private int OrgId  = 0;
	private String ServiceTip = "";//密码申请指导信息
	private Button btn_find_password = null;
	private EditText et_find_account = null;
	private EditText et_find_identitycardt = null;
	private EditText et_find_phone = null;
	private EditText et_find_name = null;
	private Button btn_find_next = null;
	private WebManager manager = null;
	private FindPassWordPlatFormCallBack callback = null;
	UserInfoManager usermanager = null;
	/**
	 * Set by the handler on code 0 and read again on code 100, so the verification screen gets the
	 * object from the earlier successful application reply.
	 */
	private FindPasswordInfo fpi =null;//密码申请接口所需要的实体
	private TextView tv_find_passwordMessage = null;
	/**
	 * Created without a Looper argument, so it runs on the thread that built the activity.
	 * msg.what is either the application error code (0 for success, 1 to 5 for the listed
	 * failures) or the verification error code plus 100.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The dialog is deliberately left showing, because a second request starts
				// straight away.
				fpi = (FindPasswordInfo)msg.obj;
				String ProcessKey = fpi.getProcessKey();
				sendProcessKeyData(ProcessKey);
				break;
			case 1:
				//密码申请接口出现异常
				closeDialog();
				Tools.DisplayToast(Find_PassWordActivity.this, "出现异常!请稍后重试..", false);
				break;
			case 2:
				//找不到账号
				closeDialog();
				Tools.DisplayToast(Find_PassWordActivity.this, "找不到账号!请稍后重试..", false);
				break;
			case 3:
				//个人信息里没有手机号，请拨打客服电话重设密码
				closeDialog();
				Tools.DisplayToast(Find_PassWordActivity.this, "您的个人信息中没有手机号，请拨打客服电话重设密码", false);
				break;
			case 4:
				//失败
				closeDialog();
				Tools.DisplayToast(Find_PassWordActivity.this, "您在网络医院的身份信息有误 ，请拔打客服电话重设密码", false);
				break;
			case 5:
				//参数错误
				closeDialog();
				Tools.DisplayToast(Find_PassWordActivity.this, "参数错误，请稍后重试..", false);
				break;

				//发送验证短信结果
			case 100:
				closeDialog();
				Intent intent=new Intent(Find_PassWordActivity.this, GetVerificationActivity.class);
				intent.putExtra("FindPasswordInfo",fpi);
				startActivity(intent);
				break;
			case 101:
				//发送验证短信结果
				closeDialog();
				Tools.DisplayToast(Find_PassWordActivity.this, "验证短信接口出现异常!请稍后重试..", false);
				break;
			case 102:
				closeDialog();
				Tools.DisplayToast(Find_PassWordActivity.this, "短信发送失败!请拔打客服电话咨询", false);
				break;
			case 103:
				closeDialog();
				Tools.DisplayToast(Find_PassWordActivity.this, "ProcessKey无效!请稍后重试..", false);
				break;
			// Any code not listed, including 1402 error codes other than 1 to 3 and -1 for a 1401
			// reply that cannot be parsed.
			default:
				closeDialog();
				Tools.DisplayToast(Find_PassWordActivity.this, "获取服务异常，请稍后重试..", false);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.find_password);
		initView();
	}

	/**
	 * 布局控件初始化
	 */
	private void initView() {
		usermanager = new UserInfoManager(this);
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		// Needs the launching intent to carry extras. ForgetPasswordActivity always adds
		// find_code, OrgId and ServiceTip.
		boolean ISFIND_CODE = getIntent().getExtras().containsKey(FIND_CODE);
		if (ISFIND_CODE) {
			find_code_value = getIntent().getExtras().getInt(FIND_CODE);
			
			//获取OrgId
			boolean isOrgId = getIntent().getExtras().containsKey(KEY_ORGID);
			if (isOrgId) {
				OrgId = getIntent().getExtras().getInt(KEY_ORGID);
			}
			
			//密码申请指导信息
			boolean isServiceTip = getIntent().getExtras().containsKey("ServiceTip");
			if (isServiceTip) {
				ServiceTip = getIntent().getExtras().getString("ServiceTip");
			}
			
			callback = new FindPassWordPlatFormCallBack();
			//重新建立连接找回密码第一步接口
			manager = new WebManager(false,callback);
			manager.start();

			tv_find_passwordMessage = findViewById(R.id.tv_find_passwordMessage);
			// getString can give null if the extra was stored as null, hence the null check before
			// the empty check.
			if (ServiceTip != null && !ServiceTip.equals("")) {
				tv_find_passwordMessage.setText(ServiceTip);
			}
			
			btn_find_password = findViewById(R.id.btn_find_password);
			rl_find_account = findViewById(R.id.rl_find_account);
			rl_find_identitycardt = findViewById(R.id.rl_find_identitycardt);
			rl_findbyPhone_Name = findViewById(R.id.rl_findbyPhone_Name);
			// Called before the EditTexts are bound; it only switches the visibility of the three
			// layouts.
			showRelativeLayout(find_code_value);
			et_find_account = findViewById(R.id.et_find_account);
			et_find_identitycardt = findViewById(R.id.et_find_identitycardt);
			et_find_phone = findViewById(R.id.et_find_phone);
			et_find_name = findViewById(R.id.et_find_name);
			btn_find_next = findViewById(R.id.btn_find_next);

			btn_find_password.setOnClickListener(this);
			btn_find_next.setOnClickListener(this);

			// One watcher serves all four fields; afterTextChanged decides from find_code_value
			// which text to judge.
			et_find_account.addTextChangedListener(this);
			et_find_identitycardt.addTextChangedListener(this);
			et_find_phone.addTextChangedListener(this);
			et_find_name.addTextChangedListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_find_password:
			this.finish();
			break;
		case R.id.btn_find_next:
			//点击下一步时请求密码申请接口，参数：
			//查找方式FindType
			//账号Account
			//手机号Mobile
			//姓名	FullName
			//证件号CredNo
			//医院id	OrgId	
			String phone = et_find_phone.getText().toString().trim();
			if (find_code_value == FIND_PHONEANDNAME_CODE && !Tools.isMobile(phone)) {
				Tools.DisplayToast(Find_PassWordActivity.this, "请输入合法的手机号", false);
				break;
			}
			// Validation per mode, the progress dialog and the request itself all happen in
			// sendFind_Next.
			sendFind_Next(find_code_value,OrgId);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// manager is null when the activity opened without "find_code", so there is nothing to
		// stop.
		if(manager != null){
			manager.stop();
		}
		super.onDestroy();
	}
	
	/**
	 * 关闭对话框
	 */
	private void closeDialog(){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 判断点击事件，根据不同的findCode传相应的参数申请密码
	 * @param find_code
	 * @param OrgId
	 */
	private void sendFind_Next(int find_code,int OrgId) {
		// Validation runs before the dialog is shown, so rejected input only shows a toast and
		// leaves no dialog open. Account mode sends the trimmed account with no further checks.
		String find_AccountText = "";
		String find_IdentityCardText = "";
		String find_PhoneText = "";
		String find_Name = "";
		switch (find_code) {
		case FIND_ACCOUNT_CODE://根据账号找回密码申请
			// Skips showing the dialog while the activity is finishing, since a dialog cannot be
			// attached to a closing window.
			if (!isFinishing()) {
				dialog.show();
			}
			find_AccountText = et_find_account.getText().toString().trim();
			// Fields that do not belong to the mode are passed as null. JSONObject.put with a null
			// value adds no key, so for example the account request carries only FindType, Account
			// and OrgId.
			sendData(FIND_ACCOUNT_CODE, find_AccountText, null, null, null,OrgId);
			break;
		case FIND_IDENTITYCARD_CODE://根据身份证找回密码申请
			find_IdentityCardText = et_find_identitycardt.getText().toString().trim();
			if (find_IdentityCardText.equals("")) {
				Tools.DisplayToast(Find_PassWordActivity.this, "请输入身份证", false);
				break;
			}  
			if (!find_IdentityCardText.equals("")) {
				// Only 15- or 18-character IDs go on to the checksum helpers. A 17-character entry
				// gets the error toast here and no request is sent.
				if (find_IdentityCardText.length() != 15&&find_IdentityCardText.length() != 18) {
					Tools.DisplayToast(Find_PassWordActivity.this, this.getResources()
							.getString(R.string.membersregister_page_identitycard_error), false);
					break;
				}
				if (find_IdentityCardText.length() == 15) { // 15位身份证
					if (!IdCardHelper.CheckIDCard15(find_IdentityCardText)) {
						Tools.DisplayToast(Find_PassWordActivity.this, this
								.getResources().getString(
										R.string.membersregister_page_identitycard_error),
										false);
						break;
					}
				} else if (find_IdentityCardText.length() == 18) {// 18位身份证
					if (!IdCardHelper.CheckIDCard18(find_IdentityCardText)) {
						Tools.DisplayToast(Find_PassWordActivity.this, this
								.getResources().getString(
										R.string.membersregister_page_identitycard_error),
										false);
						break;
					}
				} 
			}
			if (!isFinishing()) {
				dialog.show();
			}
			sendData(FIND_IDENTITYCARD_CODE, null, null, null, find_IdentityCardText,OrgId);
			break;
		case FIND_PHONEANDNAME_CODE://根据手机号找回密码申请
			find_PhoneText = et_find_phone.getText().toString().trim();
			find_Name = et_find_name.getText().toString().trim();
			if (!Tools.isMobile(find_PhoneText)) {
				Tools.DisplayToast(this, "请输入合法的手机号", false);
				break;
			}
			if (!isFinishing()) {
				dialog.show();
			}
			sendData(FIND_PHONEANDNAME_CODE, null, find_PhoneText, find_Name, null,OrgId);
			break;
		default:
			break;
		}
	}


	/**
	 * 发送数据网络请求密码申请接口
	 * @param FindType
	 * @param find_Account
	 * @param find_Phone
	 * @param find_Name
	 * @param find_IdentityCard
	 * @param OrgId
	 */
	private void sendData(int FindType,
			final String find_Account, String find_Phone,
			String find_Name, String find_IdentityCard,int OrgId) {

		// The first stored user for the current phone number becomes the current user. Its id
		// produces the request token; with no user stored, the unbound user ID 0 does.
		int userID = Tools.phoneUserId(usermanager);
		// The same user id and token are worked out again for the verification request in
		// sendProcessKeyData.
		final long token = Tools.getToken(userID);
		final String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
		final byte[]data = getBuildJsonParam(FindType,find_Account,find_Phone,find_Name,find_IdentityCard,OrgId);
		// Posting hands the send to the handler's thread after the current click handling returns.
		mhandler.post(new Runnable() {
			public void run() {
				//请求密码申请接口
				manager.send(strWebAddress,
						token,
						-1,
						10,
						NethospitalConsts.FUNCODE_APPLY_CODE,
						0,
						data);
			}
		});
	}
	
	
	/**
	 * 请求验证码
	 * @param ProcessKey
	 */
	private void sendProcessKeyData(String ProcessKey) {
		// Called only from the handler's case 0 with the ProcessKey from a successful application
		// reply.
		final byte[]data = getProcessKeyBuildJsonParam(ProcessKey);
		//请求发送验证码
		int userID = Tools.phoneUserId(usermanager);
		final long token = Tools.getToken(userID);
		final String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
		mhandler.post(new Runnable() {
			public void run() {
				manager.send(strWebAddress,
						token,
						-1,
						10,
						NethospitalConsts.FUNCODE_VERIFICATION_CODE,
						0,
						data);
			}
		});

	}
	
	/**
	 * 构建发送验证短信的Json参数
	 * @param ProcessKey
	 * @return
	 */
	public byte[] getProcessKeyBuildJsonParam(String ProcessKey) {
		JSONObject jsonObj = new JSONObject();
		byte[] bs = null ;
		// If building fails, bs stays null and null is what gets returned.
		try {
			jsonObj.put("ProcessKey", ProcessKey);
			bs=NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bs;
	}
	
	
	/**
	 * 构建密码申请接口的Json参数
	 * @param FindType
	 * @param find_Account
	 * @param find_Phone
	 * @param find_Name
	 * @param find_IdentityCard
	 * @param OrgId
	 * @return
	 */
	public byte[] getBuildJsonParam(int FindType, String find_Account,String find_Phone, 
			String find_Name,String find_IdentityCard,int OrgId) {
		JSONObject jsonObj = new JSONObject();
		byte[] bs = null ;
		try {
			// Null arguments add no key, so the server gets only the fields that the chosen
			// FindType needs.
			jsonObj.put("FindType", FindType);
			jsonObj.put("Account", find_Account);
			jsonObj.put("Mobile", find_Phone);
			jsonObj.put("FullName", find_Name);
			jsonObj.put("CredNo", find_IdentityCard);
			jsonObj.put("OrgId", OrgId);
			bs=NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bs;
	}

	/**
	 * 监听输入框输入的值
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Phone mode needs both trimmed fields to be non-empty. For example, a phone number with
		// an empty name disables the button and turns its text gray.
		if (find_code_value == FIND_PHONEANDNAME_CODE) {
			String find_PhoneText = et_find_phone.getText().toString().trim();
			String find_Name = et_find_name.getText().toString().trim();
			if (find_PhoneText == null || find_PhoneText.equals("") || find_Name == null || find_Name.equals("")) {
				btn_find_next.setEnabled(false);
				btn_find_next.setTextColor(getResources().getColor(R.color.gray));
			}else {
				btn_find_next.setEnabled(true);
				btn_find_next.setTextColor(getResources().getColor(R.color.white));
			}
		}else {// 输入框内容不为空，设置按钮可用
			// Other modes judge only the Editable that changed, which is the one visible field. It
			// is not trimmed, so a lone space enables the button.
			String textChanged = s.toString();
			if (textChanged != null && !textChanged.equals("") && textChanged.length() > 0) {
				btn_find_next.setEnabled(true);
				btn_find_next.setTextColor(getResources().getColor(R.color.white));
			} else {
				btn_find_next.setEnabled(false);
				btn_find_next.setTextColor(getResources().getColor(R.color.gray));
			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {


	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * An inner class so it can reach mhandler. It only posts messages and leaves all UI work to
	 * the handler.
	 */
	public class FindPassWordPlatFormCallBack implements IPlatFormCallBack{


		@Override
		public void OnMessage() {

		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			// Replies are told apart by function code; replies with any other function code are
			// ignored.
			if (funcCode==NethospitalConsts.FUNCODE_APPLY_CODE) {
				FindPasswordInfo fpi = NethospitalUtil.getFindPasswordInfo(recvData);
				// A null parse is reported as -1, which the handler's default case closes the
				// dialog for with a retry message.
				if (fpi!=null) {
					// On success the parsed object travels as msg.obj so the handler can read
					// ProcessKey; failures send only the code.
					if (fpi.getErrorCode()==0) {
						Logger.i(TAG, fpi.getErrorCode()+"--密码申请接口成功");
						Message message = mhandler.obtainMessage();
						message.what = fpi.getErrorCode();
						message.obj = fpi;
						message.sendToTarget();
					}else {
						Logger.i(TAG, fpi.getErrorCode()+"--密码申请接口失败");
						mhandler.sendEmptyMessage(fpi.getErrorCode());
					}
				} else {
					mhandler.sendEmptyMessage(-1);
				}
			}else if (funcCode==NethospitalConsts.FUNCODE_VERIFICATION_CODE) {
				// Verification codes are shifted by 100 so they cannot clash with application
				// codes. For example, errorCode 2 becomes 102 and shows the "SMS failed" toast.
				int errorCode = NethospitalUtil.getVerification(recvData);
				if (errorCode == 0) {
					mhandler.sendEmptyMessage(errorCode + 100);
					Logger.i(TAG, errorCode + 100 + "--发验证短信接口成功");
				} else {
					mhandler.sendEmptyMessage(errorCode + 100);
					Logger.i(TAG, errorCode + 100 + "--发验证短信接口失败");
				}
			}

		}


		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {

		}

	}

	/**
	 * 根据传递进来的findcode显示相应的找回密码方式布局
	 * @param find_code
	 */
	private void showRelativeLayout(int find_code){
		// A code other than 1, 2 or 3 changes nothing, and the three layouts keep the visibility
		// they have in the XML.
		if (find_code == FIND_ACCOUNT_CODE) {//根据账号找回密码方式布局
			rl_find_account.setVisibility(View.VISIBLE);
			rl_find_identitycardt.setVisibility(View.GONE);
			rl_findbyPhone_Name.setVisibility(View.GONE);
		}else if (find_code == FIND_IDENTITYCARD_CODE) {//根据身份证找回密码方式布局
			rl_find_account.setVisibility(View.GONE);
			rl_find_identitycardt.setVisibility(View.VISIBLE);
			rl_findbyPhone_Name.setVisibility(View.GONE);
		}else if (find_code == FIND_PHONEANDNAME_CODE) {//根据手机号找回密码方式布局
			rl_find_account.setVisibility(View.GONE);
			rl_find_identitycardt.setVisibility(View.GONE);
			rl_findbyPhone_Name.setVisibility(View.VISIBLE);
		}

	}

}
