/*
 * Dialog-style screen with two actions: shut the whole app down, or switch to another bound member
 * account. Closing broadcasts a TCP close, stores the phone number and hospital ID for
 * MessageService, starts that service and ends the process. Switching sends the phone number and
 * hospital ID through a WebManager that is started in onCreate and stopped in onDestroy. Its
 * callback parses the reply and posts a code to mhandler, which opens either the member list or
 * LoadHealthCenterActivity and then finishes this activity.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.message.MessageService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitDailogActivity extends Activity implements OnClickListener {

	private final static String TAG = LogConsts.TAG_PREFIX+ "ExitDailogActivity";

	public LinearLayout close_layout_btn ,exit_layout_btn;

	private CustomProgressDialog Mydialog;
	
	private WebManager manager = null;
	/**
	 * Receives WebManager replies and turns them into mhandler messages, so screen changes run on
	 * the thread that created the handler.
	 */
	private GetUserLoginAccountListPlatFormCallBack callback = null;
	
	/**
	 * Re-read on every resume so the switch button follows the current login state; the switch
	 * action reads its hospital ID.
	 */
	private HospitalInfo hospitalInfo = null;
	private String phone = null;
	
	/**
	 * Dismisses the loading dialog only if it is showing; every mhandler branch calls this before
	 * leaving the screen.
	 */
	private void closeDialog()
	{
		if(Mydialog!=null)
		{
			if(Mydialog.isShowing())Mydialog.dismiss();
		}
	}
	private Handler mhandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Codes come from OnReceive: 0 carries a non-empty member list, 2 means an empty list,
			// and 1 means the reply gave no list. Codes 1 and 2 both open LoadHealthCenterActivity
			// with the current hospital.
			switch (msg.what) {
			case 0://多个会员体征数据
				closeDialog();
				ArrayList<UserLoadInfo> listUserLoadInfo = (ArrayList<UserLoadInfo>) msg.obj;
				Intent intent = new Intent(ExitDailogActivity.this, BindUserListActivity.class);
				intent.putExtra("listUserLoadInfo",listUserLoadInfo);
				intent.putExtra("HospitalInfo", hospitalInfo);
				startActivity(intent);
				finish();
				break;
			case 1://请求失败跳转到登录中心页面
				closeDialog();
				Intent i = new Intent(ExitDailogActivity.this, LoadHealthCenterActivity.class);
				i.putExtra("HospitalInfo", hospitalInfo);
				startActivity(i);
				finish();
				break;
			case 2://没有绑定体征
				closeDialog();
				Intent it = new Intent(ExitDailogActivity.this, LoadHealthCenterActivity.class);
				it.putExtra("HospitalInfo", hospitalInfo);
				startActivity(it);
				finish();
				break;
			default:
				closeDialog();
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication)getApplication()).addActivity(this);
		setContentView(R.layout.page_exit_dialog);
		close_layout_btn = findViewById(R.id.close_nethospital_btn);
		exit_layout_btn = findViewById(R.id.exit_nethospital_btn);
		close_layout_btn.setOnClickListener(this);
		exit_layout_btn.setOnClickListener(this);
		Mydialog = new CustomProgressDialog(this, R.style.loading_dialog);
		callback = new GetUserLoginAccountListPlatFormCallBack();
		manager = new WebManager(false, callback);
		manager.start();
	}

	@Override
	protected void onResume() {
		hospitalInfo = ToolHelp.getInstance().getHospitalInfo();
		if(hospitalInfo!=null&&ToolHelp.getInstance().getUserInfo()!=null)
		{
			exit_layout_btn.setVisibility(View.VISIBLE);
		}else{
			exit_layout_btn.setVisibility(View.INVISIBLE);
		}
		super.onResume();
	}
	
	/**
	 * 发送检验请求
	 * 
	 * @param BindingAccount
	 * @param HospitalId
	 */
	private void sendBindUserListRequest(final String BindingAccount, int HospitalId) {
		// The payload is built right away on the calling thread; only the send is posted to
		// mhandler, so it runs after the current click handling returns.
		final byte[] data = getBindUserListBuildJsonParam(BindingAccount,
				HospitalId);
		mhandler.post(new Runnable() {
			@Override
			public void run() {
				// The reply comes back in OnReceive under the same function code.
				manager.send(-1, 0, NethospitalConsts.FUNCODE_CHANGEUSERACCOUNT, 0, data);
			}
		});
	}

	/**
	 * Encodes BindingAccount and HospitalId as JSON through NethospitalUtil; returns null if
	 * building the JSON throws.
	 */
	public byte[] getBindUserListBuildJsonParam(String BindingAccount,int HospitalId) {
		byte[] bs = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("BindingAccount", BindingAccount);
			jsonObj.put("HospitalId", HospitalId);
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch(JSONException e){
			e.printStackTrace();
		}
		return bs;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no child view consumes closes the screen.
		finish();
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_nethospital_btn:
			String ActionName = "MessageActivity.MsgBroadCastReceiver.TCPClose";            
	    	Intent msgIntent = new Intent(ActionName);  
	    	sendBroadcast(msgIntent); 
			Intent intent = new Intent(getApplicationContext(), MessageService.class);
			SharedPreferences sharedPreferences = getSharedPreferences(
					"MessageServiceByInfo",
					MODE_PRIVATE);
			// commit writes synchronously, so the phone number and hospital ID (0 when no hospital
			// is set) are stored before MessageService starts and before System.exit ends the
			// process.
			sharedPreferences.edit()
					.putString("PhoneNum", ToolHelp.getInstance().getPhoneNum())
					.commit();
			if (ToolHelp.getInstance().getHospitalInfo() != null) {
				sharedPreferences
						.edit()
						.putInt("HospitalID",
								ToolHelp.getInstance().getHospitalInfo()
										.getHospitalID()).commit();
			} else {
				sharedPreferences.edit()
						.putInt("HospitalID", 0)
						.commit();
			}
			startService(intent);
			finish();
			((NetHospitalBaseApplication)this.getApplication()).exit(null);
			// Ends the whole process after the application's own exit call; the service was
			// started just before.
			System.exit(0);
			break;
		case R.id.exit_nethospital_btn:
			if(!ExitDailogActivity.this.isFinishing())Mydialog.show();
			// Relies on hospitalInfo being non-null, which onResume ensures by hiding this button
			// when hospital or user info is missing.
			int HospitalID = hospitalInfo.getHospitalID();
			phone = ToolHelp.getInstance().getPhoneNum();
			sendBindUserListRequest(phone, HospitalID);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (manager != null) {
			// Stops the WebManager that was started in onCreate.
			manager.stop();
		}
		Logcat.i(TAG, "onDestroy");
	}
	
	// 切换账户登录回调接口
	private class GetUserLoginAccountListPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {

		}

		@Override
		public void OnMessage() {

		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			// Replies for other function codes are ignored.
			if (funcCode == NethospitalConsts.FUNCODE_CHANGEUSERACCOUNT) {
				ArrayList<UserLoadInfo> listUserLoadInfo = NethospitalUtil
						.parseJsonUserLoadInfo(recvData);
				if (listUserLoadInfo != null
						&& listUserLoadInfo.size() > 0) {
					Message message = mhandler.obtainMessage();
					message.what = 0;
					message.obj = listUserLoadInfo;
					message.sendToTarget();
					Logger.i(TAG, "0--获取20008切换账户接口成功");
				} else if (listUserLoadInfo != null && listUserLoadInfo.size() == 0) {
					Message message = mhandler.obtainMessage();
					message.what = 2;
					message.sendToTarget();
				} else {
					// A null parse result is treated as a failed request and leads to
					// LoadHealthCenterActivity.
					mhandler.sendEmptyMessage(1);
					Logger.i(TAG, "1--获取20008切换账户接口失败");
				}
			}
		}
		
	}

}
