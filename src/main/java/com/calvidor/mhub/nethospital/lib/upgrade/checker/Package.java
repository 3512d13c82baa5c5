/*
 * Builds outgoing frames for the upgrade TCP exchanges with the three-argument constructor and
 * toBytes, and parses received frames with the byte-array constructor; Checker uses it for the
 * handshake and for the check request and reply.
 */
package com.calvidor.mhub.nethospital.lib.upgrade.checker;

import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * TCP协议的包<br>
 * 包头8字节：包类型、包版本、4字节小端数据长度、2字节保留，其后为数据部分
 */
class Package {
    private int mPackType;
    
    private int mVersion;
    
    private byte[] mData;

    public Package() {}

    /**
     * 构造函数，用于初始化发送包的内容
     * @param packType 包类型
     * @param version 包版本
     * @param data 包数据内容
     */
    public Package(int packType, int version, byte[] data) {
        mPackType = packType;
        mVersion = version;
        mData = data;
    }
    
    /**
     * 构造函数，用于生成接收包的对象
     * @param buffer 通信字节数组
     */
    public Package(byte[] buffer) {
        // Any frame of 8 bytes or more passes; bytes past the declared length are ignored.
        if (buffer == null || buffer.length < 8) {
            throw new IllegalArgumentException("buffer is invalid.");
        }
        // Bytes are signed, so a type or version from 128 up comes back negative.
        mPackType = buffer[0];
        mVersion = buffer[1];
        int dataLength = NethospitalUtil.getReverseBytesInt(buffer, 2);
        // A negative length passes this check and, like 0, leaves mData null.
        if (dataLength > buffer.length - 8) {
            throw new IllegalArgumentException("data length is invalid.");
        }
        if (dataLength > 0) {
            mData = new byte[dataLength];
            System.arraycopy(buffer, 8, mData, 0, dataLength);
        }
    }

    /**
     * 返回包类型
     */
    public int getPackType() {
        return mPackType;
    }

    /**
     * 返回包的版本
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * 返回Data部分
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * 将发送包转换为字节数组
     * @return 包头加数据部分的字节数组
     */
    public byte[] toBytes() {
        // For 3 data bytes the result is 11 bytes: type, version, 3,0,0,0, 0,0, then the data;
        // type and version keep only their low byte.
        int dataLength = mData == null ? 0 : mData.length;
        ByteBuffer buf = ByteBuffer.allocate(dataLength + 8);

        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) mPackType);
        buf.put((byte) mVersion);
        buf.putInt(dataLength);
        buf.put((byte) 0);
        buf.put((byte) 0);
        if(dataLength > 0) {
            buf.put(mData);
        }

        return buf.array();
    }
}
