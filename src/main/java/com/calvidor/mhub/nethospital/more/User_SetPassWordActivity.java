/*
 * Lets the signed-in user change the account password using two password fields, a checkbox that
 * shows or hides both, a confirm button and a back button. A click validates the input, shows the
 * progress dialog and hands a JSON request to a WebManager, which initView starts and onDestroy
 * stops. Replies arrive in User_SetPassPlatFormCallBack, which forwards the result code to
 * mhandler. handleMessage then closes the dialog, shows a message and, on success, returns to
 * LoadHealthCenterActivity.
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

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.util.Tools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User_SetPassWordActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
	private final static String TAG="User_SetPassWordActivity";
	private EditText et_old_password;
	
	private EditText et_new_password;
	
	private CheckBox cb_UserSetPass=null;
	
	private Button btn_usersetpassok = null;
	
	private WebManager manager = null;
	
	private User_SetPassPlatFormCallBack callback = null;
	
	private Button btn_user_Set_PasswordBack = null;
	
	private UserInfoManager usermanager=null;
	
	private CustomProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		
		setContentView(R.layout.user_set_password);
		
		initView();
	}


	private void initView() {
		usermanager=new UserInfoManager(this);
		
		dialog = new CustomProgressDialog(this,
				R.style.loading_dialog);
		
		// The callback must exist before the WebManager that takes it. The manager is started here
		// so that it is running before any request is sent.
		callback = new User_SetPassPlatFormCallBack();
		manager = new WebManager(false, callback);
		manager.start();
		

		et_old_password = this
				.findViewById(R.id.et_old_password);
		
		et_new_password=this
				.findViewById(R.id.et_new_password);
		
		cb_UserSetPass=this.findViewById(R.id.cb_UserSetPass);
		cb_UserSetPass.setOnCheckedChangeListener(this);
		
		btn_usersetpassok=this.findViewById(R.id.btn_usersetpassok);
		btn_usersetpassok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Both values are trimmed, so input made only of spaces reaches the checks as an
                // empty string, and surrounding spaces never reach the server.
                String oldpass=et_old_password.getText().toString().trim();
                String newpass=et_new_password.getText().toString().trim();
				if (checkingSetPassInfo(oldpass,newpass)) {
					// This runs only after both fields are non-empty. For example, "abc12" (5
					// characters) is refused here without a request, while "abc123" is sent.
					if(newpass.length()<6){
						Tools.DisplayToast(User_SetPassWordActivity.this, "新密码长度至少6位以上!", false);
					}else{
						// The dialog is not shown when the activity is finishing; closeDialog
						// copes with that by dismissing only a dialog that is showing.
						if (!User_SetPassWordActivity.this.isFinishing()) {
							dialog.show();
						}
						
						sendSetPassWord(oldpass,newpass);
					}
				}
				
			}
		});
		
		btn_user_Set_PasswordBack=this.findViewById(R.id.btn_user_Set_PasswordBack);
		btn_user_Set_PasswordBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				User_SetPassWordActivity.this.finish();
				
			}
		});
		
		
	}
	
	/**
	 * 验证密码不能为空
	 * @param oldpass
	 * @param newpass
	 * @return
	 */
	private boolean checkingSetPassInfo(String oldpass,String newpass) {
		// The old password is checked first, so when both fields are empty only the old-password
		// message appears. The result is true only when both are non-empty.
		boolean flag=false;
		if(Util.isNullOrEmpty(oldpass)){
			Tools.displayToast(this, "旧密码不能为空，请输入！");
		}else if(Util.isNullOrEmpty(newpass)){
			Tools.displayToast(this, "新密码不能为空，请输入！");
		}else{
			flag=true;
		}
		return flag;
	}
	
	/**
	 * 发送修改密码请求
	 */
    private void sendSetPassWord(String OldPassword,String NewPassword){
		
		// Reloads the user record for the stored phone number from UserInfoManager and puts its
		// first entry on the ToolHelp singleton, so the user ID and account used below come from
		// that record.
		List<UserInfo> listuser=usermanager.getUserInfo(ToolHelp.getInstance().getPhoneNum(),1);
		ToolHelp.getInstance().setUserInfo(listuser.get(0));
		int userID =ToolHelp.getInstance().getUserInfo().getiUserID();
		final String Account =ToolHelp.getInstance().getUserInfo().getStrMemberAccount();
		final long token = Tools.getToken(userID);
		final byte data[] = setPassWordBuildJsonParam(Account, OldPassword, NewPassword);
		final String strWebAddress = ToolHelp
				.getInstance().getHospitalInfo().getMobileSiteUrl();
		
		// The send is posted to mhandler instead of being made inline, so it runs on the handler's
		// looper after the click handler returns; the values it needs are captured as final
		// locals.
		mhandler.post(new Runnable() {
			
			@Override
			public void run() {
				manager.send(strWebAddress, token, -1, 10, NethospitalConsts.FUNCODE_USERSETRESETPASSWORD_CODE_06, 0, data);
				
			}
		});
		
	}
    
    /**
	 * 修改密码的参数
	 * 
	 * @param Account
	 * @param OldPassword
	 * @param NewPassword
	 * @return
	 */
	public byte[] setPassWordBuildJsonParam(String Account, String OldPassword,String NewPassword) {
		
		// Builds a JSON object with the keys Account, OldPassword and NewPassword and converts its
		// text with NethospitalUtil.buildJsonDatabyte. On JSONException the stack trace is printed
		// and null is returned.
		JSONObject jsonObj = new JSONObject();
		byte[] bs = null;
		try {
			jsonObj.put("Account", Account);
			jsonObj.put("OldPassword", OldPassword);
			jsonObj.put("NewPassword", NewPassword);
			bs= NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bs;
	}
	
	/**
	 * Only OnReceive acts, and only for the change-password function code.
	 */
	private class User_SetPassPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {

		}

		@Override
		public void OnMessage() {

		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funccode, int subcmd,
				byte[] recvData) {
			if (funccode == NethospitalConsts.FUNCODE_USERSETRESETPASSWORD_CODE_06) {
				// The verification code from the reply becomes the message's what. Both branches
				// send it and differ only in the log line, so mhandler alone decides how each code
				// is shown.
				int errorcode = NethospitalUtil.getVerification(recvData);
				if (0==errorcode) {
					mhandler.sendEmptyMessage(errorcode);
					Logger.i(TAG, errorcode+"--用户修改密码成功");
				}else{
					mhandler.sendEmptyMessage(errorcode);
					Logger.i(TAG, errorcode+"--用户修改密码失败");
				}
				
			}
		}
		
		
	}
	
	
	/**
	 * Created with the no-argument Handler constructor as a field, so it is bound to the looper of
	 * the thread that constructs the activity, and handleMessage runs its UI work there.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) 
		{
			// Maps the server code to a message: 0 success, 2 wrong old password, 3 new password
			// too short, 1 interface error, and any other value a generic failure. Each case
			// closes the dialog first.
			switch(msg.what)
			{
				case 0:
					closeDialog();
					Tools.DisplayToast(User_SetPassWordActivity.this, "修改密码成功!", true);
					Intent it = new Intent(
							User_SetPassWordActivity.this, LoadHealthCenterActivity.class);
				
					// If LoadHealthCenterActivity is already in the task, CLEAR_TOP removes the
					// activities above it, so the user lands back on that screen, which receives
					// the current hospital info as an extra.
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					it.putExtra("HospitalInfo", ToolHelp.getInstance()
							.getHospitalInfo());
					startActivity(it);
					User_SetPassWordActivity.this.finish();
					break;
				case 2:
					closeDialog();
					Tools.DisplayToast(User_SetPassWordActivity.this, "旧密码不对!", false);
					break;
				case 3:
					closeDialog();
					Tools.DisplayToast(User_SetPassWordActivity.this, "新密码长度至少6位以上!", false);
					break;
				case 1:
					closeDialog();
					Tools.DisplayToast(User_SetPassWordActivity.this, "重置密码接口异常!", false);
					break; 
				default:
					// 如果服务器返回其他错误,则提示重置失败
					closeDialog();
					Tools.DisplayToast(User_SetPassWordActivity.this, "重置密码服务获取异常!", false);
					break;
			}
		}
	}; 
	
	

	

	// 改变密码显示状态
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Switches both fields together between visible text and masked password input.
		if (isChecked) {
			et_old_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			et_new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			et_old_password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et_new_password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
		}
		
	}
	
	// 关闭dialog
		private void closeDialog() {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		@Override
		protected void onDestroy() {
			// Stops the WebManager that initView started.
			if (manager != null)
				manager.stop();
		
			super.onDestroy();
		}
	

}
