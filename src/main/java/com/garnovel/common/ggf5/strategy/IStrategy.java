package com.garnovel.common.ggf5.strategy;

import com.garnovel.common.ggf5.ResourceSelector;
import com.garnovel.common.ggf5.resource.Param;
import com.garnovel.common.ggf5.resource.Result;

/**
 * 策略
 */
public interface IStrategy {
    /**
     * 获取策略名字,与配置一致
     * @return
     */
    String getName();

    /**
     * 初始化
     * @param resourceSelector
     */
    void init(ResourceSelector resourceSelector);

    /**
     * 在selector规定的范围内,根据策略执行请求
     * @param param
     * @return
     */
    Result execute(Param param);

}
