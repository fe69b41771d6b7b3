/*
 * Process-wide holder for the current SysParam. setSysParam replaces a static field, so every
 * caller of getInstance sees the newest value.
 */
package com.ai.aif.amber.bean;

public class SysParamHolder {
    private static SysParamHolder sysParamHolder = new SysParamHolder();

    private static SysParam sysParam = new SysParam();

    private SysParamHolder() {
    }

    public static SysParamHolder getInstance() {
        return sysParamHolder;

    }

    public SysParam getSysParam() {
        return sysParam;
    }

    public void setSysParam(SysParam sysParam) {
        SysParamHolder.sysParam = sysParam;
    }

    public static boolean isImmediatelyUpdate(){
        // Only the exact string "false" turns immediate updates off; null or any other value
        // counts as on.
        if ("false".equals(sysParam.getEffectImmediately())){
            return false;
        }
        return true;
    }
}
