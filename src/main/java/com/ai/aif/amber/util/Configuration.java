/*
 * Loads one classpath properties file, once, at construction, and answers lookups from it. A
 * missing file or a read error becomes AmberException.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * classpath 上的 properties 配置文件
 */
public class Configuration {
    private final Properties properties;

    public Configuration(String classpathFile) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Uses the context class loader first, and this class's loader when the thread has none.
        InputStream ins = (loader != null ? loader : Configuration.class.getClassLoader()).getResourceAsStream(classpathFile);
        if (ins == null) {
            throw new AmberException("classpath 中没有配置文件: " + classpathFile);
        }
        try {
            // A UTF-8 reader keeps non-ASCII values intact; Properties.load on a raw stream would
            // read ISO-8859-1.
            properties = PropertyLoadUtil.getPropertiesByPro(new InputStreamReader(ins, "utf-8"));
        } catch (Exception e) {
            throw new AmberException("读取配置文件失败: " + classpathFile, e);
        } finally {
            IOUtils.closeQuietly(ins);
        }
    }

    public String getValue(String key) {
        return properties.getProperty(key);
    }
}
