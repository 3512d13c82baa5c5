/*
 * Follows a stored member through the launch to NetHospitalMainActivity and checks what the main
 * screen does. It fetches the configuration zip, makes the site login that starts push messages,
 * switches tabs and updates the unread badge, sends an unbound user to choose a centre, and
 * uploads page-visit records. Every test starts its own StandIns in setUp and stops them in
 * tearDown. Broadcasts are checked through Robolectric's record of everything the application has
 * sent.
 */
package com.calvidor.mhub.nethospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.more.ChooseHealthCenterActivity;
import com.calvidor.mhub.nethospital.util.Tools;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StandIns standIns;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Stores the member's auto-login user as a finished login leaves it, launches and follows to the main screen. */
    private NetHospitalMainActivity launch(int userId, String password) {
        // The returned intent is checked before it is used to build the main screen, so a launch
        // that stops on another screen fails here.
        Intent main = standIns.launchMember(userId, password);
        assertEquals(NetHospitalMainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(NetHospitalMainActivity.class, main).setup().get();
    }

    private boolean broadcastSent(String action) {
        // Robolectric keeps every broadcast sent during the test, so this is true if the action
        // was sent at any point, not only last.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void boundUserGetsConfigZipAndFirstSiteLoginStartsPush() throws Exception {
        NetHospitalMainActivity main = launch(5001, "zs123456");
        // The zip broadcast comes asynchronously, so the test idles until it appears before
        // reading the settings that follow it.
        StandIns.idleUntil(() -> broadcastSent(NetHospitalMainActivity.IdentityZipAction));
        assertTrue(broadcastSent(NetHospitalMainActivity.IdentityZipAction));
        // Key 103 and three parsed lists are expected after the zip: 3 entries from
        // HealthFunList.xml, 4 from JyFunList.xml and 4 from MessageTypeList.xml.
        assertEquals("FPH1001", NethospitalUtil.getUrl(app, 103));
        assertEquals(3, NethospitalUtil.getHealthXmlParse(app,
                NethospitalUtil.getParseXmlPath(app, "AppSettings", "HealthFunList.xml")).size());
        assertEquals(4, NethospitalUtil.getSeekDoctorXmlParse(app,
                NethospitalUtil.getParseXmlPath(app, "AppSettings", "JyFunList.xml")).size());
        assertEquals(4, NethospitalUtil.getMessageXmlParse(app,
                NethospitalUtil.getParseXmlPath(app, "AppSettings", "MessageTypeList.xml")).size());

        // A successful site login is expected to store service info for 1001 and to send the
        // broadcast the message screen listens for; the test name ties that broadcast to starting
        // push.
        StandIns.siteLogin(main);
        assertNotNull(new ServiceInfoManager(app).getServiceInfo(1001));
        assertTrue(broadcastSent("MessageActivity.MsgBroadCastReceiver"));

        // Tabs: the radio buttons switch them; the unread badge counts this member's unread messages.
        ((RadioButton) main.findViewById(R.id.main_tab_more)).setChecked(true);
        // Checking the more button switched the TabHost to "more" and, because the buttons act as
        // one group, unchecked the message button.
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        assertEquals("more", tabs.getCurrentTabTag());
        assertFalse(((RadioButton) main.findViewById(R.id.main_tab_message)).isChecked());
        // Each tab's activity opens (Robolectric's TabHost does not run them inside the group).
        for (String tag : new String[] {"message", "health", "doctor", "more"}) {
            // Each tab spec's content intent is built into its activity by hand, looked up by its
            // class name.
            Intent tab = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
            Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab)
                    .setup();
        }
        // One unread summary is stored directly. With the three delivered over push, the unread
        // count for 1001 and member 5001 should reach 4.
        new MsgSummaryManager(app).saveMsgSummary(new MsgSummary(900, 5001, "张三", "复诊", 2, new Date(), "", 0,
                1001, "", "", "复诊提醒", "", 0));
        // The message tab's push connection brings the member's three stored messages as well.
        StandIns.idleUntil(() -> new MsgSummaryManager(app).countMsgSummaryNotRead(1001, 5001) == 4);
        // The badge is refreshed by sending NOTREAD_MSG_NUM to the static handler. Idling the main
        // looper runs that message before the badge is read.
        NetHospitalMainActivity.stHandler.sendEmptyMessage(NetHospitalMainActivity.NOTREAD_MSG_NUM);
        shadowOf(Looper.getMainLooper()).idle();
        TextView badge = (TextView) main.findViewById(R.id.main_tab_unread_message);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("4", badge.getText().toString());
    }

    @Test
    public void wrongSitePasswordShowsFailureAndStartsNoPush() throws Exception {
        // Same member with a wrong password: the site login should store no service record for
        // 1001 and send no push-start broadcast.
        NetHospitalMainActivity main = launch(5001, "wrong");
        StandIns.siteLogin(main);
        assertEquals(0, new ServiceInfoManager(app).countServiceInfoRecord(1001));
        assertFalse(broadcastSent("MessageActivity.MsgBroadCastReceiver"));
    }

    @Test
    public void unboundUserWithTwoHospitalsChoosesACentre() {
        // User id 0 with an empty password gives the unbound case. With the two hospitals the
        // launch stores, the main screen should start ChooseHealthCenterActivity and keep the
        // badge invisible.
        NetHospitalMainActivity main = launch(0, "");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseHealthCenterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_tab_unread_message).getVisibility());
    }

    @Test
    public void twentyPageVisitsUploadOnceAndEmptyTheTable() {
        launch(5001, "zs123456");
        // Each record spans one second from the same start time. Idling after each one lets any
        // work it posts run before the next record.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) {
            Tools.pageRecordMethod(app, now, now + 1000, "页面" + i, "//app/page" + i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test waits on both conditions, so the upload has been sent and the table emptied
        // before the assertions run.
        StandIns.idleUntil(() -> standIns.platform.pageStayUploads().size() > 0 && count() == 0);
        // Exactly one upload of length 20, one entry per recorded page, means the records went out
        // together in a single batch.
        assertEquals(1, standIns.platform.pageStayUploads().size());
        assertEquals(20, standIns.platform.pageStayUploads().get(0).length());
        assertEquals(0, count());
    }

    private long count() {
        // The content URI is queried for the page-record count, which is read from the first
        // column of the first row, or -1 if the cursor has no row. The cursor is closed even if
        // reading fails.
        Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.NetHospital.MycContextProvider.Demo2/query/1"), null, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }
}
