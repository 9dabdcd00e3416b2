/*
 * Routes a request to a resource. The selector's main resource runs it unless its breaker is OPEN;
 * in that case the subclass hook picks a replacement. A Result.fail comes back when there is no
 * main resource or no replacement is found. init must set the selector before execute is called. A
 * shared helper prefers backups in the CLOSE state, then HALF_OPEN ones.
 */
package com.garnovel.common.ggf5.strategy;

import com.garnovel.common.ggf5.ResourceSelector;
import com.garnovel.common.ggf5.resource.BreakerState;
import com.garnovel.common.ggf5.resource.Param;
import com.garnovel.common.ggf5.resource.ResourceWrapper;
import com.garnovel.common.ggf5.resource.Result;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 路由策略
 */
public abstract class AbstractStrategy implements IStrategy {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractStrategy.class);
    private ResourceSelector resourceSelector;

    @Override
    public void init(ResourceSelector resourceSelector) {
        this.resourceSelector = resourceSelector;
    }


    @Override
    public Result execute(Param param) {
        ResourceWrapper mainResource = resourceSelector.getMainResource(param);
        if(mainResource==null){
            return Result.fail("mainResource can't be null");
        }
        // Any state other than OPEN, including HALF_OPEN, sends the request to the main resource.
        if(mainResource.getState()!=BreakerState.OPEN){
            //主资源未熔断,直接使用主资源执行
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("mainResource execute,{}",mainResource.getName());
            }
            return mainResource.execute(param);
        }
        //选择一个备用资源
        ResourceWrapper backupResource = selectOneAvailableResource(resourceSelector,param);
        if (backupResource!=null){
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("backupResource execute,{}",backupResource.getName());
            }
            return backupResource.execute(param);
        }
        return Result.fail("no available resource");
    }

    /**
     * 挑选一个可用资源
     * @param resourceSelector
     * @param param
     * @return
     */
    public abstract ResourceWrapper selectOneAvailableResource(ResourceSelector resourceSelector, Param param);

    /**
     * 从backup资源里挑选一个可用资源
     * 优先选择close的,如果没有close的看有没有 half open的
     * @param resourceSelector
     * @param param
     * @return
     */
    public ResourceWrapper selectOneAvailableResourceFromBackup(ResourceSelector resourceSelector, Param param){
        List<ResourceWrapper> backupResources = resourceSelector.getBackUpResources(param);
        if(backupResources==null||backupResources.isEmpty()){
            return null;
        }
        //优先选择close的
        ResourceWrapper resourceProxy = backupResources.stream().filter(item->BreakerState.CLOSE.equals((item.getState()))).findFirst().orElse(null);
        if(resourceProxy==null){
            //如果没有close的,选择 half open的
            resourceProxy = backupResources.stream().filter(item->BreakerState.HALF_OPEN.equals((item.getState()))).findFirst().orElse(null);
        }
        return resourceProxy;
    }


}
