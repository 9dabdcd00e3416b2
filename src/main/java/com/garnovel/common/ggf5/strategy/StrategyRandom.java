/*
 * Fallback that prefers a CLOSE or HALF_OPEN backup. Otherwise it draws uniformly from the main
 * resource plus every backup, whatever their state.
 */
package com.garnovel.common.ggf5.strategy;

import com.garnovel.common.ggf5.ResourceSelector;
import com.garnovel.common.ggf5.resource.Param;
import com.garnovel.common.ggf5.resource.ResourceWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 随机 策略
 * 优先从backup中选择可用资源
 * 如果没有,从所有资源(main resource+backup resource)中随机选择一个
 */
public class StrategyRandom extends AbstractStrategy {

    private Random random =new Random();

    @Override
    public ResourceWrapper selectOneAvailableResource(ResourceSelector resourceSelector, Param param) {
        //backup中选出可用的优先 close>half open
        ResourceWrapper backup = selectOneAvailableResourceFromBackup(resourceSelector, param);
        if(backup==null){
            //找不到backup就从all中随机
            List<ResourceWrapper> allResources = new ArrayList<>();
            //添加主资源
            allResources.add(resourceSelector.getMainResource(param));
            //添加备用资源
            List<ResourceWrapper> backUpResources = resourceSelector.getBackUpResources(param);
            if(backUpResources!=null&&!backUpResources.isEmpty()){
                allResources.addAll(backUpResources);
            }
            //随机一个
            int idx = random.nextInt(allResources.size());
            return allResources.get(idx);
        }
        return backup;
    }


    @Override
    public String getName() {
        return "random";
    }
}
