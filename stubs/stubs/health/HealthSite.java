/*
 * Stand-in for: the health part of a hospital's mobile site (the hospitals' MobileSiteUrl), a remote server that
 * cannot be had here. Registers on the web stand-in 303 (a consultation, new with RecordId 0 or an edit of the
 * patient's own record), accepted only with the patient's site token (Members.siteToken, the rule of the app's
 * Tools.getToken), and serves the health pages that HealthFunList.xml names: Health/Record.aspx (the consultations a
 * patient has sent, for the query's PatientID) and Health/News.aspx. Photos (101) are kept by
 * stubs.site.InquiryHandlers. State is in memory.
 */
package stubs.health;

import static stubs.web.PlatformWebService.body;
import static stubs.web.PlatformWebService.reply;
import static stubs.web.PlatformWebService.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.calvidor.mhub.nethospital.lib.web.WebPacket;

import stubs.site.Members;
import stubs.web.PlatformWebService;

public class HealthSite {

    private final PlatformWebService web;
    private final Members members;
    private final List<JSONObject> consultations = new ArrayList<JSONObject>();

    public HealthSite(PlatformWebService web, Members members) {
        this.web = web;
        this.members = members;
    }

    public HealthSite install() {
        web.handle(303, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return consult(request);
            }
        });
        web.page("/Health/Record.aspx", new PlatformWebService.Page() {
            @Override
            public String page(Map<String, String> query) throws Exception {
                return recordPage(query.get("PatientID"));
            }
        });
        web.page("/Health/News.aspx", new PlatformWebService.Page() {
            @Override
            public String page(Map<String, String> query) {
                return "<html><head><title>健康资讯</title></head><body><h1>健康资讯</h1></body></html>";
            }
        });
        return this;
    }

    /** The stored consultations (the request JSON plus the RecordId given), in order of arrival. */
    public synchronized List<JSONObject> consultations() {
        return new ArrayList<JSONObject>(consultations);
    }

    /** True when the request carries this patient's site token. */
    private boolean loggedIn(WebPacket request, int patientId) {
        return request.token == Members.siteToken(patientId) && members.byUserId(patientId) != null;
    }

    private synchronized byte[] consult(WebPacket request) throws Exception {
        JSONObject body = body(request);
        if (!loggedIn(request, body.getInt("PatientID"))) {
            return reply(result(3, "not logged in"));
        }
        if (body.optString("Content").trim().isEmpty()) {
            return reply(result(2, "empty content"));
        }
        int recordId = body.optInt("RecordId");
        if (recordId == 0) {
            body.put("RecordId", consultations.size() + 1);
            consultations.add(body);
            return reply(result(0, ""));
        }
        for (int i = 0; i < consultations.size(); i++) {
            JSONObject old = consultations.get(i);
            if (old.getInt("RecordId") == recordId && old.getInt("PatientID") == body.getInt("PatientID")) {
                consultations.set(i, body);
                return reply(result(0, ""));
            }
        }
        return reply(result(4, "no such record"));
    }

    private synchronized String recordPage(String patientId) {
        StringBuilder html = new StringBuilder("<html><head><title>健康档案</title></head><body><h1>健康档案</h1>");
        if (patientId != null) {
            int id = Integer.parseInt(patientId);
            html.append("<ul>");
            for (JSONObject c : consultations) {
                if (c.optInt("PatientID") == id) {
                    html.append("<li>").append(c.optString("SendTime")).append(' ')
                            .append(c.optString("Content").replace("<", "&lt;")).append("</li>");
                }
            }
            html.append("</ul>");
        }
        return html.append("</body></html>").toString();
    }

}
