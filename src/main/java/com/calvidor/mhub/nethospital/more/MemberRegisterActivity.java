/*
 * Collects a new member's account, password, name, phone, ID number and sex, checks them on the
 * device and submits them as one registration request. onCreate reads the launch extras, wires the
 * views and starts a WebManager whose replies go to RegisterPlatFormCallBack. The save button
 * leads through onClick to saveUserInfo, which validates and calls manager.send; the callback
 * turns the server's result code into a message for mhandler, which shows a toast or, on success,
 * returns the account and password to the caller. The sex value shared by these steps lives in
 * tv_titlesex and is filled by ChooseSexActivity or from a valid ID number.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.IdCardHelper;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.message.MessageActivity;
import com.calvidor.mhub.nethospital.util.Tools;

/**
 * 会员注册页
 */
public class MemberRegisterActivity extends Activity implements View.OnClickListener {
	protected static final String TAG = LogConsts.TAG_PREFIX + "MemberRegisterActivity";
	private Button memberregister_reback_btn;// 返回
	private Button memberregister_save_btn;// 保存
	private EditText et_account;// 账号
	private EditText et_psw;// 密码
	private EditText et_name;// 姓名
	private EditText et_phone;// 手机号
	private EditText et_identitycard;// 身份证

	private RelativeLayout relativelayout_sex;// 性别布局

	private TextView tv_titlesex;// 性别值标记
	/**
	 * Request code for ChooseSexActivity, matched again in onActivityResult.
	 */
	private static final int myrequestCode = 0;
	/**
	 * Stays -1 when the launching Intent has no "hospitalID" extra, and is sent as is in the
	 * registration payload.
	 */
	private int iHospitalID = -1; // 医院ID
	private RegisterPlatFormCallBack callback = null; // 回调函数
	private WebManager manager = null;
	/**
	 * Bit flags from the launching Intent: 4 makes the ID number optional by hiding
	 * page_required_ID, 8 or 16 pick which field fills an empty account.
	 */
	private int ConfigItem = 0; // 平台配置接口信息
	private TextView page_required_ID = null;
	private TextView tv_registerquest = null; // 审核问题
	/**
	 * Set in onResume and paired with the current time in onPause to record how long the page was
	 * shown.
	 */
	private long visittime = 0;// 进入时间
	private CustomProgressDialog dialog; // 进度条

	/**
	 * Handler message codes. 0 to 7 equal the server result codes they come from; 111 covers any
	 * other result, and 8 a request that could not be sent.
	 */
	private static final int REGISTER_SUCCESS = 0;
	private static final int REGISTER_FAIL_ACCOUNTEXIST = 1;
	private static final int REGISTER_FAIL_PIDCODEEXIST = 2;
	private static final int REGISTER_FAIL_OTHER = 3;
	private static final int REGISTER_PUB_FAIL_ACCOUNTEXIST = 4;
	private static final int REGISTER_PUB_FAIL_PIDCODEEXIST = 5;
	private static final int REGISTER_PUB_FAIL_OTHER = 6;
	private static final int REGISTER_PUB_FAIL_PHONEEXIST = 7;
	private static final int SEND_FAIL = 8;

	private static final int REGISTER_PUB_FAIL_ERROR = 111;

