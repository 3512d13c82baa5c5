/*
 * Shows the signed-in member's stored push-message summaries, either as one flat list or grouped
 * by title with drill-down into a group, filters them from a search box, and keeps a TCP push
 * connection alive to receive new ones. onCreate registers MsgBroadCastReceiver, looks up the
 * bound hospital's server info and calls StartMessageService, which hands MsgTcpCallback to the
 * TcpManager singleton. A connect event sends an authentication request; a successful reply
 * schedules heartbeats on msendHeartTimer and queries archives since the newest stored one.
 * Received archives are saved through MsgSummaryManager and mhandler reloads the lists, while
 * vibration, sound or a status-bar notification announce single pushes. The view state lives in
 * showState, isOpenItem and isSearch, which every click, search and resume handler reads to pick
 * the adapter and data list.
 */
package com.calvidor.mhub.nethospital.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.adapter.MessageAdapter;
import com.calvidor.mhub.nethospital.adapter.MsgGroupAdapter;
import com.calvidor.mhub.nethospital.adapter.MsgGroupItemAdapter;
import com.calvidor.mhub.nethospital.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.MessageTitle;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummaryGroup;
import com.calvidor.mhub.nethospital.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.msg.MsgPacket;
import com.calvidor.mhub.nethospital.lib.msg.MsgParser;
import com.calvidor.mhub.nethospital.lib.tcp.ITcpCallback;
import com.calvidor.mhub.nethospital.lib.tcp.TcpManager;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.WebviewActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *          class    : Response to Push message 
 */
@SuppressLint("NewApi")
public class MessageActivity extends Activity {
	/**
	 * Request code for MainTopRightDialog; onActivityResult opens the URL that dialog returns in
	 * WebviewActivity.
	 */
	private static final int ATTENTION = 13;
	/**
	 * Receiving this action calls StartMessageService; the TCPClose action below stops the service
	 * and finishes the activity.
	 */
	private static final String ActionName = "MessageActivity.MsgBroadCastReceiver";
	private static final String ActionName_TCPCLOSE = "MessageActivity.MsgBroadCastReceiver.TCPClose";
	private static final String TAG = LogConsts.TAG_PREFIX + "MessageActivity";
	
	// 清空搜索框的广播
	private static final String CleanEditText = "clean.EdittextBroadCastReceiver";
	
	/**
	 * Registered in the filter and also sent by this class after a pushed archive of one
	 * particular archive type is saved.
	 */
	private static final String DOCTOR_RECORDACTION = "WebViewActivity.Doctor.Record.MsgAction";
	
	private MsgTcpCallback callback;
	
	/**
	 * First visible row, recorded when scrolling stops or a row is clicked; every adapter rebuild
	 * passes it to setSelection so the list reopens near the same place.
	 */
	private int CurrentPosition = 0;
	
	/**
	 * Static and incremented after each notification; each new notification cancels the id just
	 * below it, so only the latest one stays in the status bar.
	 */
	private static int messageNotificationID = 1000;
	
	/**
	 * Static so the static removeCallNotification can reach it; it is assigned in onCreate.
	 */
	private static NotificationManager messageNotificationManager = null;// 通知管理器
	
	/**
	 * Publishes mhandler so code outside this activity can post to it; assigned in onCreate.
	 */
	public static Handler myHandler = null;

	/**
	 * 传递处理消息部分的参数
	 */
	private static final int PUSHMSG_RECEIVE_SUCCESS = 0;
	/**
	 * Flat list of every summary through msgAdapter.
	 */
	private static final int SHOW_DEFAULT = 1;
	/**
	 * Grouped list through msgGroupAdapter; opening a group switches to msgItemAdapter and sets
	 * isOpenItem.
	 */
	private static final int SHOW_TYPE = 2;
	
	private TextView myMessage = null;
	private EditText et_search = null;
	private Button btnType = null;
	private ListView listmessage = null;
	private MsgBroadCastReceiver myBroadcast;
	/**
	 * Trimmed search text, reused by onResume to re-filter freshly loaded data.
	 */
	private String searchChars;// 搜索输入框内的字符串
	private boolean isOpenItem = false;// true 表示打开了item,false表示没有打开item
	
	/**
	 * True while the search box holds any text; decides whether clicks and resumes work on
	 * filtered results.
	 */
	private boolean isSearch = false;
	/**
	 * Title of the opened group, used for the heading and as the key for getMsgByTitle.
	 */
	private String title;// listitem 上显示的字符串

	// /// List 数据及显示方式
	private List<MsgSummary> listBasicData = new ArrayList<MsgSummary>();// 基本列表数据
	/**
	 * Grouped data for msgGroupAdapter; listBasicData above is the flat data and also the pool
	 * that searches outside an opened group match against.
	 */
	private List<MsgSummaryGroup> listGroupData = new ArrayList<MsgSummaryGroup>();// 按组存储的列表数据
	/**
	 * Members of the opened group, filled by clickEventOnType and reloaded in onResume.
	 */
	private List<MsgSummary> listTitleData = new ArrayList<MsgSummary>();
	
	/**
	 * Holds SHOW_DEFAULT or SHOW_TYPE; the initial value comes from the ShowMode preference in
	 * onCreate.
	 */
	private int showState;// 当前的显示方式

	/**
	 * Set to false when a notification is posted while the app is not in the foreground;
	 * removeCallNotification clears notifications only in that state and resets it.
	 */
	private static boolean isActive = true;// 判断当前窗口是否可见
	
	/**
	 * 手机振动提醒类
	 */
	private Vibrator vibrator = null;
	
	private Button btnBack;// 处于二级页面的返回按钮
	private Button btn_message_add = null;// 消息页面下添加按钮
	
	// 三个adapter
	private MessageAdapter msgAdapter = null;
	private MsgGroupAdapter msgGroupAdapter = null;
	private MsgGroupItemAdapter msgItemAdapter = null;
	
