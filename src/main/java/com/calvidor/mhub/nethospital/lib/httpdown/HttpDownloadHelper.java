/*
 * Downloads a URL into a target file under the app's files directory through a private temporary
 * file. get writes into the temp file starting at a resume offset, checks the response status,
 * Content-Range and Content-Length, and only then renames the temp file onto the target. fStartPos
 * tracks the bytes safely written, so after a failure the next get resumes with a Range request.
 * The constructor validates the names and keeps the target inside the base directory.
 */
package com.calvidor.mhub.nethospital.lib.httpdown;

import android.content.Context;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 把一个下载地址的内容下载到 NethospitalUtil.getFilesPath(context)/文件夹/文件名<br>
 * 先写到同一文件夹中本对象专用的临时文件(文件名.序号.part), 下载完整后才改名为目标文件,
 * 所以目标文件存在时内容总是完整的。下载失败时临时文件保留, 下次{@link #get(byte[])}从
 * {@link #setfStartPos(long)}给出的位置(默认为已写入的长度)用Range续传, 位置为0时重新下载。
 */
public class HttpDownloadHelper {

    private static final String TAG = LogConsts.TAG_PREFIX + HttpDownloadHelper.class.getSimpleName();

    /** 临时文件的扩展名 */
    private static final String TEMP_SUFFIX = ".part";
    /** 临时文件序号, 使同时下载同一文件的多个对象互不干扰 */
    private static final AtomicInteger sTempSeq = new AtomicInteger(0);

    private final HttpDownload mHttpDownload;
    /** 目标文件夹 */
    private final File mFolder;
    /** 目标文件 */
    private final File mTargetFile;
    /** 临时文件 */
    private final File mTempFile;

    /** 下次下载的起始位置(临时文件中已下载的字节数) */
    private volatile long fStartPos;

    /**
     * 构造函数
     * 
     * @param httpDownload 下载地址
     * @param startPos 起始位置, 新建的对象没有已下载的数据, 所以第一次下载总是从0开始
     * @param fileName 目标文件名(不能含路径)
     * @param folderName 目标文件夹名, 位于NethospitalUtil.getFilesPath(context)下; 为空时直接放在该目录下
     * @param context 上下文
     * @throws IOException 文件存放目录不可用, 或文件名、文件夹名不合法
     */
    public HttpDownloadHelper(HttpDownload httpDownload, int startPos, String fileName, String folderName,
            Context context) throws IOException {
        // Rejecting separators and dot names keeps the target file directly inside the folder.
        if (fileName == null || fileName.length() == 0 || fileName.indexOf('/') >= 0
                || fileName.indexOf('\\') >= 0 || ".".equals(fileName) || "..".equals(fileName)) {
            throw new IOException("invalid file name: " + fileName);
        }
        String basePath = NethospitalUtil.getFilesPath(context);
        if (basePath == null || basePath.length() == 0) {
            throw new IOException("files path is empty");
        }

        // Canonical paths resolve ".." and links before the containment check.
        File baseDir = new File(basePath).getCanonicalFile();
        File folder = (folderName == null || folderName.length() == 0) ? baseDir
                : new File(baseDir, folderName).getCanonicalFile();
        // The folder must be the base itself or lie under it. The trailing separator stops a
        // sibling such as "files2" from matching a base of "files"; a name like "../x" resolves
        // outside and is rejected.
        if (!folder.equals(baseDir) && !folder.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("invalid folder name: " + folderName);
        }

        mHttpDownload = httpDownload;
        mFolder = folder;
        mTargetFile = new File(folder, fileName);
        // For example, the third helper created in the process for report.pdf uses
        // report.pdf.3.part.
        mTempFile = new File(folder, fileName + "." + sTempSeq.incrementAndGet() + TEMP_SUFFIX);
        // 同名的临时文件是以前的进程留下的, 不能续传
        if (mTempFile.exists()) {
            mTempFile.delete();
        }
        // A positive value here still means a first download from 0, because get falls back to 0
        // when the temp file is missing or shorter than the offset.
        fStartPos = Math.max(0, startPos);
    }

    /**
     * 设置下次下载的起始位置, 0表示重新下载
     * 
     * @param startPos 起始位置
     */
    public void setfStartPos(long startPos) {
        fStartPos = Math.max(0, startPos);
    }

    /**
     * 下载整个文件, 完成后目标文件为完整的内容
     * 
     * @param buffer 读取数据用的缓冲区
     * @throws IOException 地址为null、HTTP状态不是2xx、数据不完整或读写出错
     */
    public void get(byte[] buffer) throws IOException {
        if (mHttpDownload == null) {
            throw new IOException("httpDownload is null");
        }
        if (buffer == null || buffer.length == 0) {
            // Defaults to 8 KB when no usable buffer is given.
            buffer = new byte[8 * 1024];
        }
        // isDirectory is checked again because mkdirs returns false when another thread created
        // the folder in the meantime.
        if (!mFolder.isDirectory() && !mFolder.mkdirs() && !mFolder.isDirectory()) {
            throw new IOException("cannot create folder: " + mFolder);
        }

        // Read once from the volatile field, so the whole request uses one consistent offset.
        long startPos = fStartPos;
        // A resume offset is trusted only if the temp file really holds at least that many bytes.
        if (startPos > 0 && (!mTempFile.isFile() || mTempFile.length() < startPos)) {
            startPos = 0;
        }

        HttpURLConnection conn = mHttpDownload.openConnection(startPos);
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + mHttpDownload.getUrl());
            }
            // A 206 is accepted only if its range begins exactly at the offset asked for.
            // Otherwise the next get restarts from 0.
            if (code == HttpURLConnection.HTTP_PARTIAL && startPos > 0) {
                long rangeStart = getRangeStart(conn.getHeaderField("Content-Range"));
                if (rangeStart != startPos) {
                    fStartPos = 0;
                    throw new IOException("unexpected Content-Range: " + conn.getHeaderField("Content-Range"));
                }
            } else {
                // 服务器没有按Range返回, 从头写
                startPos = 0;
            }
            // For a 206 this is the number of remaining bytes, not the full file size. -1 means
            // unknown.
            long contentLength = getContentLength(conn);

            out = new RandomAccessFile(mTempFile, "rw");
            // Truncating to the start offset drops any bytes beyond it, and a full restart empties
            // the file.
            out.setLength(startPos);
            out.seek(startPos);
            // Reset here so that the offset matches the file even if the read fails immediately.
            fStartPos = startPos;

            in = conn.getInputStream();
            long received = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                received += len;
                // Updated per chunk. For example, resuming at 1000 and receiving 500 bytes leaves
                // 1500, which is where a failed transfer resumes.
                fStartPos = startPos + received;
            }
            // With an unknown length the check is skipped and end of stream counts as complete.
            if (contentLength >= 0 && received != contentLength) {
                throw new IOException("incomplete data: " + received + " of " + contentLength + " bytes");
            }
            // Closed, and the field nulled, before the rename so the file is fully written and the
            // finally block does not close it again.
            out.close();
            out = null;

            // If the first rename fails, an existing target is deleted and the rename is tried
            // once more.
            if (!mTempFile.renameTo(mTargetFile)) {
                mTargetFile.delete();
                if (!mTempFile.renameTo(mTargetFile)) {
                    throw new IOException("cannot rename " + mTempFile + " to " + mTargetFile);
                }
            }
            // The temp file no longer exists, so the next download starts over.
            fStartPos = 0;
            Logcat.d(TAG, "downloaded " + mHttpDownload.getUrl() + " to " + mTargetFile);
        } finally {
            // Close errors are ignored so that they never replace an exception already being
            // thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            // Runs on every path, success or failure.
            conn.disconnect();
        }
    }

    /**
     * Content-Length, 未知时为-1
     */
    private static long getContentLength(HttpURLConnection conn) {
        // Missing or unparsable values both give -1.
        String value = conn.getHeaderField("Content-Length");
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * "bytes start-end/total"中的start, 无法解析时为-1
     */
    private static long getRangeStart(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        String value = contentRange.trim();
        if (value.startsWith("bytes")) {
            value = value.substring("bytes".length()).trim();
        }
        int dash = value.indexOf('-');
        if (dash <= 0) {
            return -1;
        }
        try {
            return Long.parseLong(value.substring(0, dash).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
