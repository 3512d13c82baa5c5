/*
 * Builds the "more" page: a header (+) button, a version row and rows for health center search,
 * password, feedback, usage guide, account switching and exit, handled by public methods that each
 * take the clicked View. Login state read from the ToolHelp singleton decides whether the (+)
 * button opens MainTopRightDialog (checked on each tap) and whether the password and feedback rows
 * are visible (checked in onResume). onResume and onPause bracket each visit: onResume stamps
 * visittime and onPause hands the span to Tools.pageRecordMethod. The static
 * NetHospitalMainActivity.NewVersion is read both when the page is built and when the version row
 * is tapped. Exiting stores contact data in shared preferences and starts MessageService before
 * the process is ended.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.GuideMainActivity;
import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital.lib.upgrade.UpdateUtil;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.message.MessageActivity;
import com.calvidor.mhub.nethospital.message.MessageService;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.WebviewActivity;

public class MoreActivity extends Activity {

	private static final String TAG = "MoreActivity";
	private TextView txtVersion;
	private TextView txtVerContext;
	/**
	 * Start of the current visit in epoch milliseconds, reset by every onResume and read by
	 * onPause as the start of the recorded span.
	 */
	private long visittime = 0;
	private RelativeLayout rl_user_setPass = null;
	private RelativeLayout rl_user_explain = null;
	private RelativeLayout rl_feedback = null;
	private Button btn_more_add = null;
	/**
	 * Message code handled by mHandler and sent from onDestroy.
	 */
	private static final int APP_KILL = 1;
	/**
	 * Request code that ties the MainTopRightDialog launch to its reply in onActivityResult.
	 */
	private static final int ATTENTION = 13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.page_more);

		// 更多 添加
		btn_more_add = findViewById(R.id.btn_more_add);
		btn_more_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// （+）号点击：未登录时不跳转界面
				if (ToolHelp.getInstance().getHospitalInfo() != null 
						&& ToolHelp.getInstance().getUserInfo() != null) {
					Intent intent = new Intent(MoreActivity.this, MainTopRightDialog.class);
					intent.putExtra("Myurl", "");
					// Started for a result so that onActivityResult can pick out the reply by the
					// ATTENTION code and open the returned url.
					startActivityForResult(intent, ATTENTION);
				} else {
					Tools.DisplayToast(MoreActivity.this,"您还没有登陆；请登录获得更多的服务！", false);
				}
			}
		});

		rl_user_setPass = findViewById(R.id.rl_user_setPass);
		rl_feedback = findViewById(R.id.rl_feedback);
		txtVersion = findViewById(R.id.more_page_item_twotext_title);
		txtVerContext = findViewById(R.id.more_page_item_twotext_context);
		String version = getString(R.string.more_page_item_two_title);
		// The label is the item title, a colon, then the built-in version string.
		version += ":" + getString(R.string.version);
		txtVersion.setText(version);
		// A newer version is shown only when NewVersion is non-empty and is later than the built-in
		// version, compared part by part as numbers (UpdateUtil.compareVersion).
		if (!NetHospitalMainActivity.NewVersion.equals("")&&UpdateUtil.compareVersion(NetHospitalMainActivity.NewVersion, getString(R.string.version))>0) {
			txtVerContext.setText("最新版本：" + NetHospitalMainActivity.NewVersion);
		} else {
			// Fallback text shown when no newer version is known.
			txtVerContext.setText(getString(R.string.more_page_item_two_context));
		}
		rl_user_explain = findViewById(R.id.rl_user_explain);
	}
	
	// （+）号点击后返回的地址用网页打开
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to the ATTENTION request is handled; the "url" extra of the
		// returned intent is passed on unchanged to WebviewActivity.
		if (requestCode == ATTENTION && resultCode == RESULT_OK) {
			String url = data.getExtras().getString("url");
			Intent intent = new Intent(MoreActivity.this, WebviewActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}
	/**
	 * 主线程中的handler
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only APP_KILL is handled; any other message code is ignored.
			switch (msg.what) {
			case APP_KILL:
				{
					try {
						// Waits 300 ms before asking the application to exit; if the sleep is
						// interrupted the exit call is skipped and only the stack trace is
						// printed.
						Thread.sleep(300);
						((NetHospitalBaseApplication) (MoreActivity.this.getApplication())).exit(null);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		// 当页面获得焦点，设置visittime为当前page首次被访问时间
		visittime = System.currentTimeMillis();
		Logger.i(TAG, "  onResume()开始时间" + visittime);
		// 若检测到用户没有登陆，则不显示修改密码与意见反馈
		UserInfo userinfo = ToolHelp.getInstance().getUserInfo();
		// The rows show only for a logged-in user whose getiBind() returns 1; a null user or any
		// other bind value hides both.
		if (userinfo == null) {
			rl_user_setPass.setVisibility(View.GONE);
			rl_feedback.setVisibility(View.GONE);
		} else if (userinfo.getiBind() == 1) {
			rl_user_setPass.setVisibility(View.VISIBLE);
			rl_feedback.setVisibility(View.VISIBLE);
		} else {
			rl_user_setPass.setVisibility(View.GONE);
			rl_feedback.setVisibility(View.GONE);
		}
		MessageActivity.removeCallNotification();
		NethospitalUtil.CheckToolHelpIsNull(this);
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.i(TAG, "  onPause()");
		// 当离开此页面的时候，统计离开时间与进入时间差值
		long currentTime = System.currentTimeMillis();
		// 判断屏幕是否处于黑屏
		if (Tools.isScreenOn(this)) {
			// The recorded visit runs from the visittime set by onResume to currentTime, under the
			// page name and path given here.
			Tools.pageRecordMethod(this, visittime, currentTime, "更多",
					"//app/more");
		} else {
			Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
			Tools.pageRecordMethod(this, visittime, currentTime, "更多",
					"//app/more");
		}
		super.onPause();
	}

	/**
	 * 按钮点击事件:打开 "搜索健康中心"
	 * 
	 * @param view
	 */
	public void onClickNetHospitalCenter(View view) {
		Intent intent = new Intent(this, ChooseHealthCenterActivity.class);
		this.startActivity(intent);
	}

	/**
	 * clickNetHospitalVersion 按钮点击事件:打开 "检查新版本"
	 * 
	 * @param view
	 */
	public void onClickNetHospitalVersion(View view) {
		// Uses the same check as onCreate; when it holds, UPDATE_PROGRAM is posted to the static
		// handler of NetHospitalMainActivity, otherwise the tap does nothing.
		if (!NetHospitalMainActivity.NewVersion.equals("") &&UpdateUtil.compareVersion(NetHospitalMainActivity.NewVersion, getString(R.string.version))>0) {
			NetHospitalMainActivity.stHandler.sendEmptyMessage(NetHospitalMainActivity.UPDATE_PROGRAM);
		}
	}

	/**
	 * 按钮点击事件:打开 "退出网络医院"
	 * 
	 * @param view
	 */
	public void onClickExitLoad(View view) {
		showCloseDiag();
	}

	/**
	 * 显示对话框：提示是否退出网络医院
	 */
	private void showCloseDiag() {
		final DialogBox dialogBox = new DialogBox(this, DialogBox.STYLE_MESSAGE);
		dialogBox.setTitle("温馨提示");
		dialogBox.setMessage("您是否要 退出网络医院?");
		dialogBox.getClickedState(new DialogBox.OnStateListener() {

			@Override
			public void OnClick(String clickedButton) {
				// The listener receives the tapped button's name as a string; only
				// "PositiveButton" leads to exit, and any other name just closes the dialog.
				if (clickedButton.equals("PositiveButton")) {
					dialogBox.Close();
					String ActionName = "MessageActivity.MsgBroadCastReceiver.TCPClose";
					Intent msgIntent = new Intent(ActionName);
					MoreActivity.this.sendBroadcast(msgIntent);
					Intent intent = new Intent(getApplicationContext(), MessageService.class);
					// Phone number and hospital ID are committed to "MessageServiceByInfo" before
					// the service is started; the ID is written as 0 when no hospital info is
					// held.
					SharedPreferences sharedPreferences = MoreActivity.this.getSharedPreferences("MessageServiceByInfo", MODE_PRIVATE);
					sharedPreferences.edit().putString("PhoneNum", ToolHelp.getInstance().getPhoneNum()).commit();
					if(ToolHelp.getInstance().getHospitalInfo()!=null){
						sharedPreferences.edit().putInt("HospitalID", ToolHelp.getInstance().getHospitalInfo().getHospitalID()).commit();
					}else {
						sharedPreferences.edit().putInt("HospitalID", 0).commit();
					}
					// Order on exit: the service is started, this activity is finished, the
					// application's exit(null) is called, then System.exit(0) ends the process.
					MoreActivity.this.startService(intent);
					finish();
					((NetHospitalBaseApplication) (MoreActivity.this.getApplication())).exit(null);
					System.exit(0);
				} else {
					dialogBox.Close();
				}
			}
		});
		dialogBox.setBtnVisible(2, View.GONE);
		dialogBox.show();
	}

	/**
	 * 设置修改密码
	 */
	public void onClickUserSetPassWord(View v) {
		Intent intent = new Intent(this, User_SetPassWordActivity.class);
		startActivity(intent);
	}

	/**
	 * 意见反馈
	 */
	public void onClickUserFeedBack(View v) {
		Intent intent = new Intent(this, More_FeedBackActivity.class);
		startActivity(intent);
	}

	/**
	 * 使用说明
	 */
	public void onClickUser_Explain(View v) {
		SharedPreferences preferences = getSharedPreferences("guideData", MODE_PRIVATE);
		// The "Explain" flag is committed synchronously, so it is already stored when
		// GuideMainActivity starts.
		preferences.edit().putBoolean("Explain", true).commit();
		Intent intent = new Intent(this, GuideMainActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到切换登录界面
	 */
	public void onClickChangeUserAccount(View v) {
		Intent intent = new Intent(MoreActivity.this,HostptialbindlistActivity.class);
		// The extra can be null, since getHospitalInfo is treated as possibly null elsewhere in
		// this class.
		intent.putExtra("HospitalInfo", ToolHelp.getInstance().getHospitalInfo());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logcat.i(TAG, "onDestroy.....");

		// Sends APP_KILL so that, after the 300 ms pause in mHandler, the application's exit(null)
		// is called.
		mHandler.sendEmptyMessage(APP_KILL);
	}
}
