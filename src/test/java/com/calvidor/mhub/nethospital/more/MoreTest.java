/*
 * Robolectric tests drive the More tab and the screens it reaches: the version row and upgrade
 * request, the member and guest rows, the exit dialog, closing other screens when the tab is
 * destroyed, sending feedback, and the subscription page after a first login. Each test starts a
 * StandIns fixture, and session() builds a main screen logged in as member 5001 of hospital 1001
 * so the tab sees a member. Tests overwrite static state on NetHospitalMainActivity, so tearDown
 * resets NewVersion to empty and puts back the stHandler saved in setUp before stopping the
 * fixture.
 */
package com.calvidor.mhub.nethospital.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.GuideMainActivity;
import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.view.WebviewActivity;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private StandIns standIns;
    /**
     * The main screen's static handler as found before the test; one test swaps in its own to
     * record messages, and tearDown restores this one.
     */
    private Handler mainHandler;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        mainHandler = NetHospitalMainActivity.stHandler;
    }

    @After
    public void tearDown() {
        NetHospitalMainActivity.NewVersion = "";
        NetHospitalMainActivity.stHandler = mainHandler;
        standIns.stop();
    }

    /** Member zhangsan of hospital 1001, bound and auto-login, through launch to the main screen; siteLogin gives the token. */
    private NetHospitalMainActivity session(boolean siteLogin) throws Exception {
        // launchMember gives the launch intent for member 5001 with its password; setup() runs
        // create, start and resume.
        NetHospitalMainActivity main = Robolectric.buildActivity(NetHospitalMainActivity.class,
                standIns.launchMember(5001, "zs123456")).setup().get();
        // Only the subscription test needs the site login; the other tests stop before it.
        if (siteLogin) {
            StandIns.siteLogin(main);
        }
        return main;
    }

    /** Presses the clickable view that holds the text of the string resource. */
    private static void press(Activity activity, int text) {
        // findViewsWithText matches text containing the string, ignoring case, and only the first
        // match is used, so the resource text must pick out one view.
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        // Rows take clicks on a container, so the search climbs to the nearest ancestor with a
        // click listener; such an ancestor must exist.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity consumes the intent, so each call sees the next one, and null
        // means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The text of the latest toast, plain or the app's own (Tools.DisplayToast) view. */
    private static String toast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        // The app's own toast view holds its text in myToast or myToast_error; a plain toast falls
        // back to its shadow text.
        TextView text = view == null ? null : (TextView) (view.findViewById(R.id.myToast) != null
                ? view.findViewById(R.id.myToast) : view.findViewById(R.id.myToast_error));
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private static MoreActivity more() {
        return Robolectric.buildActivity(MoreActivity.class).setup().get();
    }

    @Test
    public void versionRowShowsTheLatestVersionAndOnlyThenAsksTheMainScreenToUpgrade() {
        final List<Integer> asked = new ArrayList<Integer>();
        // Records the what code of each message on the main looper instead of acting on it.
        NetHospitalMainActivity.stHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                asked.add(msg.what);
            }
        };
        MoreActivity more = more();
        // With NewVersion empty the row shows the installed 2.1.0 and says it is the latest.
        assertEquals("版本更新:2.1.0", ((TextView) more.findViewById(R.id.more_page_item_twotext_title)).getText());
        assertEquals("已是最新版本", ((TextView) more.findViewById(R.id.more_page_item_twotext_context)).getText());
        press(more, R.string.more_page_item_two_title);
        // Posted messages are delivered before checking that none arrived.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asked.isEmpty());

        NetHospitalMainActivity.NewVersion = "2.2.0";
        // A new page is built so the row is filled from the changed NewVersion.
        more = more();
        assertEquals("最新版本：2.2.0", ((TextView) more.findViewById(R.id.more_page_item_twotext_context)).getText());
        press(more, R.string.more_page_item_two_title);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetHospitalMainActivity.UPDATE_PROGRAM, (int) asked.get(0));

        // Versions compare part by part as numbers: 10.0.0 is later than 2.1.0.
        NetHospitalMainActivity.NewVersion = "10.0.0";
        more = more();
        assertEquals("最新版本：10.0.0", ((TextView) more.findViewById(R.id.more_page_item_twotext_context)).getText());
        press(more, R.string.more_page_item_two_title);
        shadowOf(Looper.getMainLooper()).idle();
        // A second request arrived, so 10.0.0 counted as newer; plain string order would put it
        // below 2.1.0.
        assertEquals(2, asked.size());
    }

    @Test
    public void eachRowOfAMemberOpensItsScreen() throws Exception {
        // A member session without the site login is enough for the rows.
        session(false);
        MoreActivity more = more();
        assertEquals(View.VISIBLE, more.findViewById(R.id.rl_user_setPass).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.rl_feedback).getVisibility());
        // Clears the intents started during setup so started() sees only those from the presses.
        shadowOf(more).clearNextStartedActivities();

        press(more, R.string.choosehealthcare_page_title);
        assertEquals(ChooseHealthCenterActivity.class.getName(), started(more));
        press(more, R.string.more_myaccount);
        Intent account = shadowOf(more).getNextStartedActivity();
        assertEquals(HostptialbindlistActivity.class.getName(), account.getComponent().getClassName());
        // My account opens the bind list with the session hospital passed along.
        assertEquals(1001, ((HospitalInfo) account.getParcelableExtra("HospitalInfo")).getHospitalID());
        press(more, R.string.reset_password);
        assertEquals(User_SetPassWordActivity.class.getName(), started(more));
        press(more, R.string.feedback);
        assertEquals(More_FeedBackActivity.class.getName(), started(more));
        press(more, R.string.more_explain);
        assertEquals(GuideMainActivity.class.getName(), started(more));
        // Opening the explanation also sets the Explain flag in guideData.
        assertTrue(app.getSharedPreferences("guideData", 0).getBoolean("Explain", false));

        // "+": the menu for a result; the address it returns opens in the web page screen.
        more.findViewById(R.id.btn_more_add).performClick();
        ShadowActivity.IntentForResult menu = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(MainTopRightDialog.class.getName(), menu.intent.getComponent().getClassName());
        // The menu is opened for a result with request code 13 and an empty Myurl.
        assertEquals(13, menu.requestCode);
        assertEquals("", menu.intent.getStringExtra("Myurl"));
        // The returned url is passed unchanged to the web page screen.
        shadowOf(more).receiveResult(menu.intent, Activity.RESULT_OK,
                new Intent().putExtra("url", "http://127.0.0.1/news"));
        Intent web = shadowOf(more).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news", web.getStringExtra("url"));
    }

    @Test
    public void aGuestSeesNoMemberRowsAndPlusAsksToLogIn() {
        // Clearing both user and hospital makes the tab see a guest.
        ToolHelp.getInstance().setUserInfo(null);
        ToolHelp.getInstance().setHospitalInfo(null);
        MoreActivity more = more();
        assertEquals(View.GONE, more.findViewById(R.id.rl_user_setPass).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.rl_feedback).getVisibility());
        more.findViewById(R.id.btn_more_add).performClick();
        assertEquals("您还没有登陆；请登录获得更多的服务！", toast());
        // The guest refusal starts no screen.
        assertNull(started(more));
    }

    @Test
    public void exitAsksFirstAndNoKeepsTheAppRunning() {
        MoreActivity more = more();
        press(more, R.string.more_page_btntext_exit);
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        assertEquals("温馨提示", ((TextView) box.findViewById(R.id.title)).getText());
        assertEquals("您是否要 退出网络医院?", ((TextView) box.findViewById(R.id.message)).getText());
        // The neutral button is hidden, so the dialog offers only yes and no.
        assertEquals(View.GONE, box.getWindow().getDecorView().findViewWithTag("NeutralButton").getVisibility());
        // "yes" would end the process (System.exit): only "no" is pressed.
        box.findViewById(R.id.btn_negativeButton).performClick();
        assertFalse(box.isShowing());
        assertFalse(more.isFinishing());
        // Answering no starts no service and sends no broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void destroyingTheMoreTabFinishesTheAppsScreens() {
        ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
        More_FeedBackActivity other = Robolectric.buildActivity(More_FeedBackActivity.class).setup().get();
        more.pause().stop().destroy();
        // The looper is idled before checking, so work the destroy posts to it has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void emptyFeedbackIsRefused() {
        More_FeedBackActivity feedback = Robolectric.buildActivity(More_FeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_suggestMessage)).setText("   ");
        feedback.findViewById(R.id.btn_sendSuggest).performClick();
        assertEquals("发送的内容不能为空，请输入！", toast());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void feedbackReachesTheSiteWithItsType() throws Exception {
        session(false);
        final More_FeedBackActivity feedback = Robolectric.buildActivity(More_FeedBackActivity.class).setup().get();
        // The complaint choice sets MessageType 2 and SuggestionType 3 in the sent JSON.
        feedback.findViewById(R.id.rb_complaint).performClick();
        ((EditText) feedback.findViewById(R.id.et_suggestMessage)).setText("挂号排队太久");
        feedback.findViewById(R.id.btn_sendSuggest).performClick();
        // Sending is asynchronous, so the looper runs until the page finishes.
        StandIns.idleUntil(() -> feedback.isFinishing());
        assertEquals("发送成功", toast());
        JSONObject sent = standIns.more.feedback().get(0);
        assertEquals(2, sent.getInt("MessageType"));
        assertEquals(3, sent.getInt("SuggestionType"));
        // The patient ID and name come from the session member.
        assertEquals(5001, sent.getInt("PatientID"));
        assertEquals("张三", sent.getString("PatientName"));
        assertEquals("挂号排队太久", sent.getString("SuggestionContent"));
    }

    /**
     * Collects every checkbox row by row in table order; each row child must be a CheckBox.
     */
    private static List<CheckBox> items(Activity activity) {
        List<CheckBox> boxes = new ArrayList<CheckBox>();
        TableLayout table = (TableLayout) activity.findViewById(R.id.mysubscription);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                boxes.add((CheckBox) row.getChildAt(c));
            }
        }
        return boxes;
    }

    /**
     * One character per box in table order, so 110 means the first two are ticked.
     */
    private static String ticks(Activity activity) {
        StringBuilder ticks = new StringBuilder();
        for (CheckBox box : items(activity)) {
            ticks.append(box.isChecked() ? '1' : '0');
        }
        return ticks.toString();
    }

    private MySubscriptionActivity subscriptions() {
        final MySubscriptionActivity page = Robolectric.buildActivity(MySubscriptionActivity.class).setup().get();
        // Waits until the page either finishes, when it is skipped, or has loaded its boxes.
        StandIns.idleUntil(() -> page.isFinishing() || items(page).size() > 0);
        return page;
    }

    @Test
    public void firstLoginShowsSubscriptionsOkStoresThemAndTheNextLoginSkipsThePage() throws Exception {
        session(true);
        MySubscriptionActivity page = subscriptions();
        assertEquals("第一人民医院健康资讯", ((TextView) page.findViewById(R.id.mysubscription_subtitle)).getText());
        assertEquals("健康讲座", items(page).get(0).getText());
        // The initial ticks come from the site's default 110.
        assertEquals("110", ticks(page));
        CheckBox all = (CheckBox) page.findViewById(R.id.mysubscription_cb_selectall);
        assertEquals(View.VISIBLE, all.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.mysubscription_tip).getVisibility());
        assertFalse(all.isChecked());

        // Select-all ticks every box, and a second click clears them all.
        all.performClick();
        assertEquals("111", ticks(page));
        all.performClick();
        assertEquals("000", ticks(page));
        // From 000, ticking the second and third gives 011 and select-all stays off; ticking the
        // first makes 111 and turns it on, and unticking it turns it off again.
        items(page).get(1).performClick();
        items(page).get(2).performClick();
        assertFalse(all.isChecked());
        items(page).get(0).performClick();
        assertTrue(all.isChecked());
        items(page).get(0).performClick();
        assertFalse(all.isChecked());

        page.findViewById(R.id.mysubscription_btn_ok).performClick();
        Intent main = StandIns.nextStartedActivity(page);
        assertEquals(NetHospitalMainActivity.class.getName(), main.getComponent().getClassName());
        // Exactly these two flags bring back the main screen already running.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        // The stored status 101=0, 102=1, 103=1 matches the final ticks 011.
        assertEquals("{101=0, 102=1, 103=1}", standIns.more.statusOf(5001).toString());

        // A later login goes straight on to the main screen.
        page = Robolectric.buildActivity(MySubscriptionActivity.class).setup().get();
        // A later login finishes the page at once and starts the main screen.
        assertTrue(page.isFinishing());
        assertEquals(NetHospitalMainActivity.class.getName(), started(page));

        // Offered again, the page shows what was stored.
        Util.setUserFirstLogin(5001, true, app);
        // The stored 011 is shown instead of the default 110.
        assertEquals("011", ticks(subscriptions()));
    }
}
