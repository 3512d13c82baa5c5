/*
 * Stand-in for: the platform's member services (a remote server that cannot be had here), working on the shared
 * member store (Members). Registers on the web stand-in: 20010 member login, which checks account and password and
 * binds the account to the phone (0, 1 no such account, 2 frozen, 3 wrong password, 5 bad request), replying with
 * the member record, site password included, for NethospitalUtil.parseJsonUserInfo; 20008 the accounts bound to a
 * phone at a hospital ("Accounts": Account, FullName, HospitalID); 20009 registration (1 account, 2 ID number,
 * 7 phone already used at the hospital, 3 missing fields). On the hospital site (token checked by Members.siteToken):
 * 1401 opens a reset process (ProcessKey) for the account found by account name, ID number, or phone and full name
 * at the hospital of OrgId; 1402 makes an SMS code for it (the SMS gateway is a device: logged and kept for a test,
 * smsCodeTo(phone)); 1403 checks the code; 1404 sets the new password (at least 6 characters); 1406 changes the
 * password of the token's member after checking the old one.
 * Replies are JSON objects whose result field is "ErrorCode" (0 = success), as NethospitalUtil parses them.
 */
package stubs.site;

import static stubs.web.PlatformWebService.body;
import static stubs.web.PlatformWebService.reply;
import static stubs.web.PlatformWebService.result;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calvidor.mhub.nethospital.lib.web.WebPacket;

import stubs.web.PlatformWebService;

public class MemberHandlers {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final PlatformWebService web;
    private final Members members;
    private final Map<Integer, Integer> hospitalOfOrg = new HashMap<Integer, Integer>();
    private final Map<String, Reset> resets = new ConcurrentHashMap<String, Reset>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    /** A password reset in progress: its member, the token that opened it, the SMS code and whether it was met. */
    private static class Reset {
        Members.Member member;
        long token;
        String code;
        boolean verified;
    }

    /** @param hospitalsFile the hospitals (HospitalID, OrgId) the site's OrgId values name */
    public MemberHandlers(PlatformWebService web, Members members, File hospitalsFile) throws Exception {
        this.web = web;
        this.members = members;
        JSONArray hospitals = new JSONArray(new String(Files.readAllBytes(hospitalsFile.toPath()), UTF8));
        for (int i = 0; i < hospitals.length(); i++) {
            hospitalOfOrg.put(hospitals.getJSONObject(i).getInt("OrgId"), hospitals.getJSONObject(i).getInt("HospitalID"));
        }
    }

    /** The SMS code last sent to the phone (1402), or null. */
    public String smsCodeTo(String phone) {
        return smsCodes.get(phone);
    }

