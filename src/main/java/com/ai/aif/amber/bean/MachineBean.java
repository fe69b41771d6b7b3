/*
 * Status a client writes back as JSON under a config node. In ConfigChangeTest, ok turns false
 * after a failed load, and md5 changes after a successful one.
 */
package com.ai.aif.amber.bean;

/**
 * 回写到配置节点下的客户端信息
 */
public class MachineBean {
    private boolean ok;
    // 更新时间
    private String data;
    // 当前配置的md5
    private String md5;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
