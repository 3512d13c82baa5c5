/*
 * Hosts the hospital's mobile web pages in a WebView and links them to native features. Pages call
 * the @JavascriptInterface methods, exposed to scripts as "android", to set the title and back
 * URL, open the camera or picture picker, show the consultation input bar, play recordings and
 * close the screen. A single main-thread Handler, mhander, carries the UI work; it is also
 * published as stHandler. Network replies, activity results and bridge calls all reach the UI
 * through it. Photos, text, images and voice clips become JSON byte payloads that WebManager sends
 * one second later, and CaseUploadPlatFormCallBack turns each reply into a toast and, for
 * consultations, a call to the page's appendRecord(). HelloWebViewClient loads own-site links
 * here, hands UPPay links to the payment plugin and gives all other links to the system.
 */
package com.calvidor.mhub.nethospital.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital.health.ConsultationDialog;
import com.calvidor.mhub.nethospital.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.message.MessageActivity;
import com.calvidor.mhub.nethospital.util.AudioRecorder;
import com.calvidor.mhub.nethospital.util.DownloadTask;
import com.calvidor.mhub.nethospital.util.Tools;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifetimes are paired: the broadcast receiver registered in onCreate is unregistered in
 * onDestroy, and the WebManager started in init() is stopped in onDestroy.
 */
public class WebviewActivity extends Activity {
    private static final String TAG = LogConsts.TAG_PREFIX + "WebviewActivity";

    /**
     * Public message code: any code holding stHandler can send it to reload the current page on
     * the main thread.
     */
    public static final int WEBVIEW_RELOAD = 6;

    private WebView mWebView = null;

    /**
     * Offline placeholder that loadUrl shows in place of the WebView when no network is connected.
     */
    private LinearLayout NetNotUseView = null;
    
    /**
     * Folder where OpenCamera asks the camera app to save the photo; onActivityResult looks for
     * the same file here.
     */
    private static final String IMAGE_PATH = Environment.getExternalStorageDirectory()
            + File.separator + "hosption_image/";

    private TitleBar mTitleBar = null;

    /**
     * Start time, in milliseconds, of the current page visit; onResume and onPageFinished reset
     * it, and it is paired with the current time in Tools.pageRecordMethod.
     */
    private long visittime = 0;
    private String title = null;
    /**
     * Current page URL as last reported by PageCall or onPageFinished; while it is still empty,
     * onPageFinished records no visit.
     */
    private String Myurl = "";
    /**
     * Set when the console reports that PageSetting is not defined, and cleared by onPageFinished
     * before each PageSetting call, so it reflects only the most recent call; while true,
     * onPageStarted opens no loading dialog.
     */
    private boolean bshowjsPD = false;

    /**
     * URL the left title-bar button returns to; an empty value makes that button finish the
     * activity.
     */
    private String backUrl = new String();
    /**
     * Base name, without the .png suffix, of the photo file that OpenCamera last requested.
     */
    private static String filename = null;
    /**
     * Set to mhander in onCreate so other classes can post messages such as WEBVIEW_RELOAD;
     * because the field is static, the instance created last wins.
     */
    public static Handler stHandler = null;

    /**
     * Message codes for mhander; every value must differ from the other codes in its switch,
     * including WEBVIEW_RELOAD and the request codes below that double as message codes.
     */
    private static final int NET_NOTUSE = 1;

    private static final int TITLE_MSG = 0;

    /**
     * Broadcast action passed to UPPayAssistEx.startPayFromBrowser and matched in
     * UPPayBroadCastReceiver, so both uses must stay identical.
     */
    private static final String ActionName_UPPAY = "UPPayAssistEx.UPPayBroadCastReceiver";
    /**
     * Broadcast action that makes the page append a new record; it is registered together with the
     * payment action in onCreate.
     */
    private static final String DOCTOR_RECORDACTION = "WebViewActivity.Doctor.Record.MsgAction";
    // 相册
    private static final int LOADIMAGELIST_RESULT = 2;

    /**
     * Network sender created and started in init() with callback as its reply handler; onDestroy
     * stops it.
     */
    private WebManager manager = null;
    private CaseUploadPlatFormCallBack callback = null;
    // 照相
    private static final int REQUEST_RESULT = 3;
    // 图片上传成功
    private static final int REQUEST_FINISH_RESULT = 4;
    // 图片上传失败
    private static final int REQUEST_FAIL_RESULT = 5;
    // 网络问诊
    private static final int INQUIRY_SUCCESS = 7;
    private static final int INQUIRY_FAIL = 8;
    /**
     * Like REQUEST_RESULT, this is both the request code of the consultation picture picker and
     * the message code that sends the chosen image.
     */
    private static final int INQUIRY_RESULT = 9;
    /**
     * Result code the picker can return instead of RESULT_OK; onActivityResult then only refreshes
     * the page's record list.
     */
    private static final int INQUIRY_RESULTCODE = 10;
    /**
     * Download folder used by MyWebViewDownLoadListener; a file already present here is opened
     * instead of being downloaded again.
     */
    private String path = Environment.getExternalStorageDirectory() + "/download";
    private String filePath;
    private String fileName;
    private UPPayBroadCastReceiver uppayBroadCast;
    /**
     * The single loading dialog: showProgressDialog replaces it and closeProgressDialog calls
     * methods on it, so it must exist before the first close call.
     */
    private CustomProgressDialog dialog;

    // 咨询来源类型，传给右上角菜单
    private int isShow;
    private final static int HIDERIGHTBUTTON = 11;
    private final static int SHOWRIGHTBUTTON = 12;
    /**
     * Request code for the top-right menu screen; a RESULT_OK reply carries a url extra that
     * onActivityResult loads.
     */
    private final static int ATTENTION = 13;