    /** Registers the handlers on the web stand-in. */
    public MemberHandlers install() {
        web.handle(20010, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return reply(login(body(request)));
            }
        });
        web.handle(20008, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return reply(boundAccounts(body(request)));
            }
        });
        web.handle(20009, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return reply(register(body(request)));
            }
        });
        int[] siteCodes = {1401, 1402, 1403, 1404, 1406};
        for (final int funcCode : siteCodes) {
            web.handle(funcCode, new PlatformWebService.Handler() {
                @Override
                public byte[] handle(WebPacket request) throws Exception {
                    return reply(site(funcCode, request.token, body(request)));
                }
            });
        }
        return this;
    }

    private JSONObject login(JSONObject body) throws JSONException {
        String phone = body.optString("Mobile");
        if (phone.isEmpty() || !body.has("HospitalID")) {
            return result(5, "bad request");
        }
        List<Members.Member> found = members.find(body.getInt("HospitalID"), "account", body.optString("Account"));
        Members.Member m = found.isEmpty() ? null : found.get(0);
        if (m == null) {
            return result(1, "no such account");
        }
        if (m.frozen) {
            return result(2, "account frozen");
        }
        if (!m.password.equals(body.optString("Password"))) {
            return result(3, "wrong password");
        }
        m.boundPhones.add(phone);
        JSONObject user = new JSONObject();
        user.put("UserID", m.userId);
        user.put("MemberAccount", m.account);
        user.put("Password", m.password);
        user.put("MemberName", m.name);
        user.put("SexCode", m.sexCode);
        user.put("PidCode", m.pidCode);
        user.put("Phone", m.phone);
        JSONObject json = result(0, "");
        json.put("UserInfo", user);
        return json;
    }

    private JSONObject boundAccounts(JSONObject body) throws JSONException {
        JSONArray list = new JSONArray();
        for (Members.Member m : members.boundTo(body.getString("BindingAccount"), body.getInt("HospitalId"))) {
            JSONObject item = new JSONObject();
            item.put("Account", m.account);
            item.put("FullName", m.name);
            item.put("HospitalID", m.hospitalId);
            list.put(item);
        }
        JSONObject json = result(0, "");
        json.put("Accounts", list);
        return json;
    }

    private JSONObject register(JSONObject body) throws JSONException {
        int hospitalId = body.optInt("HospitalID", -1);
        String account = body.optString("Account");
        String pid = body.optString("CredNo");
        String phone = body.optString("Mobile");
        if (!hospitalOfOrg.containsValue(hospitalId) || account.isEmpty() || body.optString("Password").isEmpty()) {
            return result(3, "missing fields");
        }
        if (!members.find(hospitalId, "account", account).isEmpty()) {
            return result(1, "account exists");
        }
        if (!pid.isEmpty() && !members.find(hospitalId, "pid", pid).isEmpty()) {
            return result(2, "ID number exists");
        }
        if (!members.find(hospitalId, "phone", phone).isEmpty()) {
            return result(7, "phone exists");
        }
        Members.Member m = new Members.Member();
        m.hospitalId = hospitalId;
        m.account = account;
        m.password = body.getString("Password");
        m.name = body.optString("FullName");
        m.sexCode = body.optInt("SexCode");
        m.phone = phone;
        m.pidCode = pid;
        members.add(m);
        return result(0, "");
    }

    private JSONObject site(int funcCode, long token, JSONObject body) throws JSONException {
        if (funcCode == 1401) {
            return members.knownToken(token) ? openReset(token, body) : result(1, "bad token");
        }
        if (funcCode == 1406) {
            return changePassword(token, body);
        }
        Reset reset = resets.get(body.optString("ProcessKey"));
        if (reset == null || reset.token != token) {
            return result(3, "ProcessKey invalid");
        }
        if (funcCode == 1402) {
            reset.code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(reset.member.phone, reset.code);
            System.out.println("[MemberHandlers] SMS to " + reset.member.phone + ": " + reset.code);
            return result(0, "");
        }
        if (funcCode == 1403) {
            if (reset.code == null || !reset.code.equals(body.optString("ValidCode"))) {
                return result(2, "wrong code");
            }
            reset.verified = true;
            return result(0, "");
        }
        String password = body.optString("Password");
        if (!reset.verified) {
            return result(3, "code not verified");
        }
        if (password.length() < 6) {
            return result(2, "password too short");
        }
        reset.member.password = password;
        resets.remove(body.getString("ProcessKey"));
        return result(0, "");
    }

    /** 1401: by account (FindType 1), ID number (2), or phone and full name (3) at the hospital of OrgId. */
    private JSONObject openReset(long token, JSONObject body) throws JSONException {
        Integer hospitalId = hospitalOfOrg.get(body.optInt("OrgId"));
        int type = body.optInt("FindType");
        String[] keys = {null, "Account", "CredNo", "Mobile"};
        if (hospitalId == null || type < 1 || type > 3 || body.optString(keys[type]).isEmpty()) {
            return result(5, "parameter error");
        }
        List<Members.Member> found = members.find(hospitalId, new String[] {null, "account", "pid", "phone"}[type],
                body.getString(keys[type]));
        if (found.isEmpty()) {
            return result(2, "account not found");
        }
        Members.Member m = found.get(0);
        if (type == 3) {
            m = null;
            for (Members.Member f : found) {
                m = f.name.equals(body.optString("FullName")) ? f : m;
            }
            if (m == null) {
                return result(4, "identity data wrong");
            }
        }
        if (m.phone.isEmpty()) {
            return result(3, "no phone in profile");
        }
        Reset reset = new Reset();
        reset.member = m;
        reset.token = token;
        String key = UUID.randomUUID().toString();
        resets.put(key, reset);
        JSONObject json = result(0, "");
        json.put("Account", m.account);
        json.put("Mobile", m.phone);
        json.put("ProcessKey", key);
        return json;
    }

    /** 1406: the member the token names, holding the account, changes its password. */
    private JSONObject changePassword(long token, JSONObject body) throws JSONException {
        Members.Member m = null;
        for (int hospitalId : hospitalOfOrg.values()) {
            for (Members.Member f : members.find(hospitalId, "account", body.optString("Account"))) {
                m = Members.siteToken(f.userId) == token ? f : m;
            }
        }
        if (m == null) {
            return result(1, "no member for this token");
        }
        if (!m.password.equals(body.optString("OldPassword"))) {
            return result(2, "old password wrong");
        }
        if (body.optString("NewPassword").length() < 6) {
            return result(3, "new password too short");
        }
        m.password = body.getString("NewPassword");
        return result(0, "");
    }
}
