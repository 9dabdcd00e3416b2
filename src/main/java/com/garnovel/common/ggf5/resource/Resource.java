/*
 * Contract for a named, executable resource with breaker thresholds and an optional open callback.
 */
package com.garnovel.common.ggf5.resource;

import com.garnovel.common.ggf5.BreakerCallback;

public interface Resource {

    /**
     * 资源定位符，可根据名字进行唯一标识
     */
    String getName();

    /**
     * 断路阈值
     */
    Threshold getThreshold();

    Result execute(Param param);

    BreakerCallback getBreakerCallback();
}
