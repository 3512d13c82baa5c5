package com.calvidor.mhub.nethospital.lib.upgrade.downloader;

import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * TCP package of encapsulation
 * 
 */
class Package {
    private int mPackType; // The package type, 1 byte
    private int mVersion; // Map protocol version, 1 byte
    private byte[] mData; // Packet data (Package in addition to other data does not include protocol identification and other data)

    /**
     * Construction function
     */
    public Package() {
    }

    /**
     * Construction function
     * 
     * @param packType The package type
     * @param version Map protocol version
     * @param data Map data
     */
    public Package(int packType, int version, byte[] data) {
        mPackType = packType;
        mVersion = version;
        mData = data;
    }

    /**
     * Construction function, parsing packet convert the stream to encapsulate objects
     * 
     * @param buffer Package flow
     */
    public Package(byte[] buffer) {
        if (buffer == null || buffer.length < 8) {
            throw new IllegalArgumentException("buffer is invalid.");
        }
        mPackType = buffer[0];
        mVersion = buffer[1];

        int len = NethospitalUtil.getReverseBytesInt(buffer, 2); // Packet data length, starting at index 2
        if (len > 0) {
            mData = new byte[len];
            System.arraycopy(buffer, 8, mData, 0, len);
        }
    }

    /**
     * Get the package type
     * 
     * @return The package type
     */
    public int getPackType() {
        return mPackType;
    }

    /**
     * Get the protocol version information
     * 
     * @return Protocol version information
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Get the map data
     * 
     * @return Map data
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Packet data parsed into byte stream
     * 
     * @return byte stream
     */
    public byte[] toBytes() {
        // Packet memory
        int dataLength = mData == null ? 0 : mData.length;

        // TCP byte stream encapsulated in the forehead
        ByteBuffer buffer = ByteBuffer.allocate(dataLength + 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // Little-endian byte order

        buffer.put((byte) mPackType); // Request type (1 byte)
        buffer.put((byte) mVersion); // Get version information (1 byte)
        buffer.putInt(dataLength); // PackageData data length (4 bytes)
        buffer.put((byte) 0); // Reserved
        buffer.put((byte) 0); // Reserved

        if (dataLength > 0) {
            buffer.put(mData);
        }
        return buffer.array();
    }
}
