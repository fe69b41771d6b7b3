/*
 * Unchecked config-center failure; the two-argument constructor keeps the underlying cause.
 */
package com.ai.aif.amber.exception;

/**
 * 配置中心异常, 非受检
 */
public class AmberException extends RuntimeException {

    public AmberException(String message) {
        super(message);
    }

    public AmberException(String message, Throwable cause) {
        super(message, cause);
    }
}
