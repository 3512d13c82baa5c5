/*
 * Stand-in for: the message parts of a hospital's mobile site (MobileSiteUrl), which cannot be had here, served by
 * the web stand-in: funcCode 303 (a member's consultation or consult reply) is stored when the packet's token is a
 * push token issued to that member (Members.tokenOwner) and the content is not blank, ErrorCode 0, else ErrorCode 1;
 * the stored consultations are kept in order for a test to read with consultations(). The message type icons that
 * MessageTypeList.xml names are served as files under /Downloads/Icons/ from a data folder (stubs/data/icons).
 */
package stubs.site;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import com.calvidor.mhub.nethospital.lib.web.WebPacket;

import stubs.web.PlatformWebService;

public class MessageSite {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Members members;
    private final List<JSONObject> consultations = new CopyOnWriteArrayList<JSONObject>();

    public MessageSite(PlatformWebService web, Members members, File iconsDir) {
        this.members = members;
        web.folder("/Downloads/Icons/", iconsDir);
        web.handle(303, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return consult(request);
            }
        });
    }

    /** The consultations stored so far, oldest first. */
    public List<JSONObject> consultations() {
        return consultations;
    }

    private byte[] consult(WebPacket request) throws Exception {
        JSONObject in = new JSONObject(new String(request.data, UTF8));
        Members.Member owner = members.tokenOwner((int) request.token);
        JSONObject reply = new JSONObject();
        if (owner == null || owner.userId != in.optInt("PatientID") || in.optString("Content").trim().length() == 0) {
            reply.put("ErrorCode", 1);
            reply.put("ErrorMsg", owner == null ? "not logged in" : "bad consultation");
        } else {
            consultations.add(in);
            reply.put("ErrorCode", 0);
            reply.put("ErrorMsg", "");
        }
        return reply.toString().getBytes(UTF8);
    }
}
