/*
 * Robolectric tests for the doctor tab (SeekDoctorActivity) and the located web screen
 * (LocateWebActivity) that its fourth row opens. Each test starts StandIns in setUp and stops it
 * in tearDown. session yields the main-screen intent for a member, and doctorTab builds the tab
 * before the main screen, whose config download fills the tab's list. The tests then tap rows or
 * buttons and check the started intents, dialogs, toasts, clipboard, web view loads and location
 * client state. Started intents are consumed in order, so each getNextStartedActivity call must
 * match the click that produced it.
 */
package com.calvidor.mhub.nethospital.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.view.TitleBar;
import com.calvidor.mhub.nethospital.view.WebviewActivity;
import com.calvidor.mhub.nethospital.view.WebviewActivityTest;

import stubs.StandIns;

/**
 * The DeviceWebView shadow from WebviewActivityTest replaces the plain WebView shadow here, so
 * that loaded URLs and the web and chrome clients can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebviewActivityTest.DeviceWebView.class)
public class SeekDoctorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created anew for each test in setUp and released in tearDown; every helper below goes
     * through it.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** A bound member's session up to the main screen's intent (the main screen is not built yet). */
    private Intent session(int userId, String password) {
        return standIns.launchMember(userId, password);
    }

    /** The doctor tab, opened as the main screen opens it, with the config zip's list once it arrives. */
    private SeekDoctorActivity doctorTab(Intent main) {
        // The tab is built first so it already exists when the main screen's setup starts the
        // config download. The list is then awaited, not checked at once, because the items arrive
        // later through the download's broadcast.
        SeekDoctorActivity tab = Robolectric.buildActivity(SeekDoctorActivity.class).setup().get();
        Robolectric.buildActivity(NetHospitalMainActivity.class, main).setup();
        ListView list = (ListView) tab.findViewById(R.id.list_seekdoctor);
        // Four is the number of config items that every test below taps by position (0 to 3).
        StandIns.idleUntil(() -> list.getAdapter().getCount() == 4);
        return tab;
    }

    /**
     * A null view is passed and the position doubles as the row id; the tab's click handling only
     * needs the position here.
     */
    private static void click(SeekDoctorActivity tab, int position) {
        ((ListView) tab.findViewById(R.id.list_seekdoctor)).performItemClick(null, position, position);
    }

    /** The saved login the partner app is handed, and a mounted SD card for its download. */
    private void savedLoginAndSdCard(String account, String password, int hospital) {
        // The saved record's account, password and hospital (for example 1001) come back later as
        // the partner app's username, password and DoctorUrlID extras. Mounting the SD card lets
        // the install path proceed to its download.
        new UserLoadRecordManager(app).saveUserLoadRecord(new UserLoadInfo(account, password, 1, hospital, new Date()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void listShowsConfigItemsAfterTheZipAndItemsAndMenuOpenPages() {
        Intent main = session(5001, "zs123456");
        SeekDoctorActivity tab = Robolectric.buildActivity(SeekDoctorActivity.class).setup().get();
        ListView list = (ListView) tab.findViewById(R.id.list_seekdoctor);
        // The list is empty until the main screen's config broadcast arrives, which shows that the
        // items do not come from the tab itself.
        assertEquals(0, list.getAdapter().getCount());
        // The main screen downloads the config zip; its broadcast refreshes the list.
        Robolectric.buildActivity(NetHospitalMainActivity.class, main).setup();
        StandIns.idleUntil(() -> list.getAdapter().getCount() == 4);
        // Expected titles in row order. Row 0 opens the hospital page, row 1 the appointment
        // plugin, row 2 mobile payment and row 3 the nearby page.
        String[] titles = {"医院介绍", "预约挂号", "移动支付", "我周边"};
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.seekdoctor_item_title)).getText().toString());
        }
        String site = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
        click(tab, 0);
        Intent page = shadowOf(tab).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The row's page path is appended to the hospital's mobile site URL, so the About page is
        // the site root plus /Hospital/About.aspx.
        assertEquals(site + "/Hospital/About.aspx", page.getStringExtra("url"));

        tab.findViewById(R.id.btn_seekdoctor_add).performClick();
        Intent menu = shadowOf(tab).getNextStartedActivity();
        assertEquals(MainTopRightDialog.class.getName(), menu.getComponent().getClassName());
        // The "+" menu returns a URL as its result, and the tab opens exactly that URL in a new
        // web page.
        shadowOf(tab).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("url", site + "/Doctor/1"));
        assertEquals(site + "/Doctor/1", shadowOf(tab).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void partnerAppAbsentOffersInstallAndPresentIsStartedWithTheSavedLogin() {
        SeekDoctorActivity tab = doctorTab(session(5001, "zs123456"));
        savedLoginAndSdCard("zhangsan", "zs123456", 1001);
        // No partner package is installed yet, so the tap shows the install prompt instead of
        // starting an activity.
        click(tab, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("安装预约挂号插件；获取更多服务！",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // The clipboard is checked only after the prompt is dismissed with the negative button:
        // the account must still be there, but never the password.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negativeButton).performClick();
        // What is left on the clipboard for the plugin holds no password.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.contains("zhangsan") && !clip.contains("zs123456"));

        // Once a package with the partner's name is installed, rows 1 and 2 start its
        // LoadingActivity directly. The row decides startActivityName, here "mobilepayment" for
        // row 2, and the saved hospital 1001 becomes DoctorUrlID.
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.calvidor.mhub3";
        shadowOf(app.getPackageManager()).installPackage(partner);
        click(tab, 2);
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals("com.calvidor.mhub3/com.calvidor.mhub3.LoadingActivity",
                started.getComponent().flattenToString());
        assertEquals("zhangsan", started.getStringExtra("username"));
        assertEquals("zs123456", started.getStringExtra("password"));
        assertEquals("mobilepayment", started.getStringExtra("startActivityName"));
        assertEquals(1001, started.getIntExtra("DoctorUrlID", 0));
    }

    @Test
    public void hospitalWithoutProjectCodeSaysSoWhenTheInstallIsAccepted() {
        SeekDoctorActivity tab = doctorTab(session(6001, "ww123456"));
        savedLoginAndSdCard("wangwu", "ww123456", 1002);
        // An empty project code makes the accepted install stop with a toast instead of
        // downloading.
        ToolHelp.getInstance().getHospitalInfo().setProjectCode(""); // a hospital whose site has no project
        click(tab, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positiveButton).performClick();
        // The toast shows up only after the positive button's work has run on the looper, hence
        // the wait.
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("没有配置对应站点的项目名称", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberWithoutHospitalIsAskedToLogIn() {
        // User id 0 with an empty password gives a member who has no hospital bound.
        Intent main = standIns.launchMember(0, "");
        Robolectric.buildActivity(NetHospitalMainActivity.class, main).setup();
        SeekDoctorActivity tab = Robolectric.buildActivity(SeekDoctorActivity.class).setup().get();
        // This consumes the intent the main screen started, so the final null check sees only what
        // the "+" button would have started.
        shadowOf(tab).getNextStartedActivity(); // the main screen's choice of a centre
        tab.findViewById(R.id.btn_seekdoctor_add).performClick();
        assertEquals("您还没有登陆；请登录获得更多的服务！",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.myToast_error)).getText().toString());
        // For a member without login, the "+" button only shows the error toast and starts
        // nothing.
        assertEquals(null, shadowOf(tab).getNextStartedActivity());
    }

    @Test
    public void nearMeOpensTheLocatedPageWithMapBackBridgeAndOfflinePanel() throws Exception {
        SeekDoctorActivity tab = doctorTab(session(5001, "zs123456"));
        String url = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl() + "/Hospital/Nearby/";
        click(tab, 3);
        Intent near = shadowOf(tab).getNextStartedActivity();
        assertEquals(LocateWebActivity.class.getName(), near.getComponent().getClassName());
        assertEquals(url, near.getStringExtra("url"));

        // A network fix at longitude 116.404 and latitude 39.915 becomes the query
        // Ix=116.404&Iy=39.915 on the nearby URL once the screen has a location.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(116.404);
        here.setLatitude(39.915);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ActivityController<LocateWebActivity> controller = Robolectric.buildActivity(LocateWebActivity.class, near);
        LocateWebActivity locate = controller.setup().get();
        WebView web = (WebView) locate.findViewById(R.id.webview);
        // The first load waits for the location callback, so the test idles until a URL has been
        // loaded.
        StandIns.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String located = url + "?Ix=116.404&Iy=39.915";
        assertEquals(located, shadowOf(web).getLastLoadedUrl());

        TitleBar bar = (TitleBar) locate.findViewById(R.id.webview_titlebar);
        // The right title button opens the map variant, which is the base URL plus "Map" with the
        // same coordinate query.
        bar.mButtonRight.performClick();
        assertEquals(url + "Map?Ix=116.404&Iy=39.915", shadowOf(web).getLastLoadedUrl());
        // PageCall from the page's script sets the title and hides the right button. Because this
        // can arrive off the main thread, the test waits for the visibility to change.
        locate.PageCall("周边地图", url + "Map", url);
        StandIns.idleUntil(() -> bar.mButtonRight.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, bar.mButtonRight.getVisibility());
        // Back from the map reloads the located list page and shows the right button again.
        bar.mButtonLeft.performClick();
        assertEquals(located, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, bar.mButtonRight.getVisibility());

        // The site's login page hands its result to the bridge (on the page's thread): the push server is stored,
        // the page reloads.
        web.loadUrl("about:blank");
        String login = StandIns.loginResultOf(NethospitalUtil.redirect(ToolHelp.getInstance().getUserInfo(),
                ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl(), "2.1"));
        // The bridge call is made from a separate thread, as a page's script would make it, and
        // joined first. The main looper is then idled to run whatever the callback posted before
        // the stored service info is checked.
        Thread bridge = new Thread(() -> locate.LoginJsNotify(login), "JavaBridge");
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(new ServiceInfoManager(app).getServiceInfo(1001));
        assertEquals(located, shadowOf(web).getLastLoadedUrl());

        // Links: the site's pages load (a redirect while the spinner shows leaves one spinner); other sites, phone
        // and mail go to the system and leave no spinner up. Only the site may locate.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Dialogs shown before this point are excluded, so the loop below checks only spinners
        // opened by these link clicks.
        int shown = ShadowDialog.getShownDialogs().size();
        // The first call's result is ignored. The second arrives while its spinner is still up and
        // must be loaded without leaving a second spinner.
        client.shouldOverrideUrlLoading(web, url + "Detail?Id=1");
        assertTrue(client.shouldOverrideUrlLoading(web, url + "Detail?Id=2"));
        assertEquals(url + "Detail?Id=2", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, url + "Detail?Id=2");
        // Phone, mail and foreign-site links are each consumed (true) and handed to the system as
        // ACTION_VIEW with the link as data; none is loaded in the web view.
        for (String other : new String[] {"tel:02088886666", "mailto:a@b.example", "http://map.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, other));
            Intent view = shadowOf(locate).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(other, view.getDataString());
        }
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("example"));
        for (Dialog spinner : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(spinner.isShowing());
        }
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Slot 0 records the site's geolocation answer and slot 1 a foreign site's answer; only
        // the site's own URL is granted.
        boolean[] allowed = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt(url, (o, allow, r) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("http://map.example/", (o, allow, r) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, going back shows the offline panel and hides the web view
        // instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        bar.mButtonLeft.performClick();
        assertEquals(View.VISIBLE, locate.findViewById(R.id.linearnotnet).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);
        // The blank load means the refresh button's reload of the located page can be seen.
        web.loadUrl("about:blank");
        locate.findViewById(R.id.refresh_netpage).performClick();
        assertEquals(View.GONE, locate.findViewById(R.id.linearnotnet).getVisibility());
        assertEquals(located, shadowOf(web).getLastLoadedUrl());
        // With nothing left to go back to, the left button finishes the screen.
        bar.mButtonLeft.performClick();
        assertTrue(locate.isFinishing());
        controller.pause().stop().destroy();
        // After pause, stop and destroy, the location client must be stopped so that no more fixes
        // are requested.
        assertFalse(locate.mLocationClient.isStarted()); // no more location requests after the screen closes
    }
}
