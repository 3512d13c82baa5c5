/*
 * Runs the phone-number login screen: the user must tick the agreement box to enable the next
 * button, and a valid number is sent as an auth-code request through a WebManager started in
 * onCreate. Network results arrive at PhoneNumberPlatFormCallBack, which closes the progress
 * dialog and turns each outcome into a message code for mhandler. The handler then opens the
 * auth-code screen, shows a failure toast, or records the user and goes straight to the main
 * screen. The back key and the exit button both lead to an exit confirmation that stops the
 * manager and kills the process. Typing the test-mode code in place of a number offers to switch
 * environments instead.
 */
package com.calvidor.mhub.nethospital.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;

import java.util.regex.Pattern;

/**
 * 功能:手机号码登录界面
 * 
 */
public class PhoneNumberActivity extends Activity
{
    private static final String TAG = "PhoneNumberActivity";
    /**
     * Static copy of mhandler, set in onCreate so the static closeActivity can reach the live
     * instance; a later-created instance overwrites it.
     */
    private static Handler stcHandler;
    /**
     * Message codes for mhandler; the callback and closeActivity only post these, and every screen
     * change happens in handleMessage.
     */
    private static final int NET_SUCCESS = 0;
    private static final int NET_FAIL = 1;
    private static final int NO_AUTHCODE = 2;
    private static final int CLOSE_ACTIVITY = 3;
    private Button nextButton;
    private EditText editPhoneNum;
    private CheckBox agree_mycb;
    private PhoneNumberPlatFormCallBack callback = null;
    /**
     * Created and started in onCreate with the callback below; both exit dialogs, the NO_AUTHCODE
     * and CLOSE_ACTIVITY cases, and onDestroy stop it.
     */
    private WebManager manager = null;
    /**
     * Replaced by a fresh instance on each showProgressDialog call, so closeProgressDialog and the
     * callback act on the most recent one.
     */
    private CustomProgressDialog dialog;
    /**
     * Private preferences file that holds the testMode flag written by showTestMode.
     */
    private SharedPreferences LoadSetting = null;

    public class PhoneNumberPlatFormCallBack implements IPlatFormCallBack
    {

        /**
         * The dialog is dismissed in every case, but only an error code other than 11111 is
         * reported to the user, as a NET_FAIL toast.
         */
        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode)
        {
            dialog.dismiss();
            if (lErrorCode != 11111)
            {
                mhandler.sendEmptyMessage(NET_FAIL);
            }

        }

