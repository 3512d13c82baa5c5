/*
 * Keeps one push-server connection alive per init(). A Connection thread connects, reports
 * success, reads the socket and passes complete, well-formed, non-heartbeat frames to the
 * callback. Alongside it, a per-socket writer thread drains the queue that addCommand() fills. On
 * a connect, read or send failure, the socket and writer are torn down and onError is reported.
 * The thread then waits before reconnecting, doubling the delay up to 60 seconds. stop() or a new
 * init() closes the current Connection, which wakes its wait and ends its loop.
 */
package com.calvidor.mhub.nethospital.lib.tcp;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.msg.MsgPacket;
import com.calvidor.mhub.nethospital.lib.msg.MsgParser;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息推送的TCP客户端 (单例, MessageActivity和MessageService共用; 包格式见MsgPacket).
 * <p>
 * init()在自己的线程上连接, 连上后回调onMessage(TCP_CONNECT_SUCCESS), 之后在同一线程上接收并分帧,
 * 每个完整的包回调一次onReceived (心跳包不回调). addCommand()把包放入队列, 由发送线程写出.
 * 连接失败或断开时回调onError, 然后自动重连 (间隔从init的reconnectDelay起翻倍, 最长60秒),
 * 重连成功再回调onMessage(TCP_CONNECT_SUCCESS), 由调用者重新认证. 心跳包由调用者定时addCommand(new MsgPacket()).
 * 同一时刻只有一个连接和一个回调: 再次init()会关闭原连接, 之后只回调新的callback.
 */
public class TcpManager {
	private static final String TAG = LogConsts.TAG_PREFIX + "TcpManager";
	/** 连接超时 (毫秒) */
	private static final int CONNECT_TIMEOUT = 10000;
	/** 最长重连间隔 (毫秒) */
	private static final int MAX_RECONNECT_DELAY = 60000;

	private static TcpManager instance = null;

	/** 当前连接, 未init或已stop时为null */
	private volatile Connection mConnection = null;

	private TcpManager() {
	}

	public static synchronized TcpManager getInstance() {
		if (instance == null) {
			instance = new TcpManager();
		}
		return instance;
	}

	/**
	 * 关闭原有连接, 在新线程上连接推送服务器. 不阻塞调用线程.
	 * @param ip 服务器地址
	 * @param port 服务器端口
	 * @param reconnectDelay 断线后第一次重连的等待时间 (毫秒), 之后每次翻倍, 最长60秒
	 * @param callback 连接事件和收到的包的回调 (在接收线程上调用)
	 */
	public synchronized void init(String ip, int port, int reconnectDelay, ITcpCallback callback) {
		// Marks the old Connection closed first, so its later callbacks are skipped once the new
		// one starts.
		stop();
		Logcat.i(TAG, "init " + ip + ":" + port);
		mConnection = new Connection(ip, port, reconnectDelay, callback);
		mConnection.start();
	}

	/**
	 * 发送一个包 (放入发送队列, 不阻塞). 未连接时丢弃. 可在任意线程调用.
	 */
	public void addCommand(MsgPacket packet) {
		Connection connection = mConnection;
		LinkedBlockingQueue<MsgPacket> queue = connection == null ? null : connection.mQueue;
		// Packets are dropped rather than kept while disconnected, because each new socket gets a
		// fresh queue.
		if (packet == null || queue == null || !connection.mbConnect) {
			Logcat.i(TAG, "addCommand: not connected, packet dropped");
			return;
		}
		queue.offer(packet);
	}

	/**
	 * @return 当前是否已连接
	 */
	public boolean isMbConnect() {
		Connection connection = mConnection;
		return connection != null && connection.mbConnect;
	}

	/**
	 * 关闭连接并结束线程, 不再回调. 不阻塞; 未连接时也可调用. 之后可再次init().
	 */
	public synchronized void stop() {
		if (mConnection != null) {
			Logcat.i(TAG, "stop");
			mConnection.close();
			mConnection = null;
		}
	}

	/**
	 * 一次init()对应的连接: 本线程负责连接、重连和接收, mWriter负责发送.
	 */
	private static class Connection extends Thread {
		private final String mIp;
		private final int mPort;
		private final int mReconnectDelay;
		private final ITcpCallback mCallback;

		private volatile boolean mbConnect = false;
		private volatile boolean mbClosed = false;
		/** 当前socket的发送队列, 每次连接新建一个 */
		private volatile LinkedBlockingQueue<MsgPacket> mQueue = null;
		private Socket mSocket = null;
		private Thread mWriter = null;

		Connection(String ip, int port, int reconnectDelay, ITcpCallback callback) {
			super("TcpManager-" + ip + ":" + port);
			setDaemon(true);
			mIp = ip;
			mPort = port;
			// A non-positive delay becomes 1000 ms, so the doubling never stays at zero.
			mReconnectDelay = reconnectDelay > 0 ? reconnectDelay : 1000;
			mCallback = callback;
		}

