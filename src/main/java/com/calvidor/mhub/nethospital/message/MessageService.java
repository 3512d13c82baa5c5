/*
 * Runs as a background Android service that reads a saved phone number and hospital id, loads the
 * matching hospital, server and user records, and opens a TCP push connection to that server. When
 * the connection succeeds, the inner callback sends an authentication request. A reply with
 * ResultCode 0 starts a periodic heartbeat on the shared timer and sends an archive query for
 * messages. Each pushed archive message is rewritten, saved through MsgSummaryManager and shown as
 * a status-bar notification. The fields tcpManager, hospitalInfo and userinfo are shared by the
 * lifecycle methods, the TCP callback and the heartbeat task on the timer thread.
 */
package com.calvidor.mhub.nethospital.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.msg.MsgPacket;
import com.calvidor.mhub.nethospital.lib.msg.MsgParser;
import com.calvidor.mhub.nethospital.lib.tcp.ITcpCallback;
import com.calvidor.mhub.nethospital.lib.tcp.TcpManager;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.util.Tools;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 该类主要完成消息推送信息获取、推送信息解析，并在状态栏通知
 */
public class MessageService extends Service {
	
	
	/**日志对象专用的标签  */
	private static final String TAG = "MessageService";
	

	/** 各种状态的自增索引号 */
	private static int messageNotificationID = 1000;	
	/** 状态栏通知管理对象 */
	private static NotificationManager messageNotificationManager = null;
	/**
	 * Created on the first StartMessageService call and reused by later calls, so repeated starts
	 * hand the same callback to the TCP manager.
	 */
	private MsgTcpCallback callback;
	private sendHeartTimerTask sendheartTask;
	/**
	 * Set from the TcpManager singleton in StartMessageService and cleared in StopMessageService;
	 * the heartbeat task reads it from the timer thread.
	 */
	public TcpManager tcpManager = null; // TCP连接管理对象
	/**
	 * Recreated on every start command and again for each pushed message before it is saved.
	 */
	private MsgSummaryManager manager = null;
	private PendingIntent messagePendingIntent = null; // 用于打开系统通知
	private Notification messageNotification = null; // 系统通知对象
	/**
	 * Set only when the phone-number lookup returns at least one user; the authentication reply
	 * handler reads its user id to build the archive query.
	 */
	private UserInfo userinfo = null ;
	private HospitalInfo hospitalInfo = null;
	/**
	 * Null when nothing was saved under "PhoneNum", which keeps onStartCommand from connecting.
	 */
	private String PhoneNum = null;
	private ServiceInfoManager serverInfoManager = null ;
	private HospitalInfoManager hospitalinfoManager = null ;
	/**
	 * One timer for the service's lifetime. Each login schedules a new heartbeat task on it (after
	 * cancelling the previous one), stopping cancels only the task, and onDestroy cancels the timer.
	 */
	private Timer msendHeartTimer = new Timer();

	@Override
	public IBinder onBind(Intent arg0) {
		// A null binder means clients cannot bind, so the service is driven through start
		// commands.
		return null;
	}
	
