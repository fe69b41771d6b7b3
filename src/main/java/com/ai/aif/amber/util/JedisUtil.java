/*
 * Wraps one Redis cluster client, built from the comma-separated host:port list in
 * SysConfig.JEDIS_URL and held under a fixed key in CLUSTER_MAP. get and set fetch the client
 * through getRedisCluster. When the client is missing or has no nodes, getRedisCluster rebuilds it
 * under a class lock, but only once refreshTime has passed; init sets refreshTime 60 seconds
 * ahead. Connection and command errors are logged and swallowed, so get returns null and set does
 * nothing when Redis cannot be reached.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

public final class JedisUtil {
	private static final Logger LOG = LoggerFactory.getLogger(JedisUtil.class);
	private static final String redisKey = "amber-web";
	private static final Map<String, JedisCluster> CLUSTER_MAP = new ConcurrentHashMap<String, JedisCluster>();
	/**
	 * Earliest moment a rebuild may be tried; it stays null until init has created a client.
	 */
	private static Date refreshTime = null;

	static {
		// A failure here is only logged and leaves CLUSTER_MAP without a client, so later calls
		// take the rebuild path in getRedisCluster.
		try {
			init();
		} catch (Exception e) {
			LOG.error("初始化缓存路由失败", e);
		}
	}

	public static void set(String key, String val) throws AmberException {
		try {
			JedisCluster jedisCluster = getRedisCluster();
			if (null != jedisCluster) jedisCluster.set(key, val);
		} catch (Exception ex) {
			LOG.warn("!!!!!连接缓存服务器失败, 原因: " + ex.getLocalizedMessage());
		}
	}

	public static String get(String key) {
		try {
			JedisCluster jedisCluster = getRedisCluster();
			if (null == jedisCluster) return null;
			return jedisCluster.get(key);
		} catch (Exception ex) {
			LOG.warn("!!!!!连接缓存服务器失败, 原因: " + ex.getLocalizedMessage());
			return null;
		}
	}

	private static void init() throws AmberException {
		String redisServers = SysConfig.JEDIS_URL;
		// With no server list configured nothing is stored and refreshTime is left unchanged, so
		// every later lookup finds no client and returns null.
		if (StringUtils.isNotEmpty(redisServers)) {
			String[] instances = redisServers.split(",");
			JedisCluster jedisCluster = createRedisCluster(instances);
			CLUSTER_MAP.put(redisKey, jedisCluster);
			Calendar calendar = Calendar.getInstance();
			// Each successful build pushes the next allowed rebuild 60 seconds into the future.
			calendar.add(Calendar.SECOND, 60);
			refreshTime = calendar.getTime();
			try {
				// echo serves only as a connectivity probe; the client stays stored even when the
				// probe fails.
				jedisCluster.echo(redisKey);
				if (LOG.isInfoEnabled()) {
					LOG.info("{} 对应 redis 缓存初始化成功", redisKey);
				}
			} catch (Exception ex) {
				LOG.warn("{} 对应 redis 缓存初始化异常", redisKey);
			}
		}
	}

	private static JedisCluster createRedisCluster(String[] instances) {
		Set<HostAndPort> hostAndPorts = new HashSet<HostAndPort>();
		for (String node : instances) {
			// Each entry must be host:port; for example nodeA:7000 gives host nodeA and port 7000,
			// while an entry without a colon or with a non-numeric port throws here.
			String[] split = node.split(":");
			hostAndPorts.add(new HostAndPort(split[0], Integer.parseInt(split[1])));
		}
		JedisPoolConfig poolConfig = new JedisPoolConfig();
		//最大空闲连接数
		poolConfig.setMaxIdle(1);
		//最大连接数
		poolConfig.setMaxTotal(2);
		//获取连接时的最大等待时间（-1 为不限）
		poolConfig.setMaxWaitMillis(-1);
		//最小空闲连接数
		poolConfig.setMinIdle(1);
		//连接的软最小空闲时间
		poolConfig.setSoftMinEvictableIdleTimeMillis(3000L);
		//连接的最小空闲时间
		poolConfig.setMinEvictableIdleTimeMillis(29000);
		//连接的软最小空闲时间（超过后保留最小空闲数量的连接）
		poolConfig.setSoftMinEvictableIdleTimeMillis(60 * 1000L);
		//回收空闲连接的间隔时间 （大于0才会激活回收机制）
		poolConfig.setTimeBetweenEvictionRunsMillis(29000);
		//回收扫描的时候的每次采样数量
		poolConfig.setNumTestsPerEvictionRun(20);
		return new JedisCluster(hostAndPorts, poolConfig);
	}

	private static JedisCluster getRedisCluster() throws AmberException {
		JedisCluster jedisCluster = CLUSTER_MAP.get(redisKey);
		// 常用情况，对应的集群有值且大于0
		if (!isEmpty(jedisCluster)) return jedisCluster;
		synchronized (JedisUtil.class) {
			// 防止并发
			Date now = new Date();
			// Before refresh time the current entry is returned even if null or nodeless; get and
			// set treat that as no cache. With no refresh time yet (init never got that far), the
			// rebuild is tried now.
			if (refreshTime != null && now.compareTo(refreshTime) < 0) {
				if (LOG.isDebugEnabled()) LOG.debug("没有到刷新时间, 忽略重建 redis 连接池");
				return jedisCluster;
			}
			// 双重检查
			jedisCluster = CLUSTER_MAP.get(redisKey);
			//仍然没有值
			if (isEmpty(jedisCluster)) {
				if (LOG.isDebugEnabled()) LOG.debug("到刷新时间, 尝试重建 redis 连接池");
				// 重新初始化
				init();
				jedisCluster = CLUSTER_MAP.get(redisKey);
			}
			return jedisCluster;
		}
	}

	private static boolean isEmpty(JedisCluster jedisCluster) {
		return null == jedisCluster || jedisCluster.getClusterNodes().size() < 1;
	}
}