	/**
	 * The focus listeners set up here read et_phone, et_identitycard and tv_titlesex, which are
	 * looked up later in this method; that works only because focus events arrive after onCreate
	 * returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 ((NetHospitalBaseApplication)getApplication()).addActivity(this);
		this.setContentView(R.layout.page_membersregister);
		// Keeps the keyboard closed when the page opens, even though it starts with text fields.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		page_required_ID = findViewById(R.id.page_required_ID);// 身份证必填
		tv_registerquest = findViewById(R.id.tv_registerquest);// 审核问题
		
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		iHospitalID = this.getIntent().getIntExtra("hospitalID", -1);
		String ServiceTip = this.getIntent().getStringExtra("ServiceTip");
		// A missing tip, an empty one or the literal text "null" all leave the question line
		// blank.
		if (ServiceTip != null && !ServiceTip.equals("") && !ServiceTip.equals("null")) {
			tv_registerquest.setText(ServiceTip);
		} else {
			tv_registerquest.setText("");
		}

		// Example: ConfigItem 12 has bits 4 and 8 set, so the ID marker is hidden, the ID becomes
		// optional in saveUserInfo, and an empty account is filled with the phone number on focus.
		ConfigItem = this.getIntent().getIntExtra("ConfigItem", 0);
		// 按配置显示或隐藏身份证必填标记
		if ((ConfigItem & 4) == 4) {
			page_required_ID.setVisibility(View.GONE);
		} else {
			page_required_ID.setVisibility(View.VISIBLE);
		}
		// The callback must exist before the WebManager, since it is handed over at construction;
		// start is called once here and stop on back, success or destroy.
		callback = new RegisterPlatFormCallBack();
		// 网络请求的结果通过 callback 回调
		manager = new WebManager(false, callback);
		manager.start();
		memberregister_reback_btn = findViewById(R.id.memberregister_reback_btn);
		memberregister_save_btn = findViewById(R.id.memberregister_save_btn);
		memberregister_reback_btn.setOnClickListener(this);
		memberregister_save_btn.setOnClickListener(this);
		et_account = findViewById(R.id.et_account);
		et_account.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String accountText = et_account.getText().toString().trim();
					// Only an empty account is filled; text the user already typed is never
					// overwritten. Bit 8 is tested before 16, so with both set the phone wins.
					if (accountText == null || accountText.equals("")) {// 账号为空时按配置自动填入
						if ((ConfigItem & 8) == 8) {
							String phoneText = et_phone.getText().toString().trim();
							et_account.setText(phoneText);
						} else if ((ConfigItem & 16) == 16) {
							String identityCardText = et_identitycard.getText().toString().trim();
							et_account.setText(identityCardText);
						} else if ((ConfigItem & 4) == 4) {
							
						}
					} 
				}
			}
		});
		et_name = findViewById(R.id.et_name);
		et_phone = findViewById(R.id.et_phone);
		// Pre-fills the bound phone number; the user may still edit this field, and both values
		// are sent.
		et_phone.setText(ToolHelp.getInstance().getPhoneNum());
		et_identitycard = findViewById(R.id.et_identitycard);
		et_identitycard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String identityCardText, sexCode;
				if (!hasFocus) {
					identityCardText = et_identitycard.getText().toString().trim();
					if (!identityCardText.equals("")) {
						// Runs only when the field loses focus and is non-empty; any failed check
						// shows a toast and returns before tv_titlesex is touched, so an invalid
						// number leaves the chosen sex unchanged.
						if (identityCardText.length() != 15 && identityCardText.length() != 18 && identityCardText.length() != 10) {
							Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
							return;
						} else {
							if (identityCardText.length() == 15) {
								if (!IdCardHelper.CheckIDCard15(identityCardText)) {
									Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
									return;
								}
							} else if (identityCardText.length() == 18) {
								if (!IdCardHelper.CheckIDCard18(identityCardText)) {
									Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
									return;
								}
							} else if (identityCardText.length() == 10) {
								// Ten-character numbers are first rejected if they contain Chinese
								// characters, then checked by validateHKCard.
								boolean isChineseFlag = Tools.isChinese(identityCardText);
								if (isChineseFlag) {
									Tools.DisplayToast(MemberRegisterActivity.this, "身份证不合法, 包含了中文字符！", false);
									return;
								}
								if (!Tools.validateHKCard(identityCardText)) {
									Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
									return;
								}
							}
						}

						// Reached only for a valid number: the derived text overwrites any sex
						// chosen earlier in ChooseSexActivity, which an empty field keeps.
						sexCode = Tools.getGender(identityCardText);
						tv_titlesex.setText(sexCode);
					}
				}

			}
		});
		et_psw = findViewById(R.id.et_psw);
		tv_titlesex = findViewById(R.id.tv_titlesex);

		relativelayout_sex = findViewById(R.id.relativelayout_sex);
		relativelayout_sex.setOnClickListener(this);
	}
	
    @Override
    protected void onResume() {
        // Start of the visit interval that onPause closes.
        visittime = System.currentTimeMillis();
        Logger.i(TAG, "  onResume()开始时间" + visittime);
        MessageActivity.removeCallNotification();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (manager != null) {
            manager.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Both screen states pass the same label, path, start and end time to pageRecordMethod.
        Logger.i(TAG, "  onPause()");
        long currentTime = System.currentTimeMillis();
        if (Tools.isScreenOn(this)) { // 屏幕是亮屏的时候 ，添加到数据库
            Tools.pageRecordMethod(this, visittime, currentTime, "会员注册", "//app/more/ChooseHealthCenter/LoadHealthCenter/MemberRegister");
        } else {
            Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
            Tools.pageRecordMethod(this, visittime, currentTime, "会员注册", "//app/more/ChooseHealthCenter/LoadHealthCenter/MemberRegister");
        }

        super.onPause();
    }

	/**
	 * Created on the Activity's thread when the instance is built, so the network callback posts
	 * here and all toasts and finish calls run on that thread.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// On success the account and password typed here go back in the result Intent, so the
			// caller can read them in its own onActivityResult.
			case REGISTER_SUCCESS:
				Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_success), true);
				manager.stop();
				Intent it = new Intent();
				it.putExtra("account", et_account.getText().toString().trim());
				it.putExtra("password", et_psw.getText().toString().trim());
				setResult(Activity.RESULT_OK, it);
				finish();
				break;
			case REGISTER_FAIL_ACCOUNTEXIST:
				Tools.DisplayToast(MemberRegisterActivity.this, "注册帐号已存在", false);
				break;
			case REGISTER_FAIL_PIDCODEEXIST:
				Tools.DisplayToast(MemberRegisterActivity.this, "身份证号已存在", false);
				break;
			case REGISTER_FAIL_OTHER:
				Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_faile_otherexist), false);
				break;
			case REGISTER_PUB_FAIL_ACCOUNTEXIST:
				Tools.DisplayToast(MemberRegisterActivity.this, "平台注册帐号已经存在", false);
				break;
			case REGISTER_PUB_FAIL_PIDCODEEXIST:
				Tools.DisplayToast(MemberRegisterActivity.this, "平台注册身份证号已存在", false);
				break;
			case REGISTER_PUB_FAIL_OTHER:
				Tools.DisplayToast(MemberRegisterActivity.this, "平台出现其它异常，注册失败", false);
				break;
			case REGISTER_PUB_FAIL_PHONEEXIST:
				Tools.DisplayToast(MemberRegisterActivity.this, "平台注册电话号码已存在", false);
				break;
			case SEND_FAIL:
				Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.healthcareload_page_bindmsg_seven), false);
				break;
			case REGISTER_PUB_FAIL_ERROR:
				Tools.DisplayToast(MemberRegisterActivity.this, " 注册失败,系统异常,请与医护人员联系020-55501234", false);
				break;
			}

		}
	};

	/**
	 * Back cancels with no data; the sex row opens ChooseSexActivity with the current text under
	 * "unknow"; save registers only when a bound phone number exists.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.memberregister_reback_btn:
			manager.stop();
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.relativelayout_sex: // 性别布局按钮
			Log.i("tag", "性别");
			// The answer arrives in onActivityResult under myrequestCode.
			intent = new Intent(this, ChooseSexActivity.class);
			intent.putExtra("unknow", tv_titlesex.getText().toString().trim());
			startActivityForResult(intent, myrequestCode);
			break;

		case R.id.memberregister_save_btn: // 保存按钮
			// 绑定的手机号为空时不允许注册
			String phoneNum = ToolHelp.getInstance().getPhoneNum();
			// This checks the phone bound to the app, not the phone field, which saveUserInfo
			// checks separately.
			if (phoneNum != null && !phoneNum.equals("")) {
				saveUserInfo();
				break;
			}
			Tools.DisplayToast(getApplicationContext(), "您绑定的手机因为某种原因，为空了；请注销后重新登！", false);
			break;
		}
	}

	/**
	 * The two branches differ only in whether an empty ID number is allowed; in both, validation
	 * stops at the first failure with one toast, and nothing is sent unless every check passes.
	 */
	private void saveUserInfo() {
		String account = et_account.getText().toString().trim();
		String psw = et_psw.getText().toString().trim();
		String name = et_name.getText().toString().trim();
		String phone = et_phone.getText().toString().trim();
		int iSex;
		String strSex = "";
		String identitycard = et_identitycard.getText().toString().trim();

		// page_required_ID is visible exactly when bit 4 of ConfigItem is clear, so its visibility
		// decides whether the ID number is required.
		if (page_required_ID.getVisibility() == View.VISIBLE) {
			if (checkingUserInfo(account, psw, name, phone, identitycard)) {
				if (!Tools.isMobile(phone)) {
					Tools.DisplayToast(MemberRegisterActivity.this, "请输入合法的手机号", false);
					return;
				} else {
					// 身份证只能是15位、18位或10位香港身份证
					if (identitycard.length() == 15 || identitycard.length() == 18 || identitycard.length() == 10) {

						// Any length other than 15, 18 or 10 falls to the else branch below and is
						// rejected.
						if (identitycard.length() == 15) { // 15位身份证
							if (!IdCardHelper.CheckIDCard15(identitycard)) {
								Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
								return;

							}
						} else if (identitycard.length() == 18) { // 18位身份证
							if (!IdCardHelper.CheckIDCard18(identitycard)) {
								Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
								return;
							}
						} else if (identitycard.length() == 10) {
							if (!Tools.validateHKCard(identitycard)) {
								Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
								return;
							}
						}

					} else {
						Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
						return;
					}

					// Example: "男" gives 1, "女" gives 2, and any other text, including an empty
					// field never chosen, gives 3.
					strSex = tv_titlesex.getText().toString().trim();
					if (strSex.equals("男")) {
						iSex = 1;
					} else if (strSex.equals("女")) {
						iSex = 2;
					} else {
						iSex = 3;
					}
					// The bound phone goes first and the edited phone field later; iHospitalID is
					// -1 if the launch Intent had none.
					byte[] data = NethospitalUtil.jsonRegisterUser(ToolHelp.getInstance().getPhoneNum(), account, name, iSex, psw, phone, identitycard, iHospitalID);
					manager.send(-1, 0, NethospitalConsts.FUNCODE_REGISTERCODE, 0, data);
					// 向服务器提交数据
					if (!this.isFinishing()) {
						// Not shown while the Activity is finishing; the callback dismisses it on
						// either reply or send result.
						dialog.show(false);
					}

				}
			}

		} else {
			// 不要身份证的
			if (checkingUserInfo(account, psw, name, phone)) {
				if (!Tools.isMobile(phone)) {
					Tools.DisplayToast(MemberRegisterActivity.this, "请输入合法的手机号", false);
					return;
				} else {
					// 填了身份证时检查是否合法：15位、18位或10位香港身份证
					if (!identitycard.equals("")) {
						// Reached only when an ID number was typed; the same length and format
						// checks as the required path then apply.
						if (identitycard.length() == 15 || identitycard.length() == 18 || identitycard.length() == 10) {

							if (identitycard.length() == 15) { // 15位身份证
								if (!IdCardHelper.CheckIDCard15(identitycard)) {
									Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
									return;
								}
							} else if (identitycard.length() == 18) { // 18位身份证
								if (!IdCardHelper.CheckIDCard18(identitycard)) {
									Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
									return;
								}
							} else if (identitycard.length() == 10) {
								// 10位香港身份证
								if (!Tools.validateHKCard(identitycard)) {
									Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
									return;
								}
							}

						} else {
							Tools.DisplayToast(MemberRegisterActivity.this, getResources().getString(R.string.membersregister_page_identitycard_error), false);
							return;
						}
					}
					strSex = tv_titlesex.getText().toString().trim();
					if (strSex.equals("男")) {
						iSex = 1;
					} else if (strSex.equals("女")) {
						iSex = 2;
					} else {
						iSex = 3;
					}
					// Same payload and request as the required-ID path, with identitycard possibly
					// empty.
					byte[] data = NethospitalUtil.jsonRegisterUser(ToolHelp.getInstance().getPhoneNum(), account, name, iSex, psw, phone, identitycard, iHospitalID);
					manager.send(-1, 0, NethospitalConsts.FUNCODE_REGISTERCODE, 0, data);
					// 向服务器提交数据
					if (!this.isFinishing()) {
						dialog.show(false);
					}

				}
			}
		}

	}

