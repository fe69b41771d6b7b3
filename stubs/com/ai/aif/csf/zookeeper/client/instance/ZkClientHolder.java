/*
 * Stand-in for the configuration centre's ZooKeeper client library (not served by any
 * registry): a small working replacement on Apache Curator with the members that
 * this project calls.
 */
package com.ai.aif.csf.zookeeper.client.instance;

import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One client per ZooKeeper address.
 */
public final class ZkClientHolder {
    private static final Map<String, CuratorZkClient> CLIENTS = new ConcurrentHashMap<String, CuratorZkClient>();

    private ZkClientHolder() {
    }

    public static CuratorZkClient getInstance(String address) {
        return getInstance(address, null);
    }

    /**
     * Waits a few seconds for the first connection; when ZooKeeper is down the client is
     * returned unconnected and keeps trying in the background.
     */
    public static CuratorZkClient getInstance(String address, Passport passport) {
        return CLIENTS.computeIfAbsent(address, a -> new CuratorZkClient(a, passport));
    }
}
