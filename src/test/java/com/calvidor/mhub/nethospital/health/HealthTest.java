/*
 * Robolectric tests for the health tab: its config-driven function list, album photo upload and
 * camera capture, consultation send and edit, the "+" menu's QR scan, and the partner app offer
 * with its install receiver. setUp starts StandIns and mounts external storage. tearDown stops
 * StandIns and clears the UpdateManager singleton, because one test installs a recording manager
 * through that static field. login takes the member through the main screen and the site login,
 * healthList waits for the three config items, runUntil advances the main looper's clock for
 * network-bound work, and toast reads either a custom or a plain toast.
 */
package com.calvidor.mhub.nethospital.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.bean.ImageBean;
import com.calvidor.mhub.nethospital.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.util.CaptureActivity;
import com.calvidor.mhub.nethospital.view.WebviewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import stubs.StandIns;

/** The health tab: function list, album upload (101), consultation (303), "+" menu with QR scan, partner app. */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    private StandIns standIns;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        standIns.stop();
        // The singleton is static and outlives each test, so it is reset after every test whether
        // or not the test replaced it.
        setUpdateManager(null);
    }

    /** A bound member (hospital 1001, user 5001) starts the app; returns the main screen's intent. */
    private Intent toMain() {
        return standIns.launchMember(5001, "zs123456");
    }

    /** The member reaches the main screen, which gets the config zips, and logs in to the site. */
    private void login() throws Exception {
        // The main screen must be set up first, since it fetches the config zips the tab lists
        // rely on; the site login is then done against that screen.
        StandIns.siteLogin(Robolectric.buildActivity(NetHospitalMainActivity.class, toMain()).setup().get());
    }

    private HealthyActivity healthList() {
        final HealthyActivity healthy = Robolectric.buildActivity(HealthyActivity.class).setup().get();
        // Three is the config zip's item count; rows 0 to 2 are tapped by position in the tests.
        StandIns.idleUntil(() -> list(healthy).getAdapter().getCount() == 3);
        return healthy;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list_healthy);
    }

    /** Runs the main looper, its clock included, until the condition holds (or 30 s pass). */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 s of wall time. Each round advances the looper clock by 250 ms so
        // delayed messages fire, and sleeps 20 ms so upload threads can progress; the loop just
        // ends if the condition never holds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    private static String toast() {
        // A toast without a custom view is read as plain text. Otherwise the success text view
        // (myToast) is preferred and the error view (myToast_error) used as the fallback.
        View view = ShadowToast.getLatestToast().getView();
        if (view == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        TextView text = (TextView) view.findViewById(R.id.myToast);
        return (text != null ? text : (TextView) view.findViewById(R.id.myToast_error)).getText().toString();
    }

    @Test
    public void listShowsConfigZipItemsAndAnItemOpensItsSitePage() throws Exception {
        Intent main = toMain();
        final HealthyActivity healthy = Robolectric.buildActivity(HealthyActivity.class).setup().get();
        assertEquals(0, list(healthy).getAdapter().getCount());
        Robolectric.buildActivity(NetHospitalMainActivity.class, main).setup();
        StandIns.idleUntil(() -> list(healthy).getAdapter().getCount() == 3); // refreshed on the zip's broadcast
        assertEquals("健康档案", ((TextView) list(healthy).getChildAt(0).findViewById(R.id.healthy_item_title))
                .getText().toString());
        // getChildAt works because setup has laid out the list; row 0 is the health record item.
        list(healthy).performItemClick(list(healthy).getChildAt(0), 0, 0);
        Intent web = shadowOf(healthy).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        // The page URL is the web stub's address plus the item's path, so the hospital's mobile
        // site points at that stub.
        assertEquals(standIns.web.getAddress() + "/Health/Record.aspx", url);
        assertTrue(StandIns.page(url).contains("<h1>健康档案</h1>"));

        // Clearing the user info makes the app treat the member as logged out, so row 1 gives the
        // login toast instead of a page.
        ToolHelp.getInstance().setUserInfo(null);
        list(healthy).performItemClick(list(healthy).getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您还没有登陆；请登录获得更多的服务！", toast());
    }

    /** The device's media store: one row per image file of the given folders. */
    public static class Media extends ContentProvider {
        /**
         * Files the query reports, one DATA row each, in the order they were added.
         */
        final List<String> paths = new ArrayList<String>();
        public Media() {
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort are ignored: every query returns all recorded paths.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : paths) {
                c.addRow(new Object[] {path});
            }
            return c;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) { // scan_file of a camera output
            Bundle out = new Bundle();
            // Every call returns the same fixed image URI, whatever the method or argument.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Media media() {
        // Registering under MediaStore.AUTHORITY makes the album's media queries reach this
        // provider.
        return Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY).get();
    }

    private ShowImageActivity openFolder(CaseGroupActivity album, String name) {
        GridView grid = (GridView) album.findViewById(R.id.main_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The folder is matched by name; the click starts ShowImageActivity, which is then
            // built from the recorded intent.
            if (name.equals(((ImageBean) grid.getAdapter().getItem(i)).getFolderName())) {
                grid.performItemClick(null, i, i);
            }
        }
        return Robolectric.buildActivity(ShowImageActivity.class, shadowOf(album).getNextStartedActivity())
                .setup().get();
    }

    private static void select(ShowImageActivity images, int count) {
        GridView grid = (GridView) images.findViewById(R.id.child_grid);
        for (int i = 0; i < count; i++) {
            // Each image view is fetched afresh from the adapter and tapped, which toggles that
            // image's selection. The finish button then submits whatever is selected.
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.child_image).performClick();
        }
        images.findViewById(R.id.btn_select_finish).performClick();
    }

    @Test
    public void albumPhotosUploadOneByOneWith101AndMoreThanTenAreRefused() throws Exception {
        login();
        Media media = media();
        File root = new File(app.getCacheDir(), "DCIM");
        // Thirteen 64x48 PNGs: files 0 and 1 go to "ward" and files 2 to 12 (eleven) to "many", so
        // the album shows two folders.
        for (int i = 0; i < 13; i++) {
            File file = new File(root, (i < 2 ? "ward/" : "many/") + i + ".png");
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
            media.paths.add(file.getPath());
        }
        Intent intent = new Intent().putExtra("isInQuiry", false);
        final CaseGroupActivity album = Robolectric.buildActivity(CaseGroupActivity.class, intent).setup().get();
        StandIns.idleUntil(() -> ((GridView) album.findViewById(R.id.main_grid)).getAdapter() != null);
        assertEquals(2, ((GridView) album.findViewById(R.id.main_grid)).getAdapter().getCount());

        ShowImageActivity many = openFolder(album, "many");
        // Eleven selected is one over the per-upload limit of ten, so nothing is sent and the
        // limit toast shows.
        select(many, 11);
        assertEquals("每次最多10张图片上传！", toast());
        // Tapping the same eleven again deselects them all, so the finish button reports that
        // nothing is selected.
        select(many, 11); // taps each again: none selected
        assertEquals("请您选择图片上传！", toast());

        ShowImageActivity ward = openFolder(album, "ward");
        select(ward, 2);
        // The upload runs on the network, so the looper clock is advanced until the success toast
        // appears. Both photos then reach the site, and the folder grid empties.
        runUntil(() -> ShadowToast.getLatestToast() != null && "图片上传 成功".equals(toast()));
        assertEquals("图片上传 成功", toast());
        assertEquals(2, standIns.site.photosOf(5001).size());
        assertEquals(0, ((GridView) ward.findViewById(R.id.child_grid)).getAdapter().getCount());

        // The hospital's site does not answer: the failed send closes the wait and shows the failure toast.
        ToolHelp.getInstance().getHospitalInfo().setMobileSiteUrl("http://127.0.0.1:" + StandIns.freePort());
        select(many, 1);
        runUntil(() -> "图片上传 失败;请重试！".equals(toast()));
        assertEquals("图片上传 失败;请重试！", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inAnInquiryTheAlbumTakesAPhotoAndReturnsItsPath() {
        media();
        Intent intent = new Intent().putExtra("isInQuiry", true).putExtra("mRecordId", 77);
        CaseGroupActivity album = Robolectric.buildActivity(CaseGroupActivity.class, intent).setup().get();
        View camera = album.findViewById(R.id.btn_CameraPic);
        // The camera button is visible only in inquiry mode (isInQuiry true).
        assertEquals(View.VISIBLE, camera.getVisibility());
        camera.performClick();
        Intent capture = shadowOf(album).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The capture result carries no data, so the path returned must come from the output file
        // chosen before the camera started. It sits under hosption_image and is named as four
        // digits followed by five underscore-separated digit pairs.
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);
        String path = shadowOf(album).getResultIntent().getStringExtra("File_iamge_Path");
        assertTrue(path, path.matches(".*/hosption_image/\\d{4}(_\\d\\d){5}\\.png"));
        assertTrue(album.isFinishing());

        // The system kills the process while the camera app is in front; the album comes back from its saved state.
        ActivityController<CaseGroupActivity> before = Robolectric.buildActivity(CaseGroupActivity.class, intent).setup();
        before.get().findViewById(R.id.btn_CameraPic).performClick();
        Bundle state = new Bundle();
        // Saving state after the camera click, then nulling the static filename, makes the rebuilt
        // album depend on its saved instance state alone to recover the output path.
        before.pause().stop().saveInstanceState(state);
        ReflectionHelpers.setStaticField(CaseGroupActivity.class, "filename", null); // the new process
        CaseGroupActivity after = Robolectric.buildActivity(CaseGroupActivity.class, intent).setup(state).get();
        shadowOf(after).callOnActivityResult(3 /* the camera's request */, Activity.RESULT_OK, null);
        path = shadowOf(after).getResultIntent().getStringExtra("File_iamge_Path");
        assertTrue(path, path.matches(".*/hosption_image/\\d{4}(_\\d\\d){5}\\.png"));
    }

    @Test
    public void consultationReachesTheSiteAndAnEmptyOneIsRefused() throws Exception {
        login();
        HealthyActivity healthy = healthList();
        healthy.findViewById(R.id.btn_healthy_add).performClick();
        MainTopRightDialog menu = Robolectric.buildActivity(MainTopRightDialog.class,
                shadowOf(healthy).getNextStartedActivity()).setup().get();
        menu.findViewById(R.id.main_dialog_layout).performClick();
        final ConsultationDialog dialog = Robolectric.buildActivity(ConsultationDialog.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        dialog.findViewById(R.id.send_questmessage).performClick();
        // An empty text is refused with a toast, and nothing is sent.
        assertEquals("内容不能为空！", toast());

        ((EditText) dialog.findViewById(R.id.et_consultation_context)).setText("最近血压偏高，需要复查吗？");
        dialog.findViewById(R.id.send_questmessage).performClick();
        // Sending finishes the dialog once the site has answered; the extra idle lets the success
        // toast be posted.
        StandIns.idleUntil(() -> dialog.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("发送成功", toast());
        JSONObject sent = standIns.health.consultations().get(0);
        assertEquals(5001, sent.getInt("PatientID"));
        assertEquals("张三", sent.getString("PatientName"));
        assertEquals("最近血压偏高，需要复查吗？", sent.getString("Content"));
        // The first consultation sent has record id 1, which the edit below targets.
        assertEquals(1, sent.getInt("RecordId"));
        assertTrue(sent.getString("SendTime").length() > 0);

        // The record page edits it (the extras of WebviewActivity.EditConsult); the open page's handler
        // (WebviewActivity.stHandler, here one that records) gets 6, its reload.
        final List<Integer> pageMessages = new ArrayList<Integer>();
        // A handler that records message codes on the main looper takes the open page's place. It
        // is set back to null right after the wait so it does not outlive this test.
        WebviewActivity.stHandler = new Handler(Looper.getMainLooper(), m -> pageMessages.add(m.what));
        Intent editIntent = new Intent().putExtra("isEditConsult", true).putExtra("recordId", 1)
                .putExtra("title", "").putExtra("content", "最近血压偏高，需要复查吗？");
        final ConsultationDialog edit = Robolectric.buildActivity(ConsultationDialog.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.et_consultation_context)).append("已服药一周。");
        edit.findViewById(R.id.send_questmessage).performClick();
        StandIns.idleUntil(() -> edit.isFinishing() && !pageMessages.isEmpty());
        WebviewActivity.stHandler = null;
        // An edit replaces the record's content instead of adding a second consultation, so the
        // count stays 1 and the appended text follows the original.
        assertEquals(1, standIns.health.consultations().size());
        assertEquals("最近血压偏高，需要复查吗？已服药一周。", standIns.health.consultations().get(0).getString("Content"));
        assertEquals("[6]", pageMessages.toString());
    }

    @Test
    public void scannedDoctorQrCodeOpensTheExpertPageAndOtherCodesShowTheirToast() throws Exception {
        login();
        HealthyActivity healthy = healthList();
        healthy.findViewById(R.id.btn_healthy_add).performClick();
        Intent menuIntent = shadowOf(healthy).getNextStartedActivity();
        MainTopRightDialog menu = Robolectric.buildActivity(MainTopRightDialog.class, menuIntent).setup().get();
        menu.findViewById(R.id.llayout_besom).performClick();
        Intent scan = shadowOf(menu).getNextStartedActivity();
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();

        // The camera is a device: the preview frame is a QR code that the test encodes.
        String code = "http://doctors.example/Medical/Home/ExpertInformation?DoctorId=12&DepartmentId=3";
        // The QR code is 240x240 (h by h) inside a 320x240 preview. The frame buffer is w*h*3/2 =
        // 115200 bytes, luminance first; the chroma part is left at zero.
        int w = 320;
        int h = 240;
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, h, h);
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only the left 240 columns carry the code: dark modules become 0 and all else
                // 255. For example, pixel (250, 10) has x >= h and is white.
                frame[y * w + x] = (byte) (x < h && qr.get(x, y) ? 0 : 255);
            }
        }
        // surfaceCreated is called by hand to open the camera, and reflection then reaches its
        // private camera field. The preview size must be 320x240 so the decoder reads the frame
        // with those dimensions.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frame);
        StandIns.idleUntil(() -> capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(code, shadowOf(capture).getResultIntent().getStringExtra("result"));

        // The scan result goes back through the menu, which finishes with a result, and then to
        // the tab, which opens the expert page.
        shadowOf(menu).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertTrue(menu.isFinishing());
        shadowOf(healthy).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        Intent web = shadowOf(healthy).getNextStartedActivity();
        // The scanned host is dropped and its path and query are kept on the site address, with
        // QrCodeBackUrl and appHospitalId=1001 appended.
        assertEquals(standIns.web.getAddress() + "/Medical/Home/ExpertInformation?DoctorId=12&DepartmentId=3"
                + "&QrCodeBackUrl=&appHospitalId=1001", web.getStringExtra("url"));

        // The message item page opens the menu with no extras: a scanned expert code still opens the expert page.
        MainTopRightDialog bare = Robolectric.buildActivity(MainTopRightDialog.class,
                new Intent(app, MainTopRightDialog.class)).setup().get();
        bare.findViewById(R.id.llayout_besom).performClick();
        shadowOf(bare).receiveResult(shadowOf(bare).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result", code));
        // Without extras the menu itself produces the same expert URL as its result.
        assertEquals(web.getStringExtra("url"), shadowOf(bare).getResultIntent().getStringExtra("url"));

        MainTopRightDialog again = Robolectric.buildActivity(MainTopRightDialog.class, menuIntent).setup().get();
        again.findViewById(R.id.llayout_besom).performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result", "WIFI:S:ward;;"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您扫描的不是医院专家的二维码!", toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    /** Records the upgrade flow's calls instead of contacting upgrade servers (the upgrade issue builds those). */
    static class RecordingUpdateManager extends UpdateManager {
        final List<String> calls = new ArrayList<String>();
        RecordingUpdateManager(Context context) {
            super(context);
        }
        /**
         * Records the arguments as a single string, so the whole call sequence can be compared at
         * once.
         */
        @Override public void Init(int busCode, String name, String version, int subbiz) {
            calls.add("Init " + busCode + " " + name + " " + version + " " + subbiz);
        }
        @Override public void onLoading(Handler handler) {
            calls.add("onLoading");
        }
    }

    private static void setUpdateManager(UpdateManager manager) throws Exception {
        // mSingleton is the static field the app reads for its update manager; writing it with
        // reflection swaps in the recording one, and null clears it.
        Field field = UpdateManager.class.getDeclaredField("mSingleton");
        field.setAccessible(true);
        field.set(null, manager);
    }

    @Test
    public void measuringOffersThePartnerAppAndOnceInstalledHandsItTheSavedLogin() throws Exception {
        login();
        // The saved login for hospital 1001 is what the partner app is later started with.
        new UserLoadRecordManager(app).saveUserLoadRecord(new UserLoadInfo("zhangsan", "zs123456", 1, 1001, new Date()));
        final RecordingUpdateManager upgrade = new RecordingUpdateManager(app);
        setUpdateManager(upgrade);
        HealthyActivity healthy = healthList();
        // Row 2 is the measuring item; with no partner package installed it shows the install
        // offer.
        list(healthy).performItemClick(list(healthy).getChildAt(2), 2, 2);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(app.getString(R.string.prompt_installmhub),
                ((TextView) offer.findViewById(R.id.message)).getText().toString());
        // What is left on the clipboard for the partner app holds no password.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.contains("zhangsan") && !clip.contains("zs123456"));
        offer.findViewById(R.id.btn_positiveButton).performClick();
        StandIns.idleUntil(() -> upgrade.calls.size() == 2);
        assertEquals("[Init 10 远程健康监护平台 1.0.0.1 103, onLoading]", upgrade.calls.toString());

        // The partner app gets installed: the receiver leaves it the project code.
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.calvidor.mhub2";
        // applicationInfo is filled in so the package manager reports the package as a full
        // installed app.
        partner.applicationInfo = new ApplicationInfo();
        partner.applicationInfo.packageName = partner.packageName;
        shadowOf(app.getPackageManager()).installPackage(partner);
        // (Robolectric drops the manifest filter's data scheme, so the test delivers the system's broadcast.)
        new AppInstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.calvidor.mhub2")));
        // The receiver stores the project code under "MhubSetting", where the partner app can read
        // it.
        assertEquals("FPH1001", app.getSharedPreferences("MhubSetting", 0).getString("ProjectCode", null));

        // With the partner installed, the same row starts its LoadingActivity directly. The extras
        // carry the saved login, startActivityName "measure" and DoctorUrlID 1001.
        list(healthy).performItemClick(list(healthy).getChildAt(2), 2, 2);
        Intent start = shadowOf(healthy).getNextStartedActivity();
        assertNotNull(start);
        assertEquals("com.calvidor.mhub2/com.calvidor.mhub2.LoadingActivity", start.getComponent().flattenToString());
        assertEquals("zhangsan", start.getStringExtra("username"));
        assertEquals("zs123456", start.getStringExtra("password"));
        assertEquals("measure", start.getStringExtra("startActivityName"));
        assertEquals(1001, start.getIntExtra("DoctorUrlID", 0));
    }
}