		@Override
		public void run() {
			int delay = mReconnectDelay;
			while (!mbClosed) {
				Socket socket = new Socket();
				// The socket is published under the lock. close() therefore either sees it and
				// closes it, or has already set mbClosed, which this check catches.
				synchronized (this) {
					if (mbClosed) {
						break;
					}
					mSocket = socket;
				}
				boolean received = false;
				try {
					socket.connect(new InetSocketAddress(mIp, mPort), CONNECT_TIMEOUT);
					socket.setTcpNoDelay(true);
					socket.setKeepAlive(true);
					InputStream in = socket.getInputStream();
					// The writer and queue start before mbConnect turns true, so a packet queued
					// from the success callback already has a consumer.
					startWriter(socket);
					mbConnect = true;
					Logcat.i(TAG, "connected " + mIp + ":" + mPort);
					if (!mbClosed && mCallback != null) {
						try {
							mCallback.onMessage(NethospitalConsts.TCP_CONNECT_SUCCESS);
						} catch (RuntimeException e) {
							Logcat.e(TAG, "onMessage failed", e);
						}
					}

					MsgParser parser = new MsgParser();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						parser.append(buf, 0, n);
						byte[] frame;
						while ((frame = parser.nextFrame()) != null) {
							received = true;
							deliver(frame);
						}
					}
					// A clean end of stream is turned into an error so it takes the same
					// report-and-reconnect path.
					throw new EOFException("connection closed by server");
				} catch (IOException e) {
					// Failures after close() come from its own socket close and are not reported.
					if (!mbClosed) {
						Logcat.w(TAG, "connection " + mIp + ":" + mPort + " lost: " + e);
						if (mCallback != null) {
							try {
								mCallback.onError(e);
							} catch (RuntimeException re) {
								Logcat.e(TAG, "onError failed", re);
							}
						}
					}
				} finally {
					mbConnect = false;
					closeSocket();
				}

				// Any frame received, heartbeats included, resets the backoff. For example, with a
				// 2000 ms initial delay, repeated failed attempts wait 2000, 4000, 8000 ms and so
				// on, up to 60000.
				if (received) {
					delay = mReconnectDelay;
				}
				if (mbClosed) {
					break;
				}
				synchronized (this) {
					if (!mbClosed) {
						try {
							// close() calls notifyAll under the same lock, so a stop during the
							// wait ends it at once. The mbClosed check before waiting keeps an
							// earlier close from being missed.
							wait(delay);// close()唤醒
						} catch (InterruptedException e) {
						}
					}
				}
				delay = Math.min(delay * 2, MAX_RECONNECT_DELAY);
			}
			Logcat.i(TAG, "thread end " + getName());
		}

		/**
		 * 把一个完整的帧交给回调; 心跳包和格式错误的包不回调
		 */
		private void deliver(byte[] frame) {
			MsgParser msg = new MsgParser(frame);
			if (!msg.parsePacket()) {
				Logcat.w(TAG, "bad packet dropped, length " + frame.length);
				return;
			}
			// mbClosed is checked again because close() can run while buffered frames are still
			// being delivered.
			if (msg.isHeartbeat() || mbClosed || mCallback == null) {
				return;
			}
			try {
				mCallback.onReceived(frame, true);
			} catch (RuntimeException e) {
				// 一个包处理出错不影响连接
				Logcat.e(TAG, "onReceived failed, type " + msg.getmMsgType(), e);
			}
		}

		private void startWriter(final Socket socket) throws IOException {
			final OutputStream out = socket.getOutputStream();
			final LinkedBlockingQueue<MsgPacket> queue = new LinkedBlockingQueue<MsgPacket>();
			Thread writer = new Thread(getName() + "-send") {
				@Override
				public void run() {
					try {
						while (true) {
							MsgPacket packet = queue.take();
							byte[] bytes;
							try {
								bytes = packet.toBytes();
							} catch (IllegalArgumentException e) {
								// A packet that cannot be encoded is skipped without ending the
								// connection.
								Logcat.e(TAG, "packet dropped", e);
								continue;
							}
							out.write(bytes);
							out.flush();
						}
					} catch (InterruptedException e) {
						// 连接关闭
					} catch (IOException e) {
						// 发送失败: 关闭socket, 接收线程随即断开并重连
						Logcat.w(TAG, "send failed: " + e);
						// Closing the socket makes the receiving thread's blocked read fail, which
						// starts the usual reconnect.
						try {
							socket.close();
						} catch (IOException e1) {
						}
					}
				}
			};
			writer.setDaemon(true);
			synchronized (this) {
				mQueue = queue;
				mWriter = writer;
			}
			writer.start();
		}

		private synchronized void closeSocket() {
			if (mWriter != null) {
				// The interrupt wakes the writer from queue.take() and ends it. Nulling mQueue
				// makes addCommand drop packets for this socket.
				mWriter.interrupt();
				mWriter = null;
			}
			mQueue = null;
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
				}
				mSocket = null;
			}
		}

		synchronized void close() {
			// The flags are set before the socket is closed, so the receiving thread, failing on
			// the closed socket, sees mbClosed and skips onError.
			mbClosed = true;
			mbConnect = false;
			closeSocket();
			notifyAll();
		}
	}
}
