/*
 * Issues one HTTP GET for a fixed URL each time openConnection is called. It sets timeouts,
 * disables caching and compression, and adds a byte range when resuming. The connection is
 * returned already connected and the caller owns it.
 */
package com.calvidor.mhub.nethospital.lib.httpdown;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 一个下载地址的HTTP GET请求<br>
 * 每次{@link #openConnection(long)}都打开一个新的连接, 起始位置大于0时带Range头, 从该位置续传。
 */
public class HttpDownload {

    /** 连接超时 */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /** 读超时 */
    private static final int READ_TIMEOUT = 30 * 1000;

    /** 下载地址, 可能为null(地址格式错误时) */
    private final URL mUrl;

    /**
     * 构造函数
     * 
     * @param url 下载地址, 可以为null, 此时下载时抛出IOException
     */
    public HttpDownload(URL url) {
        mUrl = url;
    }

    /**
     * 获取下载地址
     */
    public URL getUrl() {
        return mUrl;
    }

    /**
     * 发出GET请求, 返回已连接的HttpURLConnection, 由调用者读取并disconnect
     * 
     * @param startPos 起始位置, 大于0时请求"Range: bytes=startPos-"
     * @throws IOException 地址为null或连接失败
     */
    public HttpURLConnection openConnection(long startPos) throws IOException {
        if (mUrl == null) {
            throw new IOException("download url is null");
        }
        // This only creates the connection object; nothing is sent until connect.
        HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            // 不压缩, 使Range与Content-Length按文件字节计算
            conn.setRequestProperty("Accept-Encoding", "identity");
            // At 0 or below no Range header is sent, so the whole resource is requested.
            if (startPos > 0) {
                conn.setRequestProperty("Range", "bytes=" + startPos + "-");
            }
            // Failures here are connect errors and surface as IOException.
            conn.connect();
        } catch (IOException e) {
            // On failure the connection is released before rethrowing, so the caller only ever
            // owns a connected object.
            conn.disconnect();
            throw e;
        }
        return conn;
    }
}
