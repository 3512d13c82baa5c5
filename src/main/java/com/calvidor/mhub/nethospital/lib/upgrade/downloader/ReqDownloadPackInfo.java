/*
 * Builds the 12-byte GetPackage request body: the file id, the current offset and the requested
 * chunk size, each written as 4 bytes by NethospitalUtil.toLH. The constructor first sets the
 * entity's downloaded size to the file length on disk, so each request resumes from what is
 * actually written.
 */
package com.calvidor.mhub.nethospital.lib.upgrade.downloader;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;

import java.io.File;

/**
 * 请求下载升级文件命令的信息
 */
public class ReqDownloadPackInfo {

    /**
     * 300 × 1024 = 307200 bytes requested per chunk.
     */
    private static final String TAG = LogConsts.TAG_PREFIX + ReqDownloadPackInfo.class.getSimpleName();
    /** 下载的单个包的包默认大小 */
    private static final int DEFAULT_SIZE = 300 * 1024;


    /** 要请求的升级文件信息 */
    private UpgradeEntity mUpgradeInfo;

    /**
     * constructor with initialization parameters
     * 
     * @param upgradeInfo 要请求的升级文件信息
     */
    public ReqDownloadPackInfo(UpgradeEntity upgradeInfo) {
        mUpgradeInfo = upgradeInfo;
        // 查看当前文件大小
        File upgradeFile = new File(mUpgradeInfo.getFilePath());
        // For example, a 4096-byte file gives an offset of 4096, and a missing file gives 0.
        mUpgradeInfo.setDownloadedSize(upgradeFile.exists() ? upgradeFile.length() : 0);
    }

    /**
     * 转换成字节数组
     * 
     * @return 发送的字节数组
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[12];
        try {
            // A non-numeric file id makes parseInt throw. The catch then returns null, and Package
            // sends that as an empty body.
            System.arraycopy(NethospitalUtil.toLH(Integer.parseInt(mUpgradeInfo.getFileId())), 0, bytes, 0, 4);
            // The long downloaded size is cast to int before it is written.
            System.arraycopy(NethospitalUtil.toLH((int) (mUpgradeInfo.getDownloadedSize())), 0, bytes, 4, 4);
            System.arraycopy(NethospitalUtil.toLH(DEFAULT_SIZE), 0, bytes, 8, 4);
        } catch (Exception e) {
            bytes = null;
            Logcat.e(TAG, "Failed to get bytes.", e);
        }
        return bytes;
    }

}
