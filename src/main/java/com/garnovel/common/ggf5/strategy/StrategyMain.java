/*
 * Fallback that prefers a CLOSE or HALF_OPEN backup and otherwise returns the main resource again.
 * When called from execute, that means running the main resource even though its breaker is OPEN.
 */
package com.garnovel.common.ggf5.strategy;

import com.garnovel.common.ggf5.ResourceSelector;
import com.garnovel.common.ggf5.resource.Param;
import com.garnovel.common.ggf5.resource.ResourceWrapper;

/**
 * 主被动 策略
 * 如果backup中有可用资源,就选择
 * 如果全部不可用,才会使用main资源
 */
public class StrategyMain extends AbstractStrategy {

    @Override
    public ResourceWrapper selectOneAvailableResource(ResourceSelector resourceSelector, Param param) {
        ResourceWrapper backup = selectOneAvailableResourceFromBackup(resourceSelector, param);
        return backup==null?resourceSelector.getMainResource(param):backup;
    }

    @Override
    public String getName() {
        return "main";
    }
}
