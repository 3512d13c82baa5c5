package com.calvidor.mhub.nethospital.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital.health.ConsultationDialog;
import com.calvidor.mhub.nethospital.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.sun.net.httpserver.HttpServer;
import com.unionpay.UPPayAssistEx;

import stubs.StandIns;
import stubs.site.InquiryHandlers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WebviewActivityTest.DeviceMic.class, WebviewActivityTest.DeviceWebView.class})
public class WebviewActivityTest {
    private static final String PHONE = "13812345678";
    private static final int HOSPITAL = 1001;
    private static final int PATIENT = 501;
    private static final int RECORD = 77;

    /** The microphone is a device: when recording starts it writes a short AMR file where it was told to. */
    @Implements(MediaRecorder.class)
    public static class DeviceMic extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                Files.write(new File(getOutputPath()).toPath(), "#!AMR\n\u0004\u0010".getBytes("ISO-8859-1"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A device's WebView refuses calls from other threads (targetSdk 18 and later). */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName()
                        + "'. All WebView methods must be called on the same thread.");
            }
            super.loadUrl(url);
        }
    }

    /** The device's media store: Intent has it scan the camera's output file and hands the camera a content Uri. */
    public static class DeviceMediaStore extends ContentProvider {
        static File scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private StandIns standIns;
    private Context ctx;
    private String page;
    private WebviewActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UPPayAssistEx.reset();
        ctx = RuntimeEnvironment.getApplication();
        page = standIns.web.getAddress() + "/Inquiry/Record.aspx?RecordId=" + RECORD;
        // As after the member login: the hospital and the bound member in the database and in ToolHelp.
        HospitalInfoManager hospitals = new HospitalInfoManager(ctx);
        hospitals.saveHospitalInfo(new HospitalInfo(HOSPITAL, "第一人民医院", "First People's Hospital",
                standIns.web.getAddress(), "", "", "", "", "FPH1001", "", 1, 11, 1));
        UserInfoManager users = new UserInfoManager(ctx);
        users.saveUserInfo(new UserInfo(PHONE, 1, 1, 7001, PATIENT, "m501", "pw501", "张三", 1, null, "", PHONE, "",
                "", "", "", HOSPITAL));
        ToolHelp.getInstance().setPhoneNum(PHONE);
        ToolHelp.getInstance().setHospitalInfo(hospitals.getHospitalInfo(HOSPITAL).get(0));
        ToolHelp.getInstance().setUserInfo(users.getUserInfo(PHONE, 1).get(0));
    }

    @After
    public void tearDown() {
        ToolHelp.getInstance().setHospitalInfo(null);
        ToolHelp.getInstance().setUserInfo(null);
        standIns.stop();
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(WebviewActivity.class, intent.putExtra("url", page)).setup().get();
        web = (WebView) activity.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page calls the bridge on its own thread (JavaBridge), as WebView does; what it throws goes to the page. */
    private static void fromPage(Runnable call) throws Exception {
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(call, "JavaBridge");
        bridge.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        bridge.start();
        bridge.join();
        assertEquals(null, thrown[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run (the screen posts with delays) until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast != null && toast.getView() instanceof TextView
                ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    @Test
    public void pageSetsTitleAndBackUrlAndOpenedMessageIsMarkedRead() throws Exception {
        MsgSummaryManager msgs = new MsgSummaryManager(ctx);
        msgs.saveMsgSummary(new MsgSummary(9001, PATIENT, "张三", "医生回复了您的问诊", 1, new Date(), page, 0, HOSPITAL,
                "m9001", "", "网络问诊", "", 0));
        open(new Intent(ctx, WebviewActivity.class).putExtra("HospitalID", HOSPITAL).putExtra("AchiveId", 9001L));
        assertEquals(0, msgs.countMsgSummaryNotRead(HOSPITAL, PATIENT));
        assertEquals("javascript:PageSetting('{\"LoadProgressDisable\":true}')", loaded());

        String list = standIns.web.getAddress() + "/Inquiry/List.aspx";
        fromPage(() -> activity.PageCall("网络问诊", page, list));
        fromPage(() -> activity.ShowNetDiagnose(RECORD));
        assertEquals("网络问诊", ((TextView) activity.findViewById(R.id.tv_titlebar_center)).getText().toString());
        View bar = activity.findViewById(R.id.rl_bottom);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The right button opens the menu with the current page; the menu answers a page to show.
        activity.findViewById(R.id.btn_titlebar_right).performClick();
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTopRightDialog.class.getName(), menu.getComponent().getClassName());
        assertEquals(page, menu.getStringExtra("Myurl"));
        shadowOf(activity).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("url", list + "?tab=2"));
        assertEquals(list + "?tab=2", loaded());

        // Back goes to the page's back URL and hides the inquiry bar (offline first: the retry panel shows);
        // without a back URL it closes the screen.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_titlebar_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearnotnet).getVisibility());
        assertEquals("找不到网页", ((TextView) activity.findViewById(R.id.tv_titlebar_center)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.refresh_netpage).performClick();
        assertEquals(list, loaded());
        assertEquals(View.GONE, activity.findViewById(R.id.linearnotnet).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        fromPage(() -> activity.PageCall("问诊列表", list, ""));
        activity.findViewById(R.id.btn_titlebar_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageBridgeSetsConsultSourceEditsConsultationReloginsAndCloses() throws Exception {
        open(new Intent(ctx, WebviewActivity.class));
        fromPage(() -> activity.SetConsultSource("{\"SrcTypeId\":2,\"SrcDataPkId\":1231239,\"DoctorId\":31}"));
        assertEquals(2, ToolHelp.getInstance().getSrcTypeId());
        assertEquals(1231239, ToolHelp.getInstance().getSrcDataPkId());
        assertEquals(31, ToolHelp.getInstance().getDoctorId());
        assertEquals(0, ToolHelp.getInstance().getDepartmentId());

        fromPage(() -> activity.EditConsult(RECORD, 2, 1231239, "头痛", "头痛三天"));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsultationDialog.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isEditConsult", false));
        assertEquals("头痛三天", edit.getStringExtra("content"));

        // The site's session ended (4): the member login page is loaded again.
        fromPage(() -> activity.LoginJsNotify("{\"ErrorCode\":4,\"ErrorMsg\":\"relogin\"}"));
        assertTrue(loaded(), loaded().startsWith(standIns.web.getAddress() + "/Member/AppLogin.aspx?Account=m501"));

        fromPage(() -> activity.CloseWebView());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inquiryTextImageAndVoiceReachTheSiteAndAppendRecord() throws Exception {
        open(new Intent(ctx, WebviewActivity.class));
        fromPage(() -> activity.ShowNetDiagnose(RECORD));
        InquiryHandlers site = standIns.site;

        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("发送内容不能为空！", toast());
        ((EditText) activity.findViewById(R.id.et_sendmessage)).setText("头痛三天 ");
        activity.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "javascript:appendRecord()".equals(loaded()));
        assertEquals("发送成功", toast());
        assertEquals("头痛三天", new String(site.messagesOf(RECORD).get(0).content, "UTF-8"));

        activity.findViewById(R.id.iv_choosepic).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaseGroupActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(RECORD, pick.getIntExtra("mRecordId", 0));
        File picture = jpeg(new File(ctx.getCacheDir(), "case1.jpg"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("File_iamge_Path", picture.getAbsolutePath()));
        waitFor(() -> site.messagesOf(RECORD).size() == 2);
        assertEquals("case1.jpg", site.messagesOf(RECORD).get(1).fileName);

        // Voice: hold the record button for more than a second, then release.
        activity.findViewById(R.id.ivPopUp).performClick();
        View record = activity.findViewById(R.id.btn_rcd);
        assertEquals(View.VISIBLE, record.getVisibility());
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        long end = System.currentTimeMillis() + 2000;
        StandIns.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> site.messagesOf(RECORD).size() == 3);
        InquiryHandlers.Message voice = site.messagesOf(RECORD).get(2);
        assertEquals(3, voice.contentType);
        assertTrue(voice.fileName, voice.fileName.endsWith("_" + PATIENT + ".amr"));
        waitFor(() -> "发送成功".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The page plays the voice message back from where it was recorded.
        String path = new File(Environment.getExternalStorageDirectory(), "hosption_voice/" + voice.fileName).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        fromPage(() -> activity.PlayeRrecorder(voice.fileName));
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer")).isPlaying());
        fromPage(() -> activity.PlayeRrecorder("19990101120000_" + PATIENT + ".amr"));
        assertEquals("文件不存在！", toast());

        // A doctor's reply pushed to the app refreshes the record list.
        fromPage(() -> activity.showJSProgressDialog(true)); // the page asks for no spinner first
        ctx.sendBroadcast(new Intent("WebViewActivity.Doctor.Record.MsgAction"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:appendRecord()", loaded());
    }

    @Test
    public void pageDownloadLandsWithNotificationThenOpens() throws Exception {
        open(new Intent(ctx, WebviewActivity.class));
        String url = standIns.web.fileUrl("site/report.txt");
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "text/plain", 0);
        File file = new File(Environment.getExternalStorageDirectory(), "download/report.txt");
        waitFor(() -> "文件已下载到SD卡download中".equals(toast()));
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("检验报告"));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        View content = notification.contentView.apply(ctx, null);
        assertEquals("已下载\n100%", ((TextView) content.findViewById(R.id.progressText)).getText().toString());
        assertEquals("report.txt", ((TextView) content.findViewById(R.id.text)).getText().toString());

        // A file downloaded already is opened in place.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "text/plain", 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void downloadWithoutALengthCompletesAndAMissingFileIsReported() throws Exception {
        open(new Intent(ctx, WebviewActivity.class));
        // A server that sends no content length (chunked).
        byte[] body = new byte[200 * 1024];
        Arrays.fill(body, (byte) 'a');
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int toasts = ShadowToast.shownToastCount();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lab.txt";
            shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "text/plain", -1);
            waitFor(() -> "文件已下载到SD卡download中".equals(toast()));
        } finally {
            server.stop(0);
        }
        assertEquals("文件已下载到SD卡download中", toast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount()); // no "no SD card" toast on the way
        assertEquals(body.length, new File(Environment.getExternalStorageDirectory(), "download/lab.txt").length());

        // The site has no such file: the user is told, and no notification or file is left.
        shadowOf(web).getDownloadListener().onDownloadStart(standIns.web.fileUrl("site/missing.txt"), "", "",
                "text/plain", 0);
        waitFor(() -> "文件下载失败".equals(toast()));
        assertEquals("文件下载失败", toast());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/missing.txt").exists());
    }

    @Test
    public void paymentLinkIsAnsweredUnpaidUnlessPaid() throws Exception {
        open(new Intent(ctx, WebviewActivity.class));
        fromPage(() -> activity.PageCall(ctx.getString(R.string.make_appointment), page, ""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        String pay = "uppay://uppayservice/?style=token&paydata=ORDER1001";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pay, UPPayAssistEx.getLastPayUrl());
        assertEquals(1, UPPayAssistEx.getInstallRequests());
        assertFalse(loaded().contains("payresult"));

        // A result address that is not the app's own site is not loaded in the page with the bridge.
        UPPayAssistEx.setPaid("http://pay.example/payresult.html?orderId=ORDER1001&respCode=00");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loaded().contains("payresult"));

        // Only a test's own call pays: the plugin then reports its result page, which the screen shows.
        String result = standIns.web.fileUrl("site/payresult.html?orderId=ORDER1001&respCode=00");
        UPPayAssistEx.setPaid(result);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(result, loaded());
    }

    @Test
    public void cameraPhotoIsUploadedToTheSite() throws Exception {
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        open(new Intent(ctx, WebviewActivity.class));
        fromPage(() -> activity.OpenCamera());
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        jpeg(DeviceMediaStore.scanned);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> "图片上传 成功".equals(toast()));
        assertEquals(1, standIns.site.photosOf(PATIENT).size());

        // The camera took no picture: the empty file is refused by the site.
        fromPage(() -> activity.OpenCamera());
        camera = shadowOf(activity).getNextStartedActivity();
        Files.write(DeviceMediaStore.scanned.toPath(), new byte[0]);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> "图片上传 失败".equals(toast()));
        assertEquals(1, standIns.site.photosOf(PATIENT).size());
    }

    @Test
    public void otherSitesPhoneAndMailGoToTheSystemAndOnlyTheSiteMayLocate() throws Exception {
        open(new Intent(ctx, WebviewActivity.class));
        WebViewClient client = shadowOf(web).getWebViewClient();
        String list = standIns.web.getAddress() + "/Inquiry/List.aspx";
        assertTrue(client.shouldOverrideUrlLoading(web, list));
        assertEquals(list, loaded());
        for (String other : new String[] {"http://news.example/health.html", "tel:02088886666", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, other));
            assertEquals(list, loaded());
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(other, view.getDataString());
        }

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] allowed = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt(standIns.web.getAddress() + "/", (o, allow, r) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("http://news.example/", (o, allow, r) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
    }

    @Test
    public void voiceHeldPastTheLimitIsSentWhenTheLimitEndsIt() throws Exception {
        open(new Intent(ctx, WebviewActivity.class));
        fromPage(() -> activity.ShowNetDiagnose(RECORD));
        activity.findViewById(R.id.ivPopUp).performClick();
        View record = activity.findViewById(R.id.btn_rcd);
        ReflectionHelpers.setStaticField(WebviewActivity.class, "MAX_TIME", 2); // 15 s on a device
        try {
            long down = SystemClock.uptimeMillis();
            record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
            waitFor(() -> standIns.site.messagesOf(RECORD).size() == 1);
            record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 0, 0, 0));
            waitFor(() -> "发送成功".equals(toast()));
        } finally {
            ReflectionHelpers.setStaticField(WebviewActivity.class, "MAX_TIME", 15);
        }
        assertEquals(1, standIns.site.messagesOf(RECORD).size());
        assertEquals(3, standIns.site.messagesOf(RECORD).get(0).contentType);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