	@Override
	public void onCreate() {
		Logger.i(TAG, "服务的初始化工作！......");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.i(TAG, "onStartCommand  方法执行    .........");
		// Each start command builds a fresh Notification and fresh managers, so later
		// notifications reuse this one object until the next start.
		messageNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		messageNotification = new Notification();
		manager = new MsgSummaryManager(this) ;
		serverInfoManager = new ServiceInfoManager(this);
		hospitalinfoManager = new HospitalInfoManager(this);
		
		// 读取保存在SharedPreferences中的绑定信息
		SharedPreferences sharedPreferences = getSharedPreferences("MessageServiceByInfo", Context.MODE_PRIVATE);
		PhoneNum = sharedPreferences.getString("PhoneNum", null) ;
		// Defaults to 0 when no hospital was saved; the lookup below then decides whether a
		// hospital is found.
		int HospitalID = sharedPreferences.getInt("HospitalID", 0) ;
		
		List<HospitalInfo> hospitalInfoList = hospitalinfoManager.getHospitalInfo(HospitalID) ;
		// A null or empty lookup leaves hospitalInfo null, which skips the connection here and
		// makes the callback ignore replies and pushes.
		if (hospitalInfoList == null || hospitalInfoList.size() == 0) 
		{
			hospitalInfo = null;
		}
		else
		{
			hospitalInfo = hospitalInfoList.get(0) ;
		}
		if (hospitalInfo != null && PhoneNum != null)
		{
			Logger.i(TAG, "服务开启了，绑定的手机号是：" + PhoneNum +
					",绑定的医院id是：" + HospitalID);

			/**
			 * 绑定的医院信息
			 */
			Logger.i(TAG, "绑定的医院信息:" + hospitalInfo.toString() );
			Logger.i(TAG, "ToolHelp.getInstance().getHospitalInfo() is not null!");
			// No connection is made when the hospital has no stored server record.
			ServerInfo serverInfo = serverInfoManager.getServiceInfo(hospitalInfo.getHospitalID()) ;
			if (serverInfo != null) 
			{
				Logger.i(TAG, "serverInfo is not null!");
				// StartMessageService reads the server back from ToolHelp, so it must be stored
				// before that call.
				ToolHelp.getInstance().setServerInfo(serverInfo);
				StartMessageService();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 状态栏显示消息通知
	 */
	@SuppressWarnings("deprecation")
	private void CallNotification(String tickerText, String Description,
			MsgSummary stMsgSummary) {
		Logger.i(TAG, "发送通知" + messageNotificationID);

		// 接收的是一条消息的提醒.
		messageNotification.icon = R.drawable.xys_ico;
		messageNotification.tickerText = tickerText;
		
		
		// These bits are OR'd onto the reused notification object, so repeated calls set the same
		// values again.
		messageNotification.defaults |= Notification.DEFAULT_VIBRATE;
		messageNotification.defaults |= Notification.DEFAULT_SOUND;
		// Pattern in milliseconds: wait 100, vibrate 550, pause 100, vibrate 500.
		messageNotification.vibrate = new long[] { 100, 550, 100, 500 };
		
		messageNotification.when = System.currentTimeMillis();
		// LED灯的颜色
		messageNotification.ledARGB = Color.GREEN;
		// 熄灭时间，毫秒
		messageNotification.ledOffMS = 1000;
		// 点亮时间
		messageNotification.ledOnMS = 300;
		// 设置notification的标志位：FLAG_AUTO_CANCEL的意思是当点击notification后会自动在状态栏清除此notification；
		// FLAG_SHOW_LIGHTS的意思是闪关灯直到用户查看通知
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// 点击通知栏进入的主activity
		Intent messageIntent = new Intent(this,
				NetHospitalMainActivity.class);
		messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous PendingIntent, so each new
		// notification's tap target supersedes the older one.
		messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		messageNotification.contentIntent = messagePendingIntent;

		// 设置通知的参数
		messageNotification.setLatestEventInfo(this, "新消息" + tickerText,
				Description, messagePendingIntent);


		// Example: the first call posts id 1000 and cancels 999, the next posts 1001 and cancels
		// 1000, so only the newest notification from this static counter stays visible.
		messageNotificationManager.notify(messageNotificationID,
				messageNotification);
		
		// 取消上一个状态通知.
		messageNotificationManager.cancel(messageNotificationID - 1);
		
		messageNotificationID++;
	}
	
	/**
	 * 建立消息推送的TCP连接
	 */
	public void StartMessageService() {

		// The server comes from the ToolHelp singleton, not a parameter; when none is stored,
		// nothing happens.
		ServerInfo serverInfo = ToolHelp.getInstance().getServerInfo();		
		if (serverInfo != null) 
		{
			Logcat.i(TAG, "StartMessageService ip = " + serverInfo.getIpAddress() + ",port =" + serverInfo.getPort());
			UserInfoManager usermanager = new UserInfoManager(this) ;
			// No connection is made when no user matches the saved phone number.
			List<UserInfo> listuser = usermanager.getUserInfo(PhoneNum, 1) ;
			if (listuser != null && listuser.size()!= 0 ) 
			{
				userinfo = listuser.get(0);
				tcpManager = TcpManager.getInstance();
				if (callback == null) {
					callback = new MsgTcpCallback();
				}
				// Connection events and received data come back through the callback's onMessage
				// and onReceived.
				tcpManager.init(serverInfo.getIpAddress(),
						serverInfo.getPort(), 1000,
						callback);
			}
		}
	}
	
	/**
	 * 停止TCP连接及心跳包发送
	 */
	public void StopMessageService() {
		// Does nothing when no connection was started.
		if (tcpManager != null)
		{
			if (msendHeartTimer != null && sendheartTask != null) {
				
				// Only the task is cancelled, so the timer stays usable for the heartbeat of a
				// later login.
				sendheartTask.cancel();
				sendheartTask = null;
				Logger.i(TAG, "连接不上；将原任务从队列中移除,不发送心跳包");
			}
			tcpManager.stop();
			tcpManager = null;
		}
	}
	
	@Override
	public void onDestroy() {
		Logger.i(TAG, "消息服务被干掉了 ......");
		// The connection and heartbeat task are stopped first; cancelling the timer afterwards
		// makes it unusable for this instance.
		StopMessageService() ;
		msendHeartTimer.cancel();
		super.onDestroy();
	}

	/**
	 * TCP连接提供接收信息的接口，在信息连接上后发送心跳包
	 */
	public class MsgTcpCallback implements ITcpCallback {

		/**
		 * 解析TCP发来的数据，处理认证回复和推送消息
		 * 
		 * @param data
		 *            接收到的原始数据
		 */
		@Override
		public void onReceived(byte[] data, boolean isEnd) {
			// Each packet is parsed once; its type is then compared against the authentication
			// reply and the archive push.
			MsgParser msg = new MsgParser(data);
			msg.parsePacket();
			if (msg.getmMsgType().equals("//sys/authen/reply")) {
				String jsonData = msg.getmData();
				try {
					JSONObject obj = new JSONObject(jsonData);
					int ResultCode = obj.getInt("ResultCode");
					String returnmessage = obj.getString("Description");
					// Stays 0 when the field is missing or JSON null, and a zero interval
					// schedules no heartbeat.
					int HeartbeatInterval = 0 ;
					if (!obj.isNull("HeartbeatInterval")) 
					{
						HeartbeatInterval = obj.getInt("HeartbeatInterval");
					}
					
					Logcat.i(TAG, "push message recevie codemsg=" + returnmessage);
					
					// A non-zero ResultCode is only logged: no heartbeat and no archive query
					// follow.
					if (ResultCode == 0)
					{
						// 发送心跳包
						if (hospitalInfo == null) {
							return;
						}
						Logger.i(TAG, "心跳包的间隔 " + HeartbeatInterval) ;
						// A TimerTask cannot be scheduled twice, so each successful login needs a
						// fresh task; the previous login's task is cancelled first.
						if (sendheartTask != null) {
							sendheartTask.cancel();
						}
						sendheartTask = new sendHeartTimerTask() ;
						if (HeartbeatInterval != 0) {
							// The interval is in seconds. Example: 30 gives a first heartbeat
							// after 1000 ms, then one every 30000 ms.
							msendHeartTimer.schedule(sendheartTask, 1000,HeartbeatInterval * 1000);
						}
						
						// 发送查询请求
						String jsonQueryData ;
						// When summaries are stored, the first one's archive time is passed as the
						// query's start; otherwise null is passed.
						List<MsgSummary> listMsgSummary = manager.getMsgSummary(hospitalInfo.getHospitalID(), userinfo.getiUserID()) ;
						if (listMsgSummary == null || listMsgSummary.size() == 0) {
							jsonQueryData = NethospitalUtil.jsonQueryMsgArchive(userinfo.getiUserID(), null ,new Date(), 0);
						}
						else 
						{
							jsonQueryData = NethospitalUtil.jsonQueryMsgArchive(userinfo.getiUserID(), listMsgSummary.get(0).getArchiveTime() ,new Date(), 0);
						}
						MsgPacket packet = new MsgPacket(
								"//app/member/archive/query", ToolHelp
										.getInstance().getServerInfo()
										.getServername(), jsonQueryData);
						tcpManager.addCommand(packet);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				

			}
			// This is a separate check rather than an else, but a parsed packet has one type, so
			// at most one branch handles it.
			if (msg.getmMsgType().equals("//app/member/archive")) {

				Logcat.i(TAG, "push message recevie one count!");
				// Pushed messages are dropped when no hospital was bound.
				if (hospitalInfo == null) {
					return;
				}
				String jsonData = msg.getmData();

				MsgSummary stMsgSummary = NethospitalUtil.parseJsonPushMessage(jsonData,
						hospitalInfo.getHospitalID());

				if (stMsgSummary != null) {
					manager = new MsgSummaryManager(MessageService.this) ;
					// Only non-empty view URLs are rebuilt against the hospital's mobile site URL.
					if (!stMsgSummary.getViewUrl().equals("")) {
						
						String desinfo = NethospitalUtil.changeWebUri(hospitalInfo.getMobileSiteUrl(),stMsgSummary.getViewUrl());
						Logcat.i(TAG, "url:" + desinfo);
						stMsgSummary.setViewUrl(desinfo);
					}
					Logger.i(TAG, "当前时间："+Tools.getSendTime() + "MessageService  后台服务获得推送消息:" + stMsgSummary.toString()) ;
					// The message is saved before the notification is posted.
					manager.saveMsgSummary(stMsgSummary);
					String Description = stMsgSummary.getDescription();
					String title = stMsgSummary.getTitle();
					CallNotification(title, Description, stMsgSummary);
				}
			}
		}

		@Override
		public void onError(Exception e) {

		}

		@Override
		public void onMessage(int messageType) {

			// 1000 表示TCP连接成功
			if (messageType == NethospitalConsts.TCP_CONNECT_SUCCESS)
			{
				ServerInfo serverInfo = ToolHelp.getInstance().getServerInfo();
				if (serverInfo != null) 
				{
					// 获取手机系统
					String osname = "android" + Build.VERSION.RELEASE;
					String version = getResources().getString(R.string.version);
					// The version is cut at its last dot. Example: "2.3.1" becomes "2.3".
					int index = version.lastIndexOf(".");
					version = version.substring(0, index);
					MsgPacket packet = new MsgPacket(
							"//sys/authen/request",
							serverInfo.getServername(),
							NethospitalUtil.jsonConnectAuthen(serverInfo.getToken(), osname,
									getResources().getString(R.string.app_name1), version));
					// The authentication request carries the server token, the OS name, the app
					// name and the trimmed version; the reply is handled in onReceived.
					tcpManager.addCommand(packet);
					Logcat.i(TAG, "MessageService 消息推送TCP连接成功!");
				}
			}
		}
	}
	
	// 发送心跳包定时器的任务
		class sendHeartTimerTask extends TimerTask{
			
			@Override
			public void run() {
				
				// Runs on the timer's thread and reads the tcpManager field once: StopMessageService
				// cancels the task before clearing that field, but a tick may already be running.
				TcpManager tcp = tcpManager;
				// If the connection is gone or stopped, the task cancels itself, and the heartbeat
				// resumes only when a later successful login schedules a new task.
				if (tcp != null && tcp.isMbConnect()) 
				{
					// 当tcp连接上的时候，发送心跳包
					tcp.addCommand(new MsgPacket());
				}
				else
				{
					cancel();
					Logger.i(TAG, "连接不上；将原任务从队列中移除,不发送心跳包");
				}
			}
		}
}
