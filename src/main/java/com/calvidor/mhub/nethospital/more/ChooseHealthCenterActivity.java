/*
 * Lists the locally stored hospitals and routes the user according to the hospital their phone
 * number is bound to. onResume loads the hospitals and the user record and marks the bound
 * hospital. A tap opens HostptialbindlistActivity for the bound hospital, asks for confirmation
 * through ShowBindDlg for another hospital while bound, and otherwise queries the server for that
 * hospital's accounts. Queries go through a WebManager started in onCreate and stopped in
 * onDestroy. Replies reach GetUserLoginAccountListPlatFormCallBack, which posts a message to
 * mhandler: a non-empty account list opens BindUserListActivity, and an empty or unparsable reply
 * opens LoadHealthCenterActivity.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.adapter.HospitalInfoAdapter;
import com.calvidor.mhub.nethospital.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.tcp.TcpManager;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.message.MessageActivity;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseHealthCenterActivity extends Activity {
	private static final String TAG = LogConsts.TAG_PREFIX + "ChooseHealthCenterActivity";
	private ListView listChooseHealthyCare;
	private Button backBtn;
	/**
	 * Reloaded on every onResume; a click's position indexes straight into it, so it must match
	 * the adapter's list.
	 */
	private List<HospitalInfo> listhospital = null;
	private HospitalInfoAdapter adapter = null;
	UserInfoManager usermanager = null;
	/**
	 * Result of getUserInfo for the phone number; only element 0 is read, and getiBind()==1 on it
	 * means bound to its getiHospitalID().
	 */
	List<UserInfo> listuser = null;
	private boolean bOK=false;
	/**
	 * Start time of the current visit, set in onResume and used as the start of the page record
	 * written in onPause.
	 */
	private long visittime=0;
	private WebManager manager=null;
	private GetUserLoginAccountListPlatFormCallBack callback=null;
	/**
	 * Hospital of the pending account query; set before sending so the handler can forward it to
	 * the next screen.
	 */
	private HospitalInfo hospitalInfo=null;
	private String strPhoneAccount;
	private CustomProgressDialog  Mydialog;
	/**
	 * Points to the most recently created instance, set in onCreate.
	 */
	public static Activity activity;
	/**
	 * Created while the activity is built, so messages are handled on the main thread; the network
	 * callback reports results only through messages to it.
	 */
	private Handler mhandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			// what 0 carries a non-empty account list, forwarded together with the queried
			// hospital.
			case 0:
				closeDialog();
				 ArrayList<UserLoadInfo> listUserLoadInfo=(ArrayList<UserLoadInfo>) msg.obj;
					    Intent intent=new Intent(ChooseHealthCenterActivity.this,BindUserListActivity.class);
					    intent.putExtra("listUserLoadInfo", listUserLoadInfo);
					    intent.putExtra("HospitalInfo", hospitalInfo);
					    startActivity(intent);
				 break;
			// what 1 is sent when the reply could not be parsed into a list.
			case 1:
				//没有查询到结果
				closeDialog();
				Intent i=new Intent(ChooseHealthCenterActivity.this,LoadHealthCenterActivity.class);
				i.putExtra("HospitalInfo", hospitalInfo);
				startActivity(i);
				break;	
			case 2:
				//空值情况下的帐户也是需要到原来登录页,不显示帐户列表
				closeDialog();
				Intent it=new Intent(ChooseHealthCenterActivity.this,LoadHealthCenterActivity.class);
			    it.putExtra("HospitalInfo", hospitalInfo);
				startActivity(it);
				break;
			// Any other code only closes the progress dialog.
			default:
				closeDialog();
				break;
			}
		}
	};  
	/**
	 * Dismisses only a dialog that is currently showing, so calling it from every handler case is
	 * harmless.
	 */
	private void closeDialog()
	{
		if(Mydialog!=null&&Mydialog.isShowing())
		{
			Mydialog.dismiss();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_choosehealthcare); 
		((NetHospitalBaseApplication)getApplication()).addActivity(this);
		// One progress dialog is created here and reused for every query.
		Mydialog=new CustomProgressDialog(this,R.style.loading_dialog);
		callback= new GetUserLoginAccountListPlatFormCallBack();
		// Its callbacks deliver the account-list replies; it stays running until onDestroy stops
		// it.
		manager=new WebManager(false,callback);
		manager.start();
		activity =this;
		listChooseHealthyCare = findViewById(R.id.list_choosehealthcare);
		backBtn = findViewById(R.id.choosehealthcare_page_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The unread-count message goes to the main activity only when the first user
				// record is bound (iBind 1).
				if (NetHospitalMainActivity.stHandler != null&&listuser.size()!=0&&listuser.get(0).getiBind()==1) {
					NetHospitalMainActivity.stHandler.sendEmptyMessage(NetHospitalMainActivity.NOTREAD_MSG_NUM);
				}
				finish();
			}
		});
		// Read once here; onResume uses it for the user lookup, while the request paths read the
		// phone number again.
		strPhoneAccount=ToolHelp.getInstance().getPhoneNum();
	}
	@Override
	protected void onResume() {
		super.onResume();
		visittime=System.currentTimeMillis();
		Logger.i(TAG, "  onResume()开始时间"+visittime);
	    MessageActivity.removeCallNotification();
		NethospitalUtil.CheckToolHelpIsNull(this);	
		final HospitalInfoManager hospitalmanager = new HospitalInfoManager(this);
		listhospital = hospitalmanager.getHospitalInfo();
		adapter = new HospitalInfoAdapter(this, listhospital);
		usermanager = new UserInfoManager(this);
			// Example: a record with iBind 1 and hospital ID 12 passes 12 to the adapter; any
			// other iBind passes 0. When no record exists the adapter gets no hospital ID.
			listuser = usermanager.getUserInfo(strPhoneAccount,1);
			if (listuser.size()!=0) {
				int iBind = listuser.get(0).getiBind();
			if (iBind == 1) {
				int hospitalid = listuser.get(0).getiHospitalID();
				adapter.setHospitalId(hospitalid);
			}else {
				adapter.setHospitalId(0);
			}
			adapter.notifyDataSetChanged();
		}
		listChooseHealthyCare.setAdapter(adapter);
		// Installed again on every resume; it reads listhospital and listuser as they are when the
		// row is tapped.
		listChooseHealthyCare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// With no user record for the phone, a tap does nothing.
				if (listuser.size() != 0) {
					int iBind = listuser.get(0).getiBind();
					if (iBind == 1 && listhospital.get(position).getHospitalID() == listuser.get(0)
							.getiHospitalID()) {
						Intent intent = new Intent(
								ChooseHealthCenterActivity.this,
								HostptialbindlistActivity.class);
						intent.putExtra("HospitalInfo", listhospital.get(position));
						startActivity(intent);
					} else if (iBind == 1&&listhospital.get(position).getHospitalID()!=listuser.get(0).getiHospitalID()) {
						int HospitalID=listuser.get(0).getiHospitalID();
						// The bound hospital's name is looked up by its ID and the first match is
						// used for the dialog text.
						String HospitalName=hospitalmanager.getHospitalInfo(HospitalID).get(0).getHospitalName();
						ShowBindDlg(HospitalName,listhospital.get(position));
					} else {
						// 未绑定的情况下查询该中心的帐户列表
						if (!isFinishing()) {
							Mydialog.show();
						}
						// Stored before sending so that mhandler can pass this hospital to the
						// screen it opens.
						hospitalInfo=listhospital.get(position);					
		    			int HospitalID=hospitalInfo.getHospitalID();
		    			String phone=ToolHelp.getInstance().getPhoneNum();
		    			sendBindUserListRequest(phone,HospitalID);
					}
				}
			}
		});

	}
	 //查询手机号在该中心的帐户列表
	private void sendBindUserListRequest(final String BindingAccount,final int HospitalId){
			
			// The body is built before posting and can be null if JSON building fails.
			final byte[] data=getBindUserListBuildJsonParam(BindingAccount,HospitalId);	
			// Posting runs the send on the handler's thread after the current click handling
			// returns.
			mhandler.post(new Runnable() {
				@Override
				public void run() {
					// OnReceive routes replies by this same function code.
					manager.send(-1,0, NethospitalConsts.FUNCODE_CHANGEUSERACCOUNT, 0, data);

				}
			});
		}
		//组装json用户列表数据
	  public byte[] getBindUserListBuildJsonParam(String BindingAccount,int HospitalId){
			// Example body: {"BindingAccount":"<phone>","HospitalId":12}, converted to bytes by
			// buildJsonDatabyte; null is returned if a put throws.
			JSONObject jsonObj =new JSONObject();
			byte[] bs =null; 
			try {
				jsonObj.put("BindingAccount", BindingAccount);
				jsonObj.put("HospitalId", HospitalId);
				bs=NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			return bs;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity is not finished here and the exit
		// dialog decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showCloseDiag();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void showCloseDiag() {
		final DialogBox dialogBox = new DialogBox(this,
				DialogBox.STYLE_MESSAGE);
		dialogBox.setTitle(getResources().getString(R.string.pf_quit));
		dialogBox.setMessage(getResources().getString(R.string.exit_system));
		dialogBox.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String str) {
				// Confirming broadcasts the TCP-close action, finishes this screen and then asks
				// the application to exit.
				if (str.equals("PositiveButton")) {
					String ActionName="MessageActivity.MsgBroadCastReceiver.TCPClose";
					Intent msgIntent=new Intent(ActionName);
		 			sendBroadcast(msgIntent);
					ChooseHealthCenterActivity.this.finish();
					((NetHospitalBaseApplication) ChooseHealthCenterActivity.this
							.getApplication()).exit(null);
				} else {
					dialogBox.Close();
				}
			}
		});
		// Hides button index 2, leaving the confirm and cancel buttons.
		dialogBox.setBtnVisible(2, View.GONE);
		dialogBox.show();
	}
	@Override
    protected void onPause() {
    	Logger.i(TAG, "  onPause()");
    	// The visit from visittime to now is recorded under this page's name and path whether or
    	// not the screen is on.
    	long currentTime=System.currentTimeMillis();
        //validate screenOn
        if(Tools.isScreenOn(this))
		{
		   Tools.pageRecordMethod(this,visittime,currentTime,"选择网络保健中心","//app/more/ChooseHealthCenter");
		}
		else
		{
		   Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
		   Tools.pageRecordMethod(this,visittime,currentTime,"选择网络保健中心","//app/more/ChooseHealthCenter");
		}
		super.onPause();
    }
	@Override
	protected void onDestroy() {
		// Stops the WebManager started in onCreate so it no longer delivers callbacks to this
		// activity.
		if(manager!=null)
		{
			manager.stop();
		}
		super.onDestroy();
	}
	public void ShowBindDlg(String HospitalName,final HospitalInfo stHospital) {
		
		bOK=false;
		CustomDialog.Builder dialog = new CustomDialog.Builder(this);
		// The message names the hospital the user is bound to now, not the newly tapped one.
		String MsgContext = String.format(getResources().getString(
				R.string.per_isswitch_two), HospitalName);
		dialog.setMessage(MsgContext);
		dialog.setPositiveButton(R.string.pf_ok,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// bOK is cleared each time the dialog is shown, so only the first
							// confirm of each dialog resets the account and sends the query.
							if(bOK==false)
							{
								//重置当前帐号
								bOK=true;
								UserInfoManager usermanager=new UserInfoManager(ChooseHealthCenterActivity.this);							             
							    // Same blank user record as BindUserListActivity writes, keyed by
							    // the current phone number.
							    UserInfo stUserInfo=new UserInfo(ToolHelp.getInstance().getPhoneNum(),1,0,0,0,"","","",0,null,"","","","","","",-1);
							    usermanager.updateUserInfo(stUserInfo, ToolHelp.getInstance().getPhoneNum());
							    ToolHelp.getInstance().setHospitalInfo(null);
							    ToolHelp.getInstance().setUserInfo(null);
							    ToolHelp.getInstance().setServerInfo(null);							    
								if(TcpManager.getInstance()!=null)
								{
									TcpManager.getInstance().stop();
								}
								// The confirm dialog is dismissed before the progress dialog is
								// shown for the query.
								dialog.dismiss();
								if (!isFinishing()) {
									Mydialog.show();
								}
								// The newly tapped hospital replaces the pending one, so the reply
								// opens screens for it.
								hospitalInfo=stHospital;
								int HospitalID=hospitalInfo.getHospitalID();
								String phone=ToolHelp.getInstance().getPhoneNum();
								sendBindUserListRequest(phone,HospitalID);
							}
						}
					});
			dialog.setNegativeButton(R.string.cancel,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling changes no stored or global state.
							dialog.cancel();
						}
					});
			dialog.create().show();
	}
     
    /**
     * Only OnReceive acts; results go to mhandler as messages, never straight to views.
     */
    private class  GetUserLoginAccountListPlatFormCallBack implements IPlatFormCallBack{

			@Override
			public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
				
			}
			@Override
			public void OnReceive(int bizCode,int sendIndex, int funcCode, int subCmd,byte[] recvData) {
				
				// Replies with any other function code are ignored.
				if(funcCode ==NethospitalConsts.FUNCODE_CHANGEUSERACCOUNT)
				{
					// Three outcomes: a non-empty list sends 0, an empty list sends 2 and a null
					// result sends 1.
					ArrayList<UserLoadInfo> listUserLoadInfo=NethospitalUtil.parseJsonUserLoadInfo(recvData);
					
					if (listUserLoadInfo != null&&listUserLoadInfo.size()>0) 
					{		
						Message message = mhandler.obtainMessage();
						message.what=0;
						message.obj=listUserLoadInfo;
						message.sendToTarget();
						Logger.i(TAG,"0--获取20008切换账户接口成功");
					}
					else if(listUserLoadInfo != null&&listUserLoadInfo.size()==0)
					{
						Message message = mhandler.obtainMessage();
						message.what=2;
						message.sendToTarget();
					}
					else
					{
					  //value==null解析异常
						mhandler.sendEmptyMessage(1);
						Logger.i(TAG,"1--获取20008切换账户接口失败");
					}
				}	
			}
			@Override
			public void OnMessage() {
				
			}
			
	 }	

}
