/*
 * Stand-in for the configuration centre's ZooKeeper client library (not served by any
 * registry): a small working replacement on Apache Curator with the members that
 * this project calls.
 */
package com.ai.aif.csf.zookeeper.client.curator;

/**
 * User and password for ZooKeeper digest authentication.
 */
public class Passport {
    private final String user;
    private final String pwd;

    public Passport(String user, String pwd) {
        this.user = user;
        this.pwd = pwd;
    }

    byte[] getAuth() {
        return (user + ":" + pwd).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
