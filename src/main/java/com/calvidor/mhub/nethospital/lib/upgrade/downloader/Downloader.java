/*
 * Downloads one upgrade file from a TCP upgrade server in chunks on a background thread, appends
 * each chunk to the local file and reports progress and completion to a Handler. download() calls
 * stop() first, sets mRunning and starts a thread that runs downloadInner. For each chunk that
 * thread authenticates (circleAuthenticate, then authenticate, then sendAuthPackage), sends a
 * GetTask (type 3) request for the file's info, then a GetPackage (type 5) request for the next
 * chunk, and closes the connection after every chunk. isRunning() binds each loop to the thread
 * stored in mDownloadThread, so stop() or a newer download() ends the old loop.
 * getUpgradePackageInfo runs on the caller's thread with its own connection and saves the entity
 * list under "mb_update_latest".
 */
package com.calvidor.mhub.nethospital.lib.upgrade.downloader;

import android.content.Context;
import android.os.Handler;

import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.upgrade.IDownloader;
import com.calvidor.mhub.nethospital.lib.upgrade.UpdateUtil;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeConsts;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital.lib.upgrade.tcp.UpgradeTcpClient;
import com.calvidor.mhub.nethospital.lib.utils.RC4;
import com.calvidor.mhub.nethospital.lib.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 下载类，负责下载升级文件。<br/>
 * 按IDownloader接口的要求，完成各项下载功能
 * 
 * @see IDownloader
 */
public class Downloader implements IDownloader {
    /**
     * The constants that follow set a 3000 ms pause after a failed connect, authentication,
     * GetTask or send, and an 80 ms pause between chunks. Index 2 is where Package puts the 4-byte
     * data length, after the type byte and the version byte.
     */
    private static final String TAG = LogConsts.TAG_PREFIX + Downloader.class.getSimpleName();
    /** 未取到下载信息到重发间隔 */
    private static final int DOWNLOAD_RESEND_INTERVAL = 3 * 1000;
    /** 每次下载间隔时间 */
    private static final int DOWNLOAD_BLOCK_INTERVAL = 80;

    /** 封包数据长度索引的起始位置 */
    private static final int PACKAGE_DATA_LEN_START_INDEX = 2;

    /** 升级服务器域名或IP地址 */
    private String mDownloadAddress;
    /** 升级服务器端口号 */
    private int mDownloadPort = -1;
    /** 下载的文件路径 */
    private String mUpdateDirPath;

    /**
     * Used to open the database helper and to save the fetched info list. mDownloadThread and
     * mRunning are volatile because download() and stop() write them on the caller's thread while
     * the download thread reads them.
     */
    private Context mContext;

    /** GetTask下载TCP连接 */
    private UpgradeTcpClient mGetTcpClient = null;

    /** GetPackage下载TCP连接 */
    private UpgradeTcpClient mDownloadTcpClient = null;
    /** 下载线程 */
    private volatile Thread mDownloadThread = null;
    /** Downloader是否启动运行的标志 */
    private volatile boolean mRunning = false;


    /**
     * 构造函数
     * 
     * @param downloadUrl 下载的服务器地址(地址:端口)
     * @param updateDirPath 下载文件的路径
     */
    public Downloader(Context context, String downloadUrl, String updateDirPath) {
        mContext = context;

        mUpdateDirPath = updateDirPath;

        // For example "host:9000" gives address "host" and port 9000. A string with no colon
        // throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException.
        String[] strs = downloadUrl.split(":");
        mDownloadAddress = strs[0];
        mDownloadPort = Integer.valueOf(strs[1]);
    }

    /**
     * 下载升级文件，新建一个线程执行下载操作
     * 
     * @param upgradeInfo 下载的文件信息
     */
    @Override
    public boolean download(final UpgradeEntity upgradeInfo, final Handler handler) {
        // Returns false without starting a thread, so the caller knows that no progress or end
        // message will follow.
        if (upgradeInfo == null || Util.isNullOrEmpty(upgradeInfo.getFilePath()) || handler == null) {
            Logcat.w(TAG, "upgradeInfo or handler is null or empty");
            return false;
        }

        Logcat.d(TAG, "preparing to download, file path: " + upgradeInfo.getFilePath());
        // Ends any earlier thread first. That thread then fails isRunning(), because
        // mDownloadThread no longer points to it.
        stop();
        mRunning = true;

        // The field is assigned before start(). If it were not, the new thread could run
        // isRunning() while the field still held null and quit at once.
        mDownloadThread = new Thread("Downloader Thread") {
            @Override
            public void run() {
                downloadInner(upgradeInfo, handler);
            }
        };
        mDownloadThread.start();
        // Returns as soon as the thread starts. Completion is reported only through
        // MSG_DOWNLOAD_PACKAGE_END on the handler.
        return true;
    }

