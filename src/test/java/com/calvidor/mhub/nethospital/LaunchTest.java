/*
 * Runs the launch path under Robolectric. GuideMainActivity runs on a first or later start, then
 * LoadActivity either stores the hospital list and server URLs and opens the phone login, or shows
 * an exit dialog when the web service cannot be reached. Each test builds the activities itself,
 * passing on the intent the previous one started. One test points the static
 * NethospitalConsts.WEB_ADDRESS elsewhere, so its value is kept per instance and put back after
 * every test.
 */
package com.calvidor.mhub.nethospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.account.PhoneNumberActivity;
import com.calvidor.mhub.nethospital.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private StandIns standIns;
    /**
     * Read when JUnit creates the instance for a test, before the test body can change the static
     * address.
     */
    private final String savedAddress = NethospitalConsts.WEB_ADDRESS;

    @After
    public void tearDown() {
        // Two of the tests never call StandIns.start(), so the field can still be null here.
        if (standIns != null) {
            standIns.stop();
        }
        // Restoring the address keeps a redirected WEB_ADDRESS from leaking into later tests in
        // the same JVM.
        NethospitalConsts.WEB_ADDRESS = savedAddress;
    }

    /**
     * Writes the flag and version string into guideData the way the guide's start button leaves
     * them (the last test checks the flag). With these set, the first test expects the guide to
     * forward at once to LoadActivity and finish.
     */
    private static void markGuideSeen() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("guideData", 0).edit().putBoolean("isFirest", false)
                .putString("Version", app.getString(R.string.version)).commit();
    }

    @Test
    public void launchWithGuideSeenAndNoUserStoresHospitalsAndOpensPhoneLogin() throws Exception {
        standIns = StandIns.start();
        markGuideSeen();
        // setup() runs the whole create-to-resume sequence, so the guide's forward to LoadActivity
        // has already happened when it returns.
        GuideMainActivity guide = Robolectric.buildActivity(GuideMainActivity.class).setup().get();
        Intent load = shadowOf(guide).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), load.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        LoadActivity loading = Robolectric.buildActivity(LoadActivity.class, load).setup().get();
        // LoadActivity's next screen depends on its network answers, so the intent is taken
        // through StandIns.nextStartedActivity rather than read straight from the shadow.
        Intent next = StandIns.nextStartedActivity(loading);
        assertNotNull(next);
        assertEquals(PhoneNumberActivity.class.getName(), next.getComponent().getClassName());

        List<HospitalInfo> hospitals = new HospitalInfoManager(loading).getHospitalInfo();
        // Two hospitals are expected from the list StandIns served, and the first one's mobile
        // site URL must equal the web server's address.
        assertEquals(2, hospitals.size());
        assertEquals(standIns.web.getAddress(), hospitals.get(0).getMobileSiteUrl());
        // Keys 100 and 101 are expected to hold the upgrade check and download server URLs
        // StandIns reports, and key 102 to read back empty.
        assertEquals(standIns.checkServerUrl, NethospitalUtil.getUrl(loading, 100));
        assertEquals(standIns.downloadServerUrl, NethospitalUtil.getUrl(loading, 101));
        assertEquals("", NethospitalUtil.getUrl(loading, 102));
    }

    @Test
    public void launchScreenStaysTwoSecondsWithTheMainThreadFree() throws Exception {
        standIns = StandIns.start();
        // The hospital list (empty) is answered only once the launch screen is up.
        CountDownLatch release = standIns.holdSuccess(20003);
        LoadActivity loading = Robolectric.buildActivity(LoadActivity.class).setup().get();
        release.countDown();
        // The loop pumps the main looper by hand every 20 ms until an activity is started or 15 s
        // pass, and records the longest single idle() call. A pass that long means main-thread
        // work ran that long without yielding.
        long start = System.currentTimeMillis();
        long longestIdle = 0;
        while (shadowOf(loading).peekNextStartedActivity() == null && System.currentTimeMillis() - start < 15000) {
            long before = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longestIdle = Math.max(longestIdle, System.currentTimeMillis() - before);
            Thread.sleep(20);
        }
        assertNotNull(shadowOf(loading).peekNextStartedActivity());
        // At least 2000 ms must pass between the release and the next screen, yet no single looper
        // pass may take 1000 ms or more.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue("main thread blocked for " + longestIdle + " ms", longestIdle < 1000);
    }

    @Test
    public void launchWithoutWebServiceShowsExitDialog() throws Exception {
        // No StandIns are started in this test, and the address points at a loopback port from
        // StandIns.freePort(), so the launch's web call has nothing answering it.
        NethospitalConsts.WEB_ADDRESS = "http://127.0.0.1:" + StandIns.freePort();
        LoadActivity loading = Robolectric.buildActivity(LoadActivity.class).setup().get();

        // A null argument lets any dialog count as the next one.
        Dialog dialog = StandIns.nextDialog(null);
        assertNotNull(dialog);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        assertEquals(loading.getString(R.string.load_page_msg_faile), message.getText().toString());
        // After the failure only the dialog appears; no next screen is started.
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void firstRunShowsGuideAddsShortcutAndStartButtonOpensLoad() {
        // No guideData preferences are written first, so this is a first run.
        GuideMainActivity guide = Robolectric.buildActivity(GuideMainActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePages);
        // The guide is expected to show six pages, and nothing is started until the button on the
        // last one is pressed.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(null, shadowOf(guide).getNextStartedActivity());

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The shortcut shows up twice: as the first broadcast sent, and as the AddShortcut entry
        // in the app's config table read back as "1".
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcasts.get(0).getAction());
        assertEquals("1", NetHospitalDBHelper.readConfig(guide, "AddShortcut"));

        // Page 5 is the last of six (indices 0 to 5). Idling lets the pager's page change run
        // before the start button is clicked.
        pager.setCurrentItem(5);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(guide.findViewById(R.id.btn_startApplication).performClick());
        Intent load = shadowOf(guide).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), load.getComponent().getClassName());
        // Leaving the guide clears isFirest, the same state markGuideSeen writes.
        assertEquals(false, guide.getSharedPreferences("guideData", 0).getBoolean("isFirest", true));
    }
}
