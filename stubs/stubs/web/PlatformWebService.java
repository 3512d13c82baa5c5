/*
 * Stand-in for: the platform web service (the server behind NethospitalConsts.WEB_ADDRESS and the hospitals'
 * MobileSiteUrl), which cannot be had here. It answers POST /Services/rpcservice.ashx in the packet layout of
 * com.calvidor.mhub.nethospital.lib.web.WebPacket (decoded and encoded with that same class) by calling the handler
 * registered for the packet's funcCode, serves GET /files/<path> from a folder and GET of registered pages. HTTP on 127.0.0.1 only; state
 * is in memory (the handlers keep theirs).
 */
package stubs.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import com.calvidor.mhub.nethospital.lib.web.WebPacket;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers each POST to the RPC path by decoding the body as a WebPacket, choosing the Handler
 * registered for its funcCode, and copying bizCode, sendIndex, funcCode, subCmd and token into the
 * reply packet, which is encrypted only when the request body was; a non-POST gets 405, an
 * undecodable body 400, an unregistered funcCode 404 and a throwing handler 500. GET under /files/
 * and under folders added by folder() reads the file at the canonical path below the folder,
 * giving 404 when that path leaves the folder or names no file. page() and folder() add contexts
 * to the running server, so start() must come first, and a second start() only returns the port
 * already bound. The static body, result and reply helpers let handlers read a request's JSON and
 * build the ErrorCode/ErrorMsg reply.
 */
public class PlatformWebService {

    /** Answers one request; returns the reply packet's data (JSON bytes). */
    public interface Handler {
        byte[] handle(WebPacket request) throws Exception;
    }

    /** Answers GET of a page; returns its HTML for the query parameters, or null for a page that does not exist. */
    public interface Page {
        String page(Map<String, String> query) throws Exception;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String RPC_PATH = "/Services/rpcservice.ashx";
    private static final String FILES_PATH = "/files/";

    private final File filesRoot;
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    public PlatformWebService(File filesRoot) {
        this.filesRoot = filesRoot;
    }

    /** Binds 127.0.0.1:port (0 = a free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            return this.port;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext(RPC_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                rpc(exchange);
            }
        });
        s.createContext(FILES_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                file(exchange, FILES_PATH, filesRoot);
            }
        });
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "PlatformWebService");
                t.setDaemon(true);
                return t;
            }
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        this.port = s.getAddress().getPort();
        return this.port;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
            executor = null;
        }
    }

    public String getAddress() {
        return "http://127.0.0.1:" + port;
    }

    public File getFilesRoot() {
        return filesRoot;
    }

    /** Serves a page at path (the service must be started). */
    public void page(final String path, final Page page) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Map<String, String> query = new HashMap<String, String>();
                    String raw = exchange.getRequestURI().getRawQuery();
                    for (String pair : raw == null ? new String[0] : raw.split("&")) {
                        int eq = pair.indexOf('=');
                        query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                    String html = page.page(query);
                    if (html == null) {
                        reply(exchange, "GET " + path, 404, null);
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Type", contentType(".html"));
                    reply(exchange, "GET " + path, 200, html.getBytes("UTF-8"));
                } catch (Exception e) {
                    reply(exchange, "GET " + path + " (" + e + ")", 500, null);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public String fileUrl(String relativePath) {
        return getAddress() + FILES_PATH + relativePath;
    }

    /** Registers or replaces the handler of a funcCode. */
    public void handle(int funcCode, Handler handler) {
        handlers.put(funcCode, handler);
    }

    private void rpc(HttpExchange exchange) throws IOException {
        String what = exchange.getRequestMethod() + " " + RPC_PATH;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, what, 405, null);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            WebPacket request;
            try {
                request = WebPacket.fromBytes(body);
            } catch (IOException e) {
                reply(exchange, what + " (" + e.getMessage() + ")", 400, null);
                return;
            }
            what += " func=" + request.funcCode + " biz=" + request.bizCode + " sub=" + request.subCmd;
            Handler handler = handlers.get((int) request.funcCode);
            if (handler == null) {
                reply(exchange, what, 404, null);
                return;
            }
            WebPacket answer = new WebPacket();
            answer.bizCode = request.bizCode;
            answer.sendIndex = request.sendIndex;
            answer.funcCode = request.funcCode;
            answer.subCmd = request.subCmd;
            answer.token = request.token;
            try {
                answer.data = handler.handle(request);
            } catch (Exception e) {
                reply(exchange, what + " (" + e + ")", 500, null);
                return;
            }
            reply(exchange, what, 200, answer.toBytes(WebPacket.isEncrypted(body)));
        } finally {
            exchange.close();
        }
    }

    /** Serves GET path&lt;name&gt; from the folder dir as well (the service must be started). */
    public void folder(final String path, final File dir) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                file(exchange, path, dir);
            }
        });
    }

    private void file(HttpExchange exchange, String prefix, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String what = exchange.getRequestMethod() + " " + path;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, what, 405, null);
                return;
            }
            File root = dir.getCanonicalFile();
            File f = new File(root, path.substring(prefix.length())).getCanonicalFile();
            if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
                reply(exchange, what, 404, null);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(f.getName()));
            reply(exchange, what, 200, Files.readAllBytes(f.toPath()));
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (n.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        }
        if (n.endsWith(".zip")) {
            return "application/zip";
        }
        if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static void reply(HttpExchange exchange, String what, int status, byte[] body) throws IOException {
        System.out.println("[PlatformWebService] " + what + " -> " + status
                + (body == null ? "" : " (" + body.length + " bytes)"));
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A request's data as JSON: the payload of every funcCode the app sends. */
    public static JSONObject body(WebPacket request) throws JSONException {
        return new JSONObject(new String(request.data, UTF8));
    }

    /** A reply in the one shape the app reads, {"ErrorCode": code, "ErrorMsg": msg}; handlers add their fields. */
    public static JSONObject result(int code, String msg) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ErrorCode", code);
        json.put("ErrorMsg", msg);
        return json;
    }

    /** A JSON reply's bytes. */
    public static byte[] reply(JSONObject json) {
        return json.toString().getBytes(UTF8);
    }

    /** Everything left in the stream (not closed). */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }
}
