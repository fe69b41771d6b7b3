package com.ai.aif.amber.core;

import com.ai.aif.amber.util.SysConfig;

/**
 * <p/>
 * zookeeper 节点路径: 配置节点在 /amber/config/{app.name}/{app.env}/{app.version}/ 下,
 * 应用节点在 /amber/app/{app.name}/{app.env}/{app.version} 下
 */
public final class PathCreator {
    private static final String ROOT = "/amber";

    private PathCreator() {
    }

    /**
     * @return 配置节点的父路径, 以 "/" 结尾
     */
    public static String getConfigPath() {
        return ROOT + "/config" + getAppPath() + "/";
    }

    /**
     * @return 应用节点的父路径
     */
    public static String getAppNodePath() {
        return ROOT + "/app" + getAppPath();
    }

    private static String getAppPath() {
        return "/" + SysConfig.APP_NAME + "/" + SysConfig.APP_ENV + "/" + SysConfig.APP_VERSION;
    }
}
