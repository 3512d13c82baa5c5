/*
 * Stand-in for: the hospitals' message push server (a remote TCP server that cannot be had here). TCP on 127.0.0.1
 * speaking the frames of com.calvidor.mhub.nethospital.lib.msg.MsgPacket (written with that class, read with
 * MsgParser). "//sys/authen/request" is answered on "//sys/authen/reply" with ResultCode 0 and the
 * HeartbeatInterval only for a token that the site login page issued (Members.tokenOwner), else ResultCode 1;
 * heartbeats (empty frames) are answered with an empty frame; "//app/member/archive/query" is answered on
 * "//app/member/archive/reply" with the authenticated member's stored messages newer than StartTime; post() stores
 * a new message for a member and pushes it at once on "//app/member/archive" to each connection of that member.
 * Each message's ViewUrl is the site page /Message/View.aspx?AchiveId=N, which HospitalSite serves from archive().
 * Messages are kept in memory, seeded from a JSON data file (stubs/data/messages.json).
 */
package stubs.push;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvidor.mhub.nethospital.lib.msg.MsgPacket;
import com.calvidor.mhub.nethospital.lib.msg.MsgParser;

import stubs.site.Members;

public class PushServer {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private final Members members;
    private final int heartbeatInterval;
    private final List<JSONObject> archives = new ArrayList<JSONObject>();
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private long nextAchiveId = 1;
    private ServerSocket server;

    /**
     * @param messagesFile JSON array of stored messages (PatientId, ArchiveType, Title, Description, ArchiveTime,
     *            ViewUrl, OpenMode)
     * @param heartbeatInterval seconds, handed to the client in the authen reply
     */
    public PushServer(Members members, File messagesFile, int heartbeatInterval) throws Exception {
        this.members = members;
        this.heartbeatInterval = heartbeatInterval;
        JSONArray list = new JSONArray(new String(Files.readAllBytes(messagesFile.toPath()), Charset.forName("UTF-8")));
        for (int i = 0; i < list.length(); i++) {
            store(list.getJSONObject(i));
        }
    }

    /** Binds a free loopback port and accepts connections on a daemon thread; returns the port. */
    public synchronized int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread("PushServer") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Session s = new Session(server.accept());
                        sessions.add(s);
                        s.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Session s : sessions) {
            s.close();
        }
    }

    /** The loopback port start() bound. */
    public int getPort() {
        return server.getLocalPort();
    }

    /** The stored message with this AchiveId, or null. */
    public synchronized JSONObject archive(long achiveId) {
        for (JSONObject m : archives) {
            if (m.optLong("AchiveId") == achiveId) {
                return m;
            }
        }
        return null;
    }

    /** Heartbeats received so far. */
    public int heartbeats() {
        return heartbeats.get();
    }

    /** Stores a new message for the member (time now) and pushes it to the member's connections; returns it. */
    public JSONObject post(int userId, int archiveType, String title, String description) throws Exception {
        JSONObject m = new JSONObject();
        m.put("PatientId", userId);
        m.put("ArchiveType", archiveType);
        m.put("Title", title);
        m.put("Description", description);
        m.put("ArchiveTime", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()));
        m.put("OpenMode", 0);
        JSONObject stored = store(m);
        for (Session s : sessions) {
            if (s.member != null && s.member.userId == userId) {
                try {
                    s.send("//app/member/archive", stored.toString());
                } catch (IOException e) {
                    s.close();
                }
            }
        }
        return stored;
    }

    /** Gives the message its id, member name and a view page, and keeps it. */
    private synchronized JSONObject store(JSONObject m) throws Exception {
        long id = nextAchiveId++;
        Members.Member member = members.byUserId(m.getInt("PatientId"));
        m.put("AchiveId", id);
        m.put("PatientFullName", member == null ? "" : member.name);
        if (!m.has("ViewUrl")) {
            m.put("ViewUrl", "/Message/View.aspx?AchiveId=" + id);
        }
        archives.add(m);
        return m;
    }

    /** The member's messages with ArchiveTime after startTime (all when null), oldest first. */
    private synchronized JSONArray newer(int userId, String startTime) {
        JSONArray list = new JSONArray();
        for (JSONObject m : archives) {
            if (m.optInt("PatientId") == userId
                    && (startTime == null || m.optString("ArchiveTime").compareTo(startTime) > 0)) {
                list.put(m);
            }
        }
        return list;
    }

    /** One client connection. */
    private class Session extends Thread {
        private final Socket socket;
        private volatile Members.Member member;

        Session(Socket socket) {
            super("PushServer-session");
            setDaemon(true);
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                MsgParser stream = new MsgParser();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1;) {
                    stream.append(buf, 0, n);
                    for (byte[] frame; (frame = stream.nextFrame()) != null;) {
                        MsgParser msg = new MsgParser(frame);
                        if (msg.parsePacket()) {
                            answer(msg);
                        }
                    }
                }
            } catch (Exception e) {
                // connection closed
            } finally {
                sessions.remove(this);
                close();
            }
        }

        private void answer(MsgParser msg) throws Exception {
            if (msg.isHeartbeat()) {
                heartbeats.incrementAndGet();
                write(new MsgPacket().toBytes());
                return;
            }
            String type = msg.getmMsgType();
            System.out.println("[PushServer] " + type + " " + msg.getmData());
            JSONObject body = new JSONObject(msg.getmData().length() == 0 ? "{}" : msg.getmData());
            if ("//sys/authen/request".equals(type)) {
                int token;
                try {
                    token = Integer.parseInt(body.optString("Token"));
                } catch (NumberFormatException e) {
                    token = 0;
                }
                member = members.tokenOwner(token);
                JSONObject reply = new JSONObject();
                reply.put("ResultCode", member == null ? 1 : 0);
                reply.put("Description", member == null ? "invalid token" : "ok");
                reply.put("HeartbeatInterval", member == null ? 0 : heartbeatInterval);
                send("//sys/authen/reply", reply.toString());
            } else if ("//app/member/archive/query".equals(type) && member != null) {
                JSONArray list = newer(member.userId, body.isNull("StartTime") ? null : body.optString("StartTime"));
                JSONObject reply = new JSONObject();
                reply.put("Archives", list);
                reply.put("TotalCount", list.length());
                send("//app/member/archive/reply", reply.toString());
            }
        }

        void send(String type, String data) throws IOException {
            write(new MsgPacket(type, member == null ? "" : "push-" + member.hospitalId, data).toBytes());
        }

        private synchronized void write(byte[] bytes) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