        /**
         * Only replies to the get-auth-code function are examined. The parsed status maps 0 to
         * NET_SUCCESS, -1 to NO_AUTHCODE and any other value to NET_FAIL. The result is posted
         * rather than handled here, so the screen changes run in mhandler.
         */
        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData)
        {
            closeProgressDialog();
            if (funcCode == NethospitalConsts.FUNCODE_GETAUTO)// 获取验证码指令
            {
                int iSuccess = NethospitalUtil.parseNetMessageSuccess(recvData);
                if (iSuccess == 0)
                    mhandler.sendEmptyMessage(NET_SUCCESS);
                else
                {
                    if (iSuccess == -1)
                    {
                        mhandler.sendEmptyMessage(NO_AUTHCODE);
                    }
                    else
                    {
                        mhandler.sendEmptyMessage(NET_FAIL);
                    }
                }
            }

        }

        @Override
        public void OnMessage()
        {

        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        setContentView(R.layout.page_phonenumber);
        this.LoadSetting = getSharedPreferences("LoadSetting", MODE_PRIVATE);
        // Must run before any call to closeActivity, which reads stcHandler.
        stcHandler = mhandler;
        dialog = new CustomProgressDialog(this, R.style.loading_dialog);

        callback = new PhoneNumberPlatFormCallBack();
        manager = new WebManager(false, callback);
        manager.start();

        // 初始化,并设置点击事件回调函数
        editPhoneNum = findViewById(R.id.edit_phonenum);
        nextButton = findViewById(R.id.login_phonenumber_next_btn);
        nextButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Checks run in order: empty input gives a toast, the test-mode code opens the
                // test dialog, then length and pattern are checked. For example, "1381234567" has
                // 10 characters and gets the error dialog, while "13812345678" passes both checks
                // and is sent.
                String strPhoneNum = editPhoneNum.getText().toString().trim();

                if (Util.isNullOrEmpty(strPhoneNum))
                {
                    Toast.makeText(
                            PhoneNumberActivity.this,
                            getResources()
                                    .getString(R.string.msg_inputnotnull), Toast.LENGTH_LONG).show();
                    return;
                }
                if (strPhoneNum.equals(NethospitalConsts.TESTMODE))
                {
                    showTestMode();
                    return;
                }
                //手机号码不为11位或格式不正确时,提示界面
                if (strPhoneNum.length()!= 11)
                {
                    showErrorDiag();
                }else{
                    if(!isMobile(editPhoneNum.getText().toString().trim())){
                        showErrorDiag();
                    }else{
                        //发送消息获取验证码
                        showProgressDialog(true,"正在加载中....");
                        // The number is kept in ToolHelp so the NO_AUTHCODE branch of mhandler can
                        // read it after the reply arrives.
                        ToolHelp.getInstance().setPhoneNum(strPhoneNum);
                        byte[] data = NethospitalUtil.jsonGetAuthCode(strPhoneNum);
                        // The reply is acted on only if OnReceive sees this same function code.
                        manager.send(-1, 0, NethospitalConsts.FUNCODE_GETAUTO, 0, data);
                    }
                }
            }

        });

        // 退出
        Button exitButton = findViewById(R.id.login_reback_btn);
        exitButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showCloseDiag();
            }

        });

        // 选择框的选择事件
        agree_mycb = findViewById(R.id.agree_mycb);
        // Keeps the next button enabled only while the agreement box is ticked, and switches its
        // text colour and background to match.
        agree_mycb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked == true)
                {
                    nextButton.setEnabled(true);
                    nextButton.setTextColor(getResources().getColor(
                            R.color.white));
                    nextButton
                            .setBackgroundResource(R.drawable.title_btn_style);
                }
                else
                {
                    nextButton.setEnabled(false);
                    nextButton.setTextColor(getResources().getColor(
                            R.color.instructions));
                    nextButton.setBackgroundResource(R.drawable.unnext);
                }
            }

        });

        // 跳转到服务条款界面
        Button useTermsBtn = findViewById(R.id.agree_btn);
        useTermsBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(PhoneNumberActivity.this,
                        WebUseTermsActivity.class);
                startActivity(intent);
            }

        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Also stops the manager when the waiting dialog is cancelled or the system destroys the
        // screen; stopping it again after an exit path has stopped it is harmless.
        manager.stop();
        super.onDestroy();
    }

    /**
     * 返回按钮退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed by returning true, so it shows the exit confirmation instead of closing
        // the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showCloseDiag();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 登陆获取验证码的提示
     */
    private void showSureDiag()
    {

        // Builds a confirmation from the country-code label and the number. Confirming sends the
        // same auth-code request as the next button, shown under the current progress dialog.
        final String strPhoneNum = editPhoneNum.getText().toString().trim();
        TextView text=findViewById(R.id.text_guojiaquhao);
        final String strquhao=text.getText().toString().trim();
        String MsgContext = String.format(getResources().getString(R.string.phonenumber_page_msg_contextsure),"          ",strquhao+" "+strPhoneNum);
        DialogBox dialogBox = new DialogBox(this, 0);
        dialogBox
                .setTitle(getResources().getString(R.string.phonenumber_page_msg_titlesure));
        dialogBox.setMessage(MsgContext);
        dialogBox.getClickedState(new DialogBox.OnStateListener()
        {

            @Override
            public void OnClick(String clickedButton)
            {
                if (clickedButton.equals("PositiveButton"))
                {
                    dialogBox.Close();
                    if(!isFinishing())
                        dialog.show(false);
                    ToolHelp.getInstance().setPhoneNum(strPhoneNum);
                    byte[] data = NethospitalUtil.jsonGetAuthCode(strPhoneNum);
                    manager.send(-1, 0, NethospitalConsts.FUNCODE_GETAUTO, 0, data);
                }
                else
                {
                    dialogBox.Close();
                }
            }

        });

        dialogBox.setBtnVisible(2,
                View.GONE);
        dialogBox.show();
    }

    /**
     * 点下一步弹出框提示错误框
     */
    private void showErrorDiag()
    {
        // With buttons 1 and 2 hidden, whichever button is pressed only closes the dialog.
        DialogBox dialogBox = new DialogBox(this, 0);
        dialogBox
                .setTitle(getResources().getString(R.string.phonenumber_page_errormsg_titleone));
        dialogBox.setMessage(getResources().getString(
                R.string.phonenumber_page_errormsg_contextone));
        dialogBox.getClickedState(new DialogBox.OnStateListener()
        {

            @Override
            public void OnClick(String clickedButton)
            {
                dialogBox.Close();
            }

        });

        dialogBox.setBtnVisible(2,
                View.GONE);
        dialogBox.setBtnVisible(1,
                View.GONE);
        dialogBox.show();
    }

    /**
     * 退出提示框
     */
    private void showCloseDiag()
    {
        DialogBox dialogBox = new DialogBox(this, 0);
        dialogBox.setTitle(getResources().getString(R.string.pf_quit));
        dialogBox.setMessage(getResources().getString(R.string.exit_system));
        dialogBox.getClickedState(new DialogBox.OnStateListener()
        {

            @Override
            public void OnClick(String clickedButton)
            {
                // The manager is stopped and the activity finished before the process is killed,
                // so the manager is shut down first.
                if (clickedButton.equals("PositiveButton"))
                {
                    dialogBox.Close();
                    manager.stop();
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                else
                {
                    dialogBox.Close();
                }
            }

        });

        dialogBox.setBtnVisible(2,
                View.GONE);
        dialogBox.show();
    }

    /**
     * 显示测试模式
     */
    private void showTestMode()
    {
        DialogBox dialogBox = new DialogBox(this, 0);
        dialogBox.setTitle("温馨提示");
        dialogBox.setMessage("您是否要切换到测试环境?");
        dialogBox.getClickedState(new DialogBox.OnStateListener()
        {

            @Override
            public void OnClick(String clickedButton)
            {
                if (clickedButton.equals("PositiveButton"))
                {
                    // commit() writes synchronously, so the flag is stored before the application
                    // exit and System.exit(0) end the process.
                    LoadSetting.edit().putBoolean("testMode", true).commit();
                    dialogBox.Close();
                    manager.stop();
                    finish();
                    ((NetHospitalBaseApplication)getApplication()).exit(null);
                    System.exit(0);
                }else{
                    dialogBox.Close();
                }
            }

        });

        dialogBox.setBtnVisible(2,
                View.GONE);
        dialogBox.show();
    }

    /**
     * 打开进度条提示框
     * 
     * @param Cancelable true为可点击取消，false为强制性等待
     * @param messageText 输入要显示的文字
     */
    private void showProgressDialog(boolean Cancelable, String messageText)
    {
        // When cancelable, cancelling the dialog closes it and finishes the activity, and
        // onDestroy then stops the manager.
        dialog = new CustomProgressDialog(this, R.style.loading_dialog);
        if (Cancelable)
        {
            dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    closeProgressDialog();
                    finish();
                }
            });
            // Showing is skipped while the activity is finishing, since a dialog cannot attach to
            // a window that is going away.
            if(!isFinishing())
                dialog.show(Cancelable, messageText);
        }
        else if(!isFinishing())
        {
            dialog.show(Cancelable, messageText);
        }
    }

    /**
     * 关闭进度条提示框
     */
    private void closeProgressDialog()
    {
        // Guarded, so a call when the dialog was never shown or is already dismissed does nothing.
        if (dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    public static void closeActivity()
    {
        // Precondition: onCreate has run at least once, otherwise stcHandler is null. The actual
        // stop and finish happen in mhandler's CLOSE_ACTIVITY case.
        PhoneNumberActivity.stcHandler.sendEmptyMessage(CLOSE_ACTIVITY);
    }


    //验证手机号码
    public static boolean isMobile(String phoneNumber){
    // Accepts exactly 11 digits: a 13, 15, 17 or 18 prefix, then 8 more digits. After 15 the third
    // digit may be any digit except 4. For example, 15812345678 matches and 15412345678 does not.
    Pattern p = Pattern
            .compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}$");
    return p.matcher(phoneNumber).matches();
    }

    /**
     * Created when the activity is constructed, so it is bound to that thread's looper, which on
     * Android is the main thread; every network outcome becomes a UI change here.
     */
    private Handler mhandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case NET_SUCCESS: // 获取验证码成功
                    Intent intent = new Intent(PhoneNumberActivity.this, AuthCodeActivity.class);
                    startActivity(intent);
                    break;
                case NET_FAIL:
                    //网络错误相关提示
                    Toast.makeText(PhoneNumberActivity.this,
                            getResources().getString(R.string.phonenumber_page_msg_faile),
                            Toast.LENGTH_LONG).show();
                    break;
                case NO_AUTHCODE:
                      // On status -1, the stored number is saved as a new user record if
                      // countUserInfo returns 0, otherwise its auto-load flag is set to 1. The
                      // manager is then stopped and the main screen replaces this one.
                      UserInfoManager usermanager = new UserInfoManager(PhoneNumberActivity.this);
                      if(usermanager .countUserInfo(ToolHelp.getInstance().getPhoneNum())==0)
                      {
                          UserInfo stUserInfo =   new UserInfo(ToolHelp.getInstance().getPhoneNum(),1,0,0,0,"","","",0,null,"","","","","","",-1);
                          usermanager.saveUserInfo(stUserInfo);
                      }
                      else
                      {
                          usermanager.updateUserIsAutoLoad(ToolHelp.getInstance().getPhoneNum(), 1);
                      }
                      
                      manager.stop();
                      Intent mainintent = new Intent(PhoneNumberActivity.this,
                              NetHospitalMainActivity.class);
                      startActivity(mainintent);
                      finish();
                      break;
                case CLOSE_ACTIVITY:
                    manager.stop();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