    /**
     * 当前线程是否为未被停止的下载线程; 被停止或被新的下载取代的线程据此退出
     */
    private boolean isRunning() {
        // Both checks are needed. mRunning is false after stop(), and the thread comparison ends a
        // thread that a newer download() replaced even after mRunning went back to true.
        return mRunning && mDownloadThread == Thread.currentThread();
    }

    @Override
    public boolean stop() {
        // Cleared before anything else so that loops see the stop on their next check. The
        // interrupt wakes the download thread from any of its sleeps.
        mRunning = false;

        close(mDownloadTcpClient);

        if (mDownloadThread != null) {
            mDownloadThread.interrupt();
            // Nulling the field keeps the old thread failing isRunning() even after a later
            // download() sets mRunning to true again.
            mDownloadThread = null;
        }

        return true;
    }

    @Override
    public void getUpgradePackageInfo(List<UpgradeEntity> upgradeInfos) {
        // A null or empty list returns before any connection is made and saves nothing.
        if (upgradeInfos == null || upgradeInfos.isEmpty()) {
            Logcat.d(TAG, "upgradeInfos is null or empty");
            return;
        }

        Logcat.d(TAG, "upgradeInfos count: " + upgradeInfos.size());

        // Runs on the caller's thread. One client is reused for every entity and is closed after
        // each request.
        mGetTcpClient = new UpgradeTcpClient(mDownloadAddress, mDownloadPort, PACKAGE_DATA_LEN_START_INDEX);
        List<UpgradeEntity> aryUpgradeInfo = new ArrayList<UpgradeEntity>();

        // Each entity is requested alone in a one-element list, so a count mismatch only retries
        // that entity. With checkRunning false, stop() does not end the retries; they continue
        // until the server gives a valid answer.
        for (UpgradeEntity info : upgradeInfos) {
            aryUpgradeInfo.clear();
            aryUpgradeInfo.add(info);

            getUpgradeInfo(mGetTcpClient, aryUpgradeInfo, false);

            close(mGetTcpClient);
        }

        mGetTcpClient = null; // 不需要关闭，前面每次获取后都关闭了的
        // Saves the same entity objects that were passed to each GetTask parse.
        UpdateUtil.saveUpgradeInfos(mContext, "mb_update_latest", upgradeInfos);

        Logcat.d(TAG, "get upgrade package info end");
    }

    /**
     * 获取升级信息
     * 
     * @param tcpClient TCP连接
     * @param reqUpgradeInfo 请求获取升级文件信息
     * @param checkRunning 是否检测mRunning的值决定循环中断
     */
    private void getUpgradeInfo(UpgradeTcpClient tcpClient, UpgradeEntity reqUpgradeInfo, boolean checkRunning) {
        // Wraps the single entity in a list for the list overload.
        List<UpgradeEntity> upgradeInfos = new ArrayList<UpgradeEntity>();
        upgradeInfos.add(reqUpgradeInfo);
        getUpgradeInfo(tcpClient, upgradeInfos, checkRunning);
    }

    /**
     * 获取升级信息
     * 
     * @param tcpClient TCP连接
     * @param upgradeInfos 请求获取升级文件信息
     * @param checkRunning 是否检测mRunning的值决定循环中断
     */
    private void getUpgradeInfo(UpgradeTcpClient tcpClient, List<UpgradeEntity> upgradeInfos, boolean checkRunning) {
        // The request bytes are built once, and every retry resends them. With checkRunning false,
        // only a successful GetTask ends the loop. With checkRunning true, the loop also ends once
        // isRunning() turns false.
        ReqDownloadTaskInfo reqinfo = new ReqDownloadTaskInfo(upgradeInfos);
        // 包类型3: GetTask
        Package pack = new Package(3, UpgradeConsts.PROTOCOL_VERSION_VALUE, reqinfo.toBytes());
        while (!checkRunning || isRunning()) {
            // 登陆校验(建连接如果失败)
            circleAuthenticate(tcpClient, checkRunning);
            // Stays false for both a failed send and a bad response. Either case goes to
            // processGetTaskError, which closes the connection and waits 3 s before authenticating
            // again.
            boolean isGetTaskOk = false;

            Logcat.d(TAG, "start to get the info of these upgrade files, files count: " + upgradeInfos.size());
            // 发送请求获取信息数据
            if (tcpClient.send(pack.toBytes())) {
                // A null or short response is not checked here. The Package constructor rejects it
                // inside processGetTaskData, which returns false.
                byte[] respondData = tcpClient.receive(); // 读取响应数据
                isGetTaskOk = processGetTaskData(upgradeInfos, respondData);
            }

            if (isGetTaskOk) {
                break; // 获取成功，跳出
            }

            // 获取失败，关闭连接后循环处理
            processGetTaskError(tcpClient);
        }
    }

