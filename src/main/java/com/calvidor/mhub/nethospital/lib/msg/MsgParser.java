/*
 * Splits a TCP byte stream into length-prefixed frames and decodes a single frame into message
 * type, server name and body. In stream mode, append() copies received bytes into a growable
 * buffer whose unread part is [mStart, mEnd). nextFrame() returns a frame only once its 4-byte
 * header and full body are both present. A frame can then go to a new single-frame parser, whose
 * parsePacket() fills the fields the getters read.
 */
package com.calvidor.mhub.nethospital.lib.msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 消息推送TCP包的解析 (帧格式见MsgPacket). 两种用法:
 * <ul>
 * <li>new MsgParser(frame): 解析一个完整的帧, parsePacket()之后用getmMsgType()/getmServerName()/getmData()取值;</li>
 * <li>new MsgParser(): 数据流的分帧, append()放入收到的字节 (可以是半帧或多帧), nextFrame()逐个取出完整的帧.</li>
 * </ul>
 * 不是线程安全的, 每个连接一个.
 */
public class MsgParser {
	private byte[] mPacket;
	private String mMsgType;
	private String mServerName;
	private String mData;
	private boolean mbHeartbeat = false;

	// 数据流分帧用的缓冲区, 有效数据为 [mStart, mEnd)
	private byte[] mBuffer;
	private int mStart = 0;
	private int mEnd = 0;

	/**
	 * 用于数据流的分帧
	 */
	public MsgParser() {
		mBuffer = new byte[1024];
	}

	/**
	 * 用于解析一个包
	 * @param data 一帧的全部字节 (含4字节长度头)
	 */
	public MsgParser(byte[] data) {
		mPacket = data;
	}

	/**
	 * 解析包, 分出类型、服务名和正文.
	 * @return 格式正确 (含心跳包) 返回true; 格式错误返回false, 此时三个字段都为null
	 */
	public boolean parsePacket() {
		mMsgType = null;
		mServerName = null;
		mData = null;
		mbHeartbeat = false;
		if (mPacket == null || mPacket.length < MsgPacket.HEADER_LENGTH) {
			return false;
		}
		ByteBuffer buf = ByteBuffer.wrap(mPacket);
		buf.order(ByteOrder.BIG_ENDIAN);
		int length = buf.getInt();
		// The header must equal the rest of the array exactly, so a truncated or padded frame is
		// rejected.
		if (length != mPacket.length - MsgPacket.HEADER_LENGTH) {
			return false;
		}
		if (length == 0) {
			mbHeartbeat = true;
			return true;
		}
		// A non-heartbeat body needs room for at least the two 2-byte length fields.
		if (length < 4) {
			return false;
		}
		int typeLen = buf.getShort() & 0xFFFF;
		// Leaves room for the serverLen field after the type bytes. For example, length 10 leaves
		// 8 bytes after typeLen is read, so typeLen may be at most 6.
		if (typeLen > buf.remaining() - 2) {
			return false;
		}
		int typeOffset = buf.position();
		buf.position(typeOffset + typeLen);
		int serverLen = buf.getShort() & 0xFFFF;
		if (serverLen > buf.remaining()) {
			return false;
		}
		int serverOffset = buf.position();
		int dataOffset = serverOffset + serverLen;
		mMsgType = new String(mPacket, typeOffset, typeLen, MsgPacket.CHARSET);
		mServerName = new String(mPacket, serverOffset, serverLen, MsgPacket.CHARSET);
		// The body is whatever follows the server name, and it may be empty.
		mData = new String(mPacket, dataOffset, mPacket.length - dataOffset, MsgPacket.CHARSET);
		return true;
	}

	/**
	 * @return 消息类型 (路径); 心跳包或格式错误时为null
	 */
	public String getmMsgType() {
		return mMsgType;
	}

	/**
	 * @return 服务名; 心跳包或格式错误时为null
	 */
	public String getmServerName() {
		return mServerName;
	}

	/**
	 * @return JSON正文; 心跳包或格式错误时为null
	 */
	public String getmData() {
		return mData;
	}

	/**
	 * @return parsePacket()解析出的是心跳包
	 */
	public boolean isHeartbeat() {
		return mbHeartbeat;
	}

	/**
	 * 放入从数据流收到的字节
	 */
	public void append(byte[] buf, int offset, int length) {
		// When the tail lacks room, unread bytes move to the front of the array. A larger array
		// (doubled, or exactly big enough) is made only if they still would not fit. For example,
		// a 1024-byte buffer with 1000 unread bytes and 100 arriving grows to 2048.
		if (mEnd + length > mBuffer.length) {
			int count = mEnd - mStart;
			byte[] dest = mBuffer;
			if (count + length > mBuffer.length) {
				dest = new byte[Math.max(mBuffer.length * 2, count + length)];
			}
			System.arraycopy(mBuffer, mStart, dest, 0, count);
			mBuffer = dest;
			mStart = 0;
			mEnd = count;
		}
		System.arraycopy(buf, offset, mBuffer, mEnd, length);
		mEnd += length;
	}

	/**
	 * 取出下一个完整的帧
	 * @return 一帧的全部字节 (含4字节长度头), 可交给new MsgParser(frame); 数据还不够一帧时返回null
	 * @throws IOException 长度头超出0..MAX_FRAME_LENGTH (数据流已错乱, 应断开连接)
	 */
	public byte[] nextFrame() throws IOException {
		int count = mEnd - mStart;
		if (count < MsgPacket.HEADER_LENGTH) {
			return null;
		}
		int length = ByteBuffer.wrap(mBuffer, mStart, MsgPacket.HEADER_LENGTH).order(ByteOrder.BIG_ENDIAN).getInt();
		if (length < 0 || length > MsgPacket.MAX_FRAME_LENGTH) {
			throw new IOException("invalid frame length: " + length);
		}
		if (count < MsgPacket.HEADER_LENGTH + length) {
			return null;
		}
		byte[] frame = new byte[MsgPacket.HEADER_LENGTH + length];
		System.arraycopy(mBuffer, mStart, frame, 0, frame.length);
		mStart += frame.length;
		// Once everything is consumed, both indexes reset to 0, so later appends start at the
		// front without copying.
		if (mStart == mEnd) {
			mStart = 0;
			mEnd = 0;
		}
		return frame;
	}
}
