package com.garnovel.common.ggf5.resource;

/**
 * 状态
 * 通过断路器模式状态机来实现
 */
public enum BreakerState {

    /**
     * 断开
     */
    OPEN,

    /**
     * 半断
     */
    HALF_OPEN,

    /**
     * 合上
     */
    CLOSE,
    /**
     * CLOSE to OPEN on failures, OPEN to HALF_OPEN after the sleep window, HALF_OPEN to CLOSE or
     * back to OPEN.
     */
    ;


}
