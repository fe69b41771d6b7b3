/*
 * Lowercase hex MD5 of a string's UTF-8 bytes. Any failure, including a null string, is rethrown
 * as an unchecked AmberException.
 */
package com.ai.aif.amber.util.encrypt;

import com.ai.aif.amber.exception.AmberException;

import java.security.MessageDigest;

/**
 * 摘要工具
 */
public final class EncryptionUtil {

    private EncryptionUtil() {
    }

    /**
     * @return utf-8 字节的 md5, 小写十六进制
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("utf-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps negative bytes to 0–255, so the byte -1 becomes "ff". The 16-byte
                // digest gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new AmberException("md5 计算失败", e);
        }
    }
}