    /**
     * Switches between text and voice input; it is also shown in place of the send button whenever
     * the text box is empty.
     */
    private ImageView ivPopUp = null;
    private EditText et_sendmessage = null;
    private Button btn_send = null;
    private RelativeLayout rl_bottom = null;
    private ImageView iv_choosepic;
    private Button btn_rcd = null;
    /**
     * True while the bar is in voice mode, with the record button shown and the text box hidden.
     */
    private boolean btn_voice = false;

    /**
     * Second main-thread Handler, used only to defer the start and stop of recording from the
     * touch callback to a later turn of the main loop.
     */
    private Handler mHandler = new Handler();
    /**
     * Consultation record id set by ShowNetDiagnose; 0 hides the input bar, and every consultation
     * message sends this value as DiagnoseRecordId.
     */
    private int mRecordId = 0;

    /**
     * Recording names are this stamp, an underscore, the user id and .amr, so two presses by the
     * same user within one second produce the same name.
     */
    SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private String FileAmrName = null;
    /**
     * Recording limit in seconds; a value of 0 disables the limit check in ImgThread.
     */
    private static int MAX_TIME = 15;
    /**
     * Recordings shorter than this many seconds are dropped with a warning toast instead of being
     * sent.
     */
    private static int MIN_TIME = 1;
    /**
     * Recording state machine: RECORD_NO is idle, RECORD_ING lasts while the button is held, and
     * RECORD_ED follows release or timeout. RECORD_STATE is static and read by the polling thread,
     * so all instances share it.
     */
    private static int RECORD_NO = 0;
    private static int RECORD_ING = 1;
    private static int RECORD_ED = 2;
    private static int RECORD_STATE = 0;

    /**
     * Seconds elapsed in the current recording; reset to 0 when the polling thread starts and
     * raised by 0.2 on each tick.
     */
    private static float recordTime = 0.0f;
    /**
     * Latest amplitude sample, read on the main thread and used to pick the dialog image; it is
     * reset to 0 when recording stops.
     */
    private static double voiceValue = 0.0;

    private Dialog recorderDialog;
    private ImageView dialog_img;
    private AudioRecorder mr;
    private Thread recordThread;
    /**
     * True from a successful start in playRecorder until the completion listener or PlayeRrecorder
     * clears it.
     */
    private static boolean playState = false;
    private MediaPlayer mediaPlayer;

    // 主线程消息处理
    private Handler mhander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TITLE_MSG:
                    // TITLE_MSG comes from PageCall, which scripts may call off the main thread,
                    // so the title is applied here.
                    title = (String)msg.obj;
                    mTitleBar.setTextViewCenter(title);
                    
