package stubs;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.lang.reflect.Field;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.calvidor.mhub.nethospital.LoadActivity;
import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital.lib.tcp.TcpManager;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;

import stubs.more.MoreHandlers;
import stubs.health.HealthSite;
import stubs.platform.PlatformHandlers;
import stubs.push.PushServer;
import stubs.site.HospitalSite;
import stubs.site.MemberHandlers;
import stubs.site.Members;
import stubs.site.InquiryHandlers;
import stubs.upgrade.UpgradeCatalogue;
import stubs.upgrade.UpgradeCheckServer;
import stubs.upgrade.UpgradeDownloadServer;
import stubs.web.PlatformWebService;

/**
 * Test helper: starts the web stand-in with the platform handlers on loopback, points the app's
 * NethospitalConsts.WEB_ADDRESS at it, and waits on the main looper for what the app does next.
 * Also starts the upgrade check and download servers, whose addresses the 20007 handler hands out.
 */
public class StandIns {
    private static final long WAIT_MS = 15000;
    /** The phone number of launchMember's auto-login user. */
    public static final String MEMBER_PHONE = "13812345678";

    public final PlatformWebService web;
    public final PlatformHandlers platform;
    public final InquiryHandlers site;
    public final String checkServerUrl;
    public final String downloadServerUrl;
    public final Members members;
    public final MoreHandlers more;
    public final MemberHandlers memberHandlers;
    public final UpgradeCatalogue upgrade;
    private final UpgradeCheckServer checkServer;
    private final UpgradeDownloadServer downloadServer;
    public final HealthSite health;
    public final PushServer push;
    private final String savedAddress = NethospitalConsts.WEB_ADDRESS;

    private StandIns(File filesRoot) throws IOException {
        resetUpgrade();
        web = new PlatformWebService(filesRoot);
        web.start(0);
        upgrade = new UpgradeCatalogue(new File("stubs/data/upgrade/catalogue.json"));
        checkServer = new UpgradeCheckServer(upgrade);
        checkServer.start(0);
        downloadServer = new UpgradeDownloadServer(upgrade);
        downloadServer.start(0);
        checkServerUrl = checkServer.getAddress();
        downloadServerUrl = downloadServer.getAddress();
        platform = new PlatformHandlers(web, new File("stubs/data/hospitals.json"), checkServerUrl,
                downloadServerUrl).install();
        try {
            members = new Members(new File("stubs/data/members.json"));
            push = new PushServer(members, new File("stubs/data/messages.json"), 30);
            web.folder("/Downloads/Icons/", new File("stubs/data/icons")); // the sites' message type icons
            push.start();
            new HospitalSite(web, members, push).install(new File("stubs/data/hospitals.json"),
                    new File("stubs/data/config"));
            more = new MoreHandlers(web, members, new File("stubs/data/subscriptions.json")).install();
            memberHandlers = new MemberHandlers(web, members, new File("stubs/data/hospitals.json")).install();
            health = new HealthSite(web, members).install();
        } catch (Exception e) {
            throw new IOException(e);
        }
        site = new InquiryHandlers(web, new File("stubs/data/site"), filesRoot).install();
        NethospitalConsts.WEB_ADDRESS = web.getAddress();
    }

    public static StandIns start() throws IOException {
        return new StandIns(Files.createTempDirectory("web-files").toFile());
    }

    public void stop() {
        awaitUpgradeWork();
        checkServer.stop();
        downloadServer.stop();
        web.stop();
        push.stop();
        TcpManager.getInstance().stop();
        NethospitalConsts.WEB_ADDRESS = savedAddress;
        resetUpgrade();
    }

    /**
     * Waits until no thread runs the app's upgrade code (the check NetHospitalMainActivity starts at onCreate, a
     * download): cut off by stopping its server it would retry forever and post into a later test's main looper.
     */
    private static void awaitUpgradeWork() {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end && upgradeWorkRunning()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean upgradeWorkRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(UpdateManager.class.getPackage().getName() + ".")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The upgrade state lives in statics (UpdateManager holds the Application): each test is a new process. */
    private static void resetUpgrade() {
        ReflectionHelpers.setStaticField(UpdateManager.class, "mSingleton", null);
        NetHospitalMainActivity.NewVersion = "";
        SubUpgradeUtils.dl = null;
        SubUpgradeUtils.mProgressBar = null;
        SubUpgradeUtils.mCurrentProgress = null;
    }

    /**
     * Waits for the main screen's hidden member login page, then makes the call the page makes:
     * GetLoginJsNotify with the JSON the stand-in's login page holds.
     */
    public static void siteLogin(NetHospitalMainActivity main) throws Exception {
        Field field = NetHospitalMainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String url = shadowOf((WebView) field.get(main)).getLastLoadedUrl();
        main.GetLoginJsNotify(loginResultOf(url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the platform answer funcCode with success (empty content) only once the returned latch is counted down. */
    public CountDownLatch holdSuccess(int funcCode) {
        final CountDownLatch release = new CountDownLatch(1);
        web.handle(funcCode, request -> {
            release.await(10, TimeUnit.SECONDS);
            return PlatformWebService.reply(PlatformWebService.result(0, ""));
        });
        return release;
    }

    /** The JSON that the site's login page at url hands to the app's JS bridge. */
    public static String loginResultOf(String url) throws IOException {
        String page = page(url);
        String start = "type=\"application/json\">";
        int from = page.indexOf(start) + start.length();
        return page.substring(from, page.indexOf("</script>", from));
    }

    /** The text of the page at url (GET, UTF-8). */
    public static String page(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return new String(PlatformWebService.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Stores the phone's auto-login user as a finished member login leaves it (member userId of the member store,
     * with the given password; userId 0: a phone bound to no hospital), launches LoadActivity and returns the intent
     * it starts (the main screen's).
     */
    public Intent launchMember(int userId, String password) {
        Members.Member m = userId == 0 ? null : members.byUserId(userId);
        new UserInfoManager(RuntimeEnvironment.getApplication()).saveUserInfo(new UserInfo(MEMBER_PHONE, 1,
                m == null ? 0 : 1, 0, userId, m == null ? "" : m.account, password, m == null ? "" : m.name, 1, null,
                "", MEMBER_PHONE, "", "", "", "", m == null ? -1 : m.hospitalId));
        return nextStartedActivity(Robolectric.buildActivity(LoadActivity.class).setup().get());
    }

    /** A loopback port where nothing listens. */
    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Runs the main looper until the condition holds or the wait ends. */
    public static void idleUntil(Callable<Boolean> condition) {
        idleUntil(condition, WAIT_MS);
    }

    /** Runs the main looper until the condition holds or waitMs have passed. */
    public static void idleUntil(Callable<Boolean> condition, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                return;
            }
        }
    }

    /** Runs the main looper until the activity starts another one; returns its intent, or null. */
    public static Intent nextStartedActivity(Activity activity) {
        return nextStartedActivity(activity, WAIT_MS);
    }

    /** Runs the main looper until the activity starts another one or waitMs have passed. */
    public static Intent nextStartedActivity(final Activity activity, long waitMs) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        }, waitMs);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until a dialog other than the given one shows; returns it, or null. */
    public static Dialog nextDialog(final Dialog previous) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != null && latest != previous && latest.isShowing();
            }
        });
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != previous ? latest : null;
    }
}
