/*
 * Stand-in for: the platform's member services (a remote server that cannot be had here), working on the shared
 * member store (Members). Registers on the web stand-in: 20010 member login, which checks account and password and
 * binds the account to the phone (0, 1 no such account, 2 frozen, 3 wrong password, 5 bad request), replying with
 * the member record, site password included, for NethospitalUtil.parseJosnUserInfo; 20008 the accounts bound to a
 * phone at a hospital ("Accounts": Account, FullName, HospitalID).
 * Replies are JSON objects whose result field is "ErrorCode" (0 = success), as NethospitalUtil parses them.
 */
package stubs.site;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calvidor.mhub.nethospital.lib.web.WebPacket;

import stubs.web.PlatformWebService;

public class MemberHandlers {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final PlatformWebService web;
    private final Members members;

    public MemberHandlers(PlatformWebService web, Members members) {
        this.web = web;
        this.members = members;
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
        return this;
    }

    private static JSONObject body(WebPacket request) throws JSONException {
        return new JSONObject(new String(request.data, UTF8));
    }

    private static byte[] reply(JSONObject json) {
        return json.toString().getBytes(UTF8);
    }

    private static JSONObject result(int code, String msg) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ErrorCode", code);
        json.put("ErrorMsg", msg);
        return json;
    }

    private JSONObject login(JSONObject body) throws JSONException {
        String phone = body.optString("Mobile");
        if (phone.isEmpty() || !body.has("HospitalID")) {
            return result(5, "bad request");
        }
        Members.Member m = members.byAccount(body.getInt("HospitalID"), body.optString("Account"));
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
}
