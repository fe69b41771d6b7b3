/*
 * Supplies a config table's rows as an array; LocalModeTest gets them back unchanged.
 */
package com.ai.aif.amber.core.intf;

/**
 * 本地模式下从数据库读取配置表数据
 */
public interface IDbCommander<T> {
    T[] command();
}
