/*
 * Shows a one-time subscription page after a user's first login: it downloads the user's
 * subscription items, shows one checkbox per item, and uploads the chosen statuses when the OK
 * button is pressed. A WebManager sends both requests, and its callback turns each reply into a
 * message for uiHandler, which builds the layout or leaves the page. The item maps in subt are the
 * shared state: the checkbox listeners and the select-all box change each item's "Status" in
 * place, and the upload sends those same maps. Every exit goes through subFinish, which stops the
 * manager and returns to NetHospitalMainActivity.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.bean.SubscriptionsInfo;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.TitleBar;

import java.util.List;
import java.util.Map;

/**
 * 我的订阅
 */
public class MySubscriptionActivity extends Activity {
    /**
     * Handles every message the page receives and sends; 1411 downloads the subscription list and
     * 1412 uploads the chosen statuses. The same codes are used in init, OnReceive and uiHandler, so
     * all three must change together.
     */
    private final static String TAG = "MySubscription";
    /**
     * Created in init and stopped in onDestroy and subFinish; both stops check for null because
     * subFinish can run from onCreate before init has created it.
     */
    private WebManager manager = null;
    private CustomProgressDialog dialog = null;
    private MySubscriptionPlatFormCallBack callback = null;

    private TitleBar titleBar;
    /**
     * Filled by the download reply with a title and a list of item maps; each map is expected to
     * carry "ItemName" and "Status", where "1" means subscribed and any other value means not
     * subscribed.
     */
    private SubscriptionsInfo subt = new SubscriptionsInfo();
    private TextView subsTitle;
    private Button okBtn;
    private TableLayout attentionLL;
    private TextView tips;
    private CheckBox cbSelectAll;
    /**
     * One listener instance serves every item checkbox; it finds its item through the checkbox
     * tag, not through the view itself.
     */
    private onCheckedListen checkedListen = new onCheckedListen();

    /**
     * Number of checkboxes per table row; with 1, each item gets its own row.
     */
    private final int COLUMN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Logcat.i(TAG, "onCreate");

