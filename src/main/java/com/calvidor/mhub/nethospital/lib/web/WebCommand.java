/*
 * Runs one platform request. It serializes the packet, encrypted when the sender says so, and
 * POSTs it with the sender's timeouts. It then parses the reply and reports through the callback
 * on the sender's worker thread. execute turns each outcome into a single result code, calls
 * OnSend once, and calls OnReceive only when a reply parsed; it skips the callbacks if the sender
 * has exited in the meantime.
 */
package com.calvidor.mhub.nethospital.lib.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

/**
 * 一次平台请求: 把WebPacket POST到url, 读取应答包, 然后回调
 * OnSend(..., 11111) 和 OnReceive(应答包头, 应答数据); 失败时只回调 OnSend(..., 错误码).
 * 错误码: HTTP状态码 (非200), -1 网络错误, -2 超时, -3 应答包无法解析.
 */
public class WebCommand {
	private static final String TAG = LogConsts.TAG_PREFIX + "WebCommand";

	/** 已发送并收到应答 */
	private static final long SEND_OK = 11111L;
	private static final long ERR_IO = -1L;
	private static final long ERR_TIMEOUT = -2L;
	private static final long ERR_BAD_REPLY = -3L;

	private final IPlatFormCallBack callback;
	private final WebPacket packet;
	private final String url;

	public WebCommand(IPlatFormCallBack callback, WebPacket packet, String url) {
		this.callback = callback;
		this.packet = packet;
		this.url = url;
	}

	/** 在WebSender的工作线程上执行. */
	void execute(WebSender sender) {
		WebPacket reply = null;
		// Every path below assigns code, so OnSend gets exactly one of 11111, the HTTP status, -1,
		// -2 or -3.
		long code;
		try {
			byte[] body = post(packet.toBytes(sender.encrypt), sender.connectTimeout, sender.readTimeout);
			try {
				reply = WebPacket.fromBytes(body);
				code = SEND_OK;
			} catch (IOException e) {
				Logcat.w(TAG, url + ": " + e.getMessage());
				code = ERR_BAD_REPLY;
			}
		} catch (HttpStatusException e) {
			Logcat.w(TAG, url + ": HTTP " + e.status);
			code = e.status;
		} catch (SocketTimeoutException e) {
			Logcat.w(TAG, url + ": timeout");
			code = ERR_TIMEOUT;
		} catch (Exception e) {
			Logcat.w(TAG, url + ": " + e);
			code = ERR_IO;
		}
		// Exit is checked after the network round trip, so a request still in flight when exit()
		// is called ends without callbacks.
		if (callback == null || sender.isExited()) {
			return;
		}
		callback.OnSend(packet.bizCode, packet.sendIndex, packet.funcCode, code);
		// Checked again because OnSend may itself call exit().
		if (reply != null && !sender.isExited()) {
			callback.OnReceive(reply.bizCode, reply.sendIndex, reply.funcCode, reply.subCmd, reply.data);
		}
	}

	private byte[] post(byte[] request, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// Fixed-length streaming sends the Content-Length up front instead of buffering the
			// whole body inside the connection.
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(request);
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			// Any status but 200, other 2xx codes included, is treated as a failure and its number
			// passed on as the error code.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new HttpStatusException(status);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				return bos.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			// Disconnecting in finally drops the connection on errors as well as on success.
			conn.disconnect();
		}
	}

	@SuppressWarnings("serial")
	private static class HttpStatusException extends IOException {
		/**
		 * The HTTP status carried back to execute, which uses it as the error code.
		 */
		final int status;

		HttpStatusException(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}
}
