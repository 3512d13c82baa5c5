/*
 * Frames request and reply packets over one TCP socket. connect opens the socket outside the lock
 * and publishes its streams only if no close or reconnect has replaced the socket in the meantime.
 * send writes a packet the caller has already built. receive reads the fixed 8-byte header, takes
 * the little-endian length at the configured offset, and then reads exactly that many data bytes.
 * mSocket, mInput and mOutput are swapped together under mLock, while the actual I/O works on
 * local copies. Any I/O failure in send or receive closes the connection and clears the auth flag,
 * so a caller that gets false or null must connect, and authenticate, again.
 */
package com.calvidor.mhub.nethospital.lib.upgrade.tcp;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 升级检查服务器、升级包下载服务器的TCP连接<br>
 * 收发的每个包: 8字节包头(包类型1字节、包版本1字节、4字节小端数据长度、2字节保留) + 数据部分。
 * 数据长度字段的起始索引由构造函数给出(升级协议中为2)。<br>
 * 构造时不连接, 由{@link #connect(boolean)}建立连接; {@link #close()}可在任意线程调用,
 * 会使阻塞中的{@link #receive()}返回null, 并清除登录(认证)标志。
 */
public class UpgradeTcpClient {

    private static final String TAG = LogConsts.TAG_PREFIX + UpgradeTcpClient.class.getSimpleName();

    /** 包头长度 */
    private static final int HEADER_LENGTH = 8;
    /** 数据长度字段的字节数 */
    private static final int LENGTH_FIELD_SIZE = 4;
    /** 连接超时 */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /** 读超时, 服务器无响应时receive()不会一直阻塞 */
    private static final int READ_TIMEOUT = 30 * 1000;
    /** 可接收的数据部分的最大长度, 防止错误的长度字段导致分配过大内存 */
    private static final int MAX_DATA_LENGTH = 16 * 1024 * 1024;

    /** 服务器域名或IP地址 */
    private final String mHost;
    /** 服务器端口号 */
    private final int mPort;
    /** Tcp数据包中数据长度字段开始的字节的索引 */
    private final int mLenIndex;

    /**
     * Guards mSocket, mInput and mOutput as one unit. Blocking I/O never runs while holding it, so
     * close() from another thread cannot be held up by a slow read or write.
     */
    private final Object mLock = new Object();
    private Socket mSocket = null;
    private InputStream mInput = null;
    private OutputStream mOutput = null;

    /** 当前连接是否已登录(认证)成功 */
    private volatile boolean mAuthSucceeded = false;

    /**
     * 构造函数, 只保存参数, 不建立连接
     * 
     * @param host 服务器域名或IP地址
     * @param port 服务器端口号
     * @param lenIndex 包头中4字节小端数据长度字段开始的字节的索引
     */
    public UpgradeTcpClient(String host, int port, int lenIndex) {
        // The 4-byte length field must fit inside the 8-byte header, so only 0 to 4 are accepted.
        // For example, 2 means the length is read from header bytes 2 to 5.
        if (lenIndex < 0 || lenIndex > HEADER_LENGTH - LENGTH_FIELD_SIZE) {
            throw new IllegalArgumentException("lenIndex is invalid: " + lenIndex);
        }
        mHost = host;
        mPort = port;
        mLenIndex = lenIndex;
    }

    /**
     * 连接服务器, 新建立的连接未登录
     * 
     * @param reconnect true-总是关闭原有连接后重新连接; false-已连接时直接返回true
     * @return true-已连接 false-连接失败
     */
    public boolean connect(boolean reconnect) {
        Socket socket;
        synchronized (mLock) {
            // An existing connection is reused only when its streams were published, meaning a
            // previous connect completed, and the socket is neither closed nor was it left
            // unconnected.
            if (!reconnect && isConnectedLocked()) {
                return true;
            }
            // Drops any previous socket and clears the auth flag before starting. A reconnect
            // therefore always begins unauthenticated.
            closeLocked();
            // The new socket is stored before it connects. close() can then close it and make the
            // blocking connect below fail instead of waiting up to the full timeout.
            socket = new Socket();
            // 连接中调用close()可中止连接
            mSocket = socket;
        }

        try {
            // The read timeout is set before connecting, so every later read fails after 30 s of
            // silence. The SocketTimeoutException is an IOException, which receive() handles by
            // closing the connection.
            socket.setSoTimeout(READ_TIMEOUT);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
            InputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            synchronized (mLock) {
                // Identity check. If close() or another connect() ran during the connect, mSocket
                // is null or a different socket, and this socket is discarded rather than
                // published.
                if (mSocket != socket) {
                    // 连接过程中已被关闭
                    closeQuietly(socket);
                    return false;
                }
                mInput = input;
                mOutput = output;
                mAuthSucceeded = false;
            }
            return true;
        } catch (Exception e) {
            Logcat.d(TAG, "Failed to connect " + mHost + ":" + mPort + ", " + e);
            synchronized (mLock) {
                // Clears the shared fields only if they still belong to this attempt. This keeps a
                // failed attempt from closing a socket that a concurrent connect() has since
                // installed.
                if (mSocket == socket) {
                    closeLocked();
                }
            }
            // This attempt's own socket is closed in every failure case, whether or not it was
            // still the published one.
            closeQuietly(socket);
            return false;
        }
    }

    /**
     * 发送整个字节数组(一个完整的包)
     * 
     * @param data 要发送的包
     * @return true-发送成功 false-未连接、data为null或发送出错
     */
    public boolean send(byte[] data) {
        if (data == null) {
            Logcat.w(TAG, "send: data is null");
            return false;
        }

        OutputStream output;
        synchronized (mLock) {
            // The stream reference is copied under the lock and written outside it. If close()
            // runs meanwhile, the write fails with an IOException and takes the normal failure
            // path.
            output = mOutput;
        }
        if (output == null) {
            Logcat.w(TAG, "send: not connected");
            return false;
        }

        try {
            output.write(data);
            output.flush();
            return true;
        } catch (IOException e) {
            Logcat.w(TAG, e);
            // After a failed write the stream state is unknown, so the whole connection is
            // dropped, together with the auth flag.
            close();
            return false;
        }
    }

    /**
     * 接收一个完整的包: 先读8字节包头, 按包头中的数据长度再读数据部分
     * 
     * @return 包头加数据部分的字节数组; 未连接、连接断开、超时或包头无效时返回null
     */
    public byte[] receive() {
        InputStream input;
        synchronized (mLock) {
            input = mInput;
        }
        if (input == null) {
            Logcat.w(TAG, "receive: not connected");
            return null;
        }

        try {
            byte[] header = new byte[HEADER_LENGTH];
            // Blocks until all 8 header bytes arrive, the peer closes (EOFException), the read
            // timeout expires, or close() is called from another thread.
            readFully(input, header, 0, HEADER_LENGTH);

            // Absolute little-endian read at mLenIndex. For example, with lenIndex 2 and header
            // bytes 2 to 5 equal to 10 00 00 00, dataLength is 16.
            int dataLength = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(mLenIndex);
            // A length with the top bit set reads as negative. Such a length, or one above 16 MiB,
            // is turned into an IOException so that it goes through the same close-and-return-null
            // path as a broken stream.
            if (dataLength < 0 || dataLength > MAX_DATA_LENGTH) {
                throw new IOException("data length is invalid: " + dataLength);
            }

            // The returned array keeps the header in front of the data. A dataLength of 16 gives a
            // 24-byte packet, and a dataLength of 0 gives just the header.
            byte[] packet = new byte[HEADER_LENGTH + dataLength];
            System.arraycopy(header, 0, packet, 0, HEADER_LENGTH);
            readFully(input, packet, HEADER_LENGTH, dataLength);
            return packet;
        } catch (IOException e) {
            Logcat.w(TAG, e);
            // 读到一半的连接不能再用
            close();
            return null;
        }
    }

    /**
     * 关闭连接并清除登录标志; 可重复调用, 可在其他线程调用
     */
    public void close() {
        synchronized (mLock) {
            closeLocked();
        }
    }

    /**
     * 当前连接是否已登录成功
     */
    public boolean isAuthSucceeded() {
        return mAuthSucceeded;
    }

    /**
     * 设置当前连接是否已登录成功
     */
    public void setAuthSucceeded(boolean authSucceeded) {
        mAuthSucceeded = authSucceeded;
    }

    /**
     * isConnected() stays true after a socket has connected, even once it is closed, so isClosed()
     * and the published streams are checked as well.
     */
    private boolean isConnectedLocked() {
        return mSocket != null && mInput != null && mOutput != null
                && mSocket.isConnected() && !mSocket.isClosed();
    }

    private void closeLocked() {
        // Clearing the auth flag here ties authentication to the socket's lifetime. Every path
        // that drops the connection also forgets the login.
        mAuthSucceeded = false;
        if (mSocket != null) {
            closeQuietly(mSocket);
        }
        mSocket = null;
        mInput = null;
        mOutput = null;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * InputStream.read may return fewer bytes than requested, so the loop keeps reading until
     * length bytes are in place. A result of -1 ends the loop with an EOFException that reports
     * how far it got. When length is 0 nothing is read.
     */
    private static void readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int count = input.read(buffer, offset + read, length - read);
            if (count < 0) {
                throw new EOFException("connection closed, " + read + " of " + length + " bytes read");
            }
            read += count;
        }
    }
}
