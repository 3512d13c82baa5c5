/*
 * Shows the bound phone number, account and user name for a hospital, and after a confirmed switch
 * tap asks the platform for the accounts bound to that phone. onCreate starts a WebManager wired
 * to a private callback; the confirm dialog shows a progress dialog and posts the request onto
 * mhandler. The callback parses the reply into a what code that mhandler uses to close the
 * progress dialog and open either BindUserListActivity or LoadHealthCenterActivity. onResume and
 * onPause time the visit for a page record, and onDestroy stops the manager started in onCreate.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.message.MessageActivity;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.CustomDialog;
import com.calvidor.mhub.nethospital.view.TitleBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账号页面：显示绑定的手机号码、当前账号和用户名，点击切换按钮后请求该手机已绑定的帐号列表（20008）
 */
public class HostptialbindlistActivity extends Activity {

    private final static String TAG = "HostptialbindlistActivity";

    private TextView bind_title;// 绑定页面的标题，显示医院名字
    private TextView bind_phonenum;// 绑定的手机号码
    private TextView load_account; // 显示的账号
    private TextView load_name; // 显示的用户名
    private Button btn_switchover;// 切换按钮
    private TitleBar mTitleBar;  //标题头

    private CustomProgressDialog Mydialog;// 显示等待进展dialog
    private HospitalInfo hospitalInfo = null;  //展示的医院信息
    private boolean bDlgOK = false;

    //页面访问统计
    private long visittime = 0;

    /**
     * 在发送接口之前需要用到的管理类WebManager类，这个类在onCreate()中进行赋值
     * */
    private WebManager manager = null;
    /**
     * Passed into the WebManager in onCreate; its OnReceive is the only route by which replies
     * reach this page.
     */
    private GetUserLoginAccountListPlatFormCallBack callback = null; // 发送回调函数

