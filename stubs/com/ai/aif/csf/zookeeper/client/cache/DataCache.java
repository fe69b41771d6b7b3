/*
 * Stand-in for the configuration centre's ZooKeeper client library (not served by any
 * registry): a small working replacement on Apache Curator with the members that
 * this project calls.
 */
package com.ai.aif.csf.zookeeper.client.cache;

/**
 * Holder of the node data type handed to listeners.
 */
public final class DataCache {

    private DataCache() {
    }

    /**
     * One node's path and data.
     */
    public static class NodeData {
        private final String path;
        private final byte[] data;

        public NodeData(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }

        public String getPath() {
            return path;
        }

        public byte[] getData() {
            return data;
        }
    }
}
