/*
 * Stand-in for: the hospitals' member account database behind the hospital sites and the platform (a remote server
 * that cannot be had here). Accounts are seeded from a JSON data file (stubs/data/members.json) and kept in memory;
 * the site login page, and the platform's member handlers, share this one store. A successful site login issues a
 * push token that the push stand-in accepts (tokenOwner). siteToken is the rule by which hospital-site requests
 * carry a token computed from the user id (the app's Tools.getToken).
 */
package stubs.site;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class Members {

    /** One member account of one hospital. */
    public static class Member {
        public int hospitalId;
        public int userId;
        public String account;
        public String password;
        public String name;
        public int sexCode;
        public String phone;
        public String pidCode;
        public boolean frozen;
        /** Phones this account is bound to (a phone may hold several accounts, e.g. a family's). */
        public final Set<String> boundPhones = ConcurrentHashMap.newKeySet();
    }

    private final List<Member> members = new ArrayList<Member>();
    private final Map<Integer, Member> tokens = new ConcurrentHashMap<Integer, Member>();
    private final SecureRandom random = new SecureRandom();

    public Members(File file) throws Exception {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8")));
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Member m = new Member();
            m.hospitalId = item.getInt("HospitalID");
            m.userId = item.getInt("UserID");
            m.account = item.getString("Account");
            m.password = item.getString("Password");
            m.name = item.getString("Name");
            m.sexCode = item.optInt("SexCode");
            m.phone = item.optString("Phone");
            m.pidCode = item.optString("PidCode");
            m.frozen = item.optBoolean("Frozen");
            JSONArray phones = item.optJSONArray("BoundPhones");
            for (int j = 0; phones != null && j < phones.length(); j++) {
                m.boundPhones.add(phones.getString(j));
            }
            members.add(m);
        }
    }

    /** The member with this user id, or null. */
    public synchronized Member byUserId(int userId) {
        for (Member m : members) {
            if (m.userId == userId) {
                return m;
            }
        }
        return null;
    }

    /** The members of the hospital matching the field ("account", "pid", "phone") value, in store order. */
    public synchronized List<Member> find(int hospitalId, String field, String value) {
        List<Member> list = new ArrayList<Member>();
        for (Member m : members) {
            String v = field.equals("account") ? m.account : field.equals("pid") ? m.pidCode : m.phone;
            if (m.hospitalId == hospitalId && v.equals(value)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Adds a member with the next free user id; returns it. */
    public synchronized Member add(Member m) {
        for (Member other : members) {
            m.userId = Math.max(m.userId, other.userId + 1);
        }
        members.add(m);
        return m;
    }

    /** Whether token is the site token of a member or of an unbound phone (user id 0). */
    public synchronized boolean knownToken(long token) {
        for (Member m : members) {
            if (token == siteToken(m.userId)) {
                return true;
            }
        }
        return token == siteToken(0);
    }

    /**
     * The token a hospital-site request of this user carries (WebPacket.token): the same rule as the app's
     * Tools.getToken, CRC32 of "NetHospital.Token:" and the user id; an unbound phone uses user id 0.
     */
    public static long siteToken(int userId) {
        CRC32 crc = new CRC32();
        crc.update(("NetHospital.Token:" + userId).getBytes(Charset.forName("UTF-8")));
        return crc.getValue();
    }

    /** The members of the hospital bound to the phone, in store order. */
    public synchronized List<Member> boundTo(String phone, int hospitalId) {
        List<Member> list = new ArrayList<Member>();
        for (Member m : members) {
            if (m.hospitalId == hospitalId && m.boundPhones.contains(phone)) {
                list.add(m);
            }
        }
        return list;
    }

    /** A fresh push token for the member. */
    public int issueToken(Member member) {
        int token = 100000 + random.nextInt(900000000);
        tokens.put(token, member);
        return token;
    }

    /** The member a push token was issued to, or null. */
    public Member tokenOwner(int token) {
        return tokens.get(token);
    }
}
