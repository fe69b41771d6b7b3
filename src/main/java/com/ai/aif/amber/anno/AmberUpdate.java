package com.ai.aif.amber.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注配置变更回调类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AmberUpdate {
    /**
     * 监听的配置文件名, 或 "{key}" 表示由配置项 key 指定的文件
     */
    String value();

    /**
     * 回调时配置内容的编码
     */
    String encoding() default "utf-8";

    /**
     * 为 true 时配置节点不存在则启动失败, 否则忽略该回调类
     */
    boolean required() default false;
}
