/*
 * Provides the AIFS file store by reusing the FastDFS client. On construction it writes a client
 * configuration that points at the AIFS tracker, then forwards each upload and download to the
 * FastDFS singleton. That configuration goes into the shared ClientGlobal settings, so once this
 * class has initialised, the FastDFS singleton's connections talk to the AIFS tracker. The static
 * block creates the single instance, and getInstance only builds another while the field is still
 * null.
 */
package com.ai.aif.amber.dfs.aifs;

import com.ai.aif.amber.dfs.fastdfs.FastDfsFactory;
import com.ai.aif.amber.dfs.iterf.IDfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.StringUtil;
import com.ai.aif.amber.util.SysConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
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
        // 与 FastDFS 使用同一客户端, 配置已由 init 指向 AIFS 的 tracker
        return FastDfsFactory.getInstance().doUpload(content, fileName, encryptType, strDefaultKey);
    }

    @Override
    public byte[] doDownload(String dfsId, String encryptType, String strDefaultKey) throws AmberException {
        return FastDfsFactory.getInstance().doDownload(dfsId, encryptType, strDefaultKey);
    }

    public byte[] doDownload(String dfsId) throws AmberException {
        return doDownload(dfsId, null, null);
    }

    /**
     * Calling the static FastDfsFactory.initClientGlobal first initialises that class if it is not
     * yet loaded, which applies its own FastDFS settings. The call here then replaces those
     * settings, so the AIFS tracker is the one left in effect. On failure the error is only logged
     * and bInit stays false.
     */
    private synchronized void init() {
        if (!bInit) {
            try {
                FastDfsFactory.initClientGlobal(StringUtil.join(getConfigList(), IOUtils.LINE_SEPARATOR));
                bInit = true;
            } catch (Exception e) {
                LOG.error("init aifs client config error.", e);
            }
        }
    }

    /**
     * Unlike the FastDFS list, tracker_server is added even when the AIFS setting is empty, and no
     * http entries are written. The timeout and charset values reuse the FastDFS settings, with
     * charset defaulting to UTF-8.
     */
    private List<String> getConfigList() {
        List<String> configList = new ArrayList<String>();
        if (StringUtils.isNotEmpty(SysConfig.FAST_DFS_CONNECT_TIMEOUT)) {
            configList.add("connect_timeout=" + SysConfig.FAST_DFS_CONNECT_TIMEOUT);
        }
        if (StringUtils.isNotEmpty(SysConfig.FAST_DFS_NETWORK_TIMEOUT)) {
            configList.add("network_timeout=" + SysConfig.FAST_DFS_NETWORK_TIMEOUT);
        }
        configList.add("charset=" + StringUtils.defaultIfEmpty(SysConfig.FAST_DFS_CHARSET, "UTF-8"));
        configList.add("tracker_server=" + SysConfig.AIFS_DFS_TRACKER_SERVER);
        return configList;
    }

}
