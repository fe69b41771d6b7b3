/*
 * Bean read from the sys-param node's JSON. effectImmediately is kept as text, not as a boolean.
 */
package com.ai.aif.amber.bean;

/**
 * sys-param 节点的系统参数
 */
public class SysParam {
    // "false" 时延迟生效
    private String effectImmediately;

    public String getEffectImmediately() {
        return effectImmediately;
    }

    public void setEffectImmediately(String effectImmediately) {
        this.effectImmediately = effectImmediately;
    }
}
