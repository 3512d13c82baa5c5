/*
 * Chat-style consultation screen. onCreate reads the intent extras into one list item and into the
 * ToolHelp singleton, then builds the title bar. After that it wires the send box and starts a
 * WebManager, and marks the message read. Sending goes from the button, to a runnable delayed by 1
 * s that builds JSON and calls manager.send, to InteractiveNewsCallBack, which posts codes to
 * mhandler so the toasts and input clearing run on the handler's thread. ToolHelp carries the case
 * type and number from getParameter to getConsultationBuildJsonParam. onResume and onPause
 * together time each visit for page statistics.
 */
package com.calvidor.mhub.nethospital.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.adapter.MsgItemAdapter;
import com.calvidor.mhub.nethospital.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.util.AppConstants;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询回复的聊天样式界面类
 */

public class ItiemMessageActivity extends BaseActivity {

	private static final String TAG = LogConsts.TAG_PREFIX + "ItiemMessageActivity"; // 标签
	/**
	 * Values for Message.what, handled in mhandler; the callback sends these rather than touching
	 * views itself.
	 */
	private final static int PUSHMSG_RECEIVE_SUCCESS = 0x00;// 侦听消息成功
	private final static int UPLOAD_USER_MSG_SUCCESS = 0x01; // 发送数据成功:
	private final static int UPLOAD_USER_MSG_FAIL = 0x02;// 发送数据失败
	private final static int SEND_USER_MSG_FAIL = 0x03;// 发送数据平台失败
	private Button btn_Send; // 发送咨询消息按钮
	private List<MsgItemData> listMsgItem; // 消息数据列表
	private String title = null; // 标题
	private EditText edit_SendContext;// 发送内容输入框
	private ListView listViewMsgData; // 咨询消息回复列表
	private InteractiveNewsCallBack callback = null; // 平台回调
	private WebManager manager = null; // 服务器接口调用类
	private CustomProgressDialog dialog;// 滚动条
	private TitleBar mTitleBar = null;// 标题栏
	/**
	 * Start of the current visit, reset in onResume and used as the interval start in onPause.
	 */
	private long visittime = 0; // 访问时间
	/**
	 * Taken from the "desinfo" extra; stays null when the intent lacks it.
	 */
	private String url = null;// 统计的界面路径
	private InputMethodManager inputmanager = null;// 用来控制软键盘的代码
	/**
	 * Only written by getParameter, which also copies it into ToolHelp, where the JSON builder
	 * reads it.
	 */
	private String SrcDataPKID; // 病例号
	private int SrcTypeId; // 病例类型Id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		// Must come before initTitleBar and InitData, which look up views in this layout.
		setContentView(R.layout.message_item);

		Logger.i(TAG, "ItiemMessageActivity  oncreate()");

		// 软键盘始终隐藏
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Must exist before getParameter appends the first item and before InitData hands it to the
		// adapter.
		listMsgItem = new ArrayList<MsgItemData>();// 自定义的数据结构的数据表

		getParameter();

		// 标题栏
		initTitleBar(title);

