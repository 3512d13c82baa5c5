/*
 * Implements RC4. Each call runs a fresh key schedule and starts the keystream at its beginning,
 * so no state carries between calls, and the same key and input always give the same output. The
 * string form encodes each cipher byte as two lowercase hex digits. The string decrypt reverses
 * that encoding, applies the same keystream, and decodes the result as UTF-8 text.
 */
package com.calvidor.mhub.nethospital.lib.utils;

import java.nio.charset.Charset;

/**
 * 标准RC4 (KSA + PRGA) 流加密, 加密与解密是同一运算.
 * 密钥取key字符串的UTF-8字节, 文本也按UTF-8编码; 字符串形式的密文为小写十六进制.
 * 所有方法不抛出异常: 输入为null时返回null, 十六进制密文格式错误时也返回null.
 */
public class RC4 {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /** 加密并返回十六进制文本 (存入 tb_userloadrecord.PassWord). */
    public static String encryptToString(String plain, String key) {
        byte[] cipher = encryptToByte(plain, key);
        if (cipher == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(cipher.length * 2);
        for (byte b : cipher) {
            // The high nibble comes first. & 0x0f removes the sign extension of negative bytes, so
            // the byte -1 becomes "ff".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /** encryptToString 的逆运算. */
    public static String decrypt(String cipherText, String key) {
        // Odd-length text cannot map onto whole bytes. Character.digit also accepts uppercase hex,
        // so decoding is case-insensitive.
        if (cipherText == null || (cipherText.length() & 1) != 0) {
            return null;
        }
        byte[] cipher = new byte[cipherText.length() / 2];
        for (int i = 0; i < cipher.length; i++) {
            int hi = Character.digit(cipherText.charAt(2 * i), 16);
            int lo = Character.digit(cipherText.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            cipher[i] = (byte) ((hi << 4) | lo);
        }
        return decrypt(cipher, key);
    }

    /** 解密为UTF-8文本; 去掉末尾的 '\0' (C 风格的服务端可能带结束符). */
    public static String decrypt(byte[] cipher, String key) {
        byte[] plain = encrypt(cipher, key);
        if (plain == null) {
            return null;
        }
        int len = plain.length;
        // Every trailing zero byte is removed, not just the last one.
        while (len > 0 && plain[len - 1] == 0) {
            len--;
        }
        return new String(plain, 0, len, UTF8);
    }

    public static byte[] encryptToByte(String plain, String key) {
        if (plain == null) {
            return null;
        }
        return encrypt(plain.getBytes(UTF8), key);
    }

    /** 对字节数组做RC4运算 (加密和解密相同), 返回新数组; WebPacket 的数据加密用它. */
    public static byte[] encrypt(byte[] data, String key) {
        if (data == null) {
            return null;
        }
        // A null key is treated as empty. An empty key skips the scheduling loop, which would
        // otherwise compute i % 0.
        byte[] k = (key == null ? "" : key).getBytes(UTF8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        if (k.length > 0) {
            for (int i = 0, j = 0; i < 256; i++) {
                // & 0xff keeps j in 0 to 255 and reads each key byte as unsigned. The key bytes
                // repeat cyclically across the 256 steps.
                j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
            }
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            // i and j start at 0 on every call, so decrypting with the same key replays exactly
            // the keystream that was used to encrypt.
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
