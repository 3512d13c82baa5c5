/*
 * Robolectric tests drive the member account screens by clicks and typed text: registering from
 * the login screen, the field checks and duplicate refusals on the registration form, the sex
 * chooser, recovering a forgotten password by account, by ID number or by phone and name, and
 * changing a password. Each test starts a StandIns fixture in setUp and stops it in tearDown, and
 * most build their session with the static helpers imported from HospitalLoginTest. Screens are
 * chained by taking the next started intent from one activity and starting the next activity with
 * it, and results are handed back with receiveResult, so each step depends on the screen before it
 * having started its successor.
 */
package com.calvidor.mhub.nethospital.more;

import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.PHONE;
import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.awaitToast;
import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.launch;
import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.openLogin;
import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.siteLogin;
import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.start;
import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.stopped;
import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.submit;
import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.text;
import static com.calvidor.mhub.nethospital.more.HospitalLoginTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MemberAccountTest {
    /**
     * An ID number the registration form reads as female; the test relies only on the sex label
     * the page shows after focus leaves the ID field.
     */
    private static final String FEMALE_ID = "11010119900307002X";
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own instance.
     */
    private StandIns standIns;
    /**
     * The Robolectric application, used for string resources, the UserInfoManager store and
     * building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /**
     * Sets the text directly, with no key events or focus changes, so any focus-change listener
     * must be called by hand, as register does for the ID field.
     */
    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Fills the registration form (sex from the ID number when focus leaves it) and presses save. */
    private static void register(MemberRegisterActivity register, String name, String phone, String id,
            String account, String password) {
        type(register, R.id.et_name, name);
        type(register, R.id.et_phone, phone);
        // Fetched before typing so that its focus-change listener can be called once the new text
        // is in place.
        View idField = register.findViewById(R.id.et_identitycard);
        type(register, R.id.et_identitycard, id);
        // Simulates focus leaving the ID field, which is where the page takes the sex from the ID
        // number.
        idField.getOnFocusChangeListener().onFocusChange(idField, false);
        type(register, R.id.et_account, account);
        type(register, R.id.et_psw, password);
        // Validation toasts and the send request both follow from this click, so callers read
        // toast() or call awaitToast right after.
        register.findViewById(R.id.memberregister_save_btn).performClick();
    }

    @Test
    public void registeredMemberLogsInWithTheNewAccount() throws Exception {
        // openLogin gives the login screen of hospital 1002, and its register button must pass
        // that hospital ID on to the registration page.
        LoadHealthCenterActivity load = openLogin(standIns, 1002);
        load.findViewById(R.id.healthcareload_page_btn_register).performClick();
        Intent toRegister = shadowOf(load).getNextStartedActivity();
        assertEquals(1002, toRegister.getIntExtra("hospitalID", 0));
        MemberRegisterActivity register = start(MemberRegisterActivity.class, toRegister);
        // The phone field starts filled with the session phone PHONE.
        assertEquals(PHONE, text(register, R.id.et_phone));
        assertEquals("服务电话 0000-1002", text(register, R.id.tv_registerquest));
        // The required-ID marker shows for this hospital, unlike the ConfigItem 4|8 page in the
        // next test where it is gone.
        assertEquals(View.VISIBLE, register.findViewById(R.id.page_required_ID).getVisibility());

        // Sex: the chooser starts at the current label; picking a row returns its label.
        register.findViewById(R.id.relativelayout_sex).performClick();
        // This intent both starts the chooser and later identifies the result passed to
        // receiveResult.
        Intent toSex = shadowOf(register).getNextStartedActivity();
        ChooseSexActivity sex = start(ChooseSexActivity.class, toSex);
        // Nothing is chosen yet, so the unknown marker shows; picking the man row hides it.
        assertEquals(View.VISIBLE, sex.findViewById(R.id.iv_unknow).getVisibility());
        sex.findViewById(R.id.rl_per_man).performClick();
        assertEquals(View.GONE, sex.findViewById(R.id.iv_unknow).getVisibility());
        sex.findViewById(R.id.btn_sex_save).performClick();
        assertEquals("男", shadowOf(sex).getResultIntent().getStringExtra("sex_value"));
        // Robolectric does not route the chooser's result back by itself, so it is handed to the
        // registration page here.
        shadowOf(register).receiveResult(toSex, Activity.RESULT_OK, shadowOf(sex).getResultIntent());
        assertEquals("男", text(register, R.id.tv_titlesex));

        // The focus-loss step inside register takes 女 from FEMALE_ID and replaces the 男 chosen
        // above, as the next assertion shows.
        register(register, "小红", "13612345678", FEMALE_ID, "xiaohong", "xh123456");
        assertEquals("女", text(register, R.id.tv_titlesex));
        // Sending is asynchronous, so the looper runs until the page finishes; the saved account
        // and password travel back in its result intent.
        StandIns.idleUntil(() -> register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The login screen fills its account and password fields from this result.
        shadowOf(load).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals("xiaohong", text(load, R.id.healthcareload_edit_account));
        assertEquals("xh123456", text(load, R.id.healthcareload_edit_password));

        // After the site login, a first login leads to the subscription page.
        load.findViewById(R.id.healthcareload_page_load).performClick();
        siteLogin(load);
        assertEquals(MySubscriptionActivity.class.getName(),
                StandIns.nextStartedActivity(load).getComponent().getClassName());
        // The user stored for PHONE now holds the new account and has iBind 1.
        assertEquals("xiaohong", new UserInfoManager(app).getUserInfo(PHONE, 1).get(0).getStrMemberAccount());
        assertEquals(1, new UserInfoManager(app).getUserInfo(PHONE, 1).get(0).getiBind());
    }

    @Test
    public void registrationChecksFieldsInOrderAndRefusesADuplicateAccount() {
        // launch with hospital 0 and an empty password sets up the session; the page itself is
        // built directly with hospitalID 1002 and ConfigItem 4|8.
        launch(standIns, 0, "");
        Intent intent = new Intent(app, MemberRegisterActivity.class).putExtra("hospitalID", 1002)
                .putExtra("ConfigItem", 4 | 8);
        MemberRegisterActivity register = Robolectric.buildActivity(MemberRegisterActivity.class, intent).setup().get();
        // With this ConfigItem the required-ID marker is hidden, and the final registration below
        // goes through to the server with an empty ID.
        assertEquals(View.GONE, register.findViewById(R.id.page_required_ID).getVisibility());
        View account = register.findViewById(R.id.et_account);
        // Focus entering the empty account field fills it with the session phone.
        account.getOnFocusChangeListener().onFocusChange(account, true);
        assertEquals(PHONE, text(register, R.id.et_account));

        // Each call breaks one field while the others stay valid, so each toast names exactly that
        // field's check.
        register(register, "", PHONE, "", "a", "p");
        assertEquals("姓名不能为空，请输入！", toast());
        register(register, "小红", PHONE, "", "", "p");
        assertEquals("账号不能为空，请输入！", toast());
        register(register, "小红", "1381234", "", "a", "p");
        assertEquals("请输入合法的手机号", toast());
        String badId = app.getString(R.string.membersregister_page_identitycard_error);
        // An 18-character ID that the page refuses at save with the generic ID error string.
        register(register, "小红", PHONE, "110101199003070021", "a", "p");
        assertEquals(badId, toast());
        // An ID with a Chinese character gets the same generic error at save, but on focus loss it
        // gets its own message about Chinese characters.
        register(register, "小红", PHONE, "中123456(3)", "a", "p");
        assertEquals(badId, toast());
        View idField = register.findViewById(R.id.et_identitycard);
        idField.getOnFocusChangeListener().onFocusChange(idField, false);
        assertEquals("身份证不合法, 包含了中文字符！", toast());
        // No sex is read from this ID, so the label falls back to 未知.
        type(register, R.id.et_identitycard, "A123456(3)");
        idField.getOnFocusChangeListener().onFocusChange(idField, false);
        assertEquals("未知", text(register, R.id.tv_titlesex));

        // wangwu already exists for hospital 1002 in the fixture, so the server refuses the
        // account; awaitToast waits for the message the asynchronous reply produces.
        register(register, "王五", "13612345678", "A123456(3)", "wangwu", "ww654321");
        awaitToast("注册帐号已存在");
        // A new account with the already registered PHONE is refused for the phone instead.
        register(register, "王五", PHONE, "", "wangwu2", "ww654321");
        awaitToast("平台注册电话号码已存在");
        // A refused registration leaves the page open so the user can correct it.
        assertFalse(register.isFinishing());
    }

    /**
     * The page is built without a hospitalID, with ConfigItem 4 only.
     */
    @Test
    public void aChosenSexStaysWithAnEmptyOptionalIdAndTheChooserOpensWithoutExtras() {
        Intent intent = new Intent(app, MemberRegisterActivity.class).putExtra("ConfigItem", 4);
        MemberRegisterActivity register = Robolectric.buildActivity(MemberRegisterActivity.class, intent).setup().get();
        register.findViewById(R.id.relativelayout_sex).performClick();
        Intent toSex = shadowOf(register).getNextStartedActivity();
        // The chooser is started from a bare intent rather than toSex to check that it opens
        // without the current label; toSex still identifies the result.
        ChooseSexActivity sex = start(ChooseSexActivity.class, new Intent(app, ChooseSexActivity.class));
        sex.findViewById(R.id.rl_per_woman).performClick();
        sex.findViewById(R.id.btn_sex_save).performClick();
        shadowOf(register).receiveResult(toSex, Activity.RESULT_OK, shadowOf(sex).getResultIntent());
        View idField = register.findViewById(R.id.et_identitycard);
        // Focus leaving an empty ID field must keep the chosen 女.
        idField.getOnFocusChangeListener().onFocusChange(idField, false);
        assertEquals("女", text(register, R.id.tv_titlesex));
    }

    @Test
    public void aRegistrationThatCannotBeSentSaysSoAndClosingThePageStopsItsSender() throws Exception {
        // The phone is set directly on ToolHelp instead of through a launch helper.
        ToolHelp.getInstance().setPhoneNum(PHONE);
        Intent intent = new Intent(app, MemberRegisterActivity.class).putExtra("hospitalID", 1002)
                .putExtra("ConfigItem", 4);
        ActivityController<MemberRegisterActivity> page = Robolectric.buildActivity(MemberRegisterActivity.class, intent).setup();
        // The web address is changed only after setup, to a free local port, so the send cannot
        // reach a server and the page reports the send error string.
        NethospitalConsts.WEB_ADDRESS = "http://127.0.0.1:" + StandIns.freePort();
        register(page.get(), "小红", "13612345678", "", "xiaohong", "xh123456");
        awaitToast(app.getString(R.string.healthcareload_page_bindmsg_seven));
        // Pausing, stopping and destroying the page must stop its sender, which stopped() checks.
        page.pause().stop().destroy();
        assertTrue(stopped(page.get()));
    }

    @Test
    public void aResetIsAskedForAndSentWithNoUserStoredForThePhone() {
        LoadHealthCenterActivity load = openLogin(standIns, 1002);
        // With no user stored for PHONE, the reset flow must still run from account lookup to the
        // new password.
        new UserInfoManager(app).deleteUserInfoForAccount(PHONE);
        load.findViewById(R.id.tv_forgetPass).performClick();
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class, shadowOf(load).getNextStartedActivity());
        forget.findViewById(R.id.tv_find_account).performClick();
        Find_PassWordActivity find = start(Find_PassWordActivity.class, shadowOf(forget).getNextStartedActivity());
        type(find, R.id.et_find_account, "wangwu");
        find.findViewById(R.id.btn_find_next).performClick();
        GetVerificationActivity verify = start(GetVerificationActivity.class, StandIns.nextStartedActivity(find));
        // The code the fixture sent to PHONE is read back from the member handlers and typed in.
        type(verify, R.id.et_verificationCode, standIns.memberHandlers.smsCodeTo(PHONE));
        verify.findViewById(R.id.btn_verification_next).performClick();
        RestPassWordActivity reset = start(RestPassWordActivity.class, StandIns.nextStartedActivity(verify));
        type(reset, R.id.et_reset_newPassword, "newpass1");
        reset.findViewById(R.id.btn_reset_password).performClick();
        assertEquals(LoadHealthCenterActivity.class.getName(),
                StandIns.nextStartedActivity(reset).getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordIsResetBySmsCodeAndOnlyTheNewOneLogsIn() throws Exception {
        LoadHealthCenterActivity load = openLogin(standIns, 1002);
        load.findViewById(R.id.tv_forgetPass).performClick();
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class, shadowOf(load).getNextStartedActivity());
        forget.findViewById(R.id.tv_find_account).performClick();
        Intent toFind = shadowOf(forget).getNextStartedActivity();
        // The account route is marked by find_code 1 and carries OrgId 12 to the lookup page.
        assertEquals(1, toFind.getIntExtra("find_code", 0));
        assertEquals(12, toFind.getIntExtra("OrgId", 0));
        Find_PassWordActivity find = start(Find_PassWordActivity.class, toFind);
        // In this mode the ID row is hidden and next starts disabled.
        assertEquals(View.GONE, find.findViewById(R.id.rl_find_identitycardt).getVisibility());
        assertFalse(find.findViewById(R.id.btn_find_next).isEnabled());
        type(find, R.id.et_find_account, "nobody");
        find.findViewById(R.id.btn_find_next).performClick();
        // An unknown account stops the flow with a server message.
        awaitToast("找不到账号!请稍后重试..");
        type(find, R.id.et_find_account, "wangwu");
        find.findViewById(R.id.btn_find_next).performClick();

        GetVerificationActivity verify = start(GetVerificationActivity.class, StandIns.nextStartedActivity(find));
        // The account's phone is shown masked.
        assertEquals("138****5678", text(verify, R.id.tv_authcodeByPhone));
        // The send button stays disabled while the countdown that starts on opening runs.
        assertFalse(verify.findViewById(R.id.btn_getVerification).isEnabled());
        // After the 90 s countdown a new code can be sent; it replaces the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        // After idling 91 s, past the 90 s countdown, the button sends again and is disabled once
        // more.
        verify.findViewById(R.id.btn_getVerification).performClick();
        awaitToast("验证码发送成功；请注意查收!");
        assertFalse(verify.findViewById(R.id.btn_getVerification).isEnabled());
        // Read after the resend, so this is the code that replaced the first one.
        String code = standIns.memberHandlers.smsCodeTo(PHONE);
        // A code sure to be wrong: parse, add one, wrap at 1000000 and pad to six digits, so
        // 123456 becomes 123457 and 999999 becomes 000000.
        type(verify, R.id.et_verificationCode, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        verify.findViewById(R.id.btn_verification_next).performClick();
        awaitToast("验证码不对!");
        type(verify, R.id.et_verificationCode, code);
        verify.findViewById(R.id.btn_verification_next).performClick();

        RestPassWordActivity reset = start(RestPassWordActivity.class, StandIns.nextStartedActivity(verify));
        // The account found in the lookup is carried through to the reset page.
        assertEquals("wangwu", text(reset, R.id.tv_reset_account));
        ((CheckBox) reset.findViewById(R.id.cb_showPass)).setChecked(true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) reset.findViewById(R.id.et_reset_newPassword)).getInputType());
        // Five characters are refused; the rule wants at least six.
        type(reset, R.id.et_reset_newPassword, "abc12");
        reset.findViewById(R.id.btn_reset_password).performClick();
        assertEquals("密码 的长度不能小6位数！", toast());
        type(reset, R.id.et_reset_newPassword, "newpass1");
        reset.findViewById(R.id.btn_reset_password).performClick();
        // Back to the login screen already on the stack (singleTop: no new instance without its extras).
        Intent back = StandIns.nextStartedActivity(reset);
        assertEquals(LoadHealthCenterActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP together with the singleTop launch mode brings back the existing login screen,
        // so load is reused below.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        assertEquals("重置密码成功!", toast());

        // The old password is now refused with the bindmsg_four error, and only the new one
        // reaches the site login.
        submit(load, "wangwu", "ww123456");
        awaitToast(app.getString(R.string.healthcareload_page_bindmsg_four));
        submit(load, "wangwu", "newpass1");
        siteLogin(load);
        assertEquals(MySubscriptionActivity.class.getName(),
                StandIns.nextStartedActivity(load).getComponent().getClassName());
    }

    @Test
    public void recoveryByIdNumberOrByPhoneAndNameChecksItsInput() {
        LoadHealthCenterActivity load = openLogin(standIns, 1002);
        load.findViewById(R.id.tv_forgetPass).performClick();
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class, shadowOf(load).getNextStartedActivity());
        forget.findViewById(R.id.tv_find_identitycard).performClick();
        // The ID-number route shows the service phone line for hospital 1002.
        Find_PassWordActivity byId = start(Find_PassWordActivity.class, shadowOf(forget).getNextStartedActivity());
        assertEquals("服务电话 0000-1002", text(byId, R.id.tv_find_passwordMessage));
        // Seventeen digits, one short of an ID, are refused with the generic ID error before any
        // request.
        type(byId, R.id.et_find_identitycardt, "11010119700303003");
        byId.findViewById(R.id.btn_find_next).performClick();
        assertEquals(app.getString(R.string.membersregister_page_identitycard_error), toast());
        // A full 18-character ID the fixture knows leads on to the verification page.
        type(byId, R.id.et_find_identitycardt, "110101197003030037");
        byId.findViewById(R.id.btn_find_next).performClick();
        assertEquals(GetVerificationActivity.class.getName(),
                StandIns.nextStartedActivity(byId).getComponent().getClassName());

        // The same forget page is reused to open the phone-and-name route.
        forget.findViewById(R.id.tv_find_phoneandname).performClick();
        Find_PassWordActivity byPhone = start(Find_PassWordActivity.class, shadowOf(forget).getNextStartedActivity());
        assertEquals(View.VISIBLE, byPhone.findViewById(R.id.rl_findbyPhone_Name).getVisibility());
        type(byPhone, R.id.et_find_phone, "1381234");
        // Next stays disabled with only a phone typed; the name is filled before pressing.
        assertFalse(byPhone.findViewById(R.id.btn_find_next).isEnabled());
        type(byPhone, R.id.et_find_name, "王六");
        byPhone.findViewById(R.id.btn_find_next).performClick();
        assertEquals("请输入合法的手机号", toast());
        type(byPhone, R.id.et_find_phone, PHONE);
        byPhone.findViewById(R.id.btn_find_next).performClick();
        // A valid phone with a wrong name is refused by the server.
        awaitToast("您在网络医院的身份信息有误 ，请拔打客服电话重设密码");
        type(byPhone, R.id.et_find_name, "王五");
        byPhone.findViewById(R.id.btn_find_next).performClick();
        assertEquals(GetVerificationActivity.class.getName(),
                StandIns.nextStartedActivity(byPhone).getComponent().getClassName());
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        // Member 6001 with password ww123456 is wangwu of hospital 1002, as the later assertions
        // show.
        launch(standIns, 6001, "ww123456");
        User_SetPassWordActivity set = Robolectric.buildActivity(User_SetPassWordActivity.class).setup().get();
        type(set, R.id.et_new_password, "newpass1");
        set.findViewById(R.id.btn_usersetpassok).performClick();
        // An empty old password is refused before the new one is checked.
        assertEquals("旧密码不能为空，请输入！", toast());
        type(set, R.id.et_old_password, "wrongold");
        type(set, R.id.et_new_password, "short");
        set.findViewById(R.id.btn_usersetpassok).performClick();
        // The new password must be at least six characters; short has five.
        assertEquals("新密码长度至少6位以上!", toast());
        type(set, R.id.et_new_password, "newpass1");
        set.findViewById(R.id.btn_usersetpassok).performClick();
        awaitToast("旧密码不对!");
        // A wrong old password is refused by the server and no screen is started.
        assertNull(shadowOf(set).getNextStartedActivity());

        type(set, R.id.et_old_password, "ww123456");
        set.findViewById(R.id.btn_usersetpassok).performClick();
        // Success sends the user back to login and finishes this page.
        Intent login = StandIns.nextStartedActivity(set);
        assertEquals("修改密码成功!", toast());
        assertTrue(set.isFinishing());
        LoadHealthCenterActivity load = start(LoadHealthCenterActivity.class, login);
        // The hospital 1002 session survives the change.
        assertEquals(1002, ToolHelp.getInstance().getHospitalInfo().getHospitalID());
        submit(load, "wangwu", "ww123456");
        awaitToast(app.getString(R.string.healthcareload_page_bindmsg_four));
        // The member record in the fixture now holds newpass1, and the old password is refused at
        // login above.
        assertEquals("newpass1", standIns.members.find(1002, "account", "wangwu").get(0).password);
    }
}
