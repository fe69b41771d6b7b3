/*
 * Keeps two process-wide concurrent maps. One holds configuration values, keyed by the config base
 * path plus the key's dynamic form. The other holds listener adapters, keyed by the dynamic form
 * alone. getCachedConfig reads the local value first and falls back to Redis through JedisUtil, a
 * fallback that SysParamHolder's immediate-update flag can switch off; getRedisConfigForce ignores
 * that flag. Both getters return the live maps, so callers read and can change the shared state
 * directly.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.monitor.IZkDataListenerAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CacheMapManager {
	// 缓存内容
	private static ConcurrentHashMap<String, Object> caches = new ConcurrentHashMap<String, Object>();
	// 缓存监听器
	private static ConcurrentHashMap<String, IZkDataListenerAdapter> keyCaches = new ConcurrentHashMap<String, IZkDataListenerAdapter>();
	private static final Logger LOG = LoggerFactory.getLogger(CacheMapManager.class);

	private CacheMapManager() {
	}

	/**
	 * The entry is stored under config path plus dynamic key, so getCache and removeCache must be
	 * given the same raw key to reach it.
	 */
	public static void addCache(String key, Object value) {
		String dynamicKey = GetRelationNode.getDynamicConfig(key);
		caches.put(PathCreator.getConfigPath() + dynamicKey, value);
	}

	public static Object getCache(String key) {
		String dynamicKey = GetRelationNode.getDynamicConfig(key);
		return caches.get(PathCreator.getConfigPath() + dynamicKey);
	}

	public static void clearCache() {
		caches.clear();
	}

	public static void removeCache(String key) {
		String dynamicKey = GetRelationNode.getDynamicConfig(key);
		caches.remove(PathCreator.getConfigPath() + dynamicKey);
	}

	/**
	 * 获取本地缓存配置，若无获取Redis缓存配置
	 * 
	 * @param path
	 *            zk的配置节点
	 * @param distPath
	 *            zk的配置路径
	 * @return String
	 */
	public static String getCachedConfig(String path, String distPath) {
		// The cached value is cast to String, so this lookup expects the entry for path to have
		// been stored as text; an empty string counts as missing and falls through to Redis.
		String localConfigData = (String) CacheMapManager.getCache(path);
		if (StringUtils.isNotEmpty(localConfigData)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("获取本地缓存配置成功: {} = {}", path, "\n" + localConfigData);
			}
			return localConfigData;
		}
		return getRedisConfig(path, distPath);
	}

	/**
	 * 读取 redis 配置
	 * 
	 * @return String
	 */
	public static String getRedisConfig(String path, String distPath) {
		// When the system parameter does not ask for immediate update, Redis is never queried and
		// null comes back, so the caller gets no config at all from this path.
		if (!SysParamHolder.isImmediatelyUpdate()) {
			// 忽略redis缓存
			if (LOG.isDebugEnabled()) {
				LOG.debug("延迟加载配置， 忽略redis缓存 key = {}", path);
			}
			return null;
		}
		String basePath = PathCreator.getConfigPath();
		// 先判断 redis 如果没有返回null
		String redisConfigData = JedisUtil.get(basePath + distPath);
		if (StringUtils.isNotEmpty(redisConfigData)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("加载 redis 配置: {} = {}", basePath + distPath, IOUtils.LINE_SEPARATOR + redisConfigData);
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("加载 redis 配置: {} = {}", basePath + distPath, null);
			}
		}
		return redisConfigData;
	}

	/**
	 * 强制读取redis
	 * 
	 * @return String
	 */
	public static String getRedisConfigForce(String path, String distPath) {
		String basePath = PathCreator.getConfigPath();
		// 先判断 redis 如果没有返回null
		String redisConfigData = JedisUtil.get(basePath + distPath);
		if (LOG.isDebugEnabled()) {
			LOG.debug("强制加载 redis 配置: {} = {}", basePath + distPath, IOUtils.LINE_SEPARATOR + redisConfigData);
		}
		return redisConfigData;
	}

	/**
	 * Unlike addCache, the listener map key carries no config path prefix, only the dynamic key.
	 */
	public static void addKeyCache(String key, IZkDataListenerAdapter object) {
		String dynamicKey = GetRelationNode.getDynamicConfig(key);
		keyCaches.put(dynamicKey, object);
	}

	public static Map<String, IZkDataListenerAdapter> getKeyCaches() {
		return keyCaches;
	}

	public static void clearKeyCaches() {
		keyCaches.clear();
	}

	public static Map<String, Object> getCaches() {
		return caches;
	}
}
