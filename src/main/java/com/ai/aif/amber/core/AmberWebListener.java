/*
 * Servlet context listener that starts the configuration centre through AmberListener.initRemote
 * when the web application starts. A failure is only logged, so startup of the application goes
 * on, and shutdown does nothing.
 */
package com.ai.aif.amber.core;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Amber 启动时进行初始化动作
 */
public final class AmberWebListener implements ServletContextListener {
    private static final Logger LOG = LoggerFactory.getLogger(AmberWebListener.class);

    public void contextDestroyed(ServletContextEvent event) {
    }/* 监听器销毁 */

    /**
     * 初始化各模块。 <br>
     *
     * @param event 事件
     */
    public void contextInitialized(ServletContextEvent event) {
        LOG.info("==================加载远程配置开始==================");
        try {
            // Blocks startup until the mode is initialized or initialization fails.
            AmberListener.getInstance().initRemote();
        } catch (Exception ex) {
            LOG.error("配置中心初始化失败", ex);
        }
        LOG.info("==================加载远程配置开始==================");
    }

}
