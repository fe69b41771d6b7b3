/*
 * AES cipher whose key is the string's UTF-8 bytes fitted to 16.
 */
package com.ai.aif.amber.dfs.fastdfs;

/**
 * AES-128 加解密
 */
public class AES extends SymmetricCipher {

    public AES(String strKey) throws Exception {
        super("AES", 16, strKey);
    }
}
