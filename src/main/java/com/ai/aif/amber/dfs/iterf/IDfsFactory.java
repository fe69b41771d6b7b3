/*
 * Stores text content in a distributed file store and returns its id. Download turns that id back
 * into bytes, optionally decrypting with a type and key.
 */
package com.ai.aif.amber.dfs.iterf;

import com.ai.aif.amber.exception.AmberException;

/**
 * 分布式文件系统接口
 */
public interface IDfsFactory {
    String doUpload(String content, String fileName) throws AmberException;

    String doUpload(String content, String fileName, String encryptType, String strDefaultKey) throws AmberException;

    byte[] doDownload(String dfsId, String encryptType, String strDefaultKey) throws AmberException;
}
