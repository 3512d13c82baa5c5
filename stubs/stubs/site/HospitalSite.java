/*
 * Stand-in for: a hospital's mobile site (the hospitals' MobileSiteUrl), which cannot be had here. Served by the web
 * stand-in: the member login page Member/AppLogin.aspx, which checks the member's account and password against the
 * member store and holds the JSON the page hands to the app's JS bridge (GetLoginJsNotify / LoginJsNotify): on
 * success the push server's loopback address and port, a fresh token and the server name; ErrorCode 1 for a wrong
 * account or password. It also builds each hospital's configuration zips (HealthFunList, JyFunList, MessageTypeList)
 * from the XML files of a data folder into the web stand-in's files folder, where the hospitals' *Url fields point.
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

import stubs.web.PlatformWebService;

public class HospitalSite {
    public static final String LOGIN_PAGE = "/Member/AppLogin.aspx";
    private static final String[] CONFIG_FILES = {"HealthFunList", "JyFunList", "MessageTypeList"};

    private final PlatformWebService web;
    private final Members members;
    private final int pushPort;

    /** @param pushPort loopback port of the push server that the login page hands out */
    public HospitalSite(PlatformWebService web, Members members, int pushPort) {
        this.web = web;
        this.members = members;
        this.pushPort = pushPort;
    }

    /** Serves the login page and builds the config zips of every hospital in hospitalsFile from configDir. */
    public HospitalSite install(File hospitalsFile, File configDir) throws Exception {
        web.page(LOGIN_PAGE, new PlatformWebService.Page() {
            @Override
            public String page(Map<String, String> query) throws Exception {
                return loginPage(query);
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
            result.put("Port", pushPort);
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
}
