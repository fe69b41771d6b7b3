/*
 * Resolves the application's startup settings once, in the static initializer, and exposes them as
 * constants. Each setting is looked up by getConfig, checking system properties, then environment
 * variables, then amber.properties. The initializer then derives a module id, an address and a
 * callback package list, each with its own fallbacks. A missing required setting (app.name,
 * app.version or app.env) makes class initialization fail, leaving the class unusable. Two mutable
 * flags hold mode state that other code sets and reads.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SysConfig {
    private static final Logger LOG = LoggerFactory.getLogger(SysConfig.class);

    /**
     * Null when the properties file could not be loaded; getConfig then skips the file step.
     */
    private static Configuration config;

    public static final String APP_NAME;
    public static final String APP_VERSION;
    public static final String APP_ENV;
    public static final String ZK_ADDRESS;// zookeeper集群地址
    public static final String ZK_USER;// zookeeper用户
    public static final String ZK_PWD;// zookeeper密码
    /**
     * Not final, so other code can overwrite it after startup.
     */
    public static String APP_MID;
    public static final String APP_IP;
    public static String APP_CALLBACK_PATH;
    public static final String MESSAGE_KEY;
    public static final String MESSAGE_ENCODING;

    // 配置文件名称
    private static final String DIS_FILE = "amber.properties";

    // 读缓冲区大小
    public static final int BUFFER_SIZE = 2048;

    // 转化日期时，需要截取的位数
    public static final int LEFT_TRIM_SIZE = 14;

    public static final String RELATION_INFO = "relationinfo";

    public static final String SYS_PARAM = "sys-param";

    public static final String ENCODING_UTF8 = "utf-8";

   
    //FastDFS参数
    public static final String FAST_DFS_CONNECT_TIMEOUT;
    public static final String FAST_DFS_NETWORK_TIMEOUT;
    public static final String FAST_DFS_CHARSET;
    public static final String FAST_DFS_TRACKER_SERVER;
    public static final String FAST_DFS_TRACKER_HTTP_PORT;
    public static final String FAST_DFS_ANTI_STEAL_TOKEN;
    public static final String FAST_DFS_SECRET_KEY;
    
    // AIFS的IP地址和端口
    public static final String AIFS_DFS_TRACKER_SERVER;
    
    // jedis 集群地址
    static final String JEDIS_URL;
    
    public static final String DFS_ENCODING;

    private static boolean isModeInitialized = false;

    private static boolean isRemote = false;

    static {
        try {
            // A constructor failure is only logged, so the remaining settings can still come from
            // system properties and environment variables.
            config = new Configuration(DIS_FILE);// new 出失败时不抛异常
        } catch (Exception e) {
            LOG.warn("SysConfig初始化异常:" + e.getLocalizedMessage());
        }
        // These three pass required as true, so an absent value throws AmberException out of the
        // static initializer.
        APP_NAME = getConfig("app.name", true);
        APP_VERSION = getConfig("app.version", true);
        APP_ENV = getConfig("app.env", true);
        // zookeeper 相关配置
        ZK_ADDRESS = getConfig("app.zk_address", false);
        ZK_USER = getConfig("app.zk_user", false);
        ZK_PWD = getConfig("app.zk_pwd", false);
        // 首先获取appframe.server.name，若无则获取APP_ID，若无获取app.m_id
        String serverName = getConfig("appframe.server.name", false);
        String appId = System.getProperty("APP_ID");
        // Module id precedence is appframe.server.name, then the APP_ID system property, then
        // app.m_id, which may itself resolve to an empty string.
        if (StringUtils.isNotEmpty(serverName)) {
            APP_MID = serverName;
        } else if (StringUtils.isNotEmpty(appId)) {
            APP_MID = appId;
        } else {
            APP_MID = getConfig("app.m_id", false);
        }
        // 首先获取server.ip，若无则获取容器host，若无获取本地ip
        String serverIp = getConfig("server.ip", false);
        String hostIp = System.getProperty("HOST");
        String appIp;
        if (StringUtils.isNotEmpty(serverIp)) {
            appIp = serverIp;
        } else if (StringUtils.isNotEmpty(hostIp)) {
            appIp = hostIp;
        } else {
            // IpUtil.getLocalIp is used only when neither server.ip nor the HOST system property
            // is set.
            appIp = IpUtil.getLocalIp();
        }
        String appPort = getConfig("server.port", false);
        // The colon is added only when a port exists, so with port 8080 APP_IP becomes host:8080
        // and without one it is the bare host.
        if (StringUtils.isNotEmpty(appPort)) {
            appPort = ":" + appPort;
        }
        APP_IP = appIp + appPort;
        

        DFS_ENCODING = getConfig("app.dfs_encoding",false, "utf-8");
        String callbackPath = getConfig("app.callback_path", false);
        String defaultPackage = "com.ai.aif.amber.callback";
        if (StringUtils.isNotEmpty(callbackPath)) {
            // The configured path is tested with StringUtil.contains using a comma separator; if
            // the default package is not found it is appended, for example a.b becomes
            // a.b,com.ai.aif.amber.callback.
            if (StringUtil.contains(callbackPath, defaultPackage, ",")) {
                APP_CALLBACK_PATH = callbackPath;
            } else {
                APP_CALLBACK_PATH = callbackPath + "," + defaultPackage;
            }
        } else {
            APP_CALLBACK_PATH = defaultPackage;
        }
      //FastDFS参数
        FAST_DFS_CONNECT_TIMEOUT = getConfig("connect_timeout",false);
        FAST_DFS_NETWORK_TIMEOUT = getConfig("network_timeout",false);
        FAST_DFS_CHARSET = getConfig("charset",false);
        FAST_DFS_TRACKER_SERVER = getConfig("tracker_server",false);
        FAST_DFS_TRACKER_HTTP_PORT = getConfig("http.tracker_http_port",false);
        FAST_DFS_ANTI_STEAL_TOKEN = getConfig("http.anti_steal_token",false);
        FAST_DFS_SECRET_KEY = getConfig("http.secret_key",false);
        
        //AIFS服务器的IP和端口
        AIFS_DFS_TRACKER_SERVER = getConfig("aifs_server",false);
        
        // Package-private so JedisUtil can read it as its server list; an empty value means
        // JedisUtil never builds a client.
        JEDIS_URL = getConfig("jedis.server", false);
        
        MESSAGE_KEY = getConfig("message.key", false);
        MESSAGE_ENCODING = getConfig("message.encoding", false);
    }

    private SysConfig() {
    }

    public static boolean isModeInitialized() {
        return isModeInitialized;
    }

    public static void setIsModeInitialized(boolean isModeInitialized) {
        SysConfig.isModeInitialized = isModeInitialized;
    }

    public static boolean isRemote() {
        return isRemote;
    }

    public static void setRemote(boolean isRemote) {
        SysConfig.isRemote = isRemote;
    }

    /**
     * 获取系统或Docker中的配置
     *
     * 依次从系统属性、环境变量（key 中第一个 "." 替换为 "_"）、配置文件获取配置，
     * 均无且 required 为 true 时抛出异常，否则返回空字符串.
     *
     * @return String
     */
    public static String getConfig(String key, boolean required) {
        // get config from system param
        String sysConfig = System.getProperty(key);
        if (StringUtils.isNotEmpty(sysConfig)) return sysConfig;
        // get from environment, first "." replaced by "_"
        String envKey = key.replaceFirst("[.]", "_");
        String envConfig = System.getenv(envKey);
        if (StringUtils.isNotEmpty(envConfig)) return envConfig;
        // get config from property file
        String projConfig = null;
        if (null != config) projConfig = config.getValue(key);
        if (StringUtils.isNotEmpty(projConfig)) return projConfig;
        // param require, throw exception
        if (required) throw new AmberException("无法加载启动参数: " + key);
        // Optional settings come back as an empty string rather than null, which the initializer
        // relies on for its isNotEmpty checks and string concatenation.
        return "";
    }

    static String getConfig(String key, boolean required, String defaultVal) {
        String configVal = getConfig(key, required);
        // The default applies whenever the lookup result is empty; with required true an absent
        // key still throws before reaching this point.
        return StringUtils.isEmpty(configVal) ? defaultVal : configVal;
    }

}
