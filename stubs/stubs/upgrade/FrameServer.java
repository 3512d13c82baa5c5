/*
 * Part of the upgrade server stand-ins (UpgradeCheckServer, UpgradeDownloadServer), which stand in for the upgrade
 * platform's TCP servers. A TCP server on 127.0.0.1 speaking the frame of lib/upgrade (checker/downloader Package):
 * type (1 byte), version 0x10 (1 byte), data length (int32 little-endian), 2 reserved bytes, data. One thread per
 * connection; each request frame is answered with one frame of type + 1, or the connection is closed.
 */
package stubs.upgrade;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class FrameServer {
    static final Charset GBK = Charset.forName("GBK");
    private static final int MAX_DATA = 1024 * 1024;

    /** What a connection has done so far. */
    static class Session {
        boolean loggedIn;
    }

    private final String name;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    FrameServer(String name) {
        this.name = name;
    }

    /** Answers one request frame: the reply's data, or null to close the connection. */
    abstract byte[] answer(Session session, int type, byte[] data) throws Exception;

    /** Binds 127.0.0.1:port (0 = a free port). */
    public synchronized void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final ServerSocket s = server;
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = s.accept();
                        sockets.add(socket);
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** "http://127.0.0.1:port", the form the 20007 reply hands the app. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public synchronized void stop() {
        close(server);
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    private void serve(Socket socket) {
        Session session = new Session();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[8];
                in.readFully(header);
                int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(2);
                if (length < 0 || length > MAX_DATA) {
                    break;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                byte[] reply;
                try {
                    reply = answer(session, header[0], data);
                } catch (Exception e) {
                    System.out.println("[" + name + "] bad request of type " + header[0] + ": " + e);
                    reply = null;
                }
                if (reply == null) {
                    break;
                }
                ByteBuffer frame = ByteBuffer.allocate(8 + reply.length).order(ByteOrder.LITTLE_ENDIAN);
                frame.put((byte) (header[0] + 1)).put((byte) 0x10).putInt(reply.length).putShort((short) 0).put(reply);
                out.write(frame.array());
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            sockets.remove(socket);
            close(socket);
        }
    }

    private void daemon(Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** Escapes a text for an XML attribute or element. */
    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
