/*
 * A verification screen where the user enters the code sent to the phone number held by ToolHelp,
 * which it shows with the middle digits masked. A WebManager created in onCreate sends two JSON
 * requests, one to request a code and one to check a typed code. Its AuthCodePlatFormCallBack
 * reports each send error or reply as a message code to mhandler, which shows the result on the UI
 * thread. A correct check stores or updates the user record, closes the phone-number screen and
 * opens the main activity. A 60-second CountDownTime attached to the resend button starts when the
 * screen opens and again after each successful code request.
 */
package com.calvidor.mhub.nethospital.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.util.CountDownTime;

public class AuthCodeActivity extends Activity
{
	/**
	 * These are the message codes the callback posts to mhandler: success and fail for each
	 * request, plus a failure when either request cannot be sent.
	 */
	private static final int CHECK_AUTHCODE_SUCCESS = 0;
	private static final int CHECK_AUTHCODE_FAIL = 1;
	private static final int GET_AUTHCODE_SUCCESS = 2;
	private static final int GET_AUTHCODE_FAIL = 3;
	private static final int SEND_GET_AUTHCODE_FAIL = 4;
	private static final int SEND_CHECK_AUTHCODE_FAIL = 5;
	private AuthCodePlatFormCallBack callback = null;
	private WebManager manager = null;
	private Button btn_authcode = null;
	private EditText editAuthCode;
	private TextView textPhoneNum;
	private CustomProgressDialog dialog;
	/**
	 * The countdown lasts 60000 ms and ticks every 1000 ms, which gives 60 one-second ticks.
	 */
	final int millisUntilFinished = 60000;
	final int countDownInterval = 1000;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_authcode);
		((NetHospitalBaseApplication)getApplication()).addActivity(AuthCodeActivity.this);
		dialog = new CustomProgressDialog(AuthCodeActivity.this, R.style.loading_dialog);
		callback = new AuthCodePlatFormCallBack();
		// The manager runs from here until the back button, a successful check or onDestroy stops it.
		manager = new WebManager(false,callback);
		manager.start();
		textPhoneNum = findViewById(R.id.text_PhoneNum);
		String strPhoneNum = ToolHelp.getInstance().getPhoneNum();
		// The masked form is only for display; the requests below read the full number from
		// ToolHelp again.
		strPhoneNum = getPhoneNum(strPhoneNum);
		textPhoneNum.setText(strPhoneNum);
		editAuthCode = findViewById(R.id.edit_authcode);
		Button button = findViewById(R.id.login_authcode_next_btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String strAuthCode = editAuthCode.getText().toString().trim();
				// Because of the trim, input that is only spaces counts as empty, so a toast is
				// shown and nothing is sent.
				if(strAuthCode.equals(""))
				{
					Toast.makeText(AuthCodeActivity.this, getResources().getString(R.string.msg_inputnotnull), Toast.LENGTH_LONG).show();
				}
				else
				{
					// The progress dialog is not shown while the activity is finishing.
					if (!isFinishing())
					{
						dialog.show(false);
					}
					String strPhoneNum = ToolHelp.getInstance().getPhoneNum();
					byte[] data = NethospitalUtil.jsonCheckAuthCode(strPhoneNum,strAuthCode);
					// The reply comes back through the callback tagged with FUNCODE_CHECKAUTO, and
					// that tag is how it is told apart from a code request.
					manager.send(-1, 0, NethospitalConsts.FUNCODE_CHECKAUTO, 0, data);
				}			
			}
		});
		Button backbtn = findViewById(R.id.login_reback_btn);
		backbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				manager.stop();
				AuthCodeActivity.this.finish();	
			}
		});
		btn_authcode = findViewById(R.id.btn_authcode);		
		btn_authcode.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (!isFinishing())
				{
					dialog.show(false);
				}
				byte[] data = NethospitalUtil.jsonGetAuthCode(ToolHelp.getInstance().getPhoneNum());
				manager.send(-1, 0, NethospitalConsts.FUNCODE_GETAUTO, 0, data);				
			};			
		});
        // The countdown starts as soon as the screen opens, with the same 60-second length used
        // after a successful resend.
        CountDownTime myCount = new CountDownTime(millisUntilFinished, countDownInterval);
        myCount.setBtn_authcode(btn_authcode);
        myCount.setmContext(this);
        myCount.start();
	}
	@Override
	protected void onDestroy()
	{
		// Stopping again after the back button or a successful check is harmless.
		manager.stop();
		super.onDestroy();
	}
	public class AuthCodePlatFormCallBack implements IPlatFormCallBack
	{
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode)
		{
			// The dialog is dismissed for every send report, including the 11111 case, which posts
			// no message.
			dialog.dismiss();
			// Any error code other than 11111 posts the send-failure message that matches the
			// request's function code; for other function codes nothing is posted.
			if(lErrorCode != 11111)
			{
				if(funcCode == NethospitalConsts.FUNCODE_CHECKAUTO )
				{
					mhandler.sendEmptyMessage(SEND_CHECK_AUTHCODE_FAIL);
				}
				else if(funcCode == NethospitalConsts.FUNCODE_GETAUTO )
				{
					mhandler.sendEmptyMessage(SEND_GET_AUTHCODE_FAIL);
				}	
			}
		}
		@Override
		public void OnMessage()
		{
		}
		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData)
		{
			dialog.dismiss();
			if(funcCode == NethospitalConsts.FUNCODE_CHECKAUTO )
			{
				// A result of 0 means success, and any other value means failure.
				int iSuccess = NethospitalUtil.parseNetMessageSuccess(recvData);
				if(iSuccess == 0)
				{
					mhandler.sendEmptyMessage(CHECK_AUTHCODE_SUCCESS);
				}
				else
				{
					mhandler.sendEmptyMessage(CHECK_AUTHCODE_FAIL);	
				}
			}
			else if(funcCode == NethospitalConsts.FUNCODE_GETAUTO )
			{
				int iSuccess = NethospitalUtil.parseNetMessageSuccess(recvData);
				if(iSuccess == 0)
				{
					mhandler.sendEmptyMessage(GET_AUTHCODE_SUCCESS);
				}
				else
				{
					mhandler.sendEmptyMessage(GET_AUTHCODE_FAIL);	
				}
			}
		}
	}
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates it, here
	 * the activity's construction thread, so handleMessage can touch views and start activities.
	 */
	private Handler mhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case CHECK_AUTHCODE_SUCCESS:
					UserInfoManager usermanager = new UserInfoManager(AuthCodeActivity.this);
					// A phone number with no stored record gets a new UserInfo with the auto-load
					// flag set to 1; a known number only has that flag set to 1.
					if(0 == usermanager.countUserInfo(ToolHelp.getInstance().getPhoneNum()))
					{					
						UserInfo stUserInfo = new UserInfo(ToolHelp.getInstance().getPhoneNum(),1,0,0,0,"","","",0,null,"","","","","","",-1);
						usermanager.saveUserInfo(stUserInfo);						
					}
					else
					{						
						usermanager.updateUserIsAutoLoad(ToolHelp.getInstance().getPhoneNum(), 1);						
					}		
					//destory phone number activity
					PhoneNumberActivity.closeActivity();
					manager.stop();
					Intent intent = new Intent(AuthCodeActivity.this, NetHospitalMainActivity.class);
					startActivity(intent);
					AuthCodeActivity.this.finish();
					break;
				case CHECK_AUTHCODE_FAIL:
					Toast.makeText(AuthCodeActivity.this, getResources().getString(R.string.authcode_page_msg_faile),Toast.LENGTH_LONG).show();
					break;
				case GET_AUTHCODE_SUCCESS:
					// Disable button
					btn_authcode.setEnabled(false);
					btn_authcode.setTextColor(getResources().getColor(R.color.black));
					// A fresh CountDownTime is given the disabled button and this activity, with
					// the same 60 s and 1 s values as in onCreate.
					CountDownTime myCount = new CountDownTime(millisUntilFinished, countDownInterval);
					myCount.setBtn_authcode(btn_authcode);
					myCount.setmContext(AuthCodeActivity.this);
					myCount.start();
					break;
				case GET_AUTHCODE_FAIL:
					Toast.makeText(AuthCodeActivity.this, getResources().getString(R.string.phonenumber_page_msg_faile),Toast.LENGTH_LONG).show();
					break;
				// A request that cannot be sent shows the same message as a failure reported by
				// the server for the same request.
				case SEND_GET_AUTHCODE_FAIL:
					Toast.makeText(AuthCodeActivity.this, getResources().getString(R.string.phonenumber_page_msg_faile),Toast.LENGTH_LONG).show();
					break;
				case SEND_CHECK_AUTHCODE_FAIL:
					Toast.makeText(AuthCodeActivity.this, getResources().getString(R.string.authcode_page_msg_faile),Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}	
	};
	/**
	 * This needs at least 11 characters or substring throws; for "12345678901" it keeps "123" and
	 * "8901" and returns "123****8901", and any characters after the eleventh are dropped.
	 */
	public String getPhoneNum(String strPhoneNum)
	{
		String strfront = strPhoneNum.substring(0, 3);
		String strlast = strPhoneNum.substring(7, 11);
		return strfront + "****" + strlast;
	}
}
