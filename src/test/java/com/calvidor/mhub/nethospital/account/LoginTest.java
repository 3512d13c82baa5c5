/*
 * Drives the phone-number login under Robolectric. PhoneNumberActivity requests a code,
 * AuthCodeActivity checks it and stores the auto-login user, and then the main screen opens.
 * Helpers fill the form views and click the buttons, and each next screen is built from the intent
 * the previous one started. Other tests cover late answers after a screen was left, wrong and
 * empty codes, empty and malformed numbers, the test-mode number and the terms link. StandIns are
 * started before and stopped after every test.
 */
package com.calvidor.mhub.nethospital.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.LoadActivity;
import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The valid number behind every successful request. The masked text checked later and the
     * issued code are both derived from it.
     */
    private static final String PHONE = "13812345678";
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /**
     * Returns null when no activity was started, so assertNull can check that nothing opened.
     */
    private static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Types the number, agrees to the terms and presses Next. */
    private static void submitPhone(PhoneNumberActivity activity, String phone) {
        ((EditText) activity.findViewById(R.id.edit_phonenum)).setText(phone);
        ((CheckBox) activity.findViewById(R.id.agree_mycb)).setChecked(true);
        // Next is clicked last, after both the number and the terms box are set, so the click sees
        // both.
        activity.findViewById(R.id.login_phonenumber_next_btn).performClick();
    }

    /** From the phone screen to the auth code screen with a code sent to PHONE. */
    private AuthCodeActivity openAuthCode() {
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        submitPhone(phone, PHONE);
        // The auth code screen is expected only once the code request is answered, hence
        // StandIns.nextStartedActivity instead of the shadow directly.
        Intent auth = StandIns.nextStartedActivity(phone);
        assertEquals(AuthCodeActivity.class.getName(), className(auth));
        return Robolectric.buildActivity(AuthCodeActivity.class, auth).setup().get();
    }

    private static void submitCode(AuthCodeActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.edit_authcode)).setText(code);
        // Unlike submitPhone there is no box to tick; the click alone submits the typed code.
        activity.findViewById(R.id.login_authcode_next_btn).performClick();
    }

    @Test
    public void loginFromLaunchThroughAuthCodeStoresAutoLoginUser() {
        // No user is stored yet, so the launch is expected to lead to the phone login.
        LoadActivity loading = Robolectric.buildActivity(LoadActivity.class).setup().get();
        assertEquals(PhoneNumberActivity.class.getName(), className(StandIns.nextStartedActivity(loading)));

        AuthCodeActivity auth = openAuthCode();
        // The number is shown masked: 13812345678 keeps its first three and last four digits,
        // giving 138****5678.
        assertEquals("138****5678", ((TextView) auth.findViewById(R.id.text_PhoneNum)).getText().toString());
        // The code the StandIns platform issued for PHONE is the correct one to submit.
        submitCode(auth, standIns.platform.authCodeOf(PHONE));
        assertEquals(NetHospitalMainActivity.class.getName(), className(StandIns.nextStartedActivity(auth)));

        // Exactly one stored user is expected, with PHONE as its account and auto-load set to 1.
        List<UserInfo> users = new UserInfoManager(auth).getUserInfo(null, 2);
        assertEquals(1, users.size());
        assertEquals(PHONE, users.get(0).getStrXYSAccount());
        assertEquals(1, users.get(0).getiAutoLoad());

        // A number that has verified once needs no code: the platform answers -1 and the main screen opens.
        PhoneNumberActivity again = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        submitPhone(again, PHONE);
        assertEquals(NetHospitalMainActivity.class.getName(), className(StandIns.nextStartedActivity(again)));
    }

    @Test
    public void answerAfterLeavingOpensNothing() {
        // The phone screen's waiting dialog is cancelled before the code request is answered.
        CountDownLatch release = standIns.holdSuccess(20001);
        // The latch holds the answer to request 20001, so the dialog can be cancelled and the
        // screen destroyed while that answer is still pending.
        ActivityController<PhoneNumberActivity> phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup();
        submitPhone(phone.get(), PHONE);
        ShadowDialog.getLatestDialog().cancel();
        phone.pause().stop().destroy();
        // Releasing only after destroy makes the answer arrive late. Within 2000 ms it must start
        // nothing.
        release.countDown();
        assertNull(className(StandIns.nextStartedActivity(phone.get(), 2000)));

        // The auth code screen is left before the check is answered.
        release = standIns.holdSuccess(20002);
        // Built without an intent, since only the late answer matters here, not the number shown.
        ActivityController<AuthCodeActivity> auth = Robolectric.buildActivity(AuthCodeActivity.class).setup();
        submitCode(auth.get(), "123456");
        // The screen is torn down before release, the same order as for the phone screen above.
        auth.pause().stop().destroy();
        release.countDown();
        assertNull(className(StandIns.nextStartedActivity(auth.get(), 2000)));
    }

    @Test
    public void wrongAuthCodeIsRefused() {
        AuthCodeActivity auth = openAuthCode();
        String code = standIns.platform.authCodeOf(PHONE);
        // Builds a code that always differs from the right one: add 1, wrap at 1,000,000 and pad
        // to six digits. So 123456 becomes 123457, and 999999 becomes 000000.
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        submitCode(auth, wrong);
        final String failed = auth.getString(R.string.authcode_page_msg_faile);
        // The refusal toast appears only after the check is answered, so the test idles until it
        // shows.
        StandIns.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(auth).getNextStartedActivity());
        // A refused code stores no user and starts no screen.
        assertEquals(0, new UserInfoManager(auth).getUserInfo(null, 2).size());

        // An empty code is refused at once with the must-not-be-empty toast, which is read without
        // idling.
        submitCode(auth, "");
        assertEquals(auth.getString(R.string.msg_inputnotnull), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyAndMalformedNumbersAreNotSent() {
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        // Blank spaces count as an empty number.
        submitPhone(phone, "  ");
        assertEquals(phone.getString(R.string.msg_inputnotnull), ShadowToast.getTextOfLatestToast());

        // The two bad numbers are ten digits, and eleven digits starting with 12. Each should give
        // an error dialog with the first error title, and no code is issued for either.
        for (String bad : new String[] {"1381234567", "12812345678"}) {
            // The previous dialog is passed on so an old dialog is not taken for the new one.
            Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            submitPhone(phone, bad);
            Dialog error = StandIns.nextDialog(before);
            assertNotNull(bad, error);
            assertEquals(phone.getString(R.string.phonenumber_page_errormsg_titleone),
                    ((TextView) error.findViewById(R.id.title)).getText().toString());
            assertNull(standIns.platform.authCodeOf(bad));
        }
        // None of the three submissions starts a screen.
        assertNull(shadowOf(phone).getNextStartedActivity());
    }

    @Test
    public void testModeNumberAsksAndNoLeavesFlagUnset() {
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        // The TESTMODE number opens a question dialog instead of requesting a code.
        submitPhone(phone, NethospitalConsts.TESTMODE);
        Dialog ask = StandIns.nextDialog(null);
        assertEquals("您是否要切换到测试环境?", ((TextView) ask.findViewById(R.id.message)).getText().toString());
        // Answering no closes the dialog, leaves testMode unset in LoadSetting and keeps the phone
        // screen open.
        ask.findViewById(R.id.btn_negativeButton).performClick();
        assertFalse(ask.isShowing());
        assertFalse(phone.getSharedPreferences("LoadSetting", Activity.MODE_PRIVATE).getBoolean("testMode", false));
        assertFalse(phone.isFinishing());
    }

    @Test
    public void termsLinkOpensTermsPage() {
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        // The terms link starts WebUseTermsActivity, whose web view should load
        // NethospitalConsts.WEB_USE_TERMS.
        phone.findViewById(R.id.agree_btn).performClick();
        Intent terms = shadowOf(phone).getNextStartedActivity();
        assertEquals(WebUseTermsActivity.class.getName(), className(terms));
        WebUseTermsActivity page = Robolectric.buildActivity(WebUseTermsActivity.class, terms).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals(NethospitalConsts.WEB_USE_TERMS, shadowOf(web).getLastLoadedUrl());
    }
}
