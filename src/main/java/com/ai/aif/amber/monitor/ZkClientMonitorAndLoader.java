/*
 * Loads configuration text from ZooKeeper nodes and keeps listeners told of changes, through one
 * lazily built singleton whose static Curator client all methods share. addListener maps a file
 * name to a node, attaches a lasting data listener wrapped in an IZkDataListenerAdapter, and
 * returns the current text. For relationinfo and sys-param that text is the node data after a
 * trimmed prefix; for other files it comes from Redis, or else from a DFS download whose id is in
 * the node. Two concurrent maps keyed by listener hold the watched path and the adapter, and the
 * remove methods clear both. Machine and app registration write ephemeral nodes, deleting any old
 * node first.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZkClientMonitorAndLoader implements RemoteConfLoader, ZkConfMonitor {
	/**
	 * Volatile so a thread that sees a non-null instance in the unsynchronized check also sees its
	 * fully built fields.
	 */
	private static volatile ZkClientMonitorAndLoader instance;
	private static final Logger LOG = LoggerFactory.getLogger(ZkClientMonitorAndLoader.class);

	/**
	 * Full watched path (basePath + distPath) per listener, needed later to detach the adapter
	 * from the right node.
	 */
	private Map<IAmbUpListener, String> listenersRecord;
	/**
	 * One adapter per listener, reused when addListener is called again, so removeDataListener
	 * gets the same object that was registered.
	 */
	private Map<IAmbUpListener, IZkDataListenerAdapter> adaptersMapping;
	/**
	 * Set by the constructor; a Passport with credentials is used only when both ZK_USER and
	 * ZK_PWD are non-empty.
	 */
	private static CuratorZkClient client;

	private ZkClientMonitorAndLoader() {
		this.listenersRecord = new ConcurrentHashMap<IAmbUpListener, String>();
		this.adaptersMapping = new ConcurrentHashMap<IAmbUpListener, IZkDataListenerAdapter>();
		if (StringUtils.isNotEmpty(SysConfig.ZK_USER) && StringUtils.isNotEmpty(SysConfig.ZK_PWD)) {
			client = ZkClientHolder.getInstance(SysConfig.ZK_ADDRESS,
					new Passport(SysConfig.ZK_USER, SysConfig.ZK_PWD));
		} else {
			client = ZkClientHolder.getInstance(SysConfig.ZK_ADDRESS);
		}
	}

	/**
	 * Double-checked locking: the second null test inside the lock stops two racing threads from
	 * each building a client.
	 */
	public static ZkClientMonitorAndLoader getInstance() {
		if (instance == null) {
			synchronized (ZkClientMonitorAndLoader.class) {
				if (instance == null) {
					instance = new ZkClientMonitorAndLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null when the file has no node mapping, and "" when the node is missing and the
	 * listener's AmberUpdate has required false. Every exception, including the one thrown here
	 * for a missing required node, is rewrapped by the outer catch as "注册监听失败".
	 */
	@Override
	public String addListener(String basePath, IAmbUpListener listener, String fileName, boolean isDynamicConfig)
			throws AmberException {
		if (LOG.isInfoEnabled()) {
			LOG.info("添加监控, => {}", listener.getClass().getCanonicalName());
		}

		try {
			String distPath = GetRelationNode.getZkNodeName(fileName);
			if (StringUtils.isEmpty(distPath)) {
				LOG.info("没有配置或者没有配置监听, =====> {}", fileName);
				return null;
			}
			if (!client.isPathExist(basePath + distPath)) {
				boolean required = listener.getClass().getAnnotation(AmberUpdate.class).required();
				if (!required) {
					if (LOG.isInfoEnabled()) {
						LOG.info("没有加载到动态配置 {} 的节点数据，忽略该回调类", fileName);
					}
					return "";
				} else {
					throw new AmberException("非法的配置节点" + ": " + basePath + distPath);
				}
			}

			this.listenersRecord.put(listener, basePath + distPath);
			IZkDataListenerAdapter listenerAdapter;
			// Reusing the stored adapter keeps one adapter per listener.
			if (this.adaptersMapping.containsKey(listener)) {
				listenerAdapter = this.adaptersMapping.get(listener);
			} else {
				listenerAdapter = new IZkDataListenerAdapter(listener, fileName, distPath);
				this.adaptersMapping.put(listener, listenerAdapter);
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("从zk节点加载数据, 节点路径: {}", basePath + distPath);
			}
			// Reads the node and registers the adapter in one call, so no change between a
			// separate read and a separate registration is missed.
			byte[] data = client.getDataAndRegisterForeverListener(basePath + distPath, listenerAdapter);
			String configVal;
			// Special nodes hold the config itself after the prefix; a node shorter than
			// LEFT_TRIM_SIZE makes substring throw, which the outer catch wraps.
			if (this.isSpecialNode(fileName)) {
				configVal = new String(data, "utf-8").substring(SysConfig.LEFT_TRIM_SIZE);
			} else {
				configVal = CacheMapManager.getRedisConfigForce(fileName, distPath);
				if (StringUtils.isEmpty(configVal)) {
					// The node text after the prefix is used as the DFS file id.
					String dfsId = new String(data, "utf-8").substring(SysConfig.LEFT_TRIM_SIZE);
					byte[] configData = DfsFactory.getInstance().doDownload(dfsId, null, null);
					configVal = new String(configData, SysConfig.DFS_ENCODING);
				}
			}

			// The MD5 of the returned text is handed to the adapter as the sign of the loaded
			// content.
			String newDataSign = EncryptionUtil.md5(configVal);
			listenerAdapter.updateMacInfo(newDataSign);
			return configVal;
		} catch (Exception ex) {
			throw new AmberException("注册监听失败", ex);
		}
	}

	/**
	 * Uses the same string as both the cache key path and the node suffix.
	 */
	public String getRemoteConfByIns(String path) {
		return this.getRemoteConfByIns(path, path);
	}

	@Override
	public String getRemoteConfByIns(String path, String distPath) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("ZkClientMonitorAndLoader.getRemoteConfByIns called, path = [{}]", distPath);
		}
		String data;
		try {
			// Local cache first; only an empty result leads to the node and DFS read, which does
			// its own cache fallback when it fails.
			data = this.getCachedConfig(path, distPath);
			if (StringUtils.isEmpty(data)) {
				data = this.getRemoteDFSConfig(path, distPath);
			}
		} catch (Exception ex) {
			LOG.error("获取远程配置失败", ex);
			// Reached only if a step above throws past its own handling; it falls back to the
			// local cache once more.
			data = CacheMapManager.getCachedConfig(path, distPath);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("ZkClientMonitorAndLoader.getRemoteConfByIns finished, data = [{}]", data);
		}
		return data;
	}

	@Override
	public void removeListener(IAmbUpListener listener) {
		if (!this.listenersRecord.containsKey(listener)) {
			LOG.error("在注册的监听中未找到该监听事件!");
		} else {
			// Detaches with the same path and adapter that addListener registered.
			client.removeDataListener(this.listenersRecord.get(listener),
					this.adaptersMapping.get(listener));
			this.listenersRecord.remove(listener);
			this.adaptersMapping.remove(listener);
		}
		this.listenersRecord.remove(listener);
	}

	@Override
	public void removeAllListener() {
		// For each adapter, deletes this host's node (config path + distPath + "/" + APP_IP) when
		// it exists, skipping relationinfo. A failed delete is logged and the loop goes on, so
		// every listener is still detached before both maps are cleared.
		Iterator<Map.Entry<IAmbUpListener, IZkDataListenerAdapter>> it = this.adaptersMapping.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<IAmbUpListener, IZkDataListenerAdapter> entry = it.next();
			IZkDataListenerAdapter listenerAdapter = entry.getValue();
			String distPath = listenerAdapter.getDistPath();
			if (!StringUtils.isEmpty(distPath) && !"relationinfo".equals(distPath)) {
				try {
					String basePath = PathCreator.getConfigPath();
					// The node that updateMacInfo wrote: config path + "app.properties" + "/" + APP_IP.
					String machinePath = basePath + distPath + "/" + SysConfig.APP_IP;
					if (client.isPathExist(machinePath)) {
						client.delete(machinePath);
						LOG.info(" ==> {} 注销注册监听成功，注销客户端成功", machinePath);
					}
				} catch (Exception e) {
					LOG.error("删除注册机器节点失败", e);
				}
			}

			client.removeDataListener(this.listenersRecord.get(entry.getKey()), listenerAdapter);
		}
		this.adaptersMapping.clear();
		this.listenersRecord.clear();
	}

	@Override
	public String addMachineInfo(String path, String machineId, String info) {
		String fullPath = "";

		try {
			fullPath = path + "/" + machineId;
			if (client.isPathExist(fullPath)) {
				client.delete(fullPath);
			}
			client.createEphemeral(fullPath, false, info.getBytes("utf-8"));
			return "1";
		} catch (Exception e) {
			LOG.error(fullPath + info + ", 回写注册机器信息失败!", e);
			return "0";
		}
	}

	/**
	 * Reads the client's cached data; a missing node, empty data or any error all give "".
	 */
	public String getMachineInfo(String path, String machineId) {
		String fullPath = "";
		String data = "";
		try {
			fullPath = path + "/" + machineId;
			if (client.isPathExist(fullPath)) {
				byte[] machineData = client.getCachedData(fullPath);
				if (machineData != null && machineData.length > 0) {
					data = new String(machineData, "utf-8");
				}
			}
			return data;
		} catch (Exception e) {
			LOG.error(fullPath + ", 获取注册机器信息失败!", e);
			return "";
		}
	}

    /**
     * Registers an ephemeral application node under the app node path, similar to 'addMachineInfo'.
     *
     * @param ipAddress the application's ip address
     * @return "1" on success, "0" on failure
     */
    public String registerAppNode(String ipAddress) {
        Gson gson = new GsonBuilder().create();
        String appNodePath = PathCreator.getAppNodePath();
        String registerPath = "";
        try {
            // Serialized as a JSON object with keys APP_ID, ENV_ID and IP_ADDRESS; the key order
            // follows the HashMap.
            Map<String, String> appNodeMap = new HashMap<String, String>();
            appNodeMap.put("APP_ID", SysConfig.APP_NAME);
            appNodeMap.put("ENV_ID", SysConfig.APP_ENV);
            appNodeMap.put("IP_ADDRESS", ipAddress);
            String nodeJson = gson.toJson(appNodeMap);
            registerPath = appNodePath + "/" + ipAddress;
            if (client.isPathExist(registerPath)) {
                client.delete(registerPath);
            }
            client.createEphemeral(registerPath, false, nodeJson.getBytes("utf-8"));
            return "1";
        } catch (Exception e) {
            LOG.error("注册应用节点信息失败, registerPath = " + registerPath, e);
            return "0";
        }
    }

	/**
	 * Asks every registered adapter to rewrite its machine info, in the order the map iterates.
	 */
	public void updateMacInfo() {
		if (LOG.isInfoEnabled()) {
			LOG.info("回写所有客户端节点信息开始");
		}
		Iterator<Map.Entry<IAmbUpListener, IZkDataListenerAdapter>> it = this.adaptersMapping.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<IAmbUpListener, IZkDataListenerAdapter> entry = it.next();
			IZkDataListenerAdapter listener = entry.getValue();
			if (LOG.isDebugEnabled()) {
				LOG.debug("回写所有客户端节点: {}", listener.getDistPath());
			}
			listener.updateMacInfo();
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("回写所有客户端节点信息完成");
		}
	}

	/**
	 * Swallows errors and returns "" so that the caller moves on to the remote read.
	 */
	private String getCachedConfig(String path, String distPath) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("ZkClientMonitorAndLoader.getCachedConfig called, path = [{}]", distPath);
		}
		String data = "";

		try {
			data = CacheMapManager.getCachedConfig(path, distPath);
			if (LOG.isDebugEnabled()) {
				LOG.debug("ZkClientMonitorAndLoader.getCachedConfig finished, zkData = ", data);
			}
		} catch (Exception ex) {
			LOG.error("获取缓存配置失败", ex);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("ZkClientMonitorAndLoader.getCachedConfig finished, data = [{}]", data);
		}
		return data;
	}

	private String getRemoteDFSConfig(String path, String distPath) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("ZkClientMonitorAndLoader.getRemoteDFSConfig called, path = [{}]", distPath);
		}

		String basePath = PathCreator.getConfigPath();
		String data;
		try {
			String dfsId;
			try {
				// A failed node read is rewrapped here and then caught below, which leads to the
				// cache fallback.
				dfsId = new String(client.getCachedData(basePath + distPath), "utf-8");
			} catch (Exception ex) {
				throw new AmberException("获取分布式文件ID失败", ex);
			}

			// the first 14 characters of the node data are a prefix
			if (StringUtils.isNotEmpty(dfsId) && dfsId.length() > SysConfig.LEFT_TRIM_SIZE) {
				dfsId = dfsId.substring(SysConfig.LEFT_TRIM_SIZE);
			} else {
				dfsId = "";
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("ZkClientMonitorAndLoader.getRemoteDFSConfig called, dfsId = ", dfsId);
			}

			// relationinfo和sys-param节点直接返回节点数据，不经DFS下载
			if (distPath.endsWith("relationinfo") || distPath.endsWith("sys-param")) {
				data = dfsId;
			} else {
				try {
					byte[] zkByte = DfsFactory.getInstance().doDownload(dfsId, null, null);
					data = new String(zkByte, SysConfig.DFS_ENCODING);
				} catch (Exception ex) {
					throw new AmberException("获取分布式文件内容失败", ex);
				}
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("ZkClientMonitorAndLoader.getRemoteDFSConfig finished, zkData = ", data);
			}
		} catch (Exception ex) {
			// Any failure to read the node or download from DFS falls back to the local cache for
			// the same path pair.
			LOG.error("获取远程配置失败", ex);
			data = CacheMapManager.getCachedConfig(path, distPath);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("ZkClientMonitorAndLoader.getRemoteDFSConfig finished, data = [{}]", data);
		}

		return data;
	}

	/**
	 * Unlike the loaders above, it has no cache fallback: every failure is rethrown as
	 * AmberException.
	 */
	public String getClientCachedData(String path) throws AmberException {
		try {
			return new String(client.getCachedData(path), "utf-8");
		} catch (Exception ex) {
			throw new AmberException("获取数据失败", ex);
		}
	}

	/**
	 * Exact match on the file name only; a path that merely ends with these names does not count.
	 */
	private boolean isSpecialNode(String fileName) {
		return "relationinfo".equals(fileName) || "sys-param".equals(fileName);
	}
}
