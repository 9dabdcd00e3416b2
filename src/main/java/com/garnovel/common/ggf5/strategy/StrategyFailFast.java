/*
 * Fallback limited to CLOSE or HALF_OPEN backups. When none exists it returns null, and execute
 * then answers with a failure without touching any resource.
 */
package com.garnovel.common.ggf5.strategy;

import com.garnovel.common.ggf5.ResourceSelector;
import com.garnovel.common.ggf5.resource.Param;
import com.garnovel.common.ggf5.resource.ResourceWrapper;

/**
 * 快速失败 策略
 * 从backup中选择资源
 * 如果全部不可用 返回空
 */
public class StrategyFailFast extends AbstractStrategy {
    @Override
    public ResourceWrapper selectOneAvailableResource(ResourceSelector resourceSelector, Param param) {
        return selectOneAvailableResourceFromBackup(resourceSelector,param);
    }

    @Override
    public String getName() {
        return "failFast";
    }
}