	/**
	 * Receives WebManager's events for every request; OnReceive reacts only to the registration
	 * reply, while OnSend reports whether the request left the device.
	 */
	public class RegisterPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
			// Only replies with funcCode 20009 are handled, the same code manager.send uses in
			// saveUserInfo. Result codes 0 to 7 map one to one onto the handler constants; any
			// other value becomes REGISTER_PUB_FAIL_ERROR.
			if (funcCode == NethospitalConsts.FUNCODE_REGISTERCODE) {
				// 取消进度条
				dialog.dismiss();
				// Only the parsed result code is used from the reply body; the bizCode, sendIndex
				// and subCmd arguments are ignored.
				int iSuccess = NethospitalUtil.parseNetMessageSuccess(recvData);
				switch (iSuccess) {
				case 0:// 注册成功!
					mhandler.sendEmptyMessage(REGISTER_SUCCESS);
					break;
				case 1:// 注册帐号已存在
					mhandler.sendEmptyMessage(REGISTER_FAIL_ACCOUNTEXIST);
					break;
				case 2:// 身份证号已存在
					mhandler.sendEmptyMessage(REGISTER_FAIL_PIDCODEEXIST);
					break;
				case 3:// 失败！(其它异常，注册失败)
					mhandler.sendEmptyMessage(REGISTER_FAIL_OTHER);
					break;
				case 4:// 平台注册帐号已经存在
					mhandler.sendEmptyMessage(REGISTER_PUB_FAIL_ACCOUNTEXIST);
					break;
				case 5:// 平台注册身份证号已存在
					mhandler.sendEmptyMessage(REGISTER_PUB_FAIL_PIDCODEEXIST);
					break;
				case 6:// 平台出现其它异常，注册失败
					mhandler.sendEmptyMessage(REGISTER_PUB_FAIL_OTHER);
					break;
				case 7:// 平台注册电话号码已存在
					mhandler.sendEmptyMessage(REGISTER_PUB_FAIL_PHONEEXIST);
					break;
				default:
					mhandler.sendEmptyMessage(REGISTER_PUB_FAIL_ERROR);
					break;
				}
			}
		}

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
			// The progress dialog is closed on every send result, whether or not the send
			// succeeded.
			dialog.dismiss();
			// Only 11111 counts as a completed send; any other code posts SEND_FAIL.
			if (lErrorCode != 11111L) {
				mhandler.sendEmptyMessage(SEND_FAIL);
			}
		}

		@Override
		public void OnMessage() {

		}

	}

	/**
	 * Only a RESULT_OK from the sex page changes tv_titlesex; a cancelled pick keeps the previous
	 * text.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("tag", "resultCode=" + resultCode);
		switch (requestCode) {
		case myrequestCode:

			if (resultCode == RESULT_OK) {
				// 性别页面选择的结果
				Bundle extras = data.getExtras();
				// The chosen text is stored as shown, and saveUserInfo later maps it to a number.
				String sex_value = null;
				sex_value = extras.getString("sex_value");
				tv_titlesex.setText(sex_value);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fields are checked in the order name, phone, ID number, account, password; only the first
	 * empty one gets a toast, and true means all are filled.
	 */
	private boolean checkingUserInfo(String account, String psw, String name, String phone, String identitycard) {
		boolean flag = false;
		if (Util.isNullOrEmpty(name)) {
			Tools.displayToast(this, "姓名不能为空，请输入！");
		} else if (Util.isNullOrEmpty(phone)) {
			Tools.displayToast(this, "手机号不能为空，请输入！");
		} else if (Util.isNullOrEmpty(identitycard)) {
			Tools.displayToast(this, "身份证不能为空，请输入！");
		} else if (Util.isNullOrEmpty(account)) {
			Tools.displayToast(this, "账号不能为空，请输入！");
		} else if (Util.isNullOrEmpty(psw)) {
			Tools.displayToast(this, "密码不能为空，请输入！");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Same order and behaviour as the five-argument version but without the ID number, for the
	 * path where it is optional.
	 */
	private boolean checkingUserInfo(String account, String psw, String name, String phone) {
		boolean flag = false;
		if (Util.isNullOrEmpty(name)) {
			Tools.displayToast(this, "姓名不能为空，请输入！");
		} else if (Util.isNullOrEmpty(phone)) {
			Tools.displayToast(this, "手机号不能为空，请输入！");
		} else if (Util.isNullOrEmpty(account)) {
			Tools.displayToast(this, "账号不能为空，请输入！");
		} else if (Util.isNullOrEmpty(psw)) {
			Tools.displayToast(this, "密码不能为空，请输入！");
		} else {
			flag = true;
		}
		return flag;
	}

}