        // The page opens only while the user is still flagged as a first login; otherwise it
        // leaves at once for the main activity.
        if (!Util.isUserFirstLogin(ToolHelp.getInstance().getUserInfo().getiUserID(), this)){
            subFinish();
        } else {
            setContentView(R.layout.mysubscription);
            // initUI must run before init, because the reply to the request sent in init builds
            // the layout in the views found here.
            initUI();
            init();
            // The flag is cleared right after the download is sent, so the page will not open
            // again for this user even if the download later fails.
            Util.setUserFirstLogin(ToolHelp.getInstance().getUserInfo().getiUserID(), false, this);
        }
    }

    /*
      * 初始化界面UI
      */
    private void initUI() {
        Log.i(TAG, "Enter initUI");

        // Shown only while the upload is in flight and dismissed by uiHandler when its reply
        // arrives.
        dialog = new CustomProgressDialog(this, R.style.loading_dialog);
        subsTitle = findViewById(R.id.mysubscription_subtitle);
        okBtn = findViewById(R.id.mysubscription_btn_ok);
        attentionLL = findViewById(R.id.mysubscription);
        tips = findViewById(R.id.mysubscription_tip);
        cbSelectAll = findViewById(R.id.mysubscription_cb_selectall);

        // 确定按钮
        okBtn.setOnClickListener(new onBtnClickListen());

        titleBar = findViewById(R.id.mysubscription_titlebar);
        // A click listener rather than a checked-change listener, so the setChecked calls in
        // checkAllSelect do not set every item's status.
        cbSelectAll.setOnClickListener(new onCheckBoxClickListen());

        if (titleBar != null) {
            titleBar.setButtonLeft(View.INVISIBLE, "", 0);
            titleBar.setButtonRight(View.INVISIBLE, "", 0);
            titleBar.setTextViewCenter(getString(R.string.mysubscription));
            Log.i(TAG, "Leave initUI");
        }
    }

    private void init() {
        Log.i(TAG, "Enter init");

        callback = new MySubscriptionPlatFormCallBack();
        manager = new WebManager(false, callback);
        manager.start();

        // 构造下载我的关注
        int userID = ToolHelp.getInstance().getUserInfo().getiUserID();
        long token = Tools.getToken(userID);
        String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
        byte[] data = NethospitalUtil.buildDownMySubscriptionJson(userID);
        // The reply comes back through callback.OnReceive, which matches it by
        // FUNCODE_GETSUBSCRIPTIONS.
        manager.send(strWebAddress, token, -1, 10,
                NethospitalConsts.FUNCODE_GETSUBSCRIPTIONS, 0, data);

        Log.i(TAG, "Leave init");
    }

    @Override
    protected void onDestroy() {
        if (manager != null) {
            manager.stop();
        }
        super.onDestroy();
    }

    /**
     * @fn doGetSubscription
     * @brief  下载关注回调处理
     * @param recvData
     */
    private void doGetSubscription(byte[] recvData) {
        Log.i(TAG, "Enter doGetSubscription");

        // Runs in the web callback, so it only records the outcome; uiHandler, created on the main
        // thread, does all view work.
        Message message = uiHandler.obtainMessage();
        message.what = NethospitalConsts.FUNCODE_GETSUBSCRIPTIONS;
        // Parsing fills subt in place; arg1 is 0 on success and -1 on failure, and uiHandler
        // leaves the page on -1.
        if (!NethospitalUtil.parseDownMySubscriptionJson(recvData, subt)) {
            message.arg1 = -1;
        } else {
            message.arg1 = 0;
        }

        message.sendToTarget();

        Log.i(TAG, "Enter doGetSubscription");
    }


    /**
     * 销毁activity
     */
    private void subFinish() {
        Logcat.i(TAG, "Enter subFinish");

        if (manager != null) {
            manager.stop();
        }
        finish();

        // CLEAR_TOP with SINGLE_TOP reuses an existing main activity instance and drops the
        // activities above it instead of stacking a new one.
        Intent intent = new Intent(this, NetHospitalMainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        Log.i(TAG, "Leave subFinish");
    }

    /**
     * @fn doUploadSubscription
     * @brief  上传订阅回调
     * @param recvData
     */
    private void doUploadSubscription(byte[] recvData) {
        Log.i(TAG, "Enter doUploadSubscription");

        Message message = uiHandler.obtainMessage();
        message.what = NethospitalConsts.FUNCODE_UPLOADSUBSCRIPTIONS;
        // A verification result of 0 is the only one treated as a successful upload.
        if (NethospitalUtil.getVerification(recvData) == 0) {
            message.arg1 = 0;
        } else {
            message.arg1 = -1;
        }
        message.sendToTarget();
        Log.i(TAG, "Leave doUploadSubscription");
    }

    /**
     * @fn checkAllSelect
     * @brief  检查是否全选
     */
    private void checkAllSelect() {
        Log.i(TAG, "Enter checkAllSelect");

        List<Map<String, String>> atList = subt.getAtList();

        if ((null == atList) || (0 == atList.size())) {
            Log.i(TAG, "Leave checkAllSelect null");
            return;
        }

        // The select-all box is checked only if every item has Status "1"; the first other value
        // ends the scan.
        boolean bAllSelect = true;
        for (Map<String, String> map : atList) {
            if (!map.get("Status").equals("1")) {
                bAllSelect = false;
                break;
            }
        }

        if (bAllSelect) {
            cbSelectAll.setChecked(true);
        } else {
            cbSelectAll.setChecked(false);
        }
        Log.i(TAG, "Leave checkAllSelect");
        return;
    }

    /**
     * @fn initSubscriptionLayout
     * @brief  显示下载关注
     */
    private void initSubscriptionLayout() {
        Log.i(TAG, "Enter initSubscriptionLayout");

        List<Map<String, String>> atList = subt.getAtList();
        // An empty or missing list leaves the page, so the user never sees an empty subscription
        // screen.
        if ((null == atList) || (0 == atList.size())) {
            Log.i(TAG, "Leave initSubscriptionLayout");
            subFinish();
            return;
        }

        cbSelectAll.setVisibility(View.VISIBLE);
        tips.setVisibility(View.VISIBLE);


        subsTitle.setText(subt.getTitle());

        // For example, with 7 items and 3 columns, mod is 1: the loop below builds two full rows
        // for indices 0 to 5, and the remainder row holds index 6. With COLUMN at 1, mod is always
        // 0.
        int mod = atList.size() % COLUMN;
        int count = atList.size();

        // 生成动态数组，并且转入数据
        TableLayout.LayoutParams layoutParam = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // 移除旧Layout中所有的view
        attentionLL.removeAllViews();

        // Everything fits in one row; with COLUMN at 1 this means a single item.
        if (count <= COLUMN) {
            TableRow row = new TableRow(this);
            for (int n = 0; n < count; n++) {
                Map<String, String> tmp = atList.get(n);
                CheckBox cb = new CheckBox(this);
                cb.setText(tmp.get("ItemName"));
                cb.setTextColor(Color.BLACK);
                // The checked state is set before the listener is attached, so building the layout
                // does not fire onCheckedChanged or rewrite any status.
                if (tmp.get("Status").equals("1")) {
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                }

                // 为多选框添加监听器
                cb.setOnCheckedChangeListener(checkedListen);
                // The tag stores the item's list index as a string; onCheckedListen parses it back
                // to find the map to update.
                cb.setTag(String.valueOf(n));
                row.addView(cb);

            }

            attentionLL.addView(row, layoutParam);
        } else {

            // n is advanced inside the inner loop, once per checkbox, so each pass of the outer
            // loop uses exactly COLUMN items.
            for (int n = 0; n < (count - mod);) {
                TableRow row = new TableRow(this);
                for (int c = 0; c < COLUMN; c++) {
                    Map<String, String> tmp = atList.get(n);
                    CheckBox cb = new CheckBox(this);
                    cb.setText(tmp.get("ItemName"));
                    cb.setTextColor(Color.BLACK);
                    if (tmp.get("Status").equals("1")) {
                        cb.setChecked(true);
                    } else {
                        cb.setChecked(false);
                    }
                    // 为多选框添加监听器
                    cb.setOnCheckedChangeListener(checkedListen);
                    cb.setTag(String.valueOf(n));
                    row.addView(cb);
                    n++;
                }

                attentionLL.addView(row, layoutParam);

            }

            // Puts the items left over after the full rows, indices count - mod to count - 1, into
            // one shorter row.
            if (mod != 0) {
                TableRow row = new TableRow(this);
                for (int k = count - mod; k < count; k++) {
                    Map<String, String> tmp = atList.get(k);
                    CheckBox cb = new CheckBox(this);
                    cb.setText(tmp.get("ItemName"));
                    cb.setTextColor(Color.BLACK);
                    if (tmp.get("Status").equals("1")) {
                        cb.setChecked(true);
                    } else {
                        cb.setChecked(false);
                    }
                    // 为多选框添加监听器
                    cb.setOnCheckedChangeListener(checkedListen);
                    cb.setTag(String.valueOf(k));
                    row.addView(cb);
                }
                attentionLL.addView(row, layoutParam);

            }

        }
        Log.i(TAG, "Leave initSubscriptionLayout");
    }

    public class MySubscriptionPlatFormCallBack implements IPlatFormCallBack {
        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
        }

        @Override
        public void OnMessage() {
        }

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode,
                              int subCmd, byte[] recvData) {
            Log.i(TAG, "Enter OnReceive");
            // Both requests share this callback, so the function code tells a download reply from
            // an upload reply; other codes are ignored.
            if (NethospitalConsts.FUNCODE_GETSUBSCRIPTIONS == funcCode) {
                // 下载
                doGetSubscription(recvData);
            } else if (NethospitalConsts.FUNCODE_UPLOADSUBSCRIPTIONS == funcCode) {
                // 上传
                doUploadSubscription(recvData);
            }
            Log.i(TAG, "Leave OnReceive");
        }

    }

    /**
     * @ClassName onCheckedListen
     * @brief 复选框监听
     */
    private class onCheckedListen implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Logcat.i(TAG, "select:第 " + buttonView.getTag() + " check:" + String.valueOf(isChecked));
            // Turns the tag set in initSubscriptionLayout back into the list index, e.g. tag "2"
            // updates the third item.
            int index = Integer.valueOf((String) buttonView.getTag());

            List<Map<String, String>> list = subt.getAtList();
            Map<String, String> sub = list.get(index);

            if (isChecked) {
                sub.put("Status", "1");
            } else {
                sub.put("Status", "0");
            }
            list.set(index, sub);

            // Re-checks all statuses after each change so the select-all box follows the
            // individual boxes.
            checkAllSelect();
        }

    }

    /**
     * @ClassName onBtnClickListen
     * @brief 确定按钮监听，上传订阅
     */
    private class onBtnClickListen implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The dialog is shown only while the activity is not finishing, because it needs a
            // live window.
            if (!isFinishing()) {
                dialog.show();
            }
            int userID = ToolHelp.getInstance().getUserInfo().getiUserID();
            long token = Tools.getToken(userID);
            // Serializes subt as it stands now, so the upload carries every status change made by
            // the checkboxes.
            byte[] sendData = NethospitalUtil.buildUploadMySubscriptionJson(userID, subt);
            String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
            manager.send(strWebAddress, token, -1, 10,
                    NethospitalConsts.FUNCODE_UPLOADSUBSCRIPTIONS, 0, sendData);

        }
    }

    /**
     * @ClassName onCheckBoxClickListen
     * @brief 全选复选框监听
     */
    private class onCheckBoxClickListen implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // Read after the click has toggled the box, so it is the state the user wants applied
            // to all items.
            boolean isChecked = cbSelectAll.isChecked();
            List<Map<String, String>> list = subt.getAtList();
            for (int i = 0; i < list.size(); i++) {
                Map<String, String> sub = list.get(i);
                if (isChecked) {
                    sub.put("Status", "1");
                } else {
                    sub.put("Status", "0");
                }

                list.set(i, sub);
            }

            // The rebuild replaces every item checkbox with one that shows the new status; no
            // change events fire because the listeners are attached after setChecked.
            initSubscriptionLayout();
        }
    }

    /**
     * Created while the activity is being constructed on the main thread, so messages sent from
     * the web callback are handled there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "handleMessage:" + msg.what + ",arg1:" + msg.arg1);
            switch (msg.what) {
                case NethospitalConsts.FUNCODE_GETSUBSCRIPTIONS:
                    if (msg.arg1 == 0) {// 下载成功
                        initSubscriptionLayout();
                        checkAllSelect();
                    } else {// 下载失败
                        subFinish();
                    }
                    break;
                case NethospitalConsts.FUNCODE_UPLOADSUBSCRIPTIONS:
                    // Either upload outcome ends the page; a failure only adds a toast before
                    // subFinish.
                    dialog.dismiss();
                    if (msg.arg1 == 0) {// 上传成功
                        Logcat.i(TAG, "upload subscription ok");
                    } else {// 上传失败
                        Tools.DisplayToast(MySubscriptionActivity.this,
                                getString(R.string.mysubscription_upload_fail), false);
                    }
                    subFinish();
                    break;
                default:
                    break;

            }
        }
    };

}
