package com.calvidor.mhub.nethospital.lib.msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * 消息推送TCP协议的包 (客户端和推送服务器两个方向使用同一格式, 由MsgParser解析).
 * <p>
 * 帧格式: 整数均为大端 (网络字节序), 文本均为UTF-8.
 * <pre>
 * 偏移     长度        内容
 * 0        4           length    其后的字节数 (不含这4字节), 0..MAX_FRAME_LENGTH
 * 4        2           typeLen   消息类型的字节数 (无符号16位)
 * 6        typeLen     msgType   消息路径, 如 "//sys/authen/request"
 * 6+t      2           serverLen 服务名的字节数 (无符号16位)
 * 8+t      serverLen   serverName
 * 8+t+s    其余        data      JSON正文, 字节数 = length - 4 - typeLen - serverLen
 * </pre>
 * 心跳包: length = 0 的帧 (4个0字节), 没有类型、服务名和正文; 由new MsgPacket()生成.
 * 其他包中为null的字段按空串编码, 解析后得到"".
 */
public class MsgPacket {
	/** 帧头 (length字段) 的字节数 */
	public static final int HEADER_LENGTH = 4;
	/** length字段允许的最大值, 超过即视为数据流错误 */
	public static final int MAX_FRAME_LENGTH = 4 * 1024 * 1024;

	static final Charset CHARSET = Charset.forName("UTF-8");

	private String mMsgType;
	private String mServerName;
	private String mData;

	/**
	 * 心跳包
	 */
	public MsgPacket() {
	}

	/**
	 * @param msgType 消息类型 (路径)
	 * @param serverName 服务名 (ServerInfo.getServername())
	 * @param data JSON正文
	 */
	public MsgPacket(String msgType, String serverName, String data) {
		mMsgType = msgType;
		mServerName = serverName;
		mData = data;
	}

	/**
	 * 将包转换为一帧的字节数组 (含4字节长度头)
	 * @throws IllegalArgumentException 类型或服务名超过65535字节, 或整帧超过MAX_FRAME_LENGTH
	 */
	public byte[] toBytes() {
		if (mMsgType == null && mServerName == null && mData == null) {
			return new byte[HEADER_LENGTH];
		}
		byte[] type = getBytes(mMsgType);
		byte[] server = getBytes(mServerName);
		byte[] data = getBytes(mData);
		if (type.length > 0xFFFF || server.length > 0xFFFF) {
			throw new IllegalArgumentException("msgType or serverName too long.");
		}
		long length = 4L + type.length + server.length + data.length;
		if (length > MAX_FRAME_LENGTH) {
			throw new IllegalArgumentException("packet too long: " + length);
		}
		ByteBuffer buf = ByteBuffer.allocate(HEADER_LENGTH + (int) length);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt((int) length);
		buf.putShort((short) type.length);
		buf.put(type);
		buf.putShort((short) server.length);
		buf.put(server);
		buf.put(data);
		return buf.array();
	}

	private static byte[] getBytes(String s) {
		return s == null ? new byte[0] : s.getBytes(CHARSET);
	}
}
