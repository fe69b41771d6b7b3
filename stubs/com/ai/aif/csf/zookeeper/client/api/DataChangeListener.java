/*
 * Stand-in for the configuration centre's ZooKeeper client library (not served by any
 * registry): a small working replacement on Apache Curator with the members that
 * this project calls.
 */
package com.ai.aif.csf.zookeeper.client.api;

import com.ai.aif.csf.zookeeper.client.cache.DataCache;

/**
 * Receives the changes of one node.
 */
public interface DataChangeListener {
    /**
     * @param nodeData the node's new data, or null when the node was deleted
     */
    void nodeChanged(String path, DataCache.NodeData nodeData);

    /**
     * A change given as the content itself.
     */
    void nodeChanged(String data);
}