    /**
     * GetTask获取请求命令下载回来的数据。
     * 
     * @param upgradeInfos 下载的文件信息
     * @param respondData 服务器响应的数据
     * @return true-处理成功 false-处理失败
     */
    private boolean processGetTaskData(List<UpgradeEntity> upgradeInfos, byte[] respondData) {
        // Package throws on fewer than 8 bytes, and the response parser may also throw. Any
        // exception is logged and leaves respondInfo null, which counts as failure.
        ResDownloadTaskInfo respondInfo = null;
        try {
            // 解析响应数据
            Package pack = new Package(respondData);
            respondInfo = new ResDownloadTaskInfo(pack.getData(), upgradeInfos, mUpdateDirPath);
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to parse respond data(GetTask): " + Arrays.toString(respondData), e);

        }

        if (respondInfo != null) {
            List<UpgradeEntity> resUpgradeInfos = respondInfo.getUpgradeInfo();

            // Succeeds only when the server returns exactly as many entities as were requested.
            // For example, one requested and zero returned gives false and a retry.
            if (resUpgradeInfos == null || resUpgradeInfos.size() != upgradeInfos.size()) {
                Logcat.w(TAG, "the returned number is wrong (upgrade files), correct number: " + upgradeInfos.size());

            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * GetTask获取请求命令获取失败的处理
     * 
     * @param tcpClient TCP连接
     */
    private void processGetTaskError(UpgradeTcpClient tcpClient) {
        // Closes before sleeping so that the next pass of the loop reconnects and authenticates
        // from scratch. An interrupt only cuts the wait short; the loop condition decides whether
        // to go on.
        close(tcpClient);

        try {
            Thread.sleep(DOWNLOAD_RESEND_INTERVAL);

        } catch (InterruptedException ex) {
            Logcat.w(TAG, ex);
            // 线程被中止了，这种情况不做特别处理
        }
    }

    /**
     * 下载文件(GetPackage)
     * 
     * @param upgradeInfo 下载更新文件的升级信息
     * @param handler 通知主界面进度条进度的Handler
     */
    private void downloadInner(UpgradeEntity upgradeInfo, Handler handler) {
        // Catches a thread that was stopped or replaced before it began running.
        if (!isRunning()) {
            return;
        }

        // If the entity already shows downloaded size ≥ file size, the end message is sent without
        // any connection being made.
        if (checkDownloadFinish(upgradeInfo, handler))
            return;

        // 创建TCPClient
        mDownloadTcpClient = new UpgradeTcpClient(mDownloadAddress, mDownloadPort, PACKAGE_DATA_LEN_START_INDEX);

        // Each pass builds the GetPackage request, refreshes the file info through GetTask on the
        // same connection, sends the chunk request, saves the reply, closes the connection, and
        // checks whether the file is complete.
        while (isRunning()) {
            // 构建TCP要发送的包，包类型5: GetPackage
            ReqDownloadPackInfo reqinfo = new ReqDownloadPackInfo(upgradeInfo);
            // Building ReqDownloadPackInfo first resets the downloaded size to the file length on
            // disk, so the requested offset always matches what has actually been written.
            Package pack = new Package(5, UpgradeConsts.PROTOCOL_VERSION_VALUE, reqinfo.toBytes());

            // 获取该升级包的地址等信息
            getUpgradeInfo(mDownloadTcpClient, upgradeInfo, true);
            // Checked again because getUpgradeInfo with checkRunning true can return because of
            // stop() rather than because it succeeded.
            if (isRunning()) {
                Logcat.d(TAG, "start download, file path: " + upgradeInfo.getFilePath());
                // 请求发送错误代码，错误重新请求
                if (mDownloadTcpClient.send(pack.toBytes())) { // 发送成功，读
                    byte[] respondData = mDownloadTcpClient.receive(); // 读取响应数据
                    // The reply is passed on even if it is null. A parse failure is only logged,
                    // and the loop requests the same offset again.
                    processGetPackageData(upgradeInfo, handler, respondData);

                    // 无论响映数据是否解析正确或有效，都关闭TCP连接并尝试重新获取
                    close(mDownloadTcpClient);

                    // Uses the downloaded size that parseAndSaveData updated. When the file is
                    // complete, this sends the end message and leaves the loop.
                    if (checkDownloadFinish(upgradeInfo, handler))
                        break; // 下载完成，退出

                    // 下载未完成，休息一下再获取
                    try {
                        // An interrupt here only shortens the pause; isRunning() decides whether
                        // the loop continues.
                        Thread.sleep(DOWNLOAD_BLOCK_INTERVAL);
                    } catch (InterruptedException ex) {
                        Logcat.w(TAG, ex);
                    }

                } else { // 发送失败，重新请求文件信息
                    // Closes the connection and waits. The next pass repeats GetTask and the chunk
                    // request from the current file length.
                    processGetPackageError();
                }
            }
        }
    }

    /**
     * 检测下载是否完成
     * 
     * @param upgradeInfo 下载更新文件的升级信息
     * @param handler 通知主界面进度条进度的Handler
     * @return true-下载完成 false-下载未完成
     */
    private boolean checkDownloadFinish(UpgradeEntity upgradeInfo, Handler handler) {
        boolean finished;

        // For example, file size 1000 and downloaded 1000 gives true. A file size of 0 with
        // nothing downloaded also gives true.
        if (upgradeInfo.getDownloadedSize() >= upgradeInfo.getFileSize()) {
            Logcat.d(TAG, "download file path: " + upgradeInfo.getFilePath() + " end.");
            // 通知主页面升级文件下载完成
            if (handler != null) {
                // The entity itself is the message's obj, so the receiver reads the file path and
                // sizes from it.
                handler.obtainMessage(UpgradeConsts.MSG_DOWNLOAD_PACKAGE_END, upgradeInfo).sendToTarget();
            }

            finished = true;

        } else {
            finished = false;
        }

        return finished;
    }

    /**
     * Retrieve the data of the downloaded GetPackage, parse and save data
     * 
     * @param upgradeInfo 下载更新文件的升级信息
     * @param handler 通知主界面进度条进度的Handler
     * @param respondData 服务器响应的下载数据
     */
    private void processGetPackageData(UpgradeEntity upgradeInfo, Handler handler, byte[] respondData) {
        // Returns early so that a stopped or replaced thread does not append data or update the
        // database.
        if (!isRunning()) {
            return;
        }

        // Parse the response data
        ResDownloadPackInfo respondInfo = null;
        try {
            Package pack = new Package(respondData);
            respondInfo = new ResDownloadPackInfo(pack.getData());

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to parse respond data(GetPackage): " + Arrays.toString(respondData), e);
        }

        // storage package
        if (respondInfo != null) {
            String fileId = upgradeInfo.getFileId();

            // Rejects the reply if the error code is nonzero, if the entity has no file id, or if
            // the reply's decimal id differs from it. In that case the payload is read as GBK
            // error text for the log only.
            if (respondInfo.getErrorCode() != 0 || Util.isNullOrEmpty(fileId) || !fileId.equalsIgnoreCase(respondInfo
                    .getFileId())) {
                String errInfo;

                try {
                    errInfo = new String(respondInfo.getData(), "GBK");

                } catch (UnsupportedEncodingException ex) {
                    errInfo = Arrays.toString(respondInfo.getData());
                }

                Logcat.w(TAG, "error code: " + respondInfo.getErrorCode() + ", error info: " + errInfo + ", fileId: " + fileId + ", respond fileId: "
                        + respondInfo.getFileId());

            } else if (parseAndSaveData(respondInfo, upgradeInfo)) {
                // 更新数据库中的信息
                SQLiteHelper sqLiteHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
                // replace() inserts or overwrites the entity's row in "mb_update", which stores
                // the new downloaded size after every chunk. The helper is opened and closed once
                // per chunk.
                sqLiteHelper.getWritableDatabase().replace("mb_update", null, upgradeInfo.getContentValues());
                sqLiteHelper.close();

                if (handler != null) {
                    // Sent once per saved chunk, after the database row is updated.
                    handler.obtainMessage(UpgradeConsts.MSG_REFRESH_DOWNLOAD_PACKAGE_PERCENT, upgradeInfo).sendToTarget();
                }
            }
        }
    }

    /**
     * 下载包数据失败的处理
     */
    private void processGetPackageError() {
        // The 3 s wait is skipped when the thread is no longer running, so stop() does not leave
        // it sleeping.
        close(mDownloadTcpClient);

        if (isRunning()) {
            try {
                Thread.sleep(DOWNLOAD_RESEND_INTERVAL);

            } catch (InterruptedException ex) {
                Logcat.w(TAG, ex);
                // 线程中断记日志
            }
        }
    }

    /**
     * 保存下载回来的数据
     * 
     * @param respondInfo 服务器响应的下载数据
     * @param upgradeInfo 下载更新文件的升级信息
     * @return true-保存成功 false-保存失败
     */
    private boolean parseAndSaveData(ResDownloadPackInfo respondInfo, UpgradeEntity upgradeInfo) {
        // Becomes true only when the bytes were appended to the file.
        boolean result = false;

        if (respondInfo == null || upgradeInfo == null) {
            Logcat.w(TAG, "respondInfo or upgradeInfo is null");

        } else {
            byte[] data = respondInfo.getData();

            if (data == null) {
                Logcat.w(TAG, "respond data is null");

            } else {
                long downloadedSize = upgradeInfo.getDownloadedSize();
                long fileSize = upgradeInfo.getFileSize();
                String filePath = upgradeInfo.getFilePath();
                // If the end flag is set but the total does not match, the whole file is deleted.
                // For example, with 900 downloaded, file size 1000 and a final chunk of 50 bytes,
                // 950 ≠ 1000, so the file is removed and the next request starts from offset 0.
                File upgradeFile = new File(filePath);

                // 确认服务器返回的数据完整性
                if (respondInfo.isEnd() && (downloadedSize + data.length != fileSize)) {
                    Logcat.w(TAG, "the upgrade server returns ended, DownloadedSize: " + downloadedSize + ", FileSize: " + fileSize + ", respond data length: "
                            + data.length);
                    // 清除下载的文件数据,重下
                    upgradeFile.delete();

                } else { // 服务器返回的文件大小正确(包含返回一半的正确档次)
                    // The stream is opened in append mode, so each chunk lands at the end of the
                    // file. The file length is the offset the next request sends.
                    OutputStream out = null;

                    try {
                        // 写数据
                        out = new FileOutputStream(upgradeFile, true);
                        out.write(data);
                        out.flush();

                        result = true;
                    } catch (Exception e) {
                        Logcat.e(TAG, "Failed to write file: " + filePath, e);

                    } finally {
                        if (out != null) {
                            try {
                                out.close();

                            } catch (IOException ex) {
                            }
                        }
                    }

                    if (result) {
                        // Taken from the real file length rather than by adding data.length, so it
                        // equals the offset that ReqDownloadPackInfo will read next.
                        upgradeInfo.setDownloadedSize(upgradeFile.exists() ? upgradeFile.length() : 0);
                        Logcat.d(TAG, "download file path: " + upgradeInfo.getFilePath() + "file size: " + upgradeInfo.getFileSize() + ", download size: "
                                + upgradeInfo.getDownloadedSize());
                    }
                }
            }
        }

        return result;
    }

    /**
     * 循环验证(服务器鉴权)，失败后关TCP连接，并暂停一下来进行下次验证的准备
     * 
     * @param tcpClient TCP Client
     * @param checkRunning 是否检查mRunning来决定循环继续与否
     */
    private void circleAuthenticate(UpgradeTcpClient tcpClient, boolean checkRunning) {
        // A null client throws instead of looping forever on a check that can never succeed.
        if (tcpClient == null) {
            throw new NullPointerException("circleAuthenticate, TcpClient is null.");
        }

        Logcat.d(TAG, "start to authenticate");

        // Ends on success. When checkRunning is true, it also ends once the thread stops, in which
        // case it returns without being authenticated.
        while (true) {
            if (authenticate(tcpClient, checkRunning)) {
                break; // OK，退出函数
            }
            if (checkRunning && !isRunning()) {
                break;
            }
            // 验证不成功
            close(tcpClient);

            try {
                Thread.sleep(DOWNLOAD_RESEND_INTERVAL);

            } catch (InterruptedException ex) {
                Logcat.w(TAG, ex);
                // 线程被挂断了，忽略
            }
        }
    }

    /**
     * Authenticate via TCP client
     * 
     * @param tcpClient TCP Client
     * @param checkRunning 是否检查mRunning来决定连接循环继续与否
     * 
     * @return true-success false-fail
     */
    private boolean authenticate(UpgradeTcpClient tcpClient, boolean checkRunning) {
        if (tcpClient == null) {
            Logcat.w(TAG, "authenticate, TcpClient is null.");
            return false; // 不是这里的错，这里不用关闭TCPcliet
        }

        // The success flag is cached on the client, so an already authenticated client skips the
        // handshake.
        if (tcpClient.isAuthSucceeded()) {
            return true;
        }

        // Returns null if connecting was abandoned because of stop(), or if the send or receive
        // failed.
        byte[] responseData = sendAuthPackage(tcpClient, checkRunning);

        if (responseData != null) {
            // 解析发回来到信息是否正确
            String authInfo;

            try {
                Package pack = new Package(responseData);
                // Any exception here counts as failure, including one raised for a reply with no
                // data.
                authInfo = RC4.decrypt(pack.getData(), "<RC4_DECRYPT_KEY>");

            } catch (Exception e) {
                Logcat.e(TAG, "Failed to parse respond data(auth): " + Arrays.toString(responseData), e);
                return false;
            }

            // Compared ignoring case. The result is stored on the client, so a success is reused
            // by later calls.
            boolean succeeded = "SXYS.WRU".equalsIgnoreCase(authInfo);
            tcpClient.setAuthSucceeded(succeeded);

            return succeeded;
        }

        return false; // 不是这里的错，这里就不关闭TCPcliet
    }

    /**
     * Send authentication package via TCP client (send an TCP packet to the server to authenticate, waiting peer response data received) (Note: the TCP client not connected, will connetions circle until successful, or until stopped when checkRunning)
     * 
     * @param tcpClient TCP Client
     * @param checkRunning 是否检查mRunning来决定连接循环继续与否
     * 
     * @return Response of the result of the data(Return null if an error)
     */
    private byte[] sendAuthPackage(UpgradeTcpClient tcpClient, boolean checkRunning) {
        if (tcpClient == null) {
            Logcat.w(TAG, "sendAuthPackage, TcpClient is null.");
            return null;
        }

        // Encryption encryption mechanism is to use RC4 need to encrypt
        byte[] data;

        try {
            // The request payload is fixed text encrypted with RC4. If encryption throws, the
            // method gives up and returns null.
            data = RC4.encryptToByte("SXYS.SRV", "<RC4_ENCRYPT_KEY>");

        } catch (Exception e) {
            Logcat.w(TAG, e);
            return null;
        }

        // TCP recognition between stable, connected to the server
        while (!tcpClient.connect(false)) {
            // Retries every 3 s. With checkRunning false it keeps retrying until it connects.
            Logcat.d(TAG, "Failed to connect. circle");
            close(tcpClient);
            if (checkRunning && !isRunning()) {
                return null;
            }

            try {
                Thread.sleep(DOWNLOAD_RESEND_INTERVAL);

            } catch (InterruptedException ex) {
                Logcat.w(TAG, ex);
            }
        }

        // Build TCP to send the package, package type 1: authentication
        Package pack = new Package(1, UpgradeConsts.PROTOCOL_VERSION_VALUE, data);
        // Sent as package type 1.
        if (!tcpClient.send(pack.toBytes())) {
            Logcat.d(TAG, "Failed to send auth data.");
            return null;
        }

        byte[] respondData = tcpClient.receive();
        // A null or empty reply returns null, so authenticate returns false.
        if (respondData == null || respondData.length < 1) {
            Logcat.d(TAG, "Failed to receive auth result.");
            return null;
        }

        return respondData;
    }

    /**
     * 关闭TCP连接
     * 
     * @param tcpClient TCP Client
     */
    private void close(UpgradeTcpClient tcpClient) {
        // Tolerates null because stop() can run before any download has created
        // mDownloadTcpClient.
        if (tcpClient != null) {
            tcpClient.close();
        }
    }
}