	/**
	 * Non-null only between a successful StartMessageService and StopMessageService; the heartbeat
	 * task and callbacks read it.
	 */
	public TcpManager tcpManager = null;
	
	/**
	 * First user row for the bound phone number; its iUserID goes into every archive query.
	 */
	private UserInfo userinfo = null;
	
	private MsgSummaryManager manager = null;
	
	/**
	 * Keyed by archive type and handed to all three adapters; reloaded when the identity package
	 * download broadcast arrives.
	 */
	private HashMap<Integer, MessageTitle> mapMessageInfo = null;// 此类型消息保存消息图标名称和中英文名称等
	
	private int ListViewiTop = 0;
	
	/**
	 * Start of the current visit, set in onResume and paired with the pause time in onPause.
	 */
	private long visittime = 0;// 进入页面时的时间值
	
	private PendingIntent messagePendingIntent = null;
	/**
	 * A single Notification object reused for every push, so its defaults and flags are ORed onto
	 * the previous values.
	 */
	private Notification messageNotification = null;// (系统栏上的通知)
	
	/**
	 * The ShowMode_Pre file holds the ShowMode boolean and DateMessageTime, the time of the last
	 * received push.
	 */
	private SharedPreferences preferences = null;
	/**
	 * 处理信息
	 */
	private Handler mhandler = new Handler() {
		// The TCP callback sends PUSHMSG_RECEIVE_SUCCESS here after saving, so the reload and
		// adapter updates run on the thread whose looper mhandler was created on, the one that
		// built the activity.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PUSHMSG_RECEIVE_SUCCESS:
				Logcat.d(TAG, "rev PUSHMSG_RECEIVE_SUCCESS");
				if (ToolHelp.getInstance().getHospitalInfo() != null) {//此时通过TCP推送过来消息了如果没有绑定，就没法拿到消息也就不用往下处理操作
					// Both the flat and grouped lists are reloaded whatever the current view;
					// listTitleData is not, so an opened group shows new items only after
					// onResume.
					listBasicData = manager.getMsgSummary(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID());
					listGroupData = manager.getMsgSummaryGroup(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID());
					msgAdapter.notifyDataSetChanged(listBasicData);
					msgGroupAdapter.notifyDataSetChanged(listGroupData);
				}
				break;
			}
			
		};
	};
	
	/**
	 * One timer for the activity's lifetime; onDestroy cancels it, after which java.util.Timer
	 * accepts no further schedule calls.
	 */
	private Timer msendHeartTimer = new Timer();//心跳包定时器
	/**
	 * The currently scheduled heartbeat; each successful authentication reply cancels it and
	 * creates a new one, since a cancelled TimerTask cannot be scheduled again.
	 */
	private sendHeartTimerTask sendheartTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加页面到myApplication中进行管理
		((NetHospitalBaseApplication) getApplication()).addActivity(MessageActivity.this);
		Logger.i(TAG, "我的消息oncreate()");

		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// From here on other classes can post to this activity through myHandler.
		myHandler = mhandler;
		
		setContentView(R.layout.page_message);
		
		// 注册广播
		myBroadcast = new MsgBroadCastReceiver();
		// The receiver is registered before the TCP connection is started, and it is unregistered
		// only in StopMessageService.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActionName);
		filter.addAction(ActionName_TCPCLOSE);
		filter.addAction(CleanEditText);
		// Sent when a hospital's identity package has downloaded; the receiver reloads the message
		// type map for the bound hospital.
		filter.addAction("NetHospitalMainActivity.IdentityZip.DownOver");
		filter.addAction(DOCTOR_RECORDACTION);
		registerReceiver(myBroadcast, filter);

		callback = new MsgTcpCallback();
		manager = new MsgSummaryManager(MessageActivity.this);
		String xmlFilePath = NethospitalUtil.getParseXmlPath(MessageActivity.this, "AppSettings", "MessageTypeList.xml");

		// Parses the message type XML into mapMessageInfo before any adapter is built, since all
		// three adapters receive it.
		mapMessageInfo = NethospitalUtil.getMessageXmlParse(MessageActivity.this, xmlFilePath);

		listmessage = findViewById(R.id.list_message);
		myMessage = findViewById(R.id.myMessage);
		btnType = findViewById(R.id.btn_type);
		et_search = findViewById(R.id.et_search);
		btnBack = findViewById(R.id.btn_back);

		btn_message_add = findViewById(R.id.btn_message_add);
		// Opens the dialog only when both hospital and user info are set; otherwise it shows a
		// please-log-in toast.
		btn_message_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//判断是否登陆了状态
				if (ToolHelp.getInstance().getHospitalInfo() != null && ToolHelp.getInstance().getUserInfo() != null) {
					Intent intent = new Intent(MessageActivity.this, MainTopRightDialog.class);
					intent.putExtra("Myurl", "");
					MessageActivity.this.startActivityForResult(intent, ATTENTION);
				} else {
					Tools.DisplayToast(MessageActivity.this, "您还没有登陆；请登录获得更多的服务！", false);
				}
				
			}
		});
		
		// 拿到系统栏上通知管理器
		messageNotificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
		messageNotification = new Notification();// 构建一个Notification对象(系统栏上的通知)

		ServiceInfoManager serverInfoManager = new ServiceInfoManager(MessageActivity.this);
		
		// ToolHelp.getInstance().getHospitalInfo() 可能为null，故而增加判断
		if(ToolHelp.getInstance().getHospitalInfo()!=null){
			Logger.i(
					TAG,
					"绑定的手机号是："+ToolHelp.getInstance().getPhoneNum()
							+",绑定的医院id是："+ToolHelp.getInstance().getHospitalInfo().describeContents());
			Logger.i(
					TAG,
					"绑定的医院信息:"+ToolHelp.getInstance().getHospitalInfo().toString());
			// The connection starts only when a server row exists for the bound hospital ID; with
			// no bound hospital or no row, tcpManager stays null and no pushes arrive.
			ServerInfo serverInfo = serverInfoManager.getServiceInfo(ToolHelp.getInstance().getHospitalInfo().getHospitalID());
			if (serverInfo != null) {
				ToolHelp.getInstance().setServerInfo(serverInfo);// 将serverInfo保存下来
				StartMessageService();
			}
		}

		// ShowMode defaults to true, so a first launch shows the grouped view.
		preferences = getSharedPreferences("ShowMode_Pre", MODE_PRIVATE);
		boolean ShowMode = preferences.getBoolean("ShowMode", true);

		if (ShowMode == true) {
			setTypeListView();
			showState = SHOW_TYPE;
			// The background change is posted and runs after onCreate returns;
			// setBackgroundDrawable covers API levels below 16, where setBackground does not
			// exist.
			mhandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						btnType.setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultshow));
					}else{
						btnType.setBackground(getResources().getDrawable(R.drawable.defaultshow));
					}
				}
			});
			
		} else {
			setDefaultListView();
			showState = SHOW_DEFAULT;
			mhandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						btnType.setBackgroundDrawable(getResources().getDrawable(R.drawable.classifyshow));
					}else{
						btnType.setBackground(getResources().getDrawable(R.drawable.classifyshow));
					}
				}
			});
		}

		// 添加edittext的监听事件
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// 判断在搜索框内输入了
				// 内容
				if (s.toString() != null && !s.toString().equals("")) {
					isSearch = true;
					searchChars = s.toString().trim();
					List<MsgSummary> searchList = matchingChars(searchChars);
					switch (showState) {
					case SHOW_DEFAULT:
						msgAdapter.notifyDataSetChanged(searchList);
						break;
					case SHOW_TYPE:
						// Search results are single summaries even in the grouped view, so an
						// unopened group view swaps to msgAdapter; clearing the box swaps
						// msgGroupAdapter back in below.
						if (!isOpenItem) {// 如果没有打开item
							listmessage.setAdapter(msgAdapter);
							msgAdapter.notifyDataSetChanged(searchList);
						} else {
							msgItemAdapter.notifyDataSetChanged(searchList);
						}

						break;
					}
				} else // 在搜索框内没有输入任何字符串
				{
					isSearch = false;
					switch (showState) {
					case SHOW_DEFAULT:
						msgAdapter.notifyDataSetChanged(listBasicData);
						break;
					case SHOW_TYPE:
						if (!isOpenItem) {// 如果没有打开item
							listmessage.setAdapter(msgGroupAdapter);
							msgGroupAdapter.notifyDataSetChanged(listGroupData);
						} else {
							msgItemAdapter.notifyDataSetChanged(listTitleData);
						}
						break;
					}
				}
			}
		});

		// 按钮的分类点击事件
		btnType.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {

				switch (showState) {
				case SHOW_DEFAULT:

					if (et_search.getText().toString() != null && !et_search.getText().toString().equals("")) {
						et_search.getText().clear();
						et_search.clearFocus();
					}
					setTypeListView();
					// commit writes synchronously, so the mode survives even if the process dies
					// right after the click.
					preferences.edit().putBoolean("ShowMode", true).commit();
					showState = SHOW_TYPE;
					mhandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
								btnType.setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultshow));
							}else{
								btnType.setBackground(getResources().getDrawable(R.drawable.defaultshow));
							}
						}
					});
					
					break;
				case SHOW_TYPE:

					if (et_search.getText().toString() != null && !et_search.getText().toString().equals("")) {
						et_search.getText().clear();
						et_search.clearFocus();
					}
					setDefaultListView();
					preferences.edit().putBoolean("ShowMode", false).commit();
					showState = SHOW_DEFAULT;
					mhandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
								btnType.setBackgroundDrawable(getResources().getDrawable(R.drawable.classifyshow));
							}else{
								btnType.setBackground(getResources().getDrawable(R.drawable.classifyshow));
							}
						}
					});
					
					break;
				}
			}
		});

		// Leaves an opened group and rebuilds the grouped list; showState stays SHOW_TYPE because
		// this button is visible only inside a group.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (et_search.getText().toString() != null && !et_search.getText().toString().equals("")) {
					et_search.getText().clear();
					et_search.clearFocus();
				}
				setTypeListView();
				if (ToolHelp.getInstance().getUserInfo() != null) {
					myMessage.setText(ToolHelp.getInstance().getUserInfo().getMemberName() + "的" + "消息");
				}
				btnType.setVisibility(View.VISIBLE);
				btnBack.setVisibility(View.GONE);
				btnBack.setEnabled(false);
				isOpenItem = false;
			}
		});

		// Row positions mean different things per state: flat or searched rows are MsgSummary
		// items opened directly, while unopened grouped rows index listGroupData and open the
		// group.
		listmessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				switch (showState) {
				case SHOW_DEFAULT:
					clickEventOnDefault(parent, position);
					break;
				case SHOW_TYPE:

					if (!isOpenItem) {// 没有打开
						if (isSearch) {// 搜索进入
							clickEventOnDefault(parent, position);
						} else {
							if (et_search.getText().toString() != null && !et_search.getText().toString().equals("")) {
								et_search.getText().clear();
								et_search.clearFocus();
							}
							clickEventOnType(position);
							myMessage.setText("消息[" + title + "]");
							btnBack.setVisibility(View.VISIBLE);
							btnBack.setEnabled(true);
							btnType.setVisibility(View.GONE);
							isOpenItem = true;
						}
					} else {// 点击打开后的分组的子条目
						// Inside a group, rows open only when the group title is non-empty.
						if (!title.equals(""))// 标题不为空时,可以点击子item跳转到webview
						{
							clickEventOnDefault(parent, position);
						}
					}
					break;
				}

			}
		});

		// Records position only once scrolling settles, so intermediate scroll positions are not
		// stored.
		listmessage.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {// 滑动稳定的时候才做记录
					CurrentPosition = listmessage.getFirstVisiblePosition();
					View v = listmessage.getChildAt(0);
					ListViewiTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data.getExtras() is read without a null check, so the dialog must return RESULT_OK with
		// a url extra.
		if(requestCode == ATTENTION && resultCode == RESULT_OK){
			String url = data.getExtras().getString("url");
			Intent intent=new Intent(MessageActivity.this, WebviewActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	// 显示默认的消息状态
	private void setDefaultListView() {
		if (ToolHelp.getInstance().getHospitalInfo() != null && ToolHelp.getInstance().getUserInfo() != null) {
			listBasicData = manager.getMsgSummary(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID());
		} else {
			listBasicData = new ArrayList<MsgSummary>();
		}
		msgAdapter = new MessageAdapter(MessageActivity.this, listBasicData, mapMessageInfo);
		listmessage.setAdapter(msgAdapter);

		listmessage.setSelection(CurrentPosition);

		msgGroupAdapter = new MsgGroupAdapter(MessageActivity.this, listGroupData, mapMessageInfo);
	}

	// 显示已经分类了的消息状态
	private void setTypeListView() {

		if (ToolHelp.getInstance().getHospitalInfo() != null && ToolHelp.getInstance().getUserInfo() != null) {
			listGroupData = manager.getMsgSummaryGroup(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID());
			listBasicData = manager.getMsgSummary(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID());// 搜索用
		} else {
			listGroupData = new ArrayList<MsgSummaryGroup>();
		}
		msgGroupAdapter = new MsgGroupAdapter(MessageActivity.this, listGroupData, mapMessageInfo);
		listmessage.setAdapter(msgGroupAdapter);
		listmessage.setSelection(CurrentPosition);

		// Built without being shown, so the search box can switch to it at once.
		msgAdapter = new MessageAdapter(MessageActivity.this, listBasicData, mapMessageInfo);
	}

	/***
	 * 查找匹配 的字符
	 * 
	 * @param chars
	 *            要被匹配的字符串
	 * @return List<MsgSummary> 搜索到的List
	 */
	public List<MsgSummary> matchingChars(String chars) {

		List<MsgSummary> list = new ArrayList<MsgSummary>();

		// Outside an opened group, matching is against the type's display name from mapMessageInfo,
		// not the message text. Types missing from the map match as "未知". Inside a group, matching
		// is against each description. The result is always a new list, and it is empty when there
		// is no data.
		if (!isOpenItem) {// 在没有打开子Item的情况下 在基本列表数据进行匹配

			if (listBasicData != null && listBasicData.size() > 0) {

				// 遍历基本列表数据 如果列表中的item包含指定字符串则取出添加到List集合
				for (MsgSummary messageinfo : listBasicData) {
					// The archive type selects the display name that the search text is matched
					// against.
					int ArchiveType = messageinfo.getArchiveType();
					MessageTitle messageTitle = mapMessageInfo == null ? null : mapMessageInfo.get(ArchiveType);

					if (messageTitle == null) {
						messageTitle = new MessageTitle();
						messageTitle.setType(ArchiveType);
						messageTitle.setEname("");
						messageTitle.setName("未知");
						messageTitle.setIconame("mm_trans.png");
					}
					if (Tools.containsAny(messageTitle.getName(), chars)) {
						list.add(messageinfo);
					}
				}
			}

		} else {// 在已经打开子Item的情况下 在子Item 列表数据进行匹配
			if (listTitleData != null && listTitleData.size() > 0) {

				for (MsgSummary summary : listTitleData) {

					if (Tools.containsAny(summary.getDescription(), chars)) {
						list.add(summary);
					}

				}
			}
		}
		return list;
	}

	// 单击base 数据时发生的点击事件
	private void clickEventOnDefault(AdapterView<?> parent, int position) {
		CurrentPosition = position;// 默认显示下，点击后取当前的CurrentPosition
		View v = listmessage.getChildAt(position);
		// getChildAt counts only rows on screen; a null child gives an offset of 0.
		ListViewiTop = (v == null) ? 0 : v.getTop();
		MsgSummary msgInfo = (MsgSummary) parent.getAdapter().getItem(position);
		int OpenMode = msgInfo.getOpenMode();
		// Open modes 0 and 1 both open WebviewActivity with the view URL, hospital ID and archive
		// ID; any other mode opens nothing.
		if (OpenMode == 0) {

			Intent intent = new Intent(MessageActivity.this, WebviewActivity.class);
			intent.putExtra("url", msgInfo.getViewUrl());// Uri
			intent.putExtra("HospitalID", msgInfo.getiHospitalID());
			intent.putExtra("AchiveId", msgInfo.getAchiveId());
			// Brings an existing WebviewActivity task to the front rather than stacking a fresh
			// task on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);

		} else if (OpenMode == 1) {
			Intent intent = new Intent(MessageActivity.this, WebviewActivity.class);
			intent.putExtra("url", msgInfo.getViewUrl());// Uri
			intent.putExtra("HospitalID", msgInfo.getiHospitalID());
			intent.putExtra("AchiveId", msgInfo.getAchiveId());
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);

		}
	}

	// 按类型显示状态时发生的点击
	private void clickEventOnType(int position) {
		// 拿到group的title 及其他数据
		title = listGroupData.get(position).getTitle();

		if (ToolHelp.getInstance().getHospitalInfo() != null && ToolHelp.getInstance().getUserInfo() != null) {
			listTitleData = manager.getMsgByTitle(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID(), title);
		} else {
			listTitleData = new ArrayList<MsgSummary>();
		}
		msgItemAdapter = new MsgGroupItemAdapter(MessageActivity.this, listTitleData, mapMessageInfo);
		listmessage.setAdapter(msgItemAdapter);
		listmessage.setSelection(CurrentPosition);

		// Replaces the scroll listener from onCreate with one that records position the same way.
		listmessage.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {// 滑动稳定的时候才做记录
					CurrentPosition = listmessage.getFirstVisiblePosition();
					View v = listmessage.getChildAt(0);
					ListViewiTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logcat.i(TAG, "onResume..............");
		
		switch (showState) {
		case SHOW_DEFAULT:
			if (ToolHelp.getInstance().getUserInfo() != null) {
				myMessage.setText(ToolHelp.getInstance().getUserInfo().getMemberName() + "的" + "消息");
			}
			
			if(isSearch)
			{
				if (ToolHelp.getInstance().getHospitalInfo() != null && ToolHelp.getInstance().getUserInfo() != null) {
					listBasicData = manager.getMsgSummary(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID());
				} else {
					listBasicData = new ArrayList<MsgSummary>();
				}
				// Runs after listBasicData is reloaded because matchingChars filters that field.
				List<MsgSummary> list = matchingChars(searchChars);
				msgAdapter.notifyDataSetChanged(list);
			}
			else
			{
				setDefaultListView();
			}
			break;
		case SHOW_TYPE:
			if (!isOpenItem) {// 分类状态，在下面显示的消息
				if (ToolHelp.getInstance().getUserInfo() != null) {
					myMessage.setText(ToolHelp.getInstance().getUserInfo().getMemberName() + "的" + "消息");
				}
				if(isSearch)
				{
					if (ToolHelp.getInstance().getHospitalInfo() != null && ToolHelp.getInstance().getUserInfo() != null) {
						listBasicData = manager.getMsgSummary(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID());
					} else {
						listBasicData = new ArrayList<MsgSummary>();
					}
					List<MsgSummary> list = matchingChars(searchChars);
					msgAdapter.notifyDataSetChanged(list);
				}
				else
				{
					setTypeListView();
				}
			} else {
				// An opened group keeps its title heading and reloads its members by title before
				// filtering or showing them.
				myMessage.setText("消息[" + title + "]");
				if (ToolHelp.getInstance().getHospitalInfo() != null && ToolHelp.getInstance().getUserInfo() != null) {
					listTitleData = manager.getMsgByTitle(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID(), title);
				} else {
					listTitleData = new ArrayList<MsgSummary>();
				}
				
				if(isSearch)
				{
					List<MsgSummary> list = matchingChars(searchChars);
					msgItemAdapter.notifyDataSetChanged(list);
				}
				else
				{
					msgItemAdapter.notifyDataSetChanged(listTitleData);
				}
			}
			break;
		}
		

		visittime = System.currentTimeMillis();

		Logger.i(TAG, "记录进入消息页面时的一个开始时间:" + Util.formatDate(new Date(visittime)));

		NethospitalUtil.CheckToolHelpIsNull(this);

		// A fresh Message each call, since a Message cannot be sent twice while it is queued.
		Message message = new Message();
		message.what = NetHospitalMainActivity.NOTREAD_MSG_NUM;
		NetHospitalMainActivity.stHandler.sendMessage(message);

	}

	/**
	 * Re-queries archives only when connected and at least ten minutes have passed since the last
	 * push; the difference is divided by 1000 and 60, so 600000 gives 10 and a query is sent.
	 */
	private void AccordGetMessage() {// 根据最后一条消息的时间来获取消息

		if (tcpManager != null) {
			if (tcpManager.isMbConnect()) {

				String DateMessageTime = preferences.getString("DateMessageTime", null);

				String CurrentTime = Tools.getSendTime();

				if(DateMessageTime!=null && Tools.getTimeSimpleDate(DateMessageTime, CurrentTime)/1000/60 >= 10)//10 分钟
				{
					List<MsgSummary> listMsgSummary = manager.getMsgSummary(ToolHelp.getInstance().getHospitalInfo().getHospitalID(), ToolHelp.getInstance().getUserInfo().getiUserID());
					// The query starts from the archive time of the first stored summary and ends
					// now.
					String jsonQueryData = NethospitalUtil.jsonQueryMsgArchive(userinfo.getiUserID(), listMsgSummary.get(0).getArchiveTime(),
							new Date(), 0);
					MsgPacket packet = new MsgPacket("//app/member/archive/query", ToolHelp.getInstance().getServerInfo().getServername(), jsonQueryData);
					tcpManager.addCommand(packet);
					Logger.i(TAG, "来回切换tab 页面，主动获取消息");
				}
				
			} else {
				Logger.i(TAG, "连接已经断开了；来回切换tab 页面，获取不到消息.");
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.i(TAG, "onRestart().........");
	}

	/**
	 * Logs the visit from visittime to now under the message page; the screen-off branch adds only
	 * a log line before the same call.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		long currentTime = System.currentTimeMillis();

		if (Tools.isScreenOn(this)) {

			Tools.pageRecordMethod(this, visittime, currentTime, "我的消息",
					"//app/message");

		} else {
			Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库");
			Tools.pageRecordMethod(this, visittime, currentTime, "我的消息",
					"//app/message");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, "onDestroy().........");
		if (myBroadcast != null) {// 未收到关闭广播时, 在这里注销广播并关闭连接
			StopMessageService();
		}
		msendHeartTimer.cancel();
	}

	/**
	 * unregisterReceiver throws if the receiver is no longer registered, so this must run at most
	 * once per onCreate (myBroadcast is null after it). Any notification is cleared only when a
	 * connection existed.
	 */
	public void StopMessageService() {
		// After this the activity receives no further start, close, clear-search or download
		// broadcasts.
		unregisterReceiver(myBroadcast);
		myBroadcast = null;
		if (tcpManager != null) {
			if (sendheartTask != null) {
				sendheartTask.cancel();
			}
			// Stops the shared singleton connection and drops this activity's reference, so later
			// heartbeat ticks cancel themselves.
			tcpManager.stop();
			tcpManager = null;
			removeCallNotification();
			Logcat.i(TAG, "关闭tcp服务:");
		}
	}

	/**
	 * Connects only when server info is set and a user row exists for the bound phone number.
	 * Otherwise tcpManager stays null and no pushes arrive. TcpManager is a shared singleton.
	 */
	public void StartMessageService() {
		ServerInfo serverInfo = ToolHelp.getInstance().getServerInfo();
		if (serverInfo != null) {
			Logcat.i(TAG, "开启tcp服务:StartMessageService ip = " + serverInfo.getIpAddress() + ",port =" + serverInfo.getPort());

			UserInfoManager usermanager = new UserInfoManager(MessageActivity.this);
			// The second argument of 1 is passed as given; an empty result leaves the connection
			// unstarted.
			List<UserInfo> listuser = usermanager.getUserInfo(ToolHelp.getInstance().getPhoneNum(), 1);
			if (listuser != null && listuser.size() != 0) {
				userinfo = listuser.get(0);
				tcpManager = TcpManager.getInstance();
				if (callback == null) {
					callback = new MsgTcpCallback();
				}
				// MsgTcpCallback becomes the connection's listener, which makes the
				// TCP_CONNECT_SUCCESS branch below send authentication.
				tcpManager.init(serverInfo.getIpAddress(), serverInfo.getPort(), 1000, callback);
			}

		}
	}

	/**
	 * Heartbeat task. While connected it queues an empty MsgPacket on each tick. Once the
	 * connection is down (or stopped) it cancels itself, and beats resume only after a new
	 * successful authentication reply schedules a fresh task. The Timer is cancelled in onDestroy.
	 */
	class sendHeartTimerTask extends TimerTask {

		@Override
		public void run() {
			TcpManager tcp = tcpManager;// StopMessageService may clear the field while a tick runs
			if (tcp != null && tcp.isMbConnect() == true) {

				// An empty MsgPacket serves as the heartbeat.
				tcp.addCommand(new MsgPacket());

			} else {
				cancel();//将本任务从队列中移除
				Logger.i(TAG, "连接不上；将原任务从队列中移除,不发送心跳包");
			}
		}
	}

	/**
	 * Drives the connection's steps: connect success sends authentication, the authentication
	 * reply starts heartbeats and an archive query, and archive messages are saved and announced.
	 */
	public class MsgTcpCallback implements ITcpCallback {

		@Override
		public void onMessage(int messageType) {
			switch (messageType) {
			case NethospitalConsts.TCP_CONNECT_SUCCESS:// 连接成功后发送授权请求
				ServerInfo serverInfo = ToolHelp.getInstance().getServerInfo();
				if (serverInfo != null) {
					// Example: release 9 gives an os name of android9.
					String osname = "android" + Build.VERSION.RELEASE;
					String version = getResources().getString(R.string.version);
					int index = version.lastIndexOf(".");
					// Drops the last dot-separated part, so 2.3.1 becomes 2.3; a version string
					// with no dot makes lastIndexOf return -1 and substring throw.
					version = version.substring(0, index);

					MsgPacket packet = new MsgPacket(
							"//sys/authen/request",
							serverInfo.getServername(),
							NethospitalUtil.jsonConnectAuthen(
									serverInfo.getToken(), osname, getResources()
											.getString(R.string.app_name1),
									version));
					tcpManager.addCommand(packet);
					Logger.i(TAG, "onMessage  消息推送TCP连接成功");
				}
				break;
			}
		}

		@Override
		public void onError(Exception e) {

		}

		@Override
		public void onReceived(byte[] data, boolean isEnd) {
			// Each received buffer is parsed on its own as one packet.
			MsgParser msg = new MsgParser(data);
			msg.parsePacket();

			// A packet missing server name, type or data produces only a toast posted to the UI
			// thread.
			if (msg.getmServerName() == null || msg.getmMsgType() == null || msg.getmData() == null) {

				mhandler.post(new Runnable() {

					@Override
					public void run() {
						Tools.DisplayToast(MessageActivity.this, "推送服务异常", false);
					}
				});

			} else { // 根据返回的消息类型进行解析想要的结果,按照正常的流程

				// 判断Toolhelp是否存在

				if (ToolHelp.getInstance().getHospitalInfo() != null)
				{

					if (msg.getmMsgType().equals("//sys/authen/reply"))// 解析授权成功之后的结果
					{
						
							String jsonData = msg.getmData();
							try {
								JSONObject obj = new JSONObject(jsonData);
								// getInt and getString throw JSONException when ResultCode or
								// Description is absent, which the catch below only prints.
								int ResultCode = obj.getInt("ResultCode");
								String returnmessage = obj.getString("Description");
								int HeartbeatInterval = 0;
								// A missing or null interval leaves 0, which creates a task but
								// never schedules it.
								if(!obj.isNull("HeartbeatInterval"))
									HeartbeatInterval = obj.getInt("HeartbeatInterval"); //心跳包间隔
								Logcat.i(TAG,
										"push message recevie codemsg="
												+ returnmessage);

								if (ResultCode == 0 && ToolHelp.getInstance().getHospitalInfo() != null) {
									
									Logger.i(TAG, "心跳包的间隔 " + HeartbeatInterval);
									
									if (sendheartTask != null) {
										sendheartTask.cancel();
									}
									sendheartTask = new sendHeartTimerTask();
									if (HeartbeatInterval != 0) {
										// The interval is in seconds: 30 gives a tick every 30000
										// ms, first after 1000 ms.
										msendHeartTimer.schedule(sendheartTask, 1000, HeartbeatInterval * 1000);
									}

									List<MsgSummary> listMsgSummary = manager.getMsgSummary(ToolHelp.getInstance().getHospitalInfo().getHospitalID(),
											ToolHelp.getInstance().getUserInfo().getiUserID());
									String jsonQueryData = null;
									if (listMsgSummary != null && listMsgSummary.size() != 0) {
										// Queries from the first stored summary's archive time to
										// now; with nothing stored the start is null.
										jsonQueryData = NethospitalUtil.jsonQueryMsgArchive(userinfo.getiUserID(),
												listMsgSummary.get(0).getArchiveTime(), new Date(), 0);
									} else {
										jsonQueryData = NethospitalUtil.jsonQueryMsgArchive(userinfo.getiUserID(), null, new Date(), 0);
									}
									MsgPacket packet = new MsgPacket(
											"//app/member/archive/query", ToolHelp.getInstance().getServerInfo().getServername(), jsonQueryData);
									tcpManager.addCommand(packet);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
					} 
					else if (msg.getmMsgType().equals("//app/member/archive"))// 获取单条推送消息，保存在本地
					{
						Logcat.i(TAG, "push message recevie one count!");
						if (ToolHelp.getInstance().getHospitalInfo() != null) {
							String jsonData = msg.getmData();
							// Parses one pushed archive for the bound hospital; a null result
							// skips saving and alerts entirely.
							MsgSummary stMsgSummary = NethospitalUtil.parseJsonPushMessage(jsonData, ToolHelp.getInstance().getHospitalInfo().getHospitalID());
							if (stMsgSummary != null) {
								manager = new MsgSummaryManager(
										MessageActivity.this);

								// 在这里将url的头换成医院的移动站点地址
								if (!stMsgSummary.getViewUrl().equals("")) {
									String desinfo = NethospitalUtil.changeWebUri(
											ToolHelp.getInstance()
													.getHospitalInfo()
													.getMobileSiteUrl(),
											stMsgSummary.getViewUrl());
									Logcat.i(TAG, "url:" + desinfo);
									stMsgSummary.setViewUrl(desinfo);
								}

								// 修改接收到推送消息的时间
								String getDateMessageTime = Tools.getSendTime();
								Logger.i(TAG, "当前时间：" + getDateMessageTime
										+ ",MessageActivity  获得推送消息:" + stMsgSummary.toString());
								//在这里直接给保存好推送的消息
								boolean isSaveMsg = manager.saveMsgSummary(stMsgSummary);																// 保存到数据库
								// DateMessageTime is what the ten-minute re-query check reads.
								preferences.edit().putString("DateMessageTime", getDateMessageTime).commit();
								
								mhandler.sendEmptyMessage(PUSHMSG_RECEIVE_SUCCESS);
								Message mainmsg = Message.obtain();
								mainmsg.what = NetHospitalMainActivity.NOTREAD_MSG_NUM;
								NetHospitalMainActivity.stHandler.sendMessage(mainmsg);

								String Description = stMsgSummary.getDescription();
								String title = stMsgSummary.getTitle();
								// 这里需要判断 是否处于运行状态，
								if (!Tools.isBackground(MessageActivity.this) && Tools.isScreenOn(MessageActivity.this) && !Tools.isScreenLock(MessageActivity.this)) {
									if(isSaveMsg)
										callSoundAndVibrate();
								} else {
									isActive = false;// 程序退出到后台了需要把这个notification值置为false;
									if(isSaveMsg)
										CallNotification(title, Description, stMsgSummary);
								}
								
								//判断消息有没有要进行页面刷新操作
								if(stMsgSummary.getArchiveType() == 268435456)
								{
									//这里通知图文问诊页面刷新一下
									Logger.i(TAG, "专科医生端医生问诊回复;发送广播");
									Intent msgIntent = new Intent(DOCTOR_RECORDACTION);
									sendBroadcast(msgIntent);
								}
							}
						}
					}else if (msg.getmMsgType().equals("//app/member/archive/reply"))// 获取多条推送消息，保存在本地
					{

						if (ToolHelp.getInstance().getHospitalInfo() != null) {

							String jsonData = msg.getmData();
							// One-element array that parseQueryMsgArchive fills with the total
							// count, which is only logged here.
							int[] count = new int[1];
							List<MsgSummary> listMsgSummary = NethospitalUtil
									.parseQueryMsgArchive(jsonData, count,
											ToolHelp.getInstance()
													.getHospitalInfo()
													.getHospitalID());
							Logcat.i(TAG, "get message recevie success,total msg count = "+count[0]);
							// 拿到string后。解析成多条信息保存起来。

							if (listMsgSummary == null
									|| listMsgSummary.size() == 0) {

							} else {
								// 保存到数据库
								manager = new MsgSummaryManager(
										MessageActivity.this);

								// Each reply item gets the same URL rewrite and is saved; save
								// results are ignored and no sound or notification follows a bulk
								// reply.
								for (int i = 0; i < listMsgSummary.size(); i++) {

									// 在这里将url的头换成医院的移动站点地址
									if (listMsgSummary.get(i).getViewUrl() != null
											&& !listMsgSummary.get(i)
													.getViewUrl().equals("")) {
										String desinfo = NethospitalUtil.changeWebUri(
												ToolHelp.getInstance()
														.getHospitalInfo()
														.getMobileSiteUrl(),
												listMsgSummary.get(i)
														.getViewUrl());
										Logcat.i(TAG, "url:" + desinfo);
										listMsgSummary.get(i).setViewUrl(desinfo);
									}

									manager.saveMsgSummary(listMsgSummary.get(i)); 
								}
								
								//修改接收到推送消息的时间
								preferences.edit().putString("DateMessageTime", Tools.getSendTime()).commit();
								

								// 消息摘要消息条目发生变化了。

								mhandler.sendEmptyMessage(PUSHMSG_RECEIVE_SUCCESS);
								Message mainmsg = Message.obtain();
								mainmsg.what = NetHospitalMainActivity.NOTREAD_MSG_NUM;
								NetHospitalMainActivity.stHandler.sendMessage(mainmsg);

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Vibrates with a pattern array where -1 means no repeat, calls vibrate(1000), then posts
	 * notification id 1 whose only content is the default sound.
	 */
	private void callSoundAndVibrate() {
		vibrator.vibrate(new long[] { 1000, 50, 50, 100, 50 }, -1);// 振动效果
		// 震动
		
		vibrator.vibrate(1000);
		// 手机自带铃声.
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.defaults = Notification.DEFAULT_SOUND;
		notificationManager.notify(1, notification);
	}

	/**
	 * Fills the shared Notification with icon, ticker, default sound and vibration, a green LED
	 * and auto-cancel, then posts it under the current id and drops the previous one.
	 */
	private void CallNotification(String tickerText, String Description, MsgSummary stMsgSummary) {

		Logger.i(TAG, "发送通知" + messageNotificationID);
		messageNotification.icon = R.drawable.xys_ico;
		messageNotification.tickerText = tickerText;
		// 使用系统的默认振动和声音
		messageNotification.defaults |= Notification.DEFAULT_VIBRATE;
		messageNotification.defaults |= Notification.DEFAULT_SOUND;

		// 设置振动
		messageNotification.vibrate = new long[] { 100, 550, 100, 500 };// 设定振动的频率
		// 设置是在什么时间发生的通知
		messageNotification.when = System.currentTimeMillis();

		// 设置通知发生的LED灯闪动的提示方式
		messageNotification.ledARGB = Color.GREEN;
		messageNotification.ledOffMS = 1000;
		messageNotification.ledOnMS = 300;
		messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;

		messageNotification.flags =  messageNotification.flags  | Notification.FLAG_AUTO_CANCEL;//点击后可以取消
		
		int OpenMode = stMsgSummary.getOpenMode();

		if (OpenMode == 0) {

			Intent messageIntent = new Intent(MessageActivity.this,
					WebviewActivity.class);
			messageIntent.putExtra("url", stMsgSummary.getViewUrl());// Uri 

			messageIntent.putExtra("HospitalID", stMsgSummary.getiHospitalID());

			messageIntent.putExtra("AchiveId", stMsgSummary.getAchiveId());

			messageIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

			// Request code 0 with FLAG_CANCEL_CURRENT replaces the earlier PendingIntent, matching
			// the earlier notification being cancelled below.
			messagePendingIntent = PendingIntent.getActivity(
					MessageActivity.this, 0, messageIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

		} else if (OpenMode == 1) {

			Intent messageIntent = new Intent(MessageActivity.this,
					WebviewActivity.class);
			messageIntent.putExtra("url", stMsgSummary.getViewUrl());// Uri

			messageIntent.putExtra("HospitalID", stMsgSummary.getiHospitalID());
			messageIntent.putExtra("AchiveId", stMsgSummary.getAchiveId());

			messageIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

			messagePendingIntent = PendingIntent.getActivity(
					MessageActivity.this, 0, messageIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

		}

		// For an open mode other than 0 or 1, messagePendingIntent keeps its previous value, which
		// is null if none was made yet.
		messageNotification.contentIntent = messagePendingIntent;
		messageNotification.setLatestEventInfo(MessageActivity.this, "新消息"
				+ tickerText, Description, messagePendingIntent);

		messageNotificationManager.notify(messageNotificationID,
				messageNotification);
		// Example: with id 1003 this posts 1003, cancels 1002, and leaves 1004 for the next push.
		messageNotificationManager.cancel(messageNotificationID - 1);

		messageNotificationID++;

	}

	/**
	 * Acts only after a background notification was posted; cancelAll then clears every
	 * notification this app posted, including the id 1 sound notification.
	 */
	public static void removeCallNotification() {
		if (isActive != true) {
			messageNotificationManager.cancel(messageNotificationID - 1);
			messageNotificationManager.cancelAll();
			isActive = true;
		}
	}

	/**
	 * Handles start, close, clear-search and identity download broadcasts registered in onCreate;
	 * any other action does nothing.
	 */
	public class MsgBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ActionName)) {

				StartMessageService();
			} else if (intent.getAction().equals(ActionName_TCPCLOSE)) {

				StopMessageService();
				// Stops the connection first so onDestroy, seeing myBroadcast null, does not
				// unregister again.
				finish();

			} else if (intent.getAction().equals(CleanEditText)) {

				et_search.getText().clear();
				et_search.clearFocus();
				
			} else if (intent.getAction().equals("NetHospitalMainActivity.IdentityZip.DownOver")) {
				// Reloads only for the bound hospital; a missing HospitalID extra reads as -1.
				if (listmessage != null && ToolHelp.getInstance().getHospitalInfo()!=null && intent.getIntExtra("HospitalID", -1) == ToolHelp.getInstance().getHospitalInfo().getHospitalID()) {
					String xmlFilePath = NethospitalUtil.getParseXmlPath(MessageActivity.this, "AppSettings", "MessageTypeList.xml");
					mapMessageInfo = NethospitalUtil.getMessageXmlParse(MessageActivity.this, xmlFilePath);
					// Pushes the new type map into the existing adapters; msgItemAdapter is
					// checked because it exists only after a group has been opened.
					msgAdapter.notifyDataSetChanged(mapMessageInfo);
					msgGroupAdapter.notifyDataSetChanged(mapMessageInfo);
					if (msgItemAdapter != null) {
						msgItemAdapter.notifyDataSetChanged(mapMessageInfo);
					}
				}

			}
		}
	}
}