    private final static String CleanEditText = "clean.EdittextBroadCastReceiver";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);// 将该Activity添加到堆栈中
        setContentView(R.layout.page_hostptialbindlist);
        Mydialog = new CustomProgressDialog(this, R.style.loading_dialog);
        callback = new GetUserLoginAccountListPlatFormCallBack();
        // Must exist and be started before any sendBindUserListRequest, since the posted send uses
        // this field directly.
        manager = new WebManager(false, callback); // 平台对接调用
        manager.start(); // 开启平台对接
        // May be null when the intent has no extra; then the title text stays as in the layout and
        // onPause records nothing.
        hospitalInfo = getIntent().getParcelableExtra("HospitalInfo");
        if (hospitalInfo != null) {
            initTitleBar("我的账号");
        } else {
            initTitleBar("我的账号");
        }

        bind_title = findViewById(R.id.bind_title);
        bind_phonenum = findViewById(R.id.bind_phonenum);
        load_account = findViewById(R.id.load_account);
        load_name = findViewById(R.id.load_name);
        btn_switchover = findViewById(R.id.btn_switchover);
        if (hospitalInfo != null) {
            bind_title.setText(hospitalInfo.getHospitalName());
        }
        // ToolHelp's singleton holds the session data; when its user info is null, the account and
        // name views keep the layout's default text.
        bind_phonenum.setText(ToolHelp.getInstance().getPhoneNum());
        if (ToolHelp.getInstance().getUserInfo() != null) {
            load_account.setText(ToolHelp.getInstance().getUserInfo().getStrMemberAccount());
        }
        if (ToolHelp.getInstance().getUserInfo() != null) {
            load_name.setText(ToolHelp.getInstance().getUserInfo().getMemberName());
        }

        btn_switchover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.Builder dialog = new CustomDialog.Builder(
                        HostptialbindlistActivity.this);
                dialog.setMessage(R.string.per_isswitch);
                dialog.setPositiveButton(R.string.verify, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // The request needs both ToolHelp's hospital and user; otherwise the page
                        // goes to ChooseHealthCenterActivity, and FLAG_ACTIVITY_CLEAR_TOP finishes
                        // activities above any existing instance of it in the task.
                        if (ToolHelp.getInstance().getHospitalInfo() != null
                                && ToolHelp.getInstance().getUserInfo() != null) {
                            // Showing a dialog on a finishing activity can throw, so the progress
                            // dialog is skipped then, though the request is still sent.
                            if (!isFinishing()) {
                                Mydialog.show();
                            }
                            // The ID sent comes from ToolHelp's hospital, while the result handler
                            // forwards this page's intent hospitalInfo to the next page.
                            int HospitalID = ToolHelp.getInstance().getHospitalInfo()
                                    .getHospitalID();// 医院id
                            String phone = ToolHelp.getInstance().getPhoneNum();
                            sendBindUserListRequest(phone, HospitalID);
                        } else {
                            Intent intent = new Intent(HostptialbindlistActivity.this,
                                    ChooseHealthCenterActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                });

                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.create().show();

            }
        });

    }

    /**
     * 发送获取“已经绑定的帐号列表”（20008）请求
     *
     * @param phone
     * @param HospitalID
     */
    private void sendBindUserListRequest(final String phone, final int HospitalID) {
        // Built on the calling thread and may be null when JSON building fails; it is passed to
        // send as it is.
        final byte[] data = getBindUserListBuildJsonParam(phone, HospitalID);
        // Posting defers the send until after the dialog click handler returns, and runs it on
        // mhandler's thread.
        mhandler.post(new Runnable() {
            @Override
            public void run() {
                // The function code here must match the one OnReceive checks, or the reply is
                // ignored.
                manager.send(-1, 0, NethospitalConsts.FUNCODE_CHANGEUSERACCOUNT, 0, data);
            }
        });
    }

    /**
     * 组装请求参数，JSON异常时返回null
     *
     * @param phone
     * @param HospitalID
     * @return
     */
    public byte[] getBindUserListBuildJsonParam(String phone, int HospitalID) {
        // For phone P and hospital 12 the body is {"BindingAccount":"P","HospitalId":12}, turned
        // into bytes by buildJsonDatabyte; bs stays null if a put throws.
        byte[] bs = null;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("BindingAccount", phone);
            jsonObj.put("HospitalId", HospitalID);
            bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bs;
    }

    @Override
    protected void onResume() {
        // 界面进入的系统时间
        visittime = System.currentTimeMillis();
        // visittime is the start time that onPause pairs with its own current time.
        Logger.i(TAG, "  onResume()开始时间" + visittime);
        MessageActivity.removeCallNotification();
        super.onResume();
    }

    /**
     * 获取该Activity执行到onPause()时的系统时间，调用Tools.pageRecordMethod()方法记录浏览时间
     */
    @Override
    protected void onPause() {
        Logger.i(TAG, "  onPause()");
        long currentTime = System.currentTimeMillis();
        if (Tools.isScreenOn(this)) {
            // Records the span from visittime to now under the hospital name and this page path;
            // with no hospitalInfo nothing is recorded. Both screen-on and screen-off branches do
            // the same record and differ only in logging.
            if (hospitalInfo != null) {
                Tools.pageRecordMethod(this, visittime, currentTime, hospitalInfo.getHospitalName(),
                        "//app/more/ChooseHealthCenter/Hostptialbindlist");
            }
        } else {
            Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
            if (hospitalInfo != null) {
                Tools.pageRecordMethod(this, visittime, currentTime, hospitalInfo.getHospitalName(),
                        "//app/more/ChooseHealthCenter/Hostptialbindlist");
            }
        }
        super.onPause();
    }

    /**
     * 关闭对话框
     */
    private void closeDialog() {
        // The null and isShowing checks let every handler branch call this even when the dialog
        // was never shown.
        if (Mydialog != null && Mydialog.isShowing()) {
            Mydialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (manager != null) {
            manager.stop();
        }
        super.onDestroy();
    }

    /**
     * 初始化标题
     *
     * @param title
     */
    protected void initTitleBar(String title) {
        // Called from onCreate after setContentView, so the title bar view already exists; the
        // left button finishes the page and the right button is hidden.
        mTitleBar = findViewById(R.id.bind_titlebar);
        mTitleBar.setButtonLeft(View.VISIBLE,
                getResources().getString(R.string.back), R.drawable.btn_style_backmessage);
        mTitleBar.setButtonRight(View.INVISIBLE, "", R.drawable.btn_style_backmessage);
        mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setTextViewCenter(title);
    }

    /**
     * 与平台交互的回调函数
     *
     */
    private class GetUserLoginAccountListPlatFormCallBack implements IPlatFormCallBack {
        /**
         * OnSend and OnMessage do nothing; only OnReceive acts on platform traffic.
         */
        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
        }

        @Override
        public void OnMessage() {
        }

        /**
         * 请求(20008-切换帐号接口)后服务器返回
         */
        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
            // Replies with any other function code are ignored, leaving the progress dialog open.
            if (funcCode == NethospitalConsts.FUNCODE_CHANGEUSERACCOUNT) {// 获取该手机的已经绑定的帐号列表接口功能代码
                ArrayList<UserLoadInfo> listUserLoadInfo = NethospitalUtil
                        .parseJsonUserLoadInfo(recvData);
                // A non-empty list becomes what 0 carrying the list; an empty list becomes what 2;
                // a null list, meaning parsing failed, becomes what 1.
                if (listUserLoadInfo != null && listUserLoadInfo.size() > 0) {
                    // Posting to mhandler moves all view and activity work onto the thread that
                    // created the handler.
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
                    mhandler.sendEmptyMessage(1);
                    Logger.i(TAG, "1--获取20008切换账户接口失败");
                }
            }
        }
    }
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * main looper.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0:
                /** 0--关闭进度条加载窗口，跳转到绑定帐号列表页面 **/
                closeDialog();
                // Only what 0 carries a list in obj, set in OnReceive as an ArrayList of
                // UserLoadInfo, so this cast matches it.
                ArrayList<UserLoadInfo> listUserLoadInfo = (ArrayList<UserLoadInfo>) msg.obj;
                Intent it = new Intent(HostptialbindlistActivity.this, BindUserListActivity.class);
                it.putExtra("listUserLoadInfo", listUserLoadInfo);
                it.putExtra("HospitalInfo", hospitalInfo);
                startActivity(it);
                break;

            case 1:
                /** 1--关闭进度条加载窗口，跳转到LoadHealthCenterActivity **/
                closeDialog();
                // A failed parse opens LoadHealthCenterActivity with the same hospital as the
                // empty-list case.
                Intent i = new Intent(HostptialbindlistActivity.this, LoadHealthCenterActivity.class);
                i.putExtra("HospitalInfo", hospitalInfo);
                startActivity(i);
                break;

            // Runs on into default, whose second closeDialog does nothing because the dialog is
            // already dismissed.
            case 2:
                /** 2--关闭进度条加载窗口，跳转到LoadHealthCenterActivity **/
                closeDialog();
                Intent intent = new Intent(HostptialbindlistActivity.this,
                        LoadHealthCenterActivity.class);
                intent.putExtra("HospitalInfo", hospitalInfo);
                startActivity(intent);

            // Any other what code only closes the progress dialog.
            default:
                closeDialog();
                break;
            }
        }
    };
}
