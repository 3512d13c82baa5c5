package stubs;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.lang.reflect.Field;
import java.time.Duration;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowDialog;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.lib.tcp.TcpMananger;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;

import stubs.platform.PlatformHandlers;
import stubs.push.PushServer;
import stubs.site.MessageSite;
import stubs.site.HospitalSite;
import stubs.site.Members;
import stubs.web.PlatformWebService;

/**
 * Test helper: starts the web stand-in with the platform handlers on loopback, points the app's
 * NethospitalConsts.WEB_ADDRESS at it, and waits on the main looper for what the app does next.
 */
public class StandIns {
    private static final long WAIT_MS = 15000;

    public final PlatformWebService web;
    public final PlatformHandlers platform;
    public final String checkServerUrl;
    public final String downloadServerUrl;
    public final Members members;
    public final PushServer push;
    public final MessageSite messageSite;
    private final String savedAddress = NethospitalConsts.WEB_ADDRESS;

    private StandIns(File filesRoot) throws IOException {
        web = new PlatformWebService(filesRoot);
        web.start(0);
        checkServerUrl = "http://127.0.0.1:" + freePort();
        downloadServerUrl = "http://127.0.0.1:" + freePort();
        platform = new PlatformHandlers(web, new File("stubs/data/hospitals.json"), checkServerUrl,
                downloadServerUrl).install();
        try {
            members = new Members(new File("stubs/data/members.json"));
            push = new PushServer(members, new File("stubs/data/messages.json"), 30);
            messageSite = new MessageSite(web, members, new File("stubs/data/icons"));
            new HospitalSite(web, members, push.start()).install(new File("stubs/data/hospitals.json"),
                    new File("stubs/data/config"));
        } catch (Exception e) {
            throw new IOException(e);
        }
        NethospitalConsts.WEB_ADDRESS = web.getAddress();
    }

    public static StandIns start() throws IOException {
        return new StandIns(Files.createTempDirectory("web-files").toFile());
    }

    public void stop() {
        web.stop();
        push.stop();
        TcpMananger.getInstance().stop();
        NethospitalConsts.WEB_ADDRESS = savedAddress;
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

    /** The JSON that the site's login page at url hands to the app's JS bridge. */
    public static String loginResultOf(String url) throws IOException {
        String page = new String(readAll(new URL(url).openStream()), "UTF-8");
        String start = "type=\"application/json\">";
        int from = page.indexOf(start) + start.length();
        return page.substring(from, page.indexOf("</script>", from));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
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
