/*
 * Stand-in for: a hospital's mobile site (the hospitals' MobileSiteUrl), which cannot be had here. Served by the web
 * stand-in: the member login page Member/AppLogin.aspx, which checks the member's account and password against the
 * member store and holds the JSON the page hands to the app's JS bridge (GetLoginJsNotify / LoginJsNotify): on
 * success the push server's loopback address and port, a fresh token and the server name; ErrorCode 1 for a wrong
 * account or password. The message page Message/View.aspx shows the title and text of the push server's message
 * whose AchiveId the query names (404 for an unknown id). It also builds each hospital's configuration zips
 * (HealthFunList, JyFunList, MessageTypeList) from the XML files of a data folder into the web stand-in's files
 * folder, where the hospitals' *Url fields point.
 */
package stubs.site;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.push.PushServer;
import stubs.web.PlatformWebService;

public class HospitalSite {
    public static final String LOGIN_PAGE = "/Member/AppLogin.aspx";
    public static final String MESSAGE_PAGE = "/Message/View.aspx";
    private static final String[] CONFIG_FILES = {"HealthFunList", "JyFunList", "MessageTypeList"};

    private final PlatformWebService web;
    private final Members members;
    private final PushServer push;

    /** @param push the started push server, whose port the login page hands out and whose messages it shows */
    public HospitalSite(PlatformWebService web, Members members, PushServer push) {
        this.web = web;
        this.members = members;
        this.push = push;
    }

    /** Serves the login and message pages; builds the config zips of every hospital in hospitalsFile from configDir. */
    public HospitalSite install(File hospitalsFile, File configDir) throws Exception {
        web.page(LOGIN_PAGE, new PlatformWebService.Page() {
            @Override
            public String page(Map<String, String> query) throws Exception {
                return loginPage(query);
            }
        });
        web.page(MESSAGE_PAGE, new PlatformWebService.Page() {
            @Override
            public String page(Map<String, String> query) throws Exception {
                return messagePage(query.get("AchiveId"));
            }
        });
        JSONArray hospitals = new JSONArray(new String(Files.readAllBytes(hospitalsFile.toPath()),
                Charset.forName("UTF-8")));
        for (int i = 0; i < hospitals.length(); i++) {
            File dir = new File(web.getFilesRoot(), String.valueOf(hospitals.getJSONObject(i).getInt("HospitalID")));
            dir.mkdirs();
            for (String name : CONFIG_FILES) {
                ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".zip")));
                zip.putNextEntry(new ZipEntry(name + ".xml"));
                zip.write(Files.readAllBytes(new File(configDir, name + ".xml").toPath()));
                zip.closeEntry();
                zip.close();
            }
        }
        return this;
    }

    /** The login result for the query's UserID, Account and Password. */
    private String loginPage(Map<String, String> query) throws Exception {
        JSONObject result = new JSONObject();
        Members.Member m = null;
        try {
            m = members.byUserId(Integer.parseInt(query.get("UserID")));
        } catch (NumberFormatException e) {
            // no such member
        }
        if (m == null || !m.account.equals(query.get("Account")) || !m.password.equals(query.get("Password"))) {
            result.put("ErrorCode", 1);
            result.put("ErrorMsg", "wrong account or password");
        } else {
            result.put("ErrorCode", 0);
            result.put("ErrorMsg", "");
            result.put("ServiceVersion", query.get("Version"));
            result.put("PushServerIpAdress", "127.0.0.1");
            result.put("Port", push.getPort());
            result.put("Token", String.valueOf(members.issueToken(m)));
            result.put("ServerName", "push-" + m.hospitalId);
        }
        return "<html><head><title>AppLogin</title>\n"
                + "<script id=\"LoginResult\" type=\"application/json\">" + result + "</script>\n"
                + "<script>\n"
                + "function GetLoginResult() { android.GetLoginJsNotify(document.getElementById('LoginResult').text); }\n"
                + "window.onload = function() { if (android.LoginJsNotify) "
                + "android.LoginJsNotify(document.getElementById('LoginResult').text); };\n"
                + "</script></head><body></body></html>";
    }

    /** The page of the push server's message achiveId, or null (404) for an unknown id. */
    private String messagePage(String achiveId) throws Exception {
        JSONObject m;
        try {
            m = push.archive(Long.parseLong(achiveId));
        } catch (NumberFormatException e) {
            return null;
        }
        if (m == null) {
            return null;
        }
        String title = m.optString("Title").replace("<", "&lt;");
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>\n<p>"
                + m.optString("ArchiveTime") + "</p>\n<p>" + m.optString("Description").replace("<", "&lt;")
                + "</p></body></html>";
    }
}
