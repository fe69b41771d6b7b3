/*
 * String helpers over commons-lang.
 */
package com.ai.aif.amber.util;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static String join(List<String> list, String separator) {
        return StringUtils.join(list, separator);
    }

    /**
     * @return list 按 separator 分隔后是否有一项(去掉首尾空白)等于 item
     */
    public static boolean contains(String list, String item, String separator) {
        // split drops empty tokens and treats every separator character as a delimiter. For
        // example, contains("a, b ,c", "b", ",") is true, since " b " is trimmed.
        for (String one : StringUtils.split(list, separator)) {
            if (one.trim().equals(item)) {
                return true;
            }
        }
        return false;
    }
}
