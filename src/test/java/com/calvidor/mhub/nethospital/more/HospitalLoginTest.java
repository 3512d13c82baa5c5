/*
 * Walks login and binding at a health centre under Robolectric against the servers StandIns
 * starts: picking a centre, submitting the login form, finishing the hidden site login through
 * LoginJsNotify, and switching between bound centres and the phone's accounts. Static helpers
 * build each next activity from the intent the previous screen started, tap list rows by hospital
 * id or index, fill and submit the form, read the latest toast and read a page's web sender state
 * by reflection. main is static so that openLogin can keep the main screen for a test that later
 * checks its current tab. setUp starts standIns and tearDown stops it.
 */
package com.calvidor.mhub.nethospital.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class HospitalLoginTest {
    /**
     * Phone number the user records are stored under; getUserInfo(PHONE, 1) reads back the row
     * whose bind state the tests check.
     */
    static final String PHONE = "13812345678";
    private StandIns standIns;
    private final Application app = RuntimeEnvironment.getApplication();
    private static NetHospitalMainActivity main;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /**
     * Checks that the intent targets the expected activity before building it, so a wrong
     * navigation fails here with a clear message; a null intent builds the activity with no
     * extras.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (intent != null) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Stores the phone's user (member userId, 0 for none), launches and returns the main screen. */
    static NetHospitalMainActivity launch(StandIns standIns, int userId, String password) {
        return start(NetHospitalMainActivity.class, standIns.launchMember(userId, password));
    }

    /** Taps the list row whose item is the hospital (or, for other lists, the row at that index). */
    static void tap(ListView list, int hospitalIdOrIndex) {
        // Starts with the value as a plain index; a hospital row with that id anywhere in the list
        // replaces it, the last match winning.
        int position = hospitalIdOrIndex;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HospitalInfo && ((HospitalInfo) item).getHospitalID() == hospitalIdOrIndex) {
                position = i;
            }
        }
        // The row's own view is passed, so click handlers that read views from it see a real row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** From the launch of an unbound phone to the login page of a centre where the phone has no account. */
    static LoadHealthCenterActivity openLogin(StandIns standIns, int hospitalId) {
        // userId 0 launches a phone with no bound user, which makes the main screen start the
        // centre chooser.
        main = launch(standIns, 0, "");
        ChooseHealthCenterActivity choose = start(ChooseHealthCenterActivity.class,
                shadowOf(main).getNextStartedActivity());
        tap((ListView) choose.findViewById(R.id.list_choosehealthcare), hospitalId);
        return start(LoadHealthCenterActivity.class, StandIns.nextStartedActivity(choose));
    }

    static void submit(LoadHealthCenterActivity load, String account, String password) {
        ((TextView) load.findViewById(R.id.healthcareload_edit_account)).setText(account);
        ((TextView) load.findViewById(R.id.healthcareload_edit_password)).setText(password);
        load.findViewById(R.id.healthcareload_page_load).performClick();
    }

    /** The text of the latest toast, plain or in the app's toast layouts. */
    static String toast() {
        // Toasts with a custom layout keep their text in myToast or myToast_error; a plain toast
        // has no view and is read through the shadow.
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        if (view == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        TextView text = (TextView) view.findViewById(R.id.myToast);
        return (text != null ? text : (TextView) view.findViewById(R.id.myToast_error)).getText().toString();
    }

    static void awaitToast(final String text) {
        StandIns.idleUntil(() -> text.equals(toast()));
        assertEquals(text, toast());
    }

    /** Waits for the hidden site login page, then makes the page's LoginJsNotify call. */
    static void siteLogin(LoadHealthCenterActivity load) throws Exception {
        // mWebView is private and created only after submit, so the test reads it by reflection
        // until it exists and has loaded a URL.
        final Field field = LoadHealthCenterActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        StandIns.idleUntil(() -> field.get(load) != null
                && shadowOf((WebView) field.get(load)).getLastLoadedUrl() != null);
        // loginResultOf turns the URL the page loaded into the result the site page would pass to
        // LoginJsNotify.
        load.LoginJsNotify(StandIns.loginResultOf(shadowOf((WebView) field.get(load)).getLastLoadedUrl()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the screen's web manager has stopped its sender. */
    static boolean stopped(Activity activity) {
        // Reads the private fields manager, websender and exited in turn; renaming any of them
        // breaks this helper.
        Object sender = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "manager"), "websender");
        return ReflectionHelpers.<Boolean>getField(sender, "exited");
    }

    @Test
    public void memberLogsInEndsBoundThenSwitchesBackToAPrefilledLogin() throws Exception {
        LoadHealthCenterActivity load = openLogin(standIns, 1002);
        assertEquals("中心医院" + app.getString(R.string.healthcareload_page_title),
                text(load, R.id.healthcareload_text_one));
        assertEquals("服务电话 0000-1002", text(load, R.id.tv_messagequestion));
        // Ticking agree_cb before submitting asks for the password to be kept; the switch at the
        // end of the test shows it filled in again.
        load.findViewById(R.id.agree_cb).performClick(); // keep the password
        submit(load, "wangwu", "ww123456");
        // Submit sends a page-stay upload first, and its first entry must record the login page.
        StandIns.idleUntil(() -> !standIns.platform.pageStayUploads().isEmpty());
        JSONArray upload = standIns.platform.pageStayUploads().get(0);
        assertEquals("//app/login", upload.getJSONObject(0).getString("url"));
        // Finishing the site login opens MySubscriptionActivity, finishes the login page and turns
        // the main screen to the message tab.
        siteLogin(load);
        assertEquals(MySubscriptionActivity.class.getName(),
                StandIns.nextStartedActivity(load).getComponent().getClassName());
        assertTrue(load.isFinishing());
        assertEquals("message", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
        // The phone's user row is now bound to hospital 1002 as member 6001, and the login record
        // for that account and centre exists once.
        UserInfo user = new UserInfoManager(app).getUserInfo(PHONE, 1).get(0);
        assertEquals(1, user.getiBind());
        assertEquals(1002, user.getiHospitalID());
        assertEquals(6001, user.getiUserID());
        assertEquals(1, new UserLoadRecordManager(app).countUserLoadRecord("wangwu", 1002));
        assertEquals("CH1002", NethospitalUtil.getUrl(app, 103));
        awaitToast("会员王五" + app.getString(R.string.healthcareload_page_bindmsg_one));

        // The centre list marks the bound centre; tapping it opens my account, whose switch lists the accounts.
        ChooseHealthCenterActivity choose = start(ChooseHealthCenterActivity.class, null);
        ListView list = (ListView) choose.findViewById(R.id.list_choosehealthcare);
        // Only the bound centre's row shows tv_binding; every other row hides it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            boolean bound = ((HospitalInfo) list.getAdapter().getItem(i)).getHospitalID() == 1002;
            assertEquals(bound ? View.VISIBLE : View.GONE,
                    list.getAdapter().getView(i, null, list).findViewById(R.id.tv_binding).getVisibility());
        }
        tap(list, 1002);
        HostptialbindlistActivity mine = start(HostptialbindlistActivity.class, shadowOf(choose).getNextStartedActivity());
        assertEquals("wangwu", text(mine, R.id.load_account));
        assertEquals(PHONE, text(mine, R.id.bind_phonenum));
        // Switching asks for confirmation first; only the positive button leads on to the account
        // list.
        mine.findViewById(R.id.btn_switchover).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positiveButton).performClick();
        BindUserListActivity accounts = start(BindUserListActivity.class, StandIns.nextStartedActivity(mine));
        assertEquals(1, accounts.getListView().getAdapter().getCount());
        tap(accounts.getListView(), 0);
        load = start(LoadHealthCenterActivity.class, shadowOf(accounts).getNextStartedActivity());
        assertEquals("wangwu", text(load, R.id.healthcareload_edit_account));
        assertEquals("ww123456", text(load, R.id.healthcareload_edit_password));
        assertTrue(((CheckBox) load.findViewById(R.id.agree_cb)).isChecked());
        // The switch unbinds the user (iBind back to 0) even though the login page comes up filled
        // in.
        assertEquals(0, new UserInfoManager(app).getUserInfo(PHONE, 1).get(0).getiBind());
    }

    @Test
    public void anUntickedLoginKeepsNoPasswordAndClosingThePageStopsItsSender() {
        LoadHealthCenterActivity load = openLogin(standIns, 1002);
        // The keep-password box starts unticked.
        assertFalse(((CheckBox) load.findViewById(R.id.agree_cb)).isChecked());
        submit(load, "wangwu", "ww123456");
        UserLoadRecordManager records = new UserLoadRecordManager(app);
        StandIns.idleUntil(() -> records.countUserLoadRecord("wangwu", 1002) == 1);
        // The login is recorded but iSave is 0, so no password is kept for this account.
        assertEquals(0, records.getUserLoadRecordForSave("wangwu", 1002).getiSave());

        // A fresh page built from the same intent is run through its whole lifecycle; destroy must
        // set its sender's exited flag.
        ActivityController<LoadHealthCenterActivity> page =
                Robolectric.buildActivity(LoadHealthCenterActivity.class, load.getIntent()).setup();
        page.pause().stop().destroy();
        assertTrue(stopped(page.get()));
    }

    @Test
    public void loginChecksFieldsAndShowsEachRefusal() {
        LoadHealthCenterActivity load = openLogin(standIns, 1002);
        // A single space counts as an empty account, so the check trims before testing.
        submit(load, " ", "x");
        assertEquals("账号不能为空，请输入！", toast());
        submit(load, "wangwu", "");
        assertEquals("密码不能为空，请输入！", toast());
        submit(load, "wangwu", "wrong");
        // The login's wait is shown as not cancelable, so neither back nor a touch outside closes it.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        awaitToast(app.getString(R.string.healthcareload_page_bindmsg_four));
        // An unknown account and an account refused for this phone each get their own message, and
        // none of the three refusals binds the user or opens a page.
        submit(load, "nobody", "x");
        awaitToast(app.getString(R.string.healthcareload_page_bindmsg_two));
        submit(load, "zhaoliu", "zl123456");
        awaitToast(app.getString(R.string.healthcareload_page_bindmsg_three));
        assertEquals(0, new UserInfoManager(app).getUserInfo(PHONE, 1).get(0).getiBind());
        assertEquals(null, shadowOf(load).getNextStartedActivity());
        // With no phone number the check fails at once, before any request, which is why the toast
        // is read without waiting.
        ToolHelp.getInstance().setPhoneNum(null);
        submit(load, "wangwu", "ww123456");
        assertEquals("您绑定的手机因为某种原因，为空了；请注销后重新登！", toast());
    }

    @Test
    public void boundElsewhereSwitchesAndPicksFromThePhonesAccounts() {
        // Launching with member 6001 leaves the phone bound, so tapping another centre asks to
        // switch; the dialog names the centre the phone is bound to.
        launch(standIns, 6001, "ww123456");
        ChooseHealthCenterActivity choose = start(ChooseHealthCenterActivity.class, null);
        // The Back key asks before quitting; cancelling keeps the list.
        choose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        ((DialogBox) quit).getBtnNeg().performClick();
        assertFalse(quit.isShowing() || choose.isFinishing());
        tap((ListView) choose.findViewById(R.id.list_choosehealthcare), 1001);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(String.format(app.getString(R.string.per_isswitch_two), "中心医院"), message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positiveButton).performClick();
        // Keeps the intent to the account list for hospital 1001 so that list can be built after
        // the second switch is tried.
        Intent toAccounts = StandIns.nextStartedActivity(choose);
        // A second switch confirmed on the same page goes ahead like the first.
        choose.ShowBindDlg("中心医院", (HospitalInfo) toAccounts.getParcelableExtra("HospitalInfo"));
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_positiveButton).performClick();
        assertFalse(again.isShowing());
        assertEquals(BindUserListActivity.class.getName(),
                StandIns.nextStartedActivity(choose).getComponent().getClassName());
        BindUserListActivity accounts = start(BindUserListActivity.class, toAccounts);
        assertEquals("第一人民医院 " + app.getString(R.string.more_page_item_one_title),
                text(accounts, R.id.bind_hosptial_title));
        ListView list = accounts.getListView();
        // The phone has two accounts at this centre; each row shows the name in brackets, two
        // spaces, then the account.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("(李四)  lisi", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.tv_binditemaccount)).getText().toString());
        tap(list, 1);
        // The chosen row keeps its mark however often it is drawn again.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.iv_choose).getVisibility());
        Intent login = shadowOf(accounts).getNextStartedActivity();
        // FLAG_ACTIVITY_CLEAR_TOP makes the login page replace any copy of itself already on the
        // stack.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        LoadHealthCenterActivity load = start(LoadHealthCenterActivity.class, login);
        assertEquals("lisi", text(load, R.id.healthcareload_edit_account));
        // The chosen account's password was not kept, so the field is empty, and picking an
        // account leaves no current user.
        assertEquals("", text(load, R.id.healthcareload_edit_password));
        assertEquals(null, ToolHelp.getInstance().getUserInfo());

        // Other account opens an empty login form, other hospital opens the chooser, and the
        // chooser's back button finishes it.
        accounts.findViewById(R.id.btn_other_account).performClick();
        load = start(LoadHealthCenterActivity.class, shadowOf(accounts).getNextStartedActivity());
        assertEquals("", text(load, R.id.healthcareload_edit_account));
        accounts.findViewById(R.id.tv_other_hosptital).performClick();
        start(ChooseHealthCenterActivity.class, shadowOf(accounts).getNextStartedActivity());
        choose.findViewById(R.id.choosehealthcare_page_back_btn).performClick();
        assertTrue(choose.isFinishing());
    }
}
