/*
 * Activity-based dialog that sends a consultation message to the hospital server and closes itself
 * when the server answers. init starts a WebManager with a ConsultationPlatFormCallBack and picks
 * edit or new mode from the extras. A send click checks for text, shows a progress dialog, hides
 * the keyboard and posts sendData, which packs the JSON and passes it to WebManager.send. The
 * callback's OnReceive handles only CONSULTATION_CODE replies: it closes the progress dialog,
 * shows success or failure on the main thread and finishes the activity. The progress dialog field
 * is assigned and read only inside runnables posted to the main looper.
 */
package com.calvidor.mhub.nethospital.health;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.WebviewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationDialog extends Activity implements View.OnClickListener
{
	private final static String TAG = "ConsultationDialog";
	private Button send_questmessage;
	private EditText et_consultation_context;	
	private WebManager manager = null;
	private ConsultationPlatFormCallBack callback = null;
	private CustomProgressDialog dialog;
	private InputMethodManager inputmanager = null;

	private String consul_title;
	private String consul_content;
	/**
	 * Stays 0 in new mode. In edit mode it comes from the caller, and a nonzero value triggers the
	 * WebView reload after a successful send.
	 */
	private int    consul_recordId = 0;
	private int    consul_srcTypeId = 0;
	private int    consul_srcDataPkId = 0;
	private boolean isEditConsult = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication)this.getApplication()).addActivity(this);
		setContentView(R.layout.popuwindowpage);
		init();
	}

	private void init() 
	{
		inputmanager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); //获取输入法管理器
		et_consultation_context = findViewById(R.id.et_consultation_context);
		send_questmessage = findViewById(R.id.send_questmessage);
		send_questmessage.setOnClickListener(this);
		callback = new ConsultationPlatFormCallBack();
		/**初始化网络发送回调接口*/
		manager = new WebManager(false, callback);
		// Started before any click, so the manager is running by the time sendData calls send.
		manager.start();

		// getExtras() is dereferenced directly, so the caller must pass at least one extra.
		boolean isConsult = getIntent().getExtras().containsKey("isEditConsult");
		if(isConsult)
		{
			isEditConsult = getIntent().getExtras().getBoolean("isEditConsult");
		}
		if (isEditConsult) 
		{
			consul_recordId = getIntent().getIntExtra("recordId", 0);
			consul_srcTypeId = getIntent().getIntExtra("srcTypeId", 0);
			consul_srcDataPkId = getIntent().getIntExtra("srcDataPkId", 0);

			consul_title = getIntent().getStringExtra("title");
			consul_content = getIntent().getStringExtra("content");

			et_consultation_context.setText(consul_content);
			// consul_content must be non-null in edit mode, because its length places the cursor
			// at the end of the prefilled text.
			et_consultation_context.setSelection(consul_content.length());
		} else {
			consul_recordId = 0;
			// New consultations take their source ids from the shared ToolHelp singleton instead
			// of the intent.
			consul_srcTypeId = ToolHelp.getInstance().getSrcTypeId();
			consul_srcDataPkId = ToolHelp.getInstance().getSrcDataPkId();
			consul_content = et_consultation_context.getText().toString().trim();
			consul_title = "";
		}
	}
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.send_questmessage:
				String questionMessage = et_consultation_context.getText().toString().trim();
				// Text that is only whitespace trims to "" and is rejected here without contacting
				// the server.
				if(questionMessage == null || questionMessage.equals("")){
					Tools.DisplayToast(ConsultationDialog.this, "内容不能为空！", false);
				} else {
					// 显示ProgressDialog
					showProgressDialog();
					// 关闭软键盘
					CloseinputMethod();
					// This Handler belongs to the main thread, as does showProgressDialog's. The
					// dialog runnable is queued first, so it runs before sendData.
					Handler handler = new Handler();
			        handler.post(new Runnable(){
	
							@Override
							public void run() {
								sendData();
							}});
				}
				break;
			default:
				break;
		}
	}


	/**
	 * 发送数据
	 */
	private void sendData() {
		// If JSON building fails, data is null and that is what gets passed to send.
		byte[] data = getConsultationBuildJsonParam();
		int userID = ToolHelp.getInstance().getUserInfo().getiUserID();
		// The token is derived from the current user id by Tools.getToken.
		long token = Tools.getToken(userID);
		String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
		manager.send(strWebAddress, token, -1, 10, NethospitalConsts.CONSULTATION_CODE, 0, data);
	}

	/**
	 * 咨询内容JSON对象打包
	 */
	public byte[] getConsultationBuildJsonParam()  
	{
		byte[] bs = null;
		JSONObject jsonObj=new JSONObject();
		try {
			jsonObj.put("PatientID", ToolHelp.getInstance().getUserInfo().getiUserID());
			jsonObj.put("PatientName", ToolHelp.getInstance().getUserInfo().getMemberName());
			jsonObj.put("SrcTypeId", consul_srcTypeId);//就诊类型
			jsonObj.put("SrcDataPKID", consul_srcDataPkId);//数据类型主键Id
			jsonObj.put("Title", consul_title);//标题
			jsonObj.put("Content", et_consultation_context.getText().toString().trim());//问诊内容
			// SendTime is the Tools.getSendTime() value run through NethospitalUtil.restoreDate.
			jsonObj.put("SendTime", NethospitalUtil.restoreDate(Tools.getSendTime()));//发送时间
			jsonObj.put("DoctorID", ToolHelp.getInstance().getDoctorId());//医生Id
			jsonObj.put("DepartmentId", ToolHelp.getInstance().getDepartmentId());//科室id
			jsonObj.put("RecordId", consul_recordId);//问诊记录ID
			// On JSONException this line is skipped and the method returns null.
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bs;
	}

	private void showProgressDialog(){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				// The dialog is created even when the activity is finishing. It is only shown when
				// the activity is not finishing.
				dialog = new CustomProgressDialog(ConsultationDialog.this,R.style.loading_dialog);
				if(!ConsultationDialog.this.isFinishing()){
					dialog.show(true,"正在发送.....");
				}
			}
		});
	}

	private void closeProgressDialog(){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				// This dereferences dialog, so it depends on showProgressDialog's runnable having
				// run first. That holds here because the show runnable was queued before the send.
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the WebManager started in init.
		if(manager != null){
			manager.stop();
		}
	}

	/**
	 * 关闭输入法
	 */
	private void CloseinputMethod() {
		if (ConsultationDialog.this.getCurrentFocus() != null
				&& ConsultationDialog.this.getCurrentFocus().getWindowToken() != null) {
			inputmanager.hideSoftInputFromWindow(ConsultationDialog.this
							.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * 接受服务器返回值
	 */
	public class ConsultationPlatFormCallBack implements IPlatFormCallBack 
	{
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {}
	
		@Override
		public void OnMessage() {}
	
		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) 
		{
			// Replies with other function codes are ignored and leave the progress dialog open.
			if (funcCode == NethospitalConsts.CONSULTATION_CODE) 
			{
				int backCode = NethospitalUtil.getConsultation(recvData);
				closeProgressDialog();
				if(backCode == 0){

					Logger.i(TAG, "我要咨询发送 成功" + backCode);
					// UI calls go through a main-looper Handler so they run on the main thread
					// whichever thread delivers OnReceive.
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						@Override
						public void run() {
							Tools.DisplayToast(ConsultationDialog.this, "发送成功", true);
							if (consul_recordId != 0) 
							{
								// 关闭待咨待回页面
								WebviewActivity.stHandler.sendEmptyMessage(WebviewActivity.WEBVIEW_RELOAD);
							}
						}
					});
					// finish() is called straight away, and the posted toast still runs afterwards
					// on the main thread.
					ConsultationDialog.this.finish();
				} else {
					Logger.i(TAG, "我要咨询发送失败" + backCode);
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						@Override
						public void run() {
							Tools.DisplayToast(ConsultationDialog.this, "发送失败", false);
						}
					});

					// A failed send also closes the screen, so the typed text is not kept for a
					// retry.
					ConsultationDialog.this.finish();
				}
			}
		}
	}
}
