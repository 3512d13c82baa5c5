/*
 * Drives the member's message tab (MessageActivity), the background MessageService and the consult
 * reply page (ItiemMessageActivity) under Robolectric against the servers StandIns starts. The
 * tests check the push connection, the heartbeat, the storing and notifying of pushed messages,
 * search and view modes, and the lifetime of the WebSender threads. setUp launches the main screen
 * for member 5001, waits for the message type list and the identity broadcast, and then does a
 * site login, so the stored token is one the push server accepts. Assertions read the store
 * through a MsgSummaryManager rather than only the list, so they see what was saved. tearDown
 * stops standIns after each test.
 */
package com.calvidor.mhub.nethospital.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummaryGroup;
import com.calvidor.mhub.nethospital.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital.lib.tcp.TcpManager;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.view.WebviewActivity;

import stubs.StandIns;
import stubs.push.PushServer;

/** The message tab, push (foreground and MessageService) and the consult reply page of a bound member. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * Phone number written into the MessageService preferences together with hospital 1001 before
     * the service is started.
     */
    private static final String PHONE = "13812345678";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the app's message store directly, so a test can compare what was saved with what the
     * list shows.
     */
    private final MsgSummaryManager messages = new MsgSummaryManager(app);
    private StandIns standIns;
    private NetHospitalMainActivity main;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        // launchMember stores member 5001 with its password and returns the intent that the main
        // screen is built from.
        Intent next = standIns.launchMember(5001, "zs123456");
        main = Robolectric.buildActivity(NetHospitalMainActivity.class, next).setup().get();
        // Setup waits for both the parsed MessageTypeList.xml and the identity zip broadcast, so
        // each test starts with the type names and icons in place.
        StandIns.idleUntil(() -> new File(NethospitalUtil.getParseXmlPath(app, "AppSettings",
                "MessageTypeList.xml")).exists() && broadcast(NetHospitalMainActivity.IdentityZipAction));
        // The site login stores a token the push server accepts; without it the connection gets no
        // message list (see tokenTheSiteDidNotIssueGetsNoListUntilANewLogin).
        StandIns.siteLogin(main);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /**
     * Scans every broadcast the application has sent so far, so a broadcast sent before the first
     * check still counts.
     */
    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unread count for hospital 1001 and member 5001, the pair all these tests use.
     */
    private long unread() {
        return messages.countMsgSummaryNotRead(1001, 5001);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list_message);
    }

    /** A push server whose authentication reply asks for a heartbeat every second, stored as the hospital's. */
    private PushServer fastHeartbeatPush() throws Exception {
        // The server reads members and stored messages from the same data as standIns.push; its
        // start() port is written into the stored server info, so the next connection goes to this
        // server instead.
        PushServer push = new PushServer(standIns.members, new File("stubs/data/messages.json"), 1);
        ServerInfo server = ToolHelp.getInstance().getServerInfo();
        server.setPort(push.start());
        new ServiceInfoManager(app).saveServiceInfo(server);
        return push;
    }

    /**
     * Collects live threads named WebSender across the whole JVM; tests compare two snapshots to
     * find the sender a page started and then to see it end.
     */
    private static List<Thread> webSenders() {
        List<Thread> senders = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("WebSender") && t.isAlive()) {
                senders.add(t);
            }
        }
        return senders;
    }

    @Test
    public void pushAuthenticatesCatchesUpAndStoresAPostedMessage() throws Exception {
        MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // The catch-up query runs in the background, so the test idles until the list holds the
        // three groups before asserting.
        StandIns.idleUntil(() -> list(tab).getAdapter().getCount() == 3);
        // The catch-up query brought the member's three stored messages (grouped by title), all unread.
        assertEquals(3, list(tab).getAdapter().getCount());
        assertEquals("张三的消息", ((TextView) tab.findViewById(R.id.myMessage)).getText().toString());
        assertEquals(3, unread());
        // A bundled type icon shows at once; a type whose icon is not bundled is fetched from the site's Icons.
        StandIns.idleUntil(() -> new File(app.getFilesDir(), "Icons/lab_result.png").exists());
        assertTrue(new File(app.getFilesDir(), "Icons/lab_result.png").exists());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a message with this title and text for member 5001 while the tab is connected; it
        // must become one notification and move the main tab's unread badge from 3 to 4.
        standIns.push.post(5001, 2, "复诊提醒", "请于12月20日上午复诊");
        StandIns.idleUntil(() -> shadowOf(nm).size() == 1
                && "4".equals(((TextView) main.findViewById(R.id.main_tab_unread_message)).getText().toString()));
        assertEquals(4, unread());
        assertEquals("4", ((TextView) main.findViewById(R.id.main_tab_unread_message)).getText().toString());
        // Index 0 is the message just posted, because the stored summaries come back newest first.
        List<MsgSummary> stored = messages.getMsgSummary(1001, 5001);
        assertEquals("请于12月20日上午复诊", stored.get(0).getDescription());
        // The view URL is the site address plus the Message/View.aspx path with the stored
        // AchiveId, so the web page can find the message.
        assertEquals(standIns.web.getAddress() + "/Message/View.aspx?AchiveId=" + stored.get(0).getAchiveId(),
                stored.get(0).getViewUrl());
        assertEquals(1, shadowOf(nm).size());
        // The heartbeat starts a second after the authentication.
        StandIns.idleUntil(() -> standIns.push.heartbeats() > 0, 3000);
        assertTrue(standIns.push.heartbeats() > 0);
        // Opening it (flat view, newest first) shows its page on the hospital site.
        tab.findViewById(R.id.btn_type).performClick();
        list(tab).performItemClick(null, 0, 0);
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), open.getComponent().getClassName());
        // StandIns.page fetches the URL, so the assertion checks the page the site actually serves
        // for that message.
        assertTrue(StandIns.page(open.getStringExtra("url")).contains("<p>请于12月20日上午复诊</p>"));

        // Exit closes the push connection and the tab.
        app.sendBroadcast(new Intent("MessageActivity.MsgBroadCastReceiver.TCPClose"));
        StandIns.idleUntil(() -> tab.isFinishing());
        assertTrue(tab.isFinishing());
        assertFalse(TcpManager.getInstance().isMbConnect());
    }

    @Test
    public void heartbeatEndsWithTheConnectionAtExit() throws Exception {
        PushServer push = fastHeartbeatPush();
        MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
        StandIns.idleUntil(() -> push.heartbeats() > 0);
        assertTrue(push.heartbeats() > 0);
        // Exit closes the connection; the next heartbeat tick must not crash the app (its crash handler shows a
        // toast for 3 s, then finishes every page).
        app.sendBroadcast(new Intent("MessageActivity.MsgBroadCastReceiver.TCPClose"));
        // The wait of up to 5 s outlasts the crash handler's 3 s toast; the main screen still
        // running afterwards shows that no crash finished the pages.
        StandIns.idleUntil(() -> main.isFinishing(), 5000);
        assertTrue(tab.isFinishing());
        assertFalse(main.isFinishing());
        push.stop();
    }

    @Test
    public void tokenTheSiteDidNotIssueGetsNoListUntilANewLogin() throws Exception {
        ServerInfo server = ToolHelp.getInstance().getServerInfo();
        // A token of "1" is not one the site issued, so the push server is expected to refuse the
        // catch-up list and any pushes.
        server.setToken("1");
        new ServiceInfoManager(app).saveServiceInfo(server);
        MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
        StandIns.idleUntil(() -> TcpManager.getInstance().isMbConnect());
        // A condition that never holds just runs the loopers for the given time, giving a refused
        // list or push the chance to arrive if the code let it.
        StandIns.idleUntil(() -> false, 1000);
        standIns.push.post(5001, 2, "复诊提醒", "请于12月20日上午复诊");
        StandIns.idleUntil(() -> false, 1000);
        assertEquals(0, list(tab).getAdapter().getCount());
        assertEquals(0, messages.getMsgSummary(1001, 5001).size());
        // A new site login stores a token the push server accepts; the start broadcast reconnects with it.
        StandIns.siteLogin(main);
        // The plain start broadcast makes the tab reconnect, this time with the token the new
        // login stored.
        app.sendBroadcast(new Intent("MessageActivity.MsgBroadCastReceiver"));
        StandIns.idleUntil(() -> list(tab).getAdapter().getCount() == 3);
        // Four are stored: the three catch-up messages plus the one posted while the token was
        // refused, which the new catch-up now brings in.
        assertEquals(4, messages.getMsgSummary(1001, 5001).size());
    }

    @Test
    public void searchGroupsAndOpeningAMessage() throws Exception {
        MessageActivity first = Robolectric.buildActivity(MessageActivity.class).setup().get();
        StandIns.idleUntil(() -> list(first).getAdapter().getCount() == 3);
        // The tab opened again (messages stored already): search narrows by type name, shown flat.
        MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
        EditText search = (EditText) tab.findViewById(R.id.et_search);
        // The filter runs as soon as the text is set, and matches by type name; the only match is
        // the stored message of that type, shown flat.
        search.setText("复诊");
        assertEquals(1, list(tab).getAdapter().getCount());
        assertEquals("请于12月8日上午复诊", ((MsgSummary) list(tab).getAdapter().getItem(0)).getDescription());
        // The clear broadcast empties the search field, which brings back the three groups.
        app.sendBroadcast(new Intent("clean.EdittextBroadCastReceiver"));
        StandIns.idleUntil(() -> search.length() == 0);
        assertEquals(3, list(tab).getAdapter().getCount());

        // Flat view and back; the choice is kept.
        tab.findViewById(R.id.btn_type).performClick();
        // ShowMode false means the flat view; because it is kept in ShowMode_Pre, reopening the
        // tab restores the choice.
        assertFalse(app.getSharedPreferences("ShowMode_Pre", 0).getBoolean("ShowMode", true));
        assertEquals(3, list(tab).getAdapter().getCount());
        tab.findViewById(R.id.btn_type).performClick();
        assertTrue(app.getSharedPreferences("ShowMode_Pre", 0).getBoolean("ShowMode", false));

        // Open the group "复诊提醒", then its message.
        int group = 0;
        while (!((MsgSummaryGroup) list(tab).getAdapter().getItem(group)).getTitle().equals("复诊提醒")) {
            group++;
        }
        list(tab).performItemClick(null, group, group);
        // Inside a group the title names the group and a back button appears; back returns to the
        // three groups and hides the button again.
        assertEquals("消息[复诊提醒]", ((TextView) tab.findViewById(R.id.myMessage)).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_back).getVisibility());
        assertEquals(1, list(tab).getAdapter().getCount());
        MsgSummary message = (MsgSummary) list(tab).getAdapter().getItem(0);
        list(tab).performItemClick(null, 0, 0);
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(message.getViewUrl(), open.getStringExtra("url"));
        // The web page is opened with the hospital id and AchiveId, so it can act on this exact
        // message.
        assertEquals(1001, open.getIntExtra("HospitalID", 0));
        assertEquals(message.getAchiveId(), open.getLongExtra("AchiveId", 0));
        tab.findViewById(R.id.btn_back).performClick();
        assertEquals(3, list(tab).getAdapter().getCount());
        assertEquals(View.GONE, tab.findViewById(R.id.btn_back).getVisibility());

        // "+": the scan page; its result opens in the web page.
        tab.findViewById(R.id.btn_message_add).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(MainTopRightDialog.class.getName(), scan.intent.getComponent().getClassName());
        // receiveResult hands the tab the scan page's URL, which the tab must open in a new
        // activity.
        shadowOf(tab).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("url", "http://127.0.0.1/x"));
        assertEquals("http://127.0.0.1/x", shadowOf(tab).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void searchBeforeTheTypeListArrivesFindsUnknownTypes() throws Exception {
        MessageActivity first = Robolectric.buildActivity(MessageActivity.class).setup().get();
        StandIns.idleUntil(() -> list(first).getAdapter().getCount() == 3);
        // Deleting the type list makes the next tab run with no known type names, as if the list
        // had not arrived yet.
        assertTrue(new File(NethospitalUtil.getParseXmlPath(app, "AppSettings", "MessageTypeList.xml")).delete());
        MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ((EditText) tab.findViewById(R.id.et_search)).setText("未知");
        // A search for an unknown type must keep messages whose type name is not known, so all
        // three stay.
        assertEquals(3, list(tab).getAdapter().getCount());
    }

    @Test
    public void messageServiceFromTheExitPreferencesStoresAPushWithANotification() throws Exception {
        // Stops the connection the tab opened during setUp, so the isMbConnect wait below sees the
        // service's own connection.
        TcpManager.getInstance().stop();
        // The service reads the phone and hospital from MessageServiceByInfo, the preferences the
        // test name calls the exit preferences.
        app.getSharedPreferences("MessageServiceByInfo", 0).edit().putString("PhoneNum", PHONE)
                .putInt("HospitalID", 1001).commit();
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create()
                .startCommand(0, 1);
        StandIns.idleUntil(() -> TcpManager.getInstance().isMbConnect());
        // One more second lets authentication finish before anything is posted.
        StandIns.idleUntil(() -> false, 1000);
        standIns.push.post(5001, 3, "医生回复", "建议多喝水");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIns.idleUntil(() -> shadowOf(nm).size() == 1);
        assertEquals(1, unread());
        assertEquals("建议多喝水", messages.getMsgSummary(1001, 5001).get(0).getDescription());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("医生回复", notification.tickerText.toString());
        // The notification's tap intent must bring the user back to the main screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NetHospitalMainActivity.class.getName(), tap.getComponent().getClassName());
        service.destroy();
        // Destroying the service must close the push connection it opened.
        assertFalse(TcpManager.getInstance().isMbConnect());
    }

    @Test
    public void messageServiceStartedAgainSendsOneHeartbeatASecond() throws Exception {
        PushServer push = fastHeartbeatPush();
        TcpManager.getInstance().stop();
        app.getSharedPreferences("MessageServiceByInfo", 0).edit().putString("PhoneNum", PHONE)
                .putInt("HospitalID", 1001).commit();
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create()
                .startCommand(0, 1);
        StandIns.idleUntil(() -> push.heartbeats() > 0);
        // A second start connects and authenticates again: its heartbeat replaces the first one's.
        service.startCommand(0, 2);
        StandIns.idleUntil(() -> false, 1500);
        int before = push.heartbeats();
        // After 1.5 s for the second connection to settle, a single one-second timer gives about
        // three beats in 3 s; the limit of 4 allows one boundary tick, while two timers would give
        // about six.
        StandIns.idleUntil(() -> false, 3000);
        assertTrue(push.heartbeats() - before <= 4);
        service.destroy();
        push.stop();
    }

    @Test
    public void consultReplyIsSentAndTheMessageMarkedRead() throws Exception {
        // Stores an unread message with AchiveId 77 for member 5001 at hospital 1001; opening the
        // page with that AchiveId must mark it read, so the count drops to 0.
        messages.saveMsgSummary(new MsgSummary(77, 5001, "张三", "医生已回复", 3, new Date(), "", 0, 1001, "", "",
                "医生回复", "", 0));
        // SrcDataPKID travels as the string "12" and has to reach the consultation as the integer
        // 12.
        Intent intent = new Intent(app, ItiemMessageActivity.class).putExtra("title", "医生回复")
                .putExtra("time", "12-16 10:00").putExtra("context", "医生已回复").putExtra("desinfo", "")
                .putExtra("SrcDataPKID", "12").putExtra("SrcTypeId", 2).putExtra("HospitalID", 1001)
                .putExtra("AchiveId", 77L);
        ItiemMessageActivity page = Robolectric.buildActivity(ItiemMessageActivity.class, intent).setup().get();
        assertEquals(0, unread());
        EditText text = (EditText) page.findViewById(R.id.et_sendmessage);
        View send = page.findViewById(R.id.btn_send);
        // Text that is only whitespace keeps the send button disabled.
        text.setText("  ");
        assertFalse(send.isEnabled());
        text.setText("谢谢医生");
        send.performClick();
        // Advancing the main looper by a second runs the delayed part of the send before the test
        // waits for the field to clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIns.idleUntil(() -> text.length() == 0);
        // standIns.health records each consultation posted, so the test can check its content and
        // source id.
        assertEquals(1, standIns.health.consultations().size());
        assertEquals("谢谢医生", standIns.health.consultations().get(0).getString("Content"));
        assertEquals(12, standIns.health.consultations().get(0).getInt("SrcDataPKID"));
        // The site unreachable: the progress closes and the text stays for another try.
        standIns.web.stop();
        text.setText("还有问题");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIns.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("还有问题", text.getText().toString());
    }

    @Test
    public void consultPageMenuOpensAndARecreatedPageStopsItsSender() throws Exception {
        Intent intent = new Intent(app, ItiemMessageActivity.class).putExtra("title", "医生回复")
                .putExtra("desinfo", "").putExtra("HospitalID", 1001).putExtra("AchiveId", 77L);
        // A snapshot taken before the page is built, so the difference afterwards is exactly the
        // page's own sender.
        List<Thread> before = webSenders();
        ActivityController<ItiemMessageActivity> page = Robolectric.buildActivity(ItiemMessageActivity.class, intent)
                .setup();
        List<Thread> started = webSenders();
        started.removeAll(before);
        assertEquals(1, started.size());
        // The title bar's right button opens the menu page.
        page.get().findViewById(R.id.btn_titlebar_right).performClick();
        Intent menu = shadowOf(page.get()).getNextStartedActivity();
        // The menu page built from the started intent must stay open after setup.
        assertFalse(Robolectric.buildActivity(MainTopRightDialog.class, menu).setup().get().isFinishing());
        // Rotation destroys the page: its sender thread ends.
        page.recreate();
        StandIns.idleUntil(() -> !started.get(0).isAlive());
        assertFalse(started.get(0).isAlive());
    }
}
