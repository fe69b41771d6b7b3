/*
 * Cipher choices for DFS transfer; getValue gives the algorithm name, "DES" or "AES".
 */
package com.ai.aif.amber.dfs.fastdfs;

/**
 * 上传下载时的加密方式
 */
public enum EncryptMethod {
    DES("DES"), AES("AES");

    private final String value;

    EncryptMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
