/*
 * Parses properties from a Reader, so the caller picks the charset. Properties.load leaves the
 * reader open; closing it stays with the caller.
 */
package com.ai.aif.amber.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * 读取 properties
 */
public final class PropertyLoadUtil {

    private PropertyLoadUtil() {
    }

    public static Properties getPropertiesByPro(Reader reader) throws IOException {
        Properties properties = new Properties();
        properties.load(reader);
        return properties;
    }
}
