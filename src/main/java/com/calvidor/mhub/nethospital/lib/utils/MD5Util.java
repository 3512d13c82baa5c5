/*
 * Computes the MD5 of a file's bytes as a 32-character lowercase hex string. getMD5 streams the
 * file through MessageDigest in 2048-byte chunks and passes the 16-byte result to toMD5String. A
 * missing path, a directory, or any exception during reading yields an empty string, and the
 * failure is logged.
 */
package com.calvidor.mhub.nethospital.lib.utils;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * MD5算法，获取文件的MD5信息
 */
public class MD5Util {
    private static final String TAG = LogConsts.TAG_PREFIX + "MD5Util";

    private static char hexDigits[] = {'0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String getMD5(File file) {
        String fileMD5String = "";

        if (file != null && file.exists() && file.isFile()) {
            FileInputStream in = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                byte[] buf = new byte[2048];
                int len;
                while ((len = in.read(buf)) != -1) {
                    digest.update(buf, 0, len);
                }
                byte[] md5Data = digest.digest();
                fileMD5String = toMD5String(md5Data);
            } catch (Exception e) {
                Logcat.e(TAG, "Failed to get file's md5.", e);
            } finally {
                if (in != null) {
                    try {
                        // Closing in finally releases the stream even after a read error. A
                        // failure to close is only logged, and the computed hash is still
                        // returned.
                        in.close();
                    } catch (IOException e) {
                        Logcat.e(TAG, "", e);
                    }
                }
            }
        }
        return fileMD5String;
    }

    private static String toMD5String(byte[] md5Data) {
        if (md5Data == null || md5Data.length < 16) {
            return null;
        }

        char md5Str[] = new char[32];
        int k = 0;
        for (int i = 0; i < 16; i++) {
            byte byte0 = md5Data[i];
            // The byte is sign-extended to int, so the mask keeps just the high nibble; for
            // example, 0xA7 gives 'a' and then '7'.
            md5Str[k++] = hexDigits[byte0 >>> 4 & 0xf];
            md5Str[k++] = hexDigits[byte0 & 0xf];
        }

        return new String(md5Str);
    }
}
