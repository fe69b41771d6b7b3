/*
 * Base class for DES and AES. The constructor fixes the algorithm and a key spec. encrypt and
 * decrypt each run one doFinal over the whole array, using a new Cipher per call.
 */
package com.ai.aif.amber.dfs.fastdfs;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 与 AES 共用的 ECB/PKCS5Padding 加解密, 密钥取 key 的 utf-8 字节, 截断或补 0 到算法的长度
 */
abstract class SymmetricCipher {
    private final String algorithm;
    private final SecretKeySpec key;

    SymmetricCipher(String algorithm, int keyLength, String strKey) throws Exception {
        this.algorithm = algorithm;
        // Arrays.copyOf fits the key to the algorithm. A 12-byte "key-12345678" keeps "key-1234"
        // for DES, and gets four zero bytes appended for AES.
        this.key = new SecretKeySpec(Arrays.copyOf(strKey.getBytes("utf-8"), keyLength), algorithm);
    }

    public byte[] encrypt(byte[] data) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, data);
    }

    private byte[] doFinal(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
