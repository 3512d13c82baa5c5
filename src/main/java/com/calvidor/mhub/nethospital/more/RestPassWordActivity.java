/*
 * Lets a user finish password recovery by entering a new password for the account found in an
 * earlier step. The FindPasswordInfo passed in the starting intent provides the account shown on
 * screen and the ProcessKey sent with the new password. The reset button checks the password
 * locally, then builds a JSON body and sends it through a WebManager. The callback turns the
 * server's verification code into a message for mhandler, which shows the matching toast and, on
 * success, moves on to LoadHealthCenterActivity.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.calvidor.mhub.nethospital.util.Tools;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName RestPassWordActivity.java
 * @brief 重置密码
 * @details 重置密码  客户只需输入新密码
 */
public class RestPassWordActivity extends Activity implements
		android.widget.CompoundButton.OnCheckedChangeListener {
	private final static String TAG = "RestPassWordActivity";
	private final static int RESETPASS_REGISTER = 10;
	private Button btn_resetpasswourdBack = null;//重置密码返回
	private Button btn_reset_password = null; // 重置密码
	private TextView tv_reset_account = null; // 账号
	private EditText et_reset_newPassword = null; // 新密码
	private CheckBox cb_showPass = null; // 密码显示/隐藏
	private CustomProgressDialog dialog;

	/**
	 * Read from the starting intent; both the account label and the reset request use it, so this
	 * page expects the intent to carry a "FindPasswordInfo" extra.
	 */
	private FindPasswordInfo fpi = null;
	private WebManager manager = null;
	private ResetPassWordPlatFormCallBack callback = null;
	private UserInfoManager usermanager = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.resetpassword);
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		usermanager = new UserInfoManager(this);
		dialog = new CustomProgressDialog(RestPassWordActivity.this,
				R.style.loading_dialog);
		// getExtras() must return a bundle here; if the key is absent, fpi stays null.
		boolean isFindPasswordInfo = this.getIntent().getExtras()
				.containsKey("FindPasswordInfo");
		if (isFindPasswordInfo) {
			fpi = (FindPasswordInfo) this.getIntent()
					.getExtras().getSerializable("FindPasswordInfo");
		}

		callback = new ResetPassWordPlatFormCallBack();
		manager = new WebManager(false, callback);
		manager.start();

		btn_resetpasswourdBack = findViewById(R.id.btn_resetpasswourdBack);
		btn_resetpasswourdBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

			
			
		});
		btn_reset_password = findViewById(R.id.btn_reset_password);
		tv_reset_account = findViewById(R.id.tv_reset_account);
		tv_reset_account.setText(fpi.getAccount().toString());

		et_reset_newPassword = findViewById(R.id.et_reset_newPassword);
		cb_showPass = findViewById(R.id.cb_showPass);
		cb_showPass.setOnCheckedChangeListener(this);

		// 重置密码
		btn_reset_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The password is trimmed first, so spaces at either end are not sent and do not
				// count toward the length.
				String Password = et_reset_newPassword.getText().toString()
						.trim();
				// 判断密码是否为空
				if (Password != null && !Password.equals("")) {
					// 判断密码 的长度是否符合规则
					if (Password.length() < 6) {
						Tools.DisplayToast(RestPassWordActivity.this, "密码 的长度不能小6位数！",
								false);
					} else {
						// The dialog stays up until mhandler receives the reply; every branch
						// there calls closeDialog.
						if (!RestPassWordActivity.this.isFinishing())
							dialog.show();
						String ProcessKey = fpi.getProcessKey();
						sendResetPassWordData(ProcessKey, Password);
					}
				} else {
					Tools.DisplayToast(RestPassWordActivity.this, "密码不能为空！",
							false);
				}

			}
		});

	}

	/**
	 * message.what carries the server's verification code: 0 is success, 1 to 3 get specific
	 * toasts, and any other code gets a generic service error.
	 */
	private Handler mhandler =  new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					closeDialog();
					Tools.DisplayToast(RestPassWordActivity.this, "重置密码成功!", true);
					Intent it;
					it = new Intent(RestPassWordActivity.this,
							LoadHealthCenterActivity.class);
					// CLEAR_TOP removes the recovery screens above an existing
					// LoadHealthCenterActivity instance, and finish() removes this one too.
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					RestPassWordActivity.this.startActivity(it);
					RestPassWordActivity.this.finish();
					break;
				case 1:
					closeDialog();
					Tools.DisplayToast(RestPassWordActivity.this, "重置密码接口出现异常!", false);
					break;
				case 2:
					closeDialog();
					Tools.DisplayToast(RestPassWordActivity.this, "密码不安全!", false);
					break;
				case 3:
					closeDialog();
					Tools.DisplayToast(RestPassWordActivity.this, "ProcessKey无效!", false);
					break;
				default:
					closeDialog();
					Tools.DisplayToast(RestPassWordActivity.this, "获取服务异常，请稍后重试..",
							false);
					break;
				}

			}

		};
	
	// 联网发送重置密码数据
	private void sendResetPassWordData(final String ProcessKey,final String Password) {

		// The body is null if JSON building failed; it is passed to the send unchanged.
		final byte[] data = getResetPassWordBuildJsonParam(ProcessKey, Password);
		// The first stored user for the current phone number becomes the current user, and the
		// token is derived from that user's ID; with none stored, from the unbound user ID 0.
		int userID = Tools.phoneUserId(usermanager);
		final long token = Tools.getToken(userID);
		final String strWebAddress = ToolHelp.getInstance()
				.getHospitalInfo().getMobileSiteUrl();
		// The send is posted to mhandler, so it runs later on the main thread rather than inside
		// the click handler.
		mhandler.post(new Runnable() {
			public void run() {
					// 重置密码
					manager.send(
							strWebAddress, // 服务器路径  vhost
							token, // token
							-1, // userid 无需userid
							10, // 回调监听 服务类型id
							NethospitalConsts.FUNCODE_RESETPASSWORD_CODE, // 功能码 重置密码
							0, // 子命令
							data); // 数据
			}
		});
	}

	/**
	 * 构建Json结构的体内容
	 * 构建JSON包
	 * @param ProcessKey 流程key
	 * @param Password    新密码
	 * @return byte[] JSON包数据
     */
	public byte[] getResetPassWordBuildJsonParam(String ProcessKey,
			String Password) {
		// Stays null if a JSONException is thrown, so callers get null instead of an exception.
		byte[] bs = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ProcessKey", ProcessKey);
			jsonObj.put("Password", Password);
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bs;

	}

	private void closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 密码隐藏和显示
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked shows the password as plain text; unchecked masks it again.
		if (isChecked) {
			et_reset_newPassword
					.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			et_reset_newPassword.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		// Null check kept for symmetry with initView, which creates and starts the manager.
		if(manager != null){
			manager.stop();
		}
		super.onDestroy();
	}


	/**
	 * 平台异步回调类
	 *
	 */
	public class ResetPassWordPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			if (funcCode == NethospitalConsts.FUNCODE_RESETPASSWORD_CODE) {
				// 解析返回json包
				// 获取包内容id
				int errorCode = NethospitalUtil.getVerification(recvData);
				if (errorCode == 0) {
					mhandler.sendEmptyMessage(errorCode);
					// errorCode + 100 is added as numbers before the string is joined, so code 0
					// is logged as "100--" and code 2 as "102--".
					Logger.i(TAG, errorCode + 100 + "--"
							+ "重置密码接口成功");
				} else {
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG, errorCode + 100 + "--"
							+ "重置密码接口失败");
				}
			}
		}

		@Override
		public void OnMessage() {

		}

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {
		}

	}

}
