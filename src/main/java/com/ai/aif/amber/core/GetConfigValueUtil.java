/*
 * Reads a configuration file's content by path. The cache is tried first, by the requested key and
 * its resolved node name. On a miss, the remote loader is asked and its answer is cached. Any
 * exception falls back to the cache lookup.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.CacheMapManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * 获取配置数据, 优先使用缓存, 缓存为空时从远程获取
 */
public class GetConfigValueUtil {
    private static final Logger LOG = LoggerFactory.getLogger(GetConfigValueUtil.class);

    /**
     * 获取配置数据
     * @param parmKey 配置路径
     * @return 配置内容
     * @throws AmberException
     */
    public static String getStringConfig(String parmKey) throws AmberException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetFilesPathValue.getStringConfig called, path = [{}]", parmKey);
        }
        String zKData = null;
        //获取动态属性的key
        String distPath = GetRelationNode.getZkNodeName(parmKey);
        try {
            /* 优先读取缓存, 缓存为空时从远程获取配置 */
            zKData = CacheMapManager.getCachedConfig(parmKey, distPath);
            if (StringUtils.isNotEmpty(zKData)) {
                LOG.info("生产模式, 返回缓存配置数据 {} = {}", parmKey, zKData);
            } else {
                // getLoader returns null until remote listeners are initialized. In local mode
                // this call throws, and the catch returns the cached value instead.
                zKData = AmberListener.getLoader().getRemoteConfByIns(parmKey, distPath);
            /* 缓存获取到的值 */
                CacheMapManager.addCache(parmKey, zKData);
                LOG.info("生产模式, 返回ZK配置数据 {} = {}", parmKey, zKData);
            }
        } catch (Exception ex) {
            /* 使用本地缓存 */
            LOG.error("获取远程配置失败,返回本地缓存数据", ex);
            zKData = CacheMapManager.getCachedConfig(parmKey, distPath);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("GetFilesPathValue.getStringConfig finished, path = [{}], zKData = [{}]", parmKey, zKData);
        }
        return zKData;
    }

}
