package com.ai.aif.amber.core.scan;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * 包扫描
 */
public interface IScan {
    /**
     * @return 包内带有该注解且实现该接口的类
     */
    Set<Class<?>> scan(String pack, Class<? extends Annotation> annotation, Class<?> intf);
}
