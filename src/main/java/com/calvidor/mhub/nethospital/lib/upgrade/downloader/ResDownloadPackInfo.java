package com.calvidor.mhub.nethospital.lib.upgrade.downloader;

import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;

/**
 * 响应GetPackage下载升级包命令回应的数据
 */
public class ResDownloadPackInfo {

    /** 未知的错误码 */
    public static final int ERROR_CODE_UNKNOWN = -1;

    /** 请求到的下载数据 */
    private byte[] mData = null;

    /** 错误代码 */
    private int mErrorCode = ERROR_CODE_UNKNOWN;

    /** 是否到下载文件尾部 */
    private boolean mIsEnd = false;

    /** 下载的数据对应的文件ID */
    private String mFileId = null;

    /**
     * Construction function
     * 
     * @param respondBuffer GetPackage服务器响应的数据
     */
    public ResDownloadPackInfo(byte[] respondBuffer) {
        parseBuffer(respondBuffer);
    }

    /**
     * 获取请求到的下载数据
     * 
     * @return 请求到的下载数据
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * 获取数据对应的文件ID
     * 
     * @return 数据对应的文件ID
     */
    public String getFileId() {
        return mFileId;
    }

    /**
     * 获取错误码
     * 
     * @return 错误码
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 是否收到的是文件的结尾
     * 
     * @return true-是文件的结尾 false-否
     */
    public boolean isEnd() {
        return mIsEnd;
    }

    /**
     * 从GetPackage服务器响应的数据中获取相关的信息
     * 
     * @param buffer GetPackage的字节流
     */
    private void parseBuffer(byte[] buffer) {
        if (check(buffer)) {
            // 文件ID
            mFileId = String.valueOf(NethospitalUtil.getReverseBytesInt(buffer, 0));
            // 错误代码
            mErrorCode = buffer[12];
            // 标志是否文件尾
            mIsEnd = (buffer[13] == 1);
            int len = buffer.length - 14;
            mData = new byte[len];
            System.arraycopy(buffer, 14, mData, 0, len);
        }
    }

    /**
     * GetPackage数据校验
     * 
     * @param buffer 要校验的数据
     * @return true-校验成功 false-校验失败
     */
    private boolean check(byte[] buffer) {
        return buffer != null && buffer.length >= 14;
    }

}
