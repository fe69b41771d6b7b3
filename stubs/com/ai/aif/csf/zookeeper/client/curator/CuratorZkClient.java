/*
 * Stand-in for the configuration centre's ZooKeeper client library (not served by any
 * registry): a small working replacement on Apache Curator with the members that
 * this project calls.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.retry.RetryForever;
import org.apache.zookeeper.CreateMode;

/**
 * A ZooKeeper client on Curator. Listener events are delivered one at a time on a thread
 * of this client's own, so a listener may call back into the client.
 */
public class CuratorZkClient {
    private static final int CONNECT_WAIT_SECONDS = 5;

    private final CuratorFramework client;
    private final Map<String, Map<DataChangeListener, NodeCache>> watches =
            new ConcurrentHashMap<String, Map<DataChangeListener, NodeCache>>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zk-client-events");
        t.setDaemon(true);
        return t;
    });

    public CuratorZkClient(String address, Passport passport) {
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(address)
                .retryPolicy(new RetryForever(1000)).connectionTimeoutMs(CONNECT_WAIT_SECONDS * 1000);
        if (passport != null) {
            builder.authorization("digest", passport.getAuth());
        }
        client = builder.build();
        client.start();
        try {
            client.blockUntilConnected(CONNECT_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isConnected() {
        return client.getZookeeperClient().isConnected();
    }

    public boolean isPathExist(String path) throws Exception {
        return client.checkExists().forPath(path) != null;
    }

    public void delete(String path) throws Exception {
        client.delete().forPath(path);
    }

    public void createEphemeral(String path, boolean sequential, byte[] data) throws Exception {
        client.create().creatingParentsIfNeeded()
                .withMode(sequential ? CreateMode.EPHEMERAL_SEQUENTIAL : CreateMode.EPHEMERAL).forPath(path, data);
    }

    /**
     * @return the node's current data
     */
    public byte[] getCachedData(String path) throws Exception {
        return client.getData().forPath(path);
    }

    /**
     * @return the node's data now; later changes reach the listener until it is removed
     */
    public byte[] getDataAndRegisterForeverListener(final String path, final DataChangeListener listener)
            throws Exception {
        final NodeCache cache = new NodeCache(client, path);
        cache.getListenable().addListener(() -> {
            ChildData current = cache.getCurrentData();
            listener.nodeChanged(path, current == null ? null : new DataCache.NodeData(path, current.getData()));
        }, events);
        cache.start(true);
        NodeCache old = watches.computeIfAbsent(path, p -> new ConcurrentHashMap<DataChangeListener, NodeCache>())
                .put(listener, cache);
        if (old != null) {
            old.close();
        }
        ChildData current = cache.getCurrentData();
        return current == null ? null : current.getData();
    }

    public void removeDataListener(String path, DataChangeListener listener) {
        Map<DataChangeListener, NodeCache> caches = path == null ? null : watches.get(path);
        NodeCache cache = caches == null ? null : caches.remove(listener);
        if (cache != null) {
            try {
                cache.close();
            } catch (Exception e) {
                // closing a cache only stops its watch
            }
        }
    }
}