                    // Opening the page whose title equals the localized appointment string
                    // triggers Tools.InstallUPPayPlugin.
                    if (title.equals(getString(R.string.make_appointment))) {
                        Tools.InstallUPPayPlugin(WebviewActivity.this);
                    }
                    break;
                case NET_NOTUSE:
                    Toast netToast = Toast.makeText(WebviewActivity.this, getResources()
                            .getString(R.string.network_not_connected), Toast.LENGTH_LONG);
                    netToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    netToast.show();
                    break;
                // The camera photo exists on disk; sendData builds and sends the payload one
                // second later.
                case REQUEST_RESULT:
                    sendData((String)msg.obj);
                    break;
                // Outcomes of a photo upload, sent by CaseUploadPlatFormCallBack one second after
                // the reply; each closes the dialog before showing its toast.
                case REQUEST_FINISH_RESULT:
                    closeProgressDialog();
                    Tools.DisplayToast(WebviewActivity.this, "图片上传 成功", true);
                    break;
                case REQUEST_FAIL_RESULT:
                    closeProgressDialog();
                    Tools.DisplayToast(WebviewActivity.this, "图片上传 失败", false);
                    break;
                case WEBVIEW_RELOAD:
                    Logger.i(TAG, "webview 刷新页面aaaaaaaaaaaaaaaaaaaaa");
                    mWebView.reload();
                    break;
                // The server accepted the consultation message, so the page is asked to append the
                // new record.
                case INQUIRY_SUCCESS:
                    closeProgressDialog();
                    Tools.DisplayToast(WebviewActivity.this, "发送成功", true);
                    appendRecord();
                    break;
                case INQUIRY_FAIL:
                    closeProgressDialog();
                    Tools.DisplayToast(WebviewActivity.this, "发送失败", false);
                    break;
                // The text after the last slash becomes FileName, so /a/b/x.jpg gives x.jpg, and
                // content type 2 marks the message as an image.
                case INQUIRY_RESULT:
                    String image_Path = (String)msg.obj;
                    String imageFileName = image_Path.substring(image_Path
                            .lastIndexOf("/") + 1);
                    sendInQuiryBuildJSonData(mRecordId, imageFileName, 2, null, image_Path);
                    break;

            }
        }
    };

    /**
     * The starting Intent must carry an extras bundle. The loading dialog is created before
     * loadUrl may close it, and findView creates the WebView and offline view that loadUrl uses. A
     * missing or empty url extra only closes the dialog, with a toast in the empty case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            filename = savedInstanceState.getString("filename"); // 相机在前台时进程被回收过
        }
        // 加入退出类
        ((NetHospitalBaseApplication)getApplication()).addActivity(this);
        
        // ADJUST_RESIZE shrinks the window for the soft keyboard, so the bottom input bar stays
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.page_webview);
        Logger.i(TAG, "webview 执行了一次onCreate().........");

        init();
        showProgressDialog(true, "正在加载....");

        // Publishes the handler to other classes; see stHandler.
        stHandler = mhander;
        findView();

        uppayBroadCast = new UPPayBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionName_UPPAY);
        filter.addAction(DOCTOR_RECORDACTION);
        registerReceiver(uppayBroadCast, filter);

        if (getIntent().getExtras().containsKey("url")) {
            String url = getIntent().getExtras().getString("url");
            if (!Util.isNullOrEmpty(url)) {
                loadUrl(mWebView, url);

                mWebView.setWebViewClient(new HelloWebViewClient());
            } else {
                closeProgressDialog();
                Tools.displayToast(this, "加载失败...请重试");
            }
        } else {
            closeProgressDialog();
        }
        // The title bar is set up last; the title message that an offline loadUrl posts is handled
        // only after onCreate returns, and by then mTitleBar exists.
        initTitleBar();
        // 将未读状态置为已读状态
        Tools.updateColumnReadItem(this);
    }

    /**
     * 初始化各变量
     */
    private void init() {

        // The callback must exist before WebManager is built with it; start() here and stop() in
        // onDestroy bracket all sends.
        callback = new CaseUploadPlatFormCallBack();
        manager = new WebManager(false, callback);
        manager.start();
    }

    /**
     * 图片上传接口
     *
     * @param bitmapPath
     */
    private void sendData(final String bitmapPath) {
        // Runs one second later on the main thread; the payload holds the patient id and the
        // bitmap from Tools.getSmallBitmap encoded by Tools.bitmaptoString, sent with the
        // photo-upload codes and a token derived from the user id.
        mhander.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] data = getCaseUploadBuildJsonParam(bitmapPath);
                int userID = ToolHelp.getInstance().getUserInfo().getiUserID();
                String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
                long token = Tools.getToken(userID);
                // The reply arrives in CaseUploadPlatFormCallBack.OnReceive and is matched there
                // by FUNCODE_PHOTO_UPLOAD_CODE.
                WebviewActivity.this.manager.send(strWebAddress, token, -1, NethospitalConsts.PHOTO_UPLOAD_CODE, NethospitalConsts.FUNCODE_PHOTO_UPLOAD_CODE, 0, data);
            }
        }, 1000);
    }

    /**
     * 网络问诊
     *
     * @param DiagnoseRecordId
     * @param FileName
     * @param ContentType
     * @param sendMessageText
     * @param FilePath
     */
    private void sendInQuiryBuildJSonData(final int DiagnoseRecordId,
                                          final String FileName,
                                          final int ContentType,
                                          final String sendMessageText,
                                          final String FilePath) {
        // One sender for all three consultation message kinds: ContentType 1 is text, 2 an image
        // and 3 a voice clip. Callers show the sending dialog first, and the reply handler closes
        // it.
        mhander.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] data = getInQuiryBuildJSonParam(DiagnoseRecordId, FileName, ContentType, sendMessageText, FilePath);
                int userID = ToolHelp.getInstance().getUserInfo().getiUserID();
                String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
                long token = Tools.getToken(userID);
                // Sent with biz code 10 and FUNCODE_INQUIRY; OnReceive matches the function code
                // to report success or failure.
                WebviewActivity.this.manager.send(strWebAddress, token, -1, 10, NethospitalConsts.FUNCODE_INQUIRY, 0, data);
            }
        }, 1000);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.
     * Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new orientation.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.i("Configuration", "横屏");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.i("Configuration", "竖屏");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESULT && resultCode == RESULT_OK) {
            // Passing false means no cancel listener that would finish the activity is attached to
            // the upload dialog.
            showProgressDialog(false, "正在上传....");
            try {
                Thread.sleep(100);
                // The path is rebuilt from the static filename, which onCreate restores after the
                // process is recreated; if filename is null, the lookup is for null.png.
                File file = new File(IMAGE_PATH, filename + ".png");
                if (file.exists()) {
                    Message message = mhander.obtainMessage();
                    message.what = REQUEST_RESULT;
                    message.obj = file.getAbsolutePath();
                    message.sendToTarget();
                } else {
                    closeProgressDialog();
                    Tools.displayToast(this, "图片文件不存在 请重试");
                    Logger.i(TAG, "图片文件不存在");
                }
            } catch (InterruptedException e) {
                Logger.i(TAG, "InterruptedException  ........................... ");
            } catch (NullPointerException e) {
                Logger.i(TAG, "空指针........................... ");
            }
        } else if (requestCode == INQUIRY_RESULT && resultCode == RESULT_OK) {

            showProgressDialog(false, "正在发送....");

            // The picker's reply must be non-null and carry the image path under the key
            // File_iamge_Path.
            String imagePath = data.getExtras().getString("File_iamge_Path");
            Logger.i(TAG, "标示网络问诊选择手机拍照图片:" + imagePath);
            try {
                Thread.sleep(100);
                File imagefile = new File(imagePath);
                if (imagefile.exists()) {
                    Message message = mhander.obtainMessage();
                    message.what = INQUIRY_RESULT;
                    message.obj = imagefile.getAbsolutePath();
                    message.sendToTarget();
                } else {
                    closeProgressDialog();
                    Tools.displayToast(this, "图片文件不存在 请重试");
                    Logger.i(TAG, "图片文件不存在");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else if (requestCode == INQUIRY_RESULT && resultCode == INQUIRY_RESULTCODE) {
            appendRecord();
        }
        else if (requestCode ==ATTENTION && resultCode == RESULT_OK) {
            // 按返回的url刷新页面
            loadUrl(mWebView, data.getExtras().getString("url"));
        
        }
        
    }

    /*
     * 组包获取要提交图片的数据
     */
    private byte[] getCaseUploadBuildJsonParam(String FilePath) {
        // Builds PatientID and PhotoData, then converts the JSON text with
        // NethospitalUtil.buildJsonDatabyte; returns null if a JSONException occurs before that
        // call.
        JSONObject jsonObj = new JSONObject();
        byte[] resultData = null;
        try {
            jsonObj.put("PatientID", ToolHelp.getInstance().getUserInfo().getiUserID());
            Bitmap bitmap = Tools.getSmallBitmap(WebviewActivity.this, FilePath);
            String bitmapStringBase64 = Tools.bitmaptoString(bitmap);
            jsonObj.put("PhotoData", bitmapStringBase64);
            resultData = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultData;
    }

    /*
     * 网络问诊数据发送
     */
    private byte[] getInQuiryBuildJSonParam(int DiagnoseRecordId, String FileName,
                                            int ContentType, String sendMessageText, String FilePath) {
        // Adds DiagnoseRecordId, PatientId, FileName and ContentType, then Content by type. Text
        // messages pass a null FileName, and JSONObject.put with a null value removes the key, so
        // text messages carry no FileName.
        JSONObject jsonObj = new JSONObject();
        byte[] data = null;
        try {
            jsonObj.put("DiagnoseRecordId", DiagnoseRecordId);
            jsonObj.put("PatientId", ToolHelp.getInstance().getUserInfo().getiUserID());
            jsonObj.put("FileName", FileName);
            jsonObj.put("ContentType", ContentType);
            // Any ContentType other than 1, 2 or 3 sends no Content key.
            if (ContentType == 1) {// 文本
                jsonObj.put("Content", sendMessageText);
            } else if (ContentType == 2) {// 文件是图片
                Bitmap bitmap = Tools.getSmallBitmap(WebviewActivity.this, FilePath);
                String bitmapStringBase64 = Tools.bitmaptoString(bitmap);
                jsonObj.put("Content", bitmapStringBase64);
            } else if (ContentType == 3) {// 文件是语音消息
                // If the voice file fails to encode, the exception is caught and the payload is
                // still built, just without Content.
                try {
                    String FileStringBase64 = Tools.encodeBase64File(FilePath);
                    jsonObj.put("Content", FileStringBase64);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.i(TAG, jsonObj.toString());
            data = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filename", filename); // 拍照时的照片文件名, 进程被回收后onActivityResult要用
    }

    @Override
    protected void onResume() {

        // Starts a visit timer that onPause closes through Tools.pageRecordMethod, so each time
        // the screen is in the foreground is logged with the current title and Myurl.
        visittime = System.currentTimeMillis();
        Logger.i(TAG, "webview  onResume()开始时间" + visittime);
        MessageActivity.removeCallNotification();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.i(TAG, "webview 执行了onPause().........");
        long currentTime = System.currentTimeMillis();
        Tools.pageRecordMethod(WebviewActivity.this, visittime, currentTime, title, Myurl);
        super.onPause();
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "NewApi"})
    private void findView() {
        NetNotUseView = findViewById(R.id.linearnotnet);
        mWebView = findViewById(R.id.webview);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().supportMultipleWindows();

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes this activity to page scripts as window.android. From API 17 on, only methods
        // annotated with @JavascriptInterface are callable, and they run on a WebView background
        // thread, which is why most of them post their UI work to mhander.
        mWebView.addJavascriptInterface(this, "android");
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                view.requestFocus();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                Logcat.i(TAG, "" + consoleMessage.message());
                if (null != consoleMessage.message()) {
                    if (consoleMessage.message().indexOf("PageSetting is not defined") != -1) {
                        bshowjsPD = true;
                    }
                }

                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // 只许本应用站点的页面定位
                callback.invoke(origin, Tools.isOwnSite(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

        });

        
        // 启用dom存储API。
        mWebView.getSettings().setDomStorageEnabled(true);
        // 启用应用缓存API
        mWebView.getSettings().setAppCacheMaxSize(30 * 1024 * 1024);
        // The application cache is capped at 30 * 1024 * 1024 = 31457280 bytes and stored in the
        // app's private cache directory.
        String appCachePath = getApplicationContext().getCacheDir()
                .getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        // 允许访问文件

        mWebView.getSettings().setAllowFileAccess(true);
        // 开启应用缓存
        mWebView.getSettings().setAppCacheEnabled(true);
        // 启用数据库
        mWebView.getSettings().setDatabaseEnabled(true);
        // 获得数据库路径
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        // 启用地理定位
        mWebView.getSettings().setGeolocationEnabled(true);
        // 设置定位的数据库路徑
        mWebView.getSettings().setGeolocationDatabasePath(dir);
        // 启用DOM Storage 功能
        mWebView.getSettings().setDomStorageEnabled(true);
        // 初始化网络问诊控件及添加监听
        initInQuiry();
    }

    /**
     * Wires up the consultation bar, which stays hidden until ShowNetDiagnose receives a non-zero
     * id. ivPopUp switches the bar between text mode, where the send button replaces the toggle
     * once there is text, and voice mode, where btn_rcd records while it is held.
     */
    private void initInQuiry() {

        rl_bottom = findViewById(R.id.rl_bottom);
        rl_bottom.setVisibility(View.GONE);
        ivPopUp = findViewById(R.id.ivPopUp);
        iv_choosepic = findViewById(R.id.iv_choosepic);
        iv_choosepic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker in consultation mode with the current record id; its reply
                // returns under INQUIRY_RESULT.
                Intent intentload = new Intent(WebviewActivity.this, CaseGroupActivity.class);
                intentload.putExtra("isInQuiry", true);
                intentload.putExtra("mRecordId", mRecordId);
                startActivityForResult(intentload, INQUIRY_RESULT);
            }
        });
        et_sendmessage = findViewById(R.id.et_sendmessage);

        et_sendmessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs only on later edits, after btn_send is assigned below; text made only
                // of spaces counts as empty and keeps the toggle visible.
                String text = et_sendmessage.getText().toString().trim();
                if (null == text || text.equals("") || text.length() <= 0) {
                    btn_send.setVisibility(View.GONE);
                    ivPopUp.setVisibility(View.VISIBLE);
                } else {
                    btn_send.setVisibility(View.VISIBLE);
                    ivPopUp.setVisibility(View.GONE);
                }
            }
        });
        btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed text is sent as ContentType 1 with no file, and the box is cleared at
                // once, before the server replies.
                String text = et_sendmessage.getText().toString().trim();
                if (null == text || text.equals("")) {
                    Tools.DisplayToast(WebviewActivity.this, "发送内容不能为空！", false);
                } else {
                    showProgressDialog(false, "正在发送....");
                    sendInQuiryBuildJSonData(mRecordId, null, 1, text, null);
                    et_sendmessage.getText().clear();
                    et_sendmessage.clearFocus();
                }
            }
        });
        btn_rcd = findViewById(R.id.btn_rcd);
        ivPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching from voice to text hides the record button and shows the text box;
                // switching from text to voice does the reverse. Both directions show the toggle
                // and hide the send button.
                if (btn_voice) {
                    btn_rcd.setVisibility(View.GONE);
                    ivPopUp.setImageResource(R.drawable.chatting_setmode_msg_btn);
                    et_sendmessage.setVisibility(View.VISIBLE);
                    btn_send.setVisibility(View.GONE);
                    ivPopUp.setVisibility(View.VISIBLE);
                    btn_voice = false;
                } else {
                    btn_rcd.setVisibility(View.VISIBLE);
                    ivPopUp.setImageResource(R.drawable.chatting_setmode_voice_btn);
                    btn_send.setVisibility(View.GONE);
                    ivPopUp.setVisibility(View.VISIBLE);
                    et_sendmessage.setVisibility(View.GONE);
                    btn_voice = true;
                }
            }
        });
        // A press starts recording only when none is running, and a release stops it; returning
        // false leaves the event to the button's own handling.
        btn_rcd.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (RECORD_STATE != RECORD_ING) {
                            long currentTime = System.currentTimeMillis();
                            String startCurrentTime = timeStampFormat.format(new Date(currentTime));
                            int userId = ToolHelp.getInstance().getUserInfo().getiUserID();
                            // FileAmrName is kept for the send step; the recorder is created with
                            // the same stem without the .amr suffix.
                            FileAmrName = startCurrentTime + "_" + userId + ".amr";
                            mr = new AudioRecorder(startCurrentTime + "_" + userId);
                            // The state becomes RECORD_ING before the polling thread starts,
                            // because that thread's loop exits at once in any other state.
                            RECORD_STATE = RECORD_ING;
                            showVoiceDialog();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        mr.start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            // Starts the polling thread that times the recording and drives the
                            // volume image.
                            mythread();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release acts only if the timeout has not already ended the recording;
                        // the timeout path sets RECORD_ED first, so each file is sent at most
                        // once.
                        if (RECORD_STATE == RECORD_ING) {
                            RECORD_STATE = RECORD_ED;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (recorderDialog.isShowing()) {
                                        recorderDialog.dismiss();
                                    }
                                    mr.stop();
                                    voiceValue = 0.0;
                                    // A 0.6 s hold, which is three ticks, falls under MIN_TIME:
                                    // nothing is sent and the state returns to idle. A sent clip
                                    // leaves the state at RECORD_ED, which still allows the next
                                    // press.
                                    if (recordTime < MIN_TIME) {
                                        Tools.showWarnToast(WebviewActivity.this);
                                        RECORD_STATE = RECORD_NO;
                                    } else {

                                        String fileAmrPath = Tools.getAmrPath(FileAmrName);
                                        Logger.i(TAG, "录音完成.文件所在路径:" + fileAmrPath);

                                        showProgressDialog(false, "正在发送....");
                                        sendInQuiryBuildJSonData(mRecordId,
                                                FileAmrName, 3, null, fileAmrPath);
                                    }
                                }
                            });
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 页面回调：设置标题、当前url和返回url
     */
    @JavascriptInterface
    public void PageCall(String title, String url, String backUrl) {
        Logcat.i(TAG, " web网页中的js调用url " + url);
        Logcat.i(TAG, " web网页中的js调用backUrl " + backUrl);
        Message msg = Message.obtain();
        msg.what = TITLE_MSG;
        msg.obj = title;
        mhander.sendMessage(msg);
        this.backUrl = backUrl;
        Myurl = url;

    }

    /**
     * 从js 中传入咨询来源信息
     * @param jsonData
     */
    @JavascriptInterface
    public void SetConsultSource(String jsonData) {
        try {
            //{"SrcTypeId": 2, "SrcDataPkId": 1231239}              "DoctorId":111,"DepartmentID":111

            JSONObject jsonObject = new JSONObject(jsonData);
            int SrcTypeId = jsonObject.getInt("SrcTypeId");

            if (-1 == SrcTypeId) {
                isShow = SrcTypeId;
            } else {
                isShow = SrcTypeId;
            }

            int SrcDataPkId = jsonObject.getInt("SrcDataPkId");

            int DoctorId = 0;
            int DepartmentId = 0;

            try {
                DoctorId = jsonObject.getInt("DoctorId");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DepartmentId = jsonObject.getInt("DepartmentID");
            } catch (Exception e) {
                e.printStackTrace();
            }
            ToolHelp.getInstance().setSrcTypeId(SrcTypeId);
            ToolHelp.getInstance().setSrcDataPkId(SrcDataPkId);
            ToolHelp.getInstance().setDoctorId(DoctorId);
            ToolHelp.getInstance().setDepartmentId(DepartmentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void OpenCamera() {
        // 判断Sd卡是否存在
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = new File(IMAGE_PATH);
                if (!file.exists()) {
                    file.mkdirs(); // 创建路径

                }
                // 根据当前时间作为文件名称命名
                SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                // Stored in the static field so that the result handler and onSaveInstanceState
                // can see it.
                filename = format.format(new Date());
                File mCurrentPhotoFile = new File(IMAGE_PATH, filename + ".png");
                Uri uri = Uri.fromFile(mCurrentPhotoFile);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // 指定图片保存路径
                startActivityForResult(intent, REQUEST_RESULT);
            } catch (ActivityNotFoundException e) {
                Tools.DisplayToast(this, "没有找到储存目录！", false);
            }
        } else {
            Tools.DisplayToast(this, "没有储存卡！", false);
        }
    }

    @JavascriptInterface
    public void BrowseAlbum() {
        Intent intentload = new Intent(this, CaseGroupActivity.class);
        intentload.putExtra("isInQuiry", false);
        intentload.putExtra("mRecordId", mRecordId);
        startActivityForResult(intentload, LOADIMAGELIST_RESULT);
    }

    /**
     * 调用js 刷新记录
     */
    public void appendRecord() {
        mhander.post(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("javascript:appendRecord()");
            }
        });
    }

    /**
     * The left button closes the dialog, then follows backUrl or finishes. The right button opens
     * MainTopRightDialog with the current URL and isShow, and its reply returns under ATTENTION.
     */
    protected void initTitleBar() {
        mTitleBar = findViewById(R.id.webview_titlebar);
        mTitleBar.setButtonLeft(View.VISIBLE, getResources().getString(R.string.back),
                R.drawable.btn_style_backmessage);
        mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProgressDialog();
                goBackBtn();
            }
        });

        mTitleBar.setButtonRight(View.VISIBLE, "", R.drawable.tall);
        mTitleBar.mButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WebviewActivity.this, MainTopRightDialog.class);
                intent.putExtra("Myurl", Myurl);
                intent.putExtra("isShowzhixun", isShow);
                
                Logger.i("onActivityResult", " 将当前的url 传过去； 后面可以用于返回"+Myurl);
                startActivityForResult(intent, ATTENTION);
            }
        });
        mTitleBar.setTextViewCenter("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeProgressDialog();
            finish();
            return true;
        }
        return false;
    }

    /**
     * Replaces the single loading dialog. When Cancelable is true, cancelling the dialog closes it
     * and finishes the activity. The new dialog is not shown once the activity is finishing.
     */
    private void showProgressDialog(boolean Cancelable, String messageText) {
        if (dialog != null) {
            closeProgressDialog(); // 先关掉前一个进度框, 换掉字段后就关不到它了
        }
        dialog = new CustomProgressDialog(WebviewActivity.this, R.style.loading_dialog);
        if (Cancelable) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    closeProgressDialog();
                    finish();
                }
            });
            closeProgressDialog();
            if (!isFinishing()) {
                dialog.show(Cancelable, messageText);
            }

        } else {
            closeProgressDialog();
            if (!isFinishing()) {
                dialog.show(Cancelable, messageText);
            }
        }
    }

    /**
     * Dismisses the dialog only if it is showing, so repeated calls do nothing more; dialog must
     * already be non-null.
     */
    private void closeProgressDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @JavascriptInterface
    public void LoginJsNotify(final String result) {
        mhander.post(new Runnable() {
            @Override
            public void run() {
                loginJsNotify(result);
            }
        });
    }

    /**
     * Parses the result against the current hospital id. Code 0 reloads the starting url when no
     * backUrl is set, otherwise the current Myurl. Code 4 redirects to the site and clears
     * history. Any other code, or missing hospital info, does nothing.
     */
    private void loginJsNotify(String result) {

        if (ToolHelp.getInstance().getHospitalInfo() != null) {
            int iSuccess = NethospitalUtil.parseJsonServerInfo(result, ToolHelp.getInstance()
                    .getHospitalInfo().getHospitalID(), this);
            if (iSuccess == 0) {
                if (backUrl.equals("")) {
                    String url = getIntent().getExtras().getString("url");
                    loadUrl(mWebView, url);
                } else {
                    loadUrl(mWebView, Myurl);
                }

            } else if (iSuccess == 4) {
                String version = getResources().getString(R.string.version);
                int index = version.lastIndexOf(".");
                version = version.substring(0, index);

                String webUrl = NethospitalUtil.redirect(ToolHelp.getInstance().getUserInfo(),
                        ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl(), version);
                loadUrl(mWebView, webUrl);
                mWebView.clearHistory();
            }
        }
    }

    // 录音线程
    private Runnable ImgThread = new Runnable() {
        // Created on the main thread while the activity's fields are initialised, so its messages
        // run there: message 0 is the timeout stop and message 1 refreshes the volume image.
        Handler imgHandle = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Checked again here because the button may have been released between the
                        // thread's send and this message.
                        if (RECORD_STATE == RECORD_ING) {
                            RECORD_STATE = RECORD_ED;
                            if (recorderDialog.isShowing()) {
                                recorderDialog.dismiss();
                            }
                            mr.stop();
                            voiceValue = 0.0;
                            if (recordTime < MIN_TIME) {
                                Tools.showWarnToast(WebviewActivity.this);
                                RECORD_STATE = RECORD_NO;
                            } else {
                                // 到了最长录音时间: 与松开按钮一样发送录音(松开时已不再是录音状态)
                                showProgressDialog(false, "正在发送....");
                                sendInQuiryBuildJSonData(mRecordId, FileAmrName, 3, null,
                                        Tools.getAmrPath(FileAmrName));
                            }
                        }
                        break;
                    case 1:
                        Tools.setDialogImage(voiceValue, dialog_img);
                        break;
                }
            }

        };

        public void run() {
            recordTime = 0.0f;
            while (RECORD_STATE == RECORD_ING) {
                // Once the limit is reached, the loop sends message 0 without sleeping until the
                // main thread changes the state, so several can queue up; the RECORD_ING check in
                // handleMessage lets only the first one act.
                if (recordTime >= MAX_TIME && MAX_TIME != 0) {
                    imgHandle.sendEmptyMessage(0);
                } else {
                    try {
                        // With MAX_TIME at 15, about 75 ticks of 0.2 s pass before the timeout
                        // branch is taken.
                        Thread.sleep(200);
                        recordTime += 0.2;
                        if (RECORD_STATE == RECORD_ING) {
                            mhander.post(new Runnable() {
                                @Override
                                public void run() {

                                    // The amplitude is read on the main thread, then message 1
                                    // redraws the image from voiceValue.
                                    voiceValue = mr.getAmplitude();
                                    imgHandle.sendEmptyMessage(1);
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };

    /**
     * Starts a fresh thread for each recording; the thread ends on its own once the state leaves
     * RECORD_ING.
     */
    void mythread() {
        recordThread = new Thread(ImgThread);
        recordThread.start();
    }

    @JavascriptInterface
    public void loadUrl(WebView webView, String url) {
        if (Tools.isNetworkConnected(this) == false) {
            closeProgressDialog();
            mhander.sendEmptyMessage(NET_NOTUSE);
            // The empty backUrl makes the left button finish the activity while the screen is
            // offline.
            PageCall("找不到网页", url, "");
            NetNotUseView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            Button refreshbtn = findViewById(R.id.refresh_netpage);
            // The listener keeps this call's arguments, so each offline load points the refresh
            // button at its own URL.
            refreshbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    loadUrl(webView, url);
                }
            });
        } else {
            NetNotUseView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }
    }

    /**
     * An empty backUrl finishes the activity; otherwise the back URL is loaded and the
     * consultation bar hidden, because ShowNetDiagnose(0) sets the record id to 0.
     */
    private void goBackBtn() {
        if (backUrl.equals("")) {
            finish();
        } else {
            loadUrl(mWebView, backUrl);
            ShowNetDiagnose(0);
        }
    }

    @Override
    protected void onDestroy() {
        // 注销广播接收器
        unregisterReceiver(uppayBroadCast);
        closeProgressDialog();
        if (null != manager) {
            manager.stop();
        }

        super.onDestroy();
    }

    @JavascriptInterface
    public void showJSProgressDialog(boolean bShow) {
        JSONObject object = new JSONObject();
        try {
            object.put("LoadProgressDisable", bShow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String settings = object.toString();
        Logcat.i(TAG, settings);
        mhander.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:PageSetting('" + settings + "')");
            }
        });
    }

    @JavascriptInterface
    public void EditConsult(int recordId, int srcTypeId, int srcDataPkId, String title,
            String content) {
        Intent intent = new Intent(WebviewActivity.this, ConsultationDialog.class);
        intent.putExtra("recordId", recordId);
        intent.putExtra("srcTypeId", srcTypeId);
        intent.putExtra("srcDataPkId", srcDataPkId);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("isEditConsult", true);
        WebviewActivity.this.startActivity(intent);
    }

    /*
     * 网络问诊 JS 调用Android 本地方法
     */
    @JavascriptInterface
    public void ShowNetDiagnose(int recordId) {
        mRecordId = recordId;
        Logger.i(TAG, "问诊id " + mRecordId);
        if (0 != mRecordId) {
            mhander.post(new Runnable() {
                @Override
                public void run() {
                    rl_bottom.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mhander.post(new Runnable() {
                @Override
                public void run() {
                    rl_bottom.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * 关闭WEBVIEW
     */
    @JavascriptInterface
    public void CloseWebView() {
        // Lets the page close this screen directly.
        finish();
    }

    /**
     * 隐藏右上角按钮
     */
    @JavascriptInterface
    public void HideRightButton() {
        mhander.post(new Runnable() {
            @Override
            public void run() {
                mTitleBar.setButtonRight(View.INVISIBLE, "", 0);
            }
        });
    }

    public void showRightButton() {
        mhander.post(new Runnable() {
            @Override
            public void run() {
                mTitleBar.setButtonRight(View.VISIBLE, "", R.drawable.tall);
            }
        });
    }

    @JavascriptInterface
    public void PlayeRrecorder(String fileName) {
        if (!Tools.isFileExist(fileName)) {
            Tools.DisplayToast(WebviewActivity.this, "文件不存在！", false);
        } else {
            if (!playState) {
                playRecorder(fileName);
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    playState = false;
                    playRecorder(fileName);
                } else {
                    playState = false;
                    playRecorder(fileName);
                }
            }

        }
    }

    /**
     * Resolves the name through Tools.getAmrPath, prepares synchronously and starts. playState
     * becomes true only after start succeeds, and the completion listener resets it; any failure
     * is only logged.
     */
    private void playRecorder(String fileName) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(Tools.getAmrPath(fileName));
            mediaPlayer.prepare();
            mediaPlayer.start();
            playState = true;
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    if (playState) {
                        Logger.i(TAG, "声音文件播放结束....");
                        playState = false;
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles links the WebView treats as downloads. The name from Tools.getFileName sets the
     * target inside path: an existing file is opened through the intent from Tools.getFileIntent,
     * otherwise DownloadTask fetches it in the background.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                String mimetype, long contentLength) {
            // 此接口链接的是一个下载连接， 判断SDcard是否有该文件
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdir(); // 创建路径

            }
            fileName = Tools.getFileName(url);
            // SD卡下文件的路径
            filePath = path + "/" + fileName;
            File file = new File(filePath);
            if (file.exists()) {
                // 如果SD有当前文件，获取文件跳转相应界面
                Intent intent = Tools.getFileIntent(file);

                // 利用第三方应用 打开本地文件=======
                startActivity(intent);
            } else {
                // 异步 下载文件===========================
                DownloadTask task = new DownloadTask(WebviewActivity.this, fileName, filePath);
                task.execute(url);
            }
        }
    }

    /**
     * Drives the loading dialog and the page-visit timing, and filters navigation.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Logcat.i(TAG, "onPageFinished");
            closeProgressDialog();
            bshowjsPD = false;
            showJSProgressDialog(true);
            Logcat.i(TAG, url + "打开完成");
            if (!Myurl.equals("")) {
                long currentTime = System.currentTimeMillis();
                if (Myurl.equals(url)) {
                    Tools.pageRecordMethod(WebviewActivity.this, visittime, currentTime, title,
                            url);
                }
                visittime = System.currentTimeMillis();
                Logcat.i(TAG, "载入页面开始的事件的时间" + visittime);
                Myurl = url;

                Logcat.i(TAG, "SetPageTitle url = " + url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logcat.i(TAG, "onPageStarted");
            // No dialog opens while the last PageSetting call failed or while one is already
            // showing.
            if (bshowjsPD == false && !dialog.isShowing()) {
                showProgressDialog(true, "正在加载....");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logcat.i(TAG, "shouldOverrideUrlLoading");
            ShowNetDiagnose(0);
            if (url.startsWith("uppay://uppayservice/?style")) {
                int ret = UPPayAssistEx.startPayFromBrowser(WebviewActivity.this, url, ActionName_UPPAY);
                if (ret == -1) {
                    Logcat.i(TAG, "UPPayAssistEx not found");
                    UPPayAssistEx.installUPPayPlugin(WebviewActivity.this);
                }
            } else if (Tools.isOwnSite(url)) {
                loadUrl(view, url);
            } else {
                // 其他网站、电话、邮件等地址交给系统, 不在带JS桥的WebView内加载
                Tools.openInSystem(WebviewActivity.this, url);
            }
            return true;
        }
    }

    /**
     * A payment result loads its ResultURL only when Tools.isOwnSite accepts it, and a
     * doctor-reply broadcast appends the new record; the two actions are checked independently.
     */
    public class UPPayBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActionName_UPPAY)) {

                // 只加载本应用站点的结果页: 广播也可能来自其他应用
                String str = intent.getStringExtra("ResultURL");
                if (Tools.isOwnSite(str)) {
                    loadUrl(mWebView, str);
                }
            }
            // 收到医生回复  刷新页面=================================
            if (intent.getAction().equals(DOCTOR_RECORDACTION)) {
                Logger.i(TAG, "收到医生回复的消息");
                appendRecord();
            }
        }
    }

    /**
     * 录音对话框
     */
    void showVoiceDialog() {
        // Builds a new full-screen dialog with no title for each recording; dialog_img is the
        // image that ImgThread updates with the volume. The dialog is shown only if the activity
        // is not finishing, and the stop paths dismiss it only when it is showing.
        recorderDialog = new Dialog(this, R.style.DialogStyle);
        recorderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recorderDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        recorderDialog.setContentView(R.layout.my_dialog);
        dialog_img = recorderDialog.findViewById(R.id.dialog_img);

        if (!isFinishing()) {
            recorderDialog.show();
        }
    }

    /**
     * 图片上传及网络问诊接口返回数据回调
     */
    public class CaseUploadPlatFormCallBack implements IPlatFormCallBack {
        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
        }

        @Override
        public void OnMessage() {
        }

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {

            if (funcCode == NethospitalConsts.FUNCODE_PHOTO_UPLOAD_CODE) {
                int backCode = NethospitalUtil.getConsultation(recvData);
                if (backCode == 0) {
                    mhander.postDelayed(new Runnable() {
                        public void run() {
                            Message message = mhander.obtainMessage();
                            message.what = REQUEST_FINISH_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                } else {
                    mhander.postDelayed(new Runnable() {
                        public void run() {
                            Message message = mhander.obtainMessage();
                            message.what = REQUEST_FAIL_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                }

            } else if (NethospitalConsts.FUNCODE_INQUIRY == funcCode) {
                // A successful consultation reply also leads mhander to call appendRecord(), so
                // the page shows the message just sent.
                int backCode = NethospitalUtil.getConsultation(recvData);
                if (backCode == 0) {
                    Logger.i(TAG, "网络问诊发送成功:" + backCode);
                    mhander.postDelayed(new Runnable() {
                        public void run() {
                            Message message = mhander.obtainMessage();
                            message.what = INQUIRY_SUCCESS;
                            message.sendToTarget();
                        }
                    }, 1000);
                } else {

                    Logger.i(TAG, "网络问诊发送失败:" + backCode);
                    mhander.postDelayed(new Runnable() {
                        public void run() {
                            Message message = mhander.obtainMessage();
                            message.what = INQUIRY_FAIL;
                            message.sendToTarget();
                        }
                    }, 1000);
                }
            }
        }
    }
}
