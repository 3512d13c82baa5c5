/*
 * Stand-in for: the platform's business logic behind its web service (a remote server that cannot be had here).
 * Registers on a PlatformWebService the funcCodes the app sends to NethospitalConsts.WEB_ADDRESS:
 * 20007 upgrade servers, 20003 hospital list (from a data file), 20001 SMS auth code, 20002 auth code check,
 * 20006 page-stay records (kept in order of arrival for a test to read with pageStayUploads()).
 * The SMS gateway is a device: a code is logged and kept for a test to read with authCodeOf(phone).
 * Replies are JSON objects whose result field is "ErrorCode" (0 = success), as NethospitalUtil parses them.
 */
package stubs.platform;

import static stubs.web.PlatformWebService.body;
import static stubs.web.PlatformWebService.reply;
import static stubs.web.PlatformWebService.result;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvidor.mhub.nethospital.lib.web.WebPacket;

import stubs.web.PlatformWebService;

public class PlatformHandlers {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final PlatformWebService service;
    private final File hospitalsFile;
    private final String checkServerUrl;
    private final String downloadServerUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> authCodes = new ConcurrentHashMap<String, String>();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    private final List<JSONArray> pageStayUploads = new CopyOnWriteArrayList<JSONArray>();

    /**
     * @param hospitalsFile JSON array of hospitals; "{site}" in a value stands for the service's own address
     * @param checkServerUrl address of the upgrade check server ("http://127.0.0.1:port")
     * @param downloadServerUrl address of the upgrade download server
     */
    public PlatformHandlers(PlatformWebService service, File hospitalsFile, String checkServerUrl,
            String downloadServerUrl) {
        this.service = service;
        this.hospitalsFile = hospitalsFile;
        this.checkServerUrl = checkServerUrl;
        this.downloadServerUrl = downloadServerUrl;
    }

    /** Registers the handlers on the service. */
    public PlatformHandlers install() {
        service.handle(20007, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return upgradeServers();
            }
        });
        service.handle(20003, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return hospitals();
            }
        });
        service.handle(20001, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return getAuthCode(body(request).getString("Mobile"));
            }
        });
        service.handle(20002, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                JSONObject body = body(request);
                return checkAuthCode(body.getString("Mobile"), body.getString("AuthCode"));
            }
        });
        service.handle(20006, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                pageStayUploads.add(body(request).getJSONArray("PageMonitors"));
                return reply(result(0, ""));
            }
        });
        return this;
    }

    /** The page-stay uploads (20006) received so far, each the list of its records. */
    public List<JSONArray> pageStayUploads() {
        return pageStayUploads;
    }

    /** The code last sent to a phone number, or null. */
    public String authCodeOf(String phone) {
        return authCodes.get(phone);
    }

    private byte[] upgradeServers() throws Exception {
        JSONObject json = result(0, "");
        json.put("CheckServerUrl", checkServerUrl);
        json.put("DownloadServerUrl", downloadServerUrl);
        return reply(json);
    }

    private byte[] hospitals() throws Exception {
        String text = new String(Files.readAllBytes(hospitalsFile.toPath()), UTF8);
        JSONArray list = new JSONArray(text.replace("{site}", service.getAddress()));
        JSONObject json = result(0, "");
        json.put("Hospitals", list);
        return reply(json);
    }

    /** 0: a fresh code was sent; -1: the number has verified already and needs no code. */
    private byte[] getAuthCode(String phone) throws Exception {
        if (verified.contains(phone)) {
            return reply(result(-1, "verified"));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        authCodes.put(phone, code);
        System.out.println("[PlatformHandlers] SMS to " + phone + ": " + code);
        return reply(result(0, ""));
    }

    /** 0 only for the number's current code. */
    private byte[] checkAuthCode(String phone, String code) throws Exception {
        String expected = authCodes.get(phone);
        if (expected == null || !expected.equals(code)) {
            return reply(result(1, "wrong code"));
        }
        authCodes.remove(phone);
        verified.add(phone);
        return reply(result(0, ""));
    }
}
