/*
 * Singleton that brings up the configuration centre and registers file listeners. initRemote runs
 * one reachability check through ZkConnectStatusCheckTask. That check picks remote mode and calls
 * initListener, or local mode and calls initListenerLocal. initRemote then schedules the same
 * check every 10 seconds and waits until SysConfig reports the mode initialized. Both listener
 * paths scan the callback packages for AmberUpdate classes and resolve dynamic {key} file names,
 * but only the remote path instantiates them, registers them with the loader, caches their current
 * content and registers this machine. The static initialized and reload flags are shared with
 * callbacks such as RelationInfoCallBack, which reset them to rebuild the listeners.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.core.scan.IScan;
import com.ai.aif.amber.core.scan.PackageLoader;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.monitor.ZkClientMonitorAndLoader;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Amber 初始化时候加载关联
 */
public final class AmberListener {
    private static final Logger LOG = LoggerFactory.getLogger(AmberListener.class);

    /**
     * Set only by a remote initListener and null before that. removeAllListener guards against
     * null, but callers of getLoader must cope with it.
     */
    private static ZkClientMonitorAndLoader loader = null;

    /**
     * Becomes true after a successful remote initListener, after which repeat calls only refresh
     * machine info. initListenerLocal never sets it.
     */
    private static boolean initialized = false;

    /**
     * While true, addFileListener passes each non-empty fetched value straight to its listener.
     */
    private static boolean reload = false;

    private static String basePath = PathCreator.getConfigPath();

    /**
     * Counted down once, after the first check that does not fail. It also serves as the lock that
     * lets only one thread run that check.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * Set when the first check inside initRemote fails. The wait loop then throws instead of
     * sleeping.
     */
    private boolean errorOnInit = false;

    private static volatile AmberListener instance = new AmberListener();

    private AmberListener() {
        super();
    }

    public static AmberListener getInstance() {
        return instance;
    }

    /*
     * 初始化配置中心
     */
    public void initRemote() throws Exception {

        // Threads queue on the latch lock. Once it has been counted down, a caller returns at
        // once, without reaching the wait loop below.
        synchronized (countDownLatch) {
            if (countDownLatch.getCount() == 0) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("其他线程已经完成配置中心初始化");
                }
                return;
            }

