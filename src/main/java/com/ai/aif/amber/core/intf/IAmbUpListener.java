package com.ai.aif.amber.core.intf;

import java.io.InputStream;

/**
 * 配置变更回调
 */
public interface IAmbUpListener {
    /**
     * 当文件变更时候，执行该方法进行通知
     * @param ins 新的文件流
     */
    void reload(InputStream ins);
}
