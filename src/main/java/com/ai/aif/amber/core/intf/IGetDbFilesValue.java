/*
 * Reads database-backed config by path, either as a JSON string or as a list of column maps. It
 * can also read a whole table through an IDbCommander.
 */
package com.ai.aif.amber.core.intf;

import com.ai.aif.amber.exception.AmberException;

import java.util.List;
import java.util.Map;

/**
 * 获取数据库配置信息
 */
public interface IGetDbFilesValue {
    String getDBFileByJson(String path);

    List<Map<String, Object>> getDBFileByList(String path);

    <T> T[] getDBConfig(String tableName, Class<T> clazz, IDbCommander<T> commander) throws AmberException;

    void setFieldMap(Map<String, String> fieldMap);
}