		// Creates and starts manager, which the back button, the back key and onDestroy later stop.
		InitData();
		// Uses the HospitalID and AchiveId extras to mark this message as read.
		updateColumnReadItem();
	}

	@Override
	protected void onResume() {

		// Reset on every resume, so each stretch in the foreground is recorded separately by
		// onPause.
		visittime = System.currentTimeMillis();
		Logger.i(TAG, "ItiemMessageActivity  onResume()" + "开始时间" + visittime);

		MessageActivity.removeCallNotification();
		super.onResume();
	}

	@Override
	protected void onPause() {

		Logger.i(TAG, "ItiemMessageActivity  onPause()");
		long currentTime = System.currentTimeMillis();

		// 添加页面停止标志
		if (Tools.isScreenOn(this)) // 当前为亮屏的时候
		{
			Tools.pageRecordMethod(this, visittime, currentTime, title, url);
		} else {
			Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
			// 当跳转时添加记录黑屏的时间跳转
			Tools.pageRecordMethod(this, visittime, currentTime, title, url);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		Logger.i(TAG, "ItiemMessageActivity  onDestroy()");
		manager.stop();
		super.onDestroy();
	}

	/**
	 * 
	 * 方法说明：初始化标题栏部分
	 * 
	 * @param title
	 *            标题栏的标题文字
	 */
	@Override
	protected void initTitleBar(String title) {

		mTitleBar = findViewById(R.id.message_titlebar);
		// 设置左边按钮可见，并设定显示图片
		mTitleBar.setButtonLeft(View.VISIBLE, getResources().getString(R.string.main_tab_str_message),
				R.drawable.btn_style_backmessage);
		mTitleBar.setButtonRight(View.VISIBLE, "", R.drawable.tall);
		// 右图像按钮 病例按钮
		mTitleBar.mButtonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ItiemMessageActivity.this, MainTopRightDialog.class);
				startActivity(intent);
			}
		});
		mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppConstants.instance.setCurrentTabByTag("message");
				finish();
				// finish only schedules teardown, so the manager is still reachable here;
				// onDestroy calls stop again later.
				manager.stop();
			}
		});
		// 设置标题栏TextView的文字
		mTitleBar.setTextViewCenter(title);
	}

	/*
	 * 初始化数据和设置界面的跳转
	 */
	public void InitData() {
		// Kept for CloseinputMethod, which hides the keyboard after a send.
		inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		dialog = new CustomProgressDialog(this, R.style.loading_dialog);// 滚动条
		listViewMsgData = findViewById(R.id.listview_context);

		// The adapter gets the same list object, which holds the one item added by getParameter.
		listViewMsgData.setAdapter(new MsgItemAdapter(this, listMsgItem));

		btn_Send = findViewById(R.id.btn_send);
		edit_SendContext = findViewById(R.id.et_sendmessage);
		// Stays disabled until the watcher below sees non-blank text.
		btn_Send.setEnabled(false);

		callback = new InteractiveNewsCallBack();// 回调
		// The callback must exist before this, because the manager reports OnSend and OnReceive to
		// it.
		manager = new WebManager(false, callback);// 平台管理者
		manager.start();

		edit_SendContext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Because of trim, whitespace-only input such as "   " becomes "" and keeps the
				// button disabled.
				if (s.toString().trim().equals("")) {
					btn_Send.setEnabled(false);
				} else {
					btn_Send.setEnabled(true);
				}
			}
		});
		btn_Send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without hospital info nothing happens, since sendData needs its mobile site URL.
				if (ToolHelp.getInstance().getHospitalInfo() != null) {
					if (!ItiemMessageActivity.this.isFinishing())// 界面未关闭时才显示
					{
						dialog.show(false);
					}
					sendData();
					// The keyboard closes at once, while the actual send runs about a second
					// later.
					CloseinputMethod();
				}
			}
		});
	}

	/**
	 * 方法说明:提交数据
	 */
	private void sendData() {
		// The runnable runs on mhandler's thread after 1000 ms. The content is read when it runs,
		// so an edit made within that second is what gets sent.
		mhandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				byte[] data = getConsultationBuildJsonParam();
				// Requires a logged-in user whose info is already in ToolHelp.
				int userID = ToolHelp.getInstance().getUserInfo().getiUserID();
				long token = Tools.getToken(userID);
				// 获取医院信息
				String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
				// The CONSULTATION_CODE here is the same value OnReceive accepts as funcCode; change both
				// together.
				manager.send(strWebAddress, token, -1, 10, NethospitalConsts.CONSULTATION_CODE, 0, data);
			}
		}, 1000);
	}

	/**
	 * 方法说明:将数据组装成一串JSON的数据 *注意：登陆之后才会将个人信息数据保存到单例*
	 * 
	 * @return 返回组装好的JSON数据，出错时为null
	 */
	public byte[] getConsultationBuildJsonParam() {
		byte[] bs = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("PatientID", ToolHelp.getInstance().getUserInfo().getiUserID());
			jsonObj.put("PatientName", ToolHelp.getInstance().getUserInfo().getMemberName());
			// These come from ToolHelp, set by getParameter when the intent carried them, otherwise
			// left from earlier.
			jsonObj.put("SrcTypeId", ToolHelp.getInstance().getSrcTypeId()); // 病历类型
			jsonObj.put("SrcDataPKID", ToolHelp.getInstance().getSrcDataPkId()); // 病历号
			jsonObj.put("Title", "");
			jsonObj.put("Content", edit_SendContext.getText().toString().trim());
			jsonObj.put("SendTime", NethospitalUtil.restoreDate(Tools.getSendTime()));

			jsonObj.put("DoctorID", 0);
			jsonObj.put("DepartmentId", 0);
			// The finished JSON text is converted to the byte payload that manager.send takes.
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bs;
	}

	/**
	 * 方法说明:关闭软键盘
	 */
	private void CloseinputMethod() {
		// With no focused view there is no window token, and the keyboard is left as it is.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			inputmanager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/*
	 * 获取传递过来的参数
	 */
	protected void getParameter() {
		// Each lookup calls getExtras(), which is null for an intent with no extras, so the
		// launching intent must carry a bundle.
		if (getIntent().getExtras().containsKey("title")) {
			title = getIntent().getExtras().getString("title");// 标题
		}

		// One item is built and added even when none of the keys are present, leaving its fields
		// null.
		MsgItemData stMsgItemData = new MsgItemData();
		if (getIntent().getExtras().containsKey("time")) {
			stMsgItemData.time = getIntent().getExtras().getString("time");// 添加的时间
			Logcat.i("time", stMsgItemData.time);
		}

		if (getIntent().getExtras().containsKey("context")) {
			stMsgItemData.context = getIntent().getExtras().getString("context");// 内容
			Logcat.i("time", stMsgItemData.context);
		}

		if (getIntent().getExtras().containsKey("desinfo")) {
			stMsgItemData.desinfo = getIntent().getExtras().getString("desinfo");// 描述，同时作为统计的界面路径
			url = stMsgItemData.desinfo;
			Logcat.i(TAG, "url:" + stMsgItemData.desinfo);
		}

		if (getIntent().getExtras().containsKey("LinkText")) {
			stMsgItemData.LinkText = getIntent().getExtras().getString("LinkText");// 防止内容不全的内容连接
			Logcat.i(TAG, "stMsgItemData.LinkText:" + stMsgItemData.LinkText);
		}
		if (getIntent().getExtras().containsKey("SrcDataPKID")) {
			SrcDataPKID = getIntent().getExtras().getString("SrcDataPKID");
			// The extra arrives as a String and is parsed, for example "1024" becomes 1024;
			// non-numeric text throws NumberFormatException.
			ToolHelp.getInstance().setSrcDataPkId(Integer.parseInt(SrcDataPKID));
		}
		if (getIntent().getExtras().containsKey("SrcTypeId")) {
			// Bundle.getInt yields 0 when the stored value is not an int.
			SrcTypeId = getIntent().getExtras().getInt("SrcTypeId");
			ToolHelp.getInstance().setSrcTypeId(SrcTypeId);
		}
		// After onCreate the list holds exactly this one item.
		listMsgItem.add(stMsgItemData);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Set to 1 only by the back key. The method returns true for that key alone; every other
		// key, menu included, returns false without reaching super.onKeyDown.
		int id = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 二级页返回点击事件
			AppConstants.instance.setCurrentTabByTag("message");
			finish();
			manager.stop();
			id = 1;
			break;
		case KeyEvent.KEYCODE_MENU:// 菜单

			break;
		default:
			break;

		}
		if (id == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Plain holder for one displayed message; a field stays null when its extra was not supplied.
	 */
	public class MsgItemData {
		public String time = null; // 时间
		public String context = null;// 内容
		public String desinfo = null;// 描述
		public String LinkText = null; // 防止内容不全的内容连接
	}

	/**
	 * 内部类：
	 * 
	 * 定义平台的回调操作
	 */
	public class InteractiveNewsCallBack implements IPlatFormCallBack {

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
			// 错误代码11111时不做提示操作
			if (lErrorCode != 11111) {
				dialog.dismiss();
				mhandler.sendEmptyMessage(SEND_USER_MSG_FAIL);
			}
		}

		@Override
		public void OnMessage() {
			// 无操作
		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
			// 接受咨询消息
			if (funcCode == NethospitalConsts.CONSULTATION_CODE) {
				// A return of 0 counts as success and any other value as failure; the dialog is
				// dismissed in both cases.
				int backCode = NethospitalUtil.getConsultation(recvData);// 返回成功码 失败码
				dialog.dismiss();
				if (backCode == 0) {
					Logger.i(TAG, "我要咨询发送 成功" + backCode);
					mhandler.sendEmptyMessage(UPLOAD_USER_MSG_SUCCESS);
				} else {
					Logger.i(TAG, "我要咨询发送失败" + backCode);
					mhandler.sendEmptyMessage(UPLOAD_USER_MSG_FAIL);
				}
			}
		}
	}

	/**
	 * 
	 * 方法说明：发送消息回调处理
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PUSHMSG_RECEIVE_SUCCESS:// 判断侦听消息成功
				break;
			case UPLOAD_USER_MSG_SUCCESS:
				// Clearing the text fires afterTextChanged, which disables the send button again.
				edit_SendContext.setText("");
				Tools.DisplayToast(ItiemMessageActivity.this, getResources().getString(R.string.upload_success), true);
				break;
			case UPLOAD_USER_MSG_FAIL:// 判断发送咨询消息If失败
				Tools.DisplayToast(ItiemMessageActivity.this, getResources().getString(R.string.upload_faile), false);
				break;
			case SEND_USER_MSG_FAIL:// 判断平台发送咨询消息msg失败
				Tools.DisplayToast(ItiemMessageActivity.this, getResources().getString(R.string.upload_faile), false);
				break;
			default:
				break;
			}
		}
	};

	// 标记已读
	public void updateColumnReadItem() {
		// This local manager hides the WebManager field of the same name.
		MsgSummaryManager manager = new MsgSummaryManager(ItiemMessageActivity.this);
		// Both values default to 0 when the intent lacks them. The read key is "AchiveId" with
		// this exact spelling and case.
		int HospitalID = getIntent().getIntExtra("HospitalID", 0);
		long AchiveID = getIntent().getLongExtra("AchiveId", 0);
		manager.UpdateColumnRead(HospitalID, AchiveID);
	}

}