            // The check runs on the scheduler's single thread. future.get blocks until the task
            // returns "1" for failure or "0" otherwise.
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            Future future = scheduler.submit(new ZkConnectStatusCheckTask());
            if ("1".equals(future.get().toString())) {
                errorOnInit = true;
                scheduler.shutdown();
                throw new AmberException("配置中心初始化失败");
            }
            // Reachability is rechecked every 10 seconds so the mode can switch between remote and
            // local later; with no registry address the scheduler's thread is let go.
            if (StringUtils.isNotEmpty(SysConfig.ZK_ADDRESS)) {
                scheduler.scheduleWithFixedDelay(new ZkConnectStatusCheckRunnable(), 10, 10, TimeUnit.SECONDS);
            } else {
                scheduler.shutdown();
            }
            // Counted down only after a successful check, so a failed attempt leaves the next
            // caller free to retry.
            countDownLatch.countDown();
        }

        // Waits in 2-second steps until initListener or initListenerLocal marks the mode
        // initialized. If the check already ran one of them, the loop is skipped.
        while (!SysConfig.isModeInitialized()) {
            if (errorOnInit) {
                throw new AmberException("配置中心初始化失败");
            }
            try {
                if (LOG.isInfoEnabled()) {
                    LOG.info("配置模式初始化中, 当前线程: {}", Thread.currentThread().getName());
                }
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
                LOG.error("线程异常", ie);
                // The exception is rethrown so the interrupt ends the wait and reaches the caller.
                throw ie;
            }
        }
        Thread.sleep(10);
        if (LOG.isInfoEnabled()) {
            LOG.info("配置模式初始化完毕");
        }
    }

    /**
     * 启动监听
     *
     * @throws AmberException
     */
    public synchronized void initListener() throws AmberException {
        // A repeat call only refreshes the machine record through the loader. RelationInfoCallBack
        // clears initialized first to force a full rebuild.
        if (initialized) {
            LOG.info("配置中心监听已经启动.");
            ZkClientMonitorAndLoader.getInstance().updateMacInfo();
            return;
        }

        // In local mode nothing is registered, but the mode is still marked initialized below, so
        // waiting initRemote callers can go on.
        if (SysConfig.isRemote()) {
            long startTime = System.currentTimeMillis();

            if (LOG.isInfoEnabled()) {
                LOG.info("配置中心监听初始化启动.");
            }

            LOG.info("启动zk线程服务。" + SysConfig.ZK_ADDRESS);

            loader = ZkClientMonitorAndLoader.getInstance();
            Set<Class<?>> classes = getFileScan();
            addFileListener(classes, false);
            registerMachine();
            initialized = true;
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            // The startup time is written through JedisUtil under the key init_ followed by
            // APP_IP, with the duration in milliseconds as a string.
            String init = "init_" + SysConfig.APP_IP;
            if (LOG.isInfoEnabled()) {
                LOG.info("{} 配置中心监听初始化完成,"
                        + " 耗时: [{} 毫秒]", init, duration);
                LOG.info("{} = {}", init, String.valueOf(duration));
            }
            JedisUtil.set(init, String.valueOf(duration));
        }
        SysConfig.setIsModeInitialized(true);
    }

    public synchronized void initListenerLocal() throws AmberException {
        // Only dynamic file names are resolved and recorded in GetRelationNode, and no listener is
        // instantiated. initialized stays false, so a later switch to remote can still run
        // initListener in full.
        if (initialized) {
            LOG.info("配置中心监听已经启动.");
            return;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("配置中心监听 [本地映射关系加载] 初始化启动.");
        }
        Set<Class<?>> classes = getFileScan();
        addFileListener(classes, true);

        if (LOG.isInfoEnabled()) {
            LOG.info("配置中心监听 [本地映射关系加载] 初始化完成.");
        }
        SysConfig.setIsModeInitialized(true);
    }

    public synchronized void removeAllListener() {
        // Does nothing before the first remote initialization, while loader is still null.
        if(loader != null){
            loader.removeAllListener();
        }
    }

    private Set<Class<?>> getFileScan() {
        if (LOG.isInfoEnabled()) {
            LOG.info("扫描需要监听额CLASS文件");
        }
        Set<Class<?>> classes = new HashSet<Class<?>>();
        IScan scan = new PackageLoader();
        // APP_CALLBACK_PATH is a comma-separated package list. Each package is scanned for
        // AmberUpdate classes implementing IAmbUpListener, and the HashSet drops classes found
        // twice.
        String[] packArr = SysConfig.APP_CALLBACK_PATH.split(",");
        for (String pack : packArr) {
            if (LOG.isInfoEnabled()) {
                LOG.info("正在扫描包: {}", pack);
            }
            classes.addAll(scan.scan(pack, AmberUpdate.class, IAmbUpListener.class));
        }
        return classes;
    }

    private void addFileListener(Set<Class<?>> classes, boolean isLocal) throws AmberException {
        for (Class<?> clazz : classes) {

            try {

                // The annotation value names the file. A value in braces is dynamic. For example,
                // {db.file} configured as db-prod gives oriFile db.file and destFile db-prod, and
                // that pair is recorded in GetRelationNode. If nothing is configured, destFile
                // stays db.file and no pair is recorded.
                String destFile = clazz.getAnnotation(AmberUpdate.class).value();
                String oriFile = destFile;
                boolean isConfigDynamic = isListenFileDynamic(destFile);
                if (isConfigDynamic) {
                    oriFile = destFile.substring(1, destFile.length() - 1);
                    destFile = getDynamicListenFile(destFile);
                    // 保存动态配置的值
                    if (!oriFile.equals(destFile)) {
                        GetRelationNode.addDynamicConfig(oriFile, destFile);
                    }
                }
                // Local mode stops after recording the dynamic mapping.
                if (isLocal) {
                    continue;
                }
                // The class is loaded again by canonical name and built with its no-arg
                // constructor. Any failure for any class aborts the whole registration with
                // AmberException.
                IAmbUpListener listener = (IAmbUpListener) Class.forName(clazz.getCanonicalName()).newInstance();

                if (listener != null) {
                    /**
                     * 通过该方式实现回调函数
                     */
                    LOG.info("注册监听 {} 到 {} 文件", listener.getClass().getCanonicalName(), oriFile);
                    // The loader registers the listener under the original name and returns the
                    // current content, which is cached under the resolved name below.
                    String configVal = loader.addListener(basePath, listener, oriFile, isConfigDynamic);
                    // 判断是否为重新加载， relationinfo 文件不通知
                    if (StringUtils.isNotEmpty(configVal) && isReload() && !oriFile.equals("relationinfo") ) {
                        invokeCallback(listener, configVal);
                    } else if ("sys-param".equals(oriFile)){
                        invokeCallback(listener, configVal);
                    }
                    CacheMapManager.addCache(destFile, configVal);
                }
            } catch (Exception e) {
                LOG.error(clazz.getCanonicalName() + " 类注册失败...", e);
                throw new AmberException(clazz.getCanonicalName() + " 类注册失败...", e);
            }
        }
    }

    private void invokeCallback(IAmbUpListener listener, String configVal) {
        InputStream ins = null;
        try {
            // Callback failures are logged and swallowed here, so one failing listener does not
            // stop registration of the rest.
            ins = new ByteArrayInputStream(configVal.getBytes("utf-8"));
            listener.reload(ins);
            ins.close();
            // Clearing the reference after closing keeps the finally block from closing the stream
            // a second time.
            ins = null;
        } catch (Exception ex) {
            LOG.error("触发回调失败", ex);
        } finally {
            IOUtils.closeQuietly(ins);
        }
    }

    private void registerMachine() {
        loader.registerAppNode(SysConfig.APP_IP);
    }

    private boolean isListenFileDynamic(String listenFile) {
        // True only for a non-empty name wrapped in braces, such as {key}.
        return StringUtils.isNotEmpty(listenFile) && listenFile.startsWith("{") && listenFile.endsWith("}");
    }

    private String getDynamicListenFile(String listenFile) {
        String key = listenFile.substring(1, listenFile.length() - 1);
        String configuredFile = SysConfig.getConfig(key, false);
        if (StringUtils.isNotEmpty(configuredFile)) {
            return configuredFile;
        } else {
            return key;
        }
    }

    public static ZkClientMonitorAndLoader getLoader() {
        return loader;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        AmberListener.initialized = initialized;
    }

    public static boolean isReload() {
        return reload;
    }

    public static void setReload(boolean reload) {
        AmberListener.reload = reload;
    }

    /**
     * Scheduled every 10 seconds by initRemote. It reuses ZkConnectStatusCheckTask so that each
     * run can move between remote and local mode.
     */
    class ZkConnectStatusCheckRunnable implements Runnable {
        @Override
        public void run() {
            // 切换为远程模式时注册失败: 回到本地模式并注销已注册的监听, 下次检查时重新注册
            if ("1".equals(new ZkConnectStatusCheckTask().call())) {
                SysConfig.setRemote(false);
                AmberListener.getInstance().removeAllListener();
            }
        }
    }

    /**
     * Decides the mode from registry reachability. It returns "0" when the mode is settled or
     * unchanged, and "1" when setting up a mode threw.
     */
    class ZkConnectStatusCheckTask implements Callable {
        String zkConnStr = SysConfig.ZK_ADDRESS;

        private ZkConnectStatusCheckTask() {
        }

        @Override
        public String call() {
            boolean isReachable = false;
            try {
                CuratorZkClient zkClient = null;
                if (StringUtils.isNotEmpty(SysConfig.ZK_ADDRESS)) {
                    // Credentials are used only when both the user and the password are set.
                    if (StringUtils.isNotEmpty(SysConfig.ZK_USER) && StringUtils.isNotEmpty(SysConfig.ZK_PWD)) {
                        zkClient = ZkClientHolder.getInstance(zkConnStr, new Passport(SysConfig.ZK_USER, SysConfig.ZK_PWD));
                    } else {
                        zkClient = ZkClientHolder.getInstance(zkConnStr);
                    }
                }
                // No address, a failed client lookup and a disconnected client all count as
                // unreachable.
                if ((zkClient != null) && (zkClient.isConnected())) {
                    isReachable = true;
                }
            } catch (Exception ex) {
                LOG.warn("连接注册中心失败, 异常信息: " + ex.getLocalizedMessage());
                isReachable = false;
            }

            try {
                if (isReachable) {
                    if (SysConfig.isRemote()) {// 如果已经为远程模式, 不再进行处理
                        return "0";
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("注册中心连接成功, 切换为远程模式");
                        }
                        // Remote is set before initListener so that initListener takes its remote
                        // branch. If it throws, "1" is returned with remote still true, and the
                        // periodic runnable switches back to local.
                        SysConfig.setRemote(true);
                        AmberListener.getInstance().initListener();
                        return "0";
                    }
                }

                // 这里是zookeeper连接不上做的处理
                if ((!SysConfig.isModeInitialized()) || (SysConfig.isRemote())) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("注册中心连接失败, 切换为本地模式");

                    }
                    SysConfig.setRemote(false);
                    AmberListener.getInstance().initListenerLocal();
                }
                return "0";
            } catch (Exception ex) {
                LOG.error("配置中心初始化失败", ex);
            }
            return "1";
        }
    }

}
