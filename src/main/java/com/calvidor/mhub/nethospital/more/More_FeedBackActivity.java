/*
 * Collects a suggestion or complaint and submits it through a WebManager. initView creates the
 * WebManager around a FeedBackPlatFormCallBack and starts it. The send button checks the text,
 * shows a progress dialog and calls sendFeedBack, which reloads the user, builds JSON bytes and
 * posts manager.send to mhandler. The callback turns the server's verification code into message 0
 * or -1 on mhandler, which closes the dialog, shows a toast and, on success, finishes the page;
 * onDestroy closes the dialog and stops the manager.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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

/**
 * 意见反馈 类
 */
public class More_FeedBackActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "More_FeedBackActivity";
	private Button btn_feedback = null;// 返回按钮
	private Button btn_sendSuggest = null;// 发送
	private EditText et_suggestMessage = null;// 输入框
	private RadioGroup radioGroup = null;// 按钮组
	private WebManager manager = null;
	private FeedBackPlatFormCallBack callback = null;
	private UserInfoManager usermanager = null;
	/**
	 * Updated by the radio group listener from the checked button's text.
	 */
	private int chooseType = 1;// 标志是建议还是投诉（默认为建议）；1 表示建议；2 表示投诉
	// 提交建议时的加载条
	private CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.more_feedback);
		initView();
	}

	private void initView() {
		usermanager = new UserInfoManager(this);// 获取userinfo实例
		
		// Shown in onClick before sending and dismissed through closeDialog from mhandler or
		// onDestroy.
		dialog = new CustomProgressDialog(this, R.style.loading_dialog); // 加载条
		
		callback = new FeedBackPlatFormCallBack();
		// Started once here and stopped in onDestroy; replies arrive through callback.
		manager = new WebManager(false, callback);
		manager.start();
		btn_feedback = findViewById(R.id.btn_feedback);
		btn_sendSuggest = findViewById(R.id.btn_sendSuggest);
		btn_feedback.setOnClickListener(this);
		btn_sendSuggest.setOnClickListener(this);
		et_suggestMessage = findViewById(R.id.et_suggestMessage);
		// 判断radiogroup选择了哪个checkButton
		radioGroup = findViewById(R.id.radioGroup);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Matches on the checked button's trimmed label: "建议" gives 1, "投诉" gives
						// 2, and any other label leaves chooseType unchanged.
						int radioButtonId = group.getCheckedRadioButtonId();
						// 根据ID获取RadioButton的实例
						RadioButton rb = findViewById(radioButtonId);
						String str = rb.getText().toString().trim();
						if (str.equals("建议")) {
							chooseType = 1;
						} else if (str.equals("投诉")) {
							chooseType = 2;
						}
					}
				});
	}

	/*
	 * 实现按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_feedback:
			this.finish();
			break;
		case R.id.btn_sendSuggest:
			String contextMessage = et_suggestMessage.getText().toString()
					.trim();
			// The text is trimmed first, so whitespace-only input counts as empty and nothing is
			// sent.
			if (Util.isNullOrEmpty(contextMessage)) {
				Tools.displayToast(this, "发送的内容不能为空，请输入！");
			} else {
				// The dialog is shown only while the activity is not finishing, but the submission
				// goes ahead either way.
				if (!isFinishing()) {
					dialog.show();
				}
				sendFeedBack(chooseType, contextMessage); // 将发送的内容提交服务器
			}
			break;
		}

	}

	/**
	 * 发送
	 */
	private void sendFeedBack(final int MessageType,
			final String SuggestionContent) {
		// 在这里重新刷新用户数据
		List<UserInfo> listuser = usermanager.getUserInfo(ToolHelp
				.getInstance().getPhoneNum(), 1);
		// The first entry returned for the current phone number becomes the user that ToolHelp
		// holds, and the fields below are read from it.
		ToolHelp.getInstance().setUserInfo(listuser.get(0));
		// 将用户ID以及用户真实名字通过toolhelp方法获取；
		final int userID = ToolHelp.getInstance().getUserInfo().getiUserID();
		final String MemberName = ToolHelp.getInstance().getUserInfo().getMemberName();
		final long token = Tools.getToken(userID);
		final String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
		final byte[] data = getFeedBackBuildJsonParam(userID, MemberName, MessageType, SuggestionContent);

		// The send is queued on mhandler's thread rather than called directly; every value it
		// needs is captured as a final local beforehand.
		mhandler.post(new Runnable() {
			@Override
			public void run() {
				manager.send(strWebAddress, token, -1,
						10, NethospitalConsts.FUNCODE_FEEDBACK, 0,data);
			}
		});
	}

	/**
	 * 拼接请求数据
	 */
	public byte[] getFeedBackBuildJsonParam(int PatientId, String PatientName,
			int MessageType, String SuggestionContent) {
		// Stays null if building the JSON throws a JSONException.
		byte[] data = null;
		JSONObject jsonObj = new JSONObject();
		try {
			// 拼装网络服务所需的JSON
			jsonObj.put("PatientID", PatientId);
			jsonObj.put("PatientName", PatientName);
			jsonObj.put("MessageType", MessageType);
			jsonObj.put("SuggestionType", 3);// 建议类型固定为3
			jsonObj.put("SuggestionContent", SuggestionContent);
			Logger.i(TAG, jsonObj.toString());
			data = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 意见反馈提交结果回调
	 */
	private class FeedBackPlatFormCallBack implements IPlatFormCallBack {
		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] data) {
			// Replies carrying any other function code are ignored.
			if (NethospitalConsts.FUNCODE_FEEDBACK == funcCode) {
				// 判断网络服务是否用户密码错误等验证码
				int iverifycode = NethospitalUtil.getVerification(data);
				// A verification code of 0 is passed on as message 0; any other code is sent as
				// -1.
				if (iverifycode == 0) {
					mhandler.sendEmptyMessage(iverifycode);
					Logger.i(TAG, iverifycode + "--用户提交投诉建议成功");
				} else {
					mhandler.sendEmptyMessage(-1);
					Logger.i(TAG, iverifycode + "--用户提交投诉建议失败");
				}

			}
		}

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {

		}

		@Override
		public void OnMessage() {

		}
	}

	/**
	 * 处理提交结果
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Case 0 closes the dialog, shows a success toast and finishes the page; -1 and every
			// other code close the dialog and show the same failure toast.
			switch (msg.what) {
			case 0: {
				closeDialog();// 关闭加载条
				Tools.DisplayToast(More_FeedBackActivity.this, "发送成功", true);
				More_FeedBackActivity.this.finish();
			}
				break;
			case -1: {
				closeDialog();// 关闭加载条
				Tools.DisplayToast(More_FeedBackActivity.this, "发送失败", false);
			}
				break;
			default: {
				closeDialog();// 关闭加载条
				Tools.DisplayToast(More_FeedBackActivity.this, "发送失败", false);
			}
				break;
			}
		}
	};

	// 关闭加载条
	private void closeDialog() {
		// The null and isShowing checks let this run twice, from mhandler and again from
		// onDestroy.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	// 页面销毁时停止网络服务
	@Override
	protected void onDestroy() {
		closeDialog();
		// The manager is stopped only if initView created it.
		if (manager != null) {
			manager.stop();
		}
		super.onDestroy();
	}
}
