package com.ai.aif.amber.dfs.aifs;

import com.ai.aif.amber.dfs.iterf.IDfsFactory;
import com.ai.aif.amber.exception.AmberException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分布式文件系统接口实现类
 */
public final class AifsDfsFactory implements IDfsFactory {

    private static final Logger LOG = LoggerFactory.getLogger(AifsDfsFactory.class);

    private static AifsDfsFactory instance = null;

    private boolean bInit = false;

    static {
        if (LOG.isDebugEnabled()) {
            LOG.debug("初始化 AifsDfsFactory ");
        }
        instance = new AifsDfsFactory();
    }

    private AifsDfsFactory() {
        init();
    }

    public static AifsDfsFactory getInstance() {
        if (null == instance) {
            instance = new AifsDfsFactory();
        }
        return instance;
    }

    @Override
    public String doUpload(String content, String fileName) throws AmberException {
        return doUpload(content, fileName, null, null);
    }

    @Override
    public String doUpload(String content, String fileName, String encryptType, String strDefaultKey)
            throws AmberException {
        return "";
    }

    @Override
    public byte[] doDownload(String dfsId, String encryptType, String strDefaultKey) throws AmberException {
        return doDownload(dfsId);
    }

    public byte[] doDownload(String dfsId) throws AmberException {
        return null;
    }

    private synchronized void init() {
    }

    private List<String> getConfigList() {


        return null;

    }

}
