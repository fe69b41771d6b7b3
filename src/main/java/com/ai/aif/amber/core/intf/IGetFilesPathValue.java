/*
 * Reads a named config file as a raw stream or as parsed properties.
 */
package com.ai.aif.amber.core.intf;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取配置文件
 */
public interface IGetFilesPathValue {
    InputStream getInputStreamConfig(String path);

    Properties getPropertiesConfig(String path);
}
