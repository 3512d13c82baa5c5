/*
 * Stand-in for: the hospital site's feedback and health-news subscription services (funcCodes 1410, 1411, 1412 sent
 * to a hospital's MobileSiteUrl), a remote server that cannot be had here. Registered on the web stand-in. Each
 * request names the member by PatientID and must carry that member's site token (Members.siteToken, the rule of
 * the app's Tools.getToken); otherwise ErrorCode 1. 1410 keeps the feedback in memory; 1411 answers the member's hospital's
 * subscription items (stubs/data/subscriptions.json, whose Status is the default) with this member's status; 1412
 * stores the member's new statuses, which the next 1411 answers.
 */
package stubs.more;

import static stubs.web.PlatformWebService.body;
import static stubs.web.PlatformWebService.reply;
import static stubs.web.PlatformWebService.result;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvidor.mhub.nethospital.lib.web.WebPacket;

import stubs.site.Members;
import stubs.web.PlatformWebService;

public class MoreHandlers {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final PlatformWebService service;
    private final Members members;
    private final JSONArray hospitals;
    private final List<JSONObject> feedback = new CopyOnWriteArrayList<JSONObject>();
    /** user id → (item id → status) chosen by the member */
    private final Map<Integer, Map<String, String>> chosen = new ConcurrentHashMap<Integer, Map<String, String>>();

    public MoreHandlers(PlatformWebService service, Members members, File subscriptionsFile) throws Exception {
        this.service = service;
        this.members = members;
        this.hospitals = new JSONArray(new String(Files.readAllBytes(subscriptionsFile.toPath()), UTF8));
    }

    /** Registers 1410, 1411 and 1412 on the service. */
    public MoreHandlers install() {
        service.handle(1410, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return feedback(request);
            }
        });
        service.handle(1411, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return subscriptions(request);
            }
        });
        service.handle(1412, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return saveSubscriptions(request);
            }
        });
        return this;
    }

    /** The feedback (1410 request bodies plus HospitalID) received so far, in order. */
    public List<JSONObject> feedback() {
        return feedback;
    }

    /** The status a member has for each item of their hospital (defaults where not chosen). */
    public Map<String, String> statusOf(int userId) throws Exception {
        Map<String, String> status = new LinkedHashMap<String, String>();
        JSONArray items = itemsOf(members.byUserId(userId).hospitalId);
        Map<String, String> mine = chosen.get(userId);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("ItemID");
            status.put(id, mine != null && mine.containsKey(id) ? mine.get(id) : item.getString("Status"));
        }
        return status;
    }

    private byte[] feedback(WebPacket request) throws Exception {
        JSONObject body = body(request);
        Members.Member m = member(request, body);
        int type = body.optInt("MessageType");
        if (m == null || (type != 1 && type != 2) || body.optString("SuggestionContent").trim().length() == 0) {
            return reply(result(1, m == null ? "invalid token" : "bad feedback"));
        }
        body.put("HospitalID", m.hospitalId);
        feedback.add(body);
        return reply(result(0, ""));
    }

    private byte[] subscriptions(WebPacket request) throws Exception {
        Members.Member m = member(request, body(request));
        JSONObject hospital = m == null ? null : hospital(m.hospitalId);
        if (hospital == null) {
            return reply(result(1, m == null ? "invalid token" : "no subscriptions"));
        }
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> e : statusOf(m.userId).entrySet()) {
            JSONObject item = new JSONObject();
            item.put("ItemID", e.getKey());
            item.put("ItemName", nameOf(m.hospitalId, e.getKey()));
            item.put("Status", e.getValue());
            items.put(item);
        }
        JSONObject json = result(0, "");
        json.put("Title", hospital.getString("Title"));
        json.put("Items", items);
        return reply(json);
    }

    private byte[] saveSubscriptions(WebPacket request) throws Exception {
        JSONObject body = body(request);
        Members.Member m = member(request, body);
        if (m == null) {
            return reply(result(1, "invalid token"));
        }
        JSONArray items = body.getJSONArray("Items");
        Map<String, String> status = new ConcurrentHashMap<String, String>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("ItemID");
            if (nameOf(m.hospitalId, id) == null) {
                return reply(result(1, "unknown item " + id));
            }
            status.put(id, "1".equals(item.getString("Status")) ? "1" : "0");
        }
        Map<String, String> mine = chosen.get(m.userId);
        if (mine == null) {
            chosen.put(m.userId, status);
        } else {
            mine.putAll(status);
        }
        return reply(result(0, ""));
    }

    /** The member named by PatientID when the request carries their site token, else null. */
    private Members.Member member(WebPacket request, JSONObject body) {
        int userId = body.optInt("PatientID", -1);
        return request.token == Members.siteToken(userId) ? members.byUserId(userId) : null;
    }

    private JSONObject hospital(int hospitalId) throws Exception {
        for (int i = 0; i < hospitals.length(); i++) {
            if (hospitals.getJSONObject(i).getInt("HospitalID") == hospitalId) {
                return hospitals.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray itemsOf(int hospitalId) throws Exception {
        JSONObject hospital = hospital(hospitalId);
        return hospital == null ? new JSONArray() : hospital.getJSONArray("Items");
    }

    private String nameOf(int hospitalId, String itemId) throws Exception {
        JSONArray items = itemsOf(hospitalId);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("ItemID").equals(itemId)) {
                return items.getJSONObject(i).getString("ItemName");
            }
        }
        return null;
    }

}
