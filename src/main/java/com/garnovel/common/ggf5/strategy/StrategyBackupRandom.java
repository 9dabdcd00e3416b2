/*
 * Fallback that takes the first CLOSE or HALF_OPEN backup. When there is none, it picks any backup
 * at random, whatever its state.
 */
package com.garnovel.common.ggf5.strategy;

import com.garnovel.common.ggf5.ResourceSelector;
import com.garnovel.common.ggf5.resource.Param;
import com.garnovel.common.ggf5.resource.ResourceWrapper;

import java.util.List;
import java.util.Random;

/**
 * 备份随机 策略
 * 优先从backup中选择资源
 * 如果backup全部不可用就随机选择
 */
public class StrategyBackupRandom extends AbstractStrategy {

    private Random random = new Random();

    @Override
    public ResourceWrapper selectOneAvailableResource(ResourceSelector resourceSelector, Param param) {
        ResourceWrapper backup = selectOneAvailableResourceFromBackup(resourceSelector, param);
        if(backup==null){
            //找不到backup随机
            List<ResourceWrapper> backUpResources = resourceSelector.getBackUpResources(param);
            if(backUpResources!=null&&!backUpResources.isEmpty()){
                //随机一个
                int idx = random.nextInt(backUpResources.size());
                return backUpResources.get(idx);
            }
            return null;
        }
        return backup;
    }


    @Override
    public String getName() {
        return "backupRandom";
    }
}
