/*
 * DES cipher whose key is the string's UTF-8 bytes fitted to 8.
 */
package com.ai.aif.amber.dfs.fastdfs;

/**
 * DES 加解密
 */
public class DES extends SymmetricCipher {

    public DES(String strKey) throws Exception {
        super("DES", 8, strKey);
    }
}
