/*
 * Runs upgrade check rounds against a host:port server on background threads. check records the
 * installed versions and queues checkPfUpgradeInfo, which authenticates, sends the check request
 * and parses the reply, retrying every 10 seconds until a reply parses. getUpgradePackageInfo then
 * passes any upgrade found to the downloader and sets the volatile bLatestInfo flag. The installed
 * entry for this subsystem is updated in place with the server's version, and mCheckTcpClient is
 * shared by every step.
 */
package com.calvidor.mhub.nethospital.lib.upgrade.checker;

import android.content.Context;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.upgrade.IChecker;
import com.calvidor.mhub.nethospital.lib.upgrade.IDownloader;
import com.calvidor.mhub.nethospital.lib.upgrade.ThreadPool;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeConsts;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeKey;
import com.calvidor.mhub.nethospital.lib.upgrade.tcp.UpgradeTcpClient;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Checker implements IChecker {

    /** 升级包下载器 */
    private IDownloader mDownloader;

    /** 保存 升级检查、下载返回的升级包 */
    private List<UpgradeEntity> mLatestUpgradeInfo;
    /** 保存 已安装的升级包 */
    private Map<UpgradeKey, UpgradeEntity> mCurrentUpgradeInfo;

    /** Tcp数据包中数据长度字段开始的字节的索引 */
    private static final int PACKAGE_DATA_LEN_START_INDEX = 2;

    /** 升级检查与服务端的连接工具类 */
    private UpgradeTcpClient mCheckTcpClient;
    /** 升级检查重连间隔 */
    private static final int CHECK_RESEND_INTERVAL = 10000;

    /** 当前第三方平台版本 */
    private String mVersion;
    
    /** 子系统号 */
    private int mSystemId = -1;
    /** 子系统名 */
    private String mBusName;

    private Context mContext;

    /** 升级检查是否已结束并触发了下载 */
    private volatile boolean bLatestInfo = false;
    
    private static final String TAG = LogConsts.TAG_PREFIX + "Checker";
    
    /**
     * Maps business type to version; if several installed entries share a business type, only the
     * last one iterated is kept, and HashMap order decides which.
     */
    private Map<Integer, String> mCheckingIdVersionMap;
    
    private int mSubbizCode = 0;

    public Checker(Context context, int systemId, String url, IDownloader downloader, String bsName,
            String version, int SubbizCode) {
        mContext = context;
        mSystemId = systemId;
        mCheckTcpClient = null;
        mBusName = bsName;
        mVersion = version;
        mDownloader = downloader;
        mSubbizCode = SubbizCode;
        // For "host:9000" this gives host and port 9000; a missing colon throws
        // ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException.
        String[] params = url.split(":");
        // Offset 2 matches Package, whose header puts the 4-byte data length after the type and
        // version bytes.
        mCheckTcpClient = new UpgradeTcpClient(params[0], Integer.valueOf(params[1]), PACKAGE_DATA_LEN_START_INDEX);
        mLatestUpgradeInfo = new ArrayList<UpgradeEntity>();
    }

    /**
     * 触发注册、升级检查
     * 
     * @param currentUpgradeInfo
     *            当前已安装的升级包内容
     */
    @Override
    public void check(Map<UpgradeKey, UpgradeEntity> currentUpgradeInfo) {
        // Reset before the round is queued so isbLatestInfo reads false until this round's
        // download step has run.
        bLatestInfo = false;
        mLatestUpgradeInfo = new ArrayList<UpgradeEntity>();
        mCurrentUpgradeInfo = currentUpgradeInfo;
        // 将当前的businessType、version保存下来
        mCheckingIdVersionMap = new HashMap<Integer, String>();
        // currentUpgradeInfo must not be null, or this throws before any work is queued.
        for (Map.Entry<UpgradeKey, UpgradeEntity> entry : currentUpgradeInfo.entrySet()) {
            mCheckingIdVersionMap.put((entry.getKey()).getBusinessType(), entry
                    .getValue().getVersion());
        }
        
        // 检查第三方平台
        ThreadPool.queueWork(new Runnable() {
            @Override
            public void run() {
                checkPfUpgradeInfo(mSubbizCode);
            }
        });
    }

    /**
     * 升级检查，第三方平台，失败时一直重试
     * 
     * @param SubbizCode
     *            子业务编码
     */
    private void checkPfUpgradeInfo(int SubbizCode) {

        ReqCheckInfo reqCheckInfo = new ReqCheckInfo(mContext, mSystemId, mBusName, mVersion);

        // Type 3 marks the check request, against type 1 for the handshake; the same body is
        // resent on every retry.
        Package body = new Package(3,
                UpgradeConsts.PROTOCOL_VERSION_VALUE, reqCheckInfo
                        .toBytes(SubbizCode));
        
        byte[] respondData;
        Logcat.d(TAG, "start to check pf version");
        while (true) {
            // authenticate
            circleAuthenticate();
            if (mCheckTcpClient.send(body.toBytes())) {
                respondData = mCheckTcpClient.receive();
                // 关闭连接
                mCheckTcpClient.close();
                if(processCheckPfData(respondData)) {
                    break;
                }
            }
            processError();
        }
        getUpgradePackageInfo();
    }

    private boolean processCheckPfData(byte[] respondData) {
        Logcat.d(TAG, "start to parse the data of \"check pf version\"");
        ResCheckInfo resCheckInfo = null;
        try {
            // A null or short reply, a bad length or a failed ResCheckInfo parse lands in the
            // catch and leaves resCheckInfo null, which makes the caller retry.
            Package body = new Package(respondData);
            resCheckInfo = new ResCheckInfo(body.getData());
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to parse respond data(pf):"
                    + Arrays.toString(respondData), e);
        }
        
        // Success only means the reply parsed: a list that is null or not exactly one entry, or no
        // installed entry under DEVICE_PHONE and mSystemId, still returns true with nothing added.
        boolean bSuccess = (resCheckInfo!=null);
        if (bSuccess) {
            List<UpgradeEntity> latestUpgradeInfo = resCheckInfo.getUpgradeInfo();
            // 第三方只有一个子系统
            if(latestUpgradeInfo != null && latestUpgradeInfo.size() == 1) {
                UpgradeEntity curUpgradeInfo = mCurrentUpgradeInfo.get(new UpgradeKey(NethospitalConsts.DEVICE_PHONE, mSystemId));
                if(curUpgradeInfo != null) {
                    UpgradeEntity newPfInfo = latestUpgradeInfo.get(0);
                    // The entity from the caller's map is changed in place, so that map sees the
                    // new version too.
                    updateUpgradeEntity(curUpgradeInfo, newPfInfo);
                    mLatestUpgradeInfo.add(curUpgradeInfo);
                }
            }
        }
        
        return bSuccess;
    }

    /**
     * 升级检查或响应错误，等待重新连接
     */
    private void processError() {
        Logcat.d(TAG, "\"check version\" failed");
        
        // Interrupts are swallowed, so the retry loop goes on.
        mCheckTcpClient.close();
        try {
            Thread.sleep(CHECK_RESEND_INTERVAL);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * 获取升级包的信息
     */
    private void getUpgradePackageInfo() {
        
        mCheckTcpClient.close();
        
        ThreadPool.queueWork(new Runnable() {
            @Override
            public void run() {
                // bLatestInfo is set after the downloader call returns, and also when nothing was
                // found or no downloader is set, so it marks the end of the round, not a finished
                // download.
                if (!mLatestUpgradeInfo.isEmpty()) {
                    if (mDownloader != null) {
                        Logcat.d(TAG, "start to download the info of these upgrade files");
                        mDownloader.getUpgradePackageInfo(mLatestUpgradeInfo);
                    } else {
                        Logcat.d(TAG, "downloader is null");
                    }
                } else {
                    Logcat.d(TAG, "no need to update all the systems and the devices");
                }
                // 只要触发了下载就算作终止
                bLatestInfo = true;
            }
        });
    }

    public boolean isbLatestInfo() {
        return bLatestInfo;
    }

    public void setbLatestInfo(boolean bLatestInfo) {
        this.bLatestInfo = bLatestInfo;
    }

    /**
     * 注册，失败时一直重试
     */
    private void circleAuthenticate() {
        Logcat.d(TAG, "start to authenticate");
        
        // Retries without limit, closing the client and sleeping CHECK_RESEND_INTERVAL ms between
        // tries.
        while (!authenticate()) {
            mCheckTcpClient.close();
            try {
                Thread.sleep(CHECK_RESEND_INTERVAL);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    private boolean authenticate() {
        boolean bSucceeded = false;
        // A success already stored on the client skips the handshake, so no auth package is sent
        // while that flag stays set.
        if (mCheckTcpClient.isAuthSucceeded()) {
            bSucceeded = true;
        } else {
            byte[] respondData = sendAuthPackage();
            if (respondData != null) {
                String receiveAuthValue;
                try {
                    Package body = new Package(respondData);
                    // Package leaves the data null for a length of 0, so that case throws here and
                    // counts as a failed handshake; a 9-byte data part yields 8 bytes decoded as
                    // GBK.
                    byte[] userAuthData = body.getData();
                    // 去掉末尾的一个字节
                    byte[] bytesValue = new byte[userAuthData.length - 1];
                    System.arraycopy(userAuthData, 0, bytesValue, 0, bytesValue.length);

                    receiveAuthValue = new String(bytesValue, UpgradeConsts.CHARSET_NAME);
                } catch (Exception e) {
                    Logcat.e(TAG, "Failed to parse respond data(auth):"
                            + Arrays.toString(respondData), e);
                    return bSucceeded;
                }

                // compare the auth value
                bSucceeded = UpgradeConsts.CHECK_RES_AUTH_VALUE
                        .equalsIgnoreCase(receiveAuthValue);

                // The outcome, true or false, is kept on the client; the comparison above ignores
                // case.
                mCheckTcpClient.setAuthSucceeded(bSucceeded);
            }
        }
        return bSucceeded;
    }

    private byte[] sendAuthPackage() {
        byte[] userAuthData;
        
        try {
            userAuthData = UpgradeConsts.CHECK_REQ_AUTH_VALUE.getBytes(UpgradeConsts.CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            Logcat.w(TAG, e);
            return null;
        }

        byte[] respondData = null;
        
        // 连接
        while (!mCheckTcpClient.connect(false)) {
            // A failed connect is closed and retried after CHECK_RESEND_INTERVAL ms with no limit;
            // an interrupt is only logged.
            mCheckTcpClient.close();
            try {
                Thread.sleep(CHECK_RESEND_INTERVAL);
            } catch (InterruptedException e) {
                Logcat.w(TAG, e);
            }
        }

        // 发送认证数据包
        Package body = new Package(
                1, UpgradeConsts.PROTOCOL_VERSION_VALUE,
                userAuthData);
        // A failed send, or a null or empty reply, returns null, which authenticate treats as
        // failure.
        if (!mCheckTcpClient.send(body.toBytes())) {
            Logcat.d(TAG, "Failed to send auth data.");
        } else {
            // 接收认证数据包
            respondData = mCheckTcpClient.receive();
            if (respondData == null || respondData.length < 1) {
                Logcat.d(TAG, "Failed to receive auth result.");
                respondData = null;
            }
        }
        
        return respondData;
    }

    private void updateUpgradeEntity(UpgradeEntity curUpgradeInfo,
            UpgradeEntity latestUpgradeInfo) {
        // Takes the server's guid, version, description and constraints, and blanks MD5, url, path
        // and sizes so the installed entry's download details are not carried into the new
        // package.
        if(curUpgradeInfo != null && latestUpgradeInfo != null) {
            String version = latestUpgradeInfo.getVersion();
            
            curUpgradeInfo.setGuid(latestUpgradeInfo.getGuid());
            curUpgradeInfo.setVersion(version);
            curUpgradeInfo.setDesc(latestUpgradeInfo.getDesc());
            curUpgradeInfo.setConstraints(latestUpgradeInfo.getConstraints());
            
            curUpgradeInfo.setMD5("");
            curUpgradeInfo.setUrl("");
            curUpgradeInfo.setFilePath("");
            curUpgradeInfo.setFileSize(0);
            curUpgradeInfo.setDownloadedSize(0);
            
            // Recorded under the server entry's business type, not the key used for the lookup.
            mCheckingIdVersionMap.put(latestUpgradeInfo.getBusinessType(), version);
            
        }
    }

}
