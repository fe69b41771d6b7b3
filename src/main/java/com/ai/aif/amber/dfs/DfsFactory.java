/*
 * Chooses which distributed file store backs uploads and downloads, based on which tracker setting
 * in SysConfig is non-empty. getInstance returns the FastDFS implementation when its tracker
 * setting is present, otherwise the AIFS one, otherwise null, and useDfs reports whether either
 * setting is present. The instance methods look up the backend again on every call and forward to
 * it. When neither tracker is configured they return null instead of throwing.
 */
package com.ai.aif.amber.dfs;

import com.ai.aif.amber.dfs.aifs.AifsDfsFactory;
import com.ai.aif.amber.dfs.fastdfs.FastDfsFactory;
import com.ai.aif.amber.dfs.iterf.IDfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.SysConfig;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DFS 分布式文件系统接口实现类
 */
public final class DfsFactory implements IDfsFactory {

    private static final Logger LOG = LoggerFactory.getLogger(DfsFactory.class);

    /**
     * The FastDFS check comes first, so when both trackers are configured the AIFS setting is
     * never used here. A null or empty setting counts as absent.
     */
    public static IDfsFactory getInstance() {
        String fastDfsConnectStr = SysConfig.FAST_DFS_TRACKER_SERVER;
        String aifsDfsConnectStr = SysConfig.AIFS_DFS_TRACKER_SERVER;
        if (StringUtils.isNotEmpty(fastDfsConnectStr)) {//优先返回 FastDfs
            if (LOG.isDebugEnabled()) {
                LOG.debug("返回 fast dfs 分布式文件系统实例");
            }
            return FastDfsFactory.getInstance();
        } else if (StringUtils.isNotEmpty(aifsDfsConnectStr)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("返回 dfs dfs 分布式文件系统实例");
            }
            return AifsDfsFactory.getInstance();
        }

        return null;
    }

    public static boolean useDfs() {
        String fastDfsConnectStr = SysConfig.FAST_DFS_TRACKER_SERVER;
        String aifsDfsConnectStr = SysConfig.AIFS_DFS_TRACKER_SERVER;
        return StringUtils.isNotEmpty(fastDfsConnectStr) || StringUtils.isNotEmpty(aifsDfsConnectStr);
    }

    @Override
    public String doUpload(String content, String fileName) throws AmberException {
        // A null result from getInstance means no tracker is configured, and the upload then
        // returns null rather than a file id.
        IDfsFactory inst = getInstance();
        if (inst != null) {
            return inst.doUpload(content, fileName);
        } else {
            return null;
        }
    }

    @Override
    public String doUpload(String content, String fileName, String encryptType, String strDefaultKey)
            throws AmberException {
        IDfsFactory inst = getInstance();
        if (inst != null) {
            return inst.doUpload(content, fileName, encryptType, strDefaultKey);
        } else {
            return null;
        }
    }

    @Override
    public byte[] doDownload(String dfsId, String encryptType, String strDefaultKey) throws AmberException {
        IDfsFactory inst = getInstance();
        if (inst != null) {
            return inst.doDownload(dfsId, encryptType, strDefaultKey);
        } else {
            return null;
        }

    }

}
