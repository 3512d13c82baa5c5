package com.calvidor.mhub.nethospital.lib.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.calvidor.mhub.nethospital.lib.utils.RC4;

/**
 * Web包: POST /Services/rpcservice.ashx 的请求体与应答体 (应答回显请求的包头).
 *
 * 线上格式, 所有整数为大端 (java.io.DataOutput), 共 25 字节包头加数据:
 * <pre>
 * offset size 字段
 *  0     2    bizCode   (short)
 *  2     2    funcCode  (short)
 *  4     4    sendIndex (int)
 *  8     4    subCmd    (int)
 * 12     8    token     (long)
 * 20     1    flags     bit0 = 1: 数据已用RC4加密 (密钥 ENCRYPT_KEY), 其余位为0
 * 21     4    dataLen   (int) 数据字节数, -1 表示 data == null
 * 25     n    data      (dataLen 字节; 加密时为密文, 长度不变)
 * </pre>
 * 加密只作用于数据部分, 包头始终为明文. 密钥是客户端与服务端共用的固定字符串 ENCRYPT_KEY
 * (本工程中没有服务端规定的密钥, 所以由这里定义); 服务端对加密的请求以加密的应答回复.
 */
public class WebPacket {
	/** 包头长度 */
	private static final int HEADER_LENGTH = 25;
	/** 数据加密所用的RC4密钥 */
	private static final String ENCRYPT_KEY = "NetHospital.WebPacket";
	private static final int FLAG_ENCRYPTED = 0x01;

	public int sendIndex;
	public short funcCode;
	public int subCmd;
	public short bizCode;
	public long token;
	public byte[] data;

	public WebPacket() {
	}

	/** 序列化为线上格式; encrypt为true时数据部分RC4加密. */
	public byte[] toBytes(boolean encrypt) {
		byte[] body = encrypt ? RC4.encrypt(data, ENCRYPT_KEY) : data;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(HEADER_LENGTH + (body == null ? 0 : body.length));
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeShort(bizCode);
			out.writeShort(funcCode);
			out.writeInt(sendIndex);
			out.writeInt(subCmd);
			out.writeLong(token);
			out.writeByte(encrypt ? FLAG_ENCRYPTED : 0);
			if (body == null) {
				out.writeInt(-1);
			} else {
				out.writeInt(body.length);
				out.write(body);
			}
			out.flush();
		} catch (IOException e) {
			// ByteArrayOutputStream 不会抛出
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	/**
	 * 解析线上格式 (加密的数据自动解密).
	 * @throws IOException 长度不符或标志位未知
	 */
	public static WebPacket fromBytes(byte[] bytes) throws IOException {
		if (bytes == null || bytes.length < HEADER_LENGTH) {
			throw new IOException("web packet too short: " + (bytes == null ? -1 : bytes.length));
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		WebPacket packet = new WebPacket();
		packet.bizCode = in.readShort();
		packet.funcCode = in.readShort();
		packet.sendIndex = in.readInt();
		packet.subCmd = in.readInt();
		packet.token = in.readLong();
		int flags = in.readUnsignedByte();
		int len = in.readInt();
		boolean lenOk = len == -1 ? bytes.length == HEADER_LENGTH : len == bytes.length - HEADER_LENGTH;
		if ((flags & ~FLAG_ENCRYPTED) != 0 || !lenOk) {
			throw new IOException("bad web packet header: flags=" + flags + " len=" + len + " size=" + bytes.length);
		}
		if (len >= 0) {
			byte[] body = new byte[len];
			in.readFully(body);
			packet.data = (flags & FLAG_ENCRYPTED) != 0 ? RC4.encrypt(body, ENCRYPT_KEY) : body;
		}
		return packet;
	}

	/** 线上格式的包是否加密 (服务端据此决定应答是否加密). */
	public static boolean isEncrypted(byte[] bytes) {
		return bytes != null && bytes.length >= HEADER_LENGTH && (bytes[20] & FLAG_ENCRYPTED) != 0;
	}
}
