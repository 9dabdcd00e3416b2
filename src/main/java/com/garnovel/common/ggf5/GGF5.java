/*
 * Registry of resource-selection strategies keyed by type name. The constructor builds the four
 * built-in strategies, initialises each with the same ResourceSelector, and stores each one under
 * the name it reports. Callers can then add or replace entries and look them up by type. Nothing
 * here runs a strategy; getStrategy only returns the stored instance.
 */
package com.garnovel.common.ggf5;

import com.garnovel.common.ggf5.strategy.IStrategy;
import com.garnovel.common.ggf5.strategy.StrategyBackupRandom;
import com.garnovel.common.ggf5.strategy.StrategyFailFast;
import com.garnovel.common.ggf5.strategy.StrategyMain;
import com.garnovel.common.ggf5.strategy.StrategyRandom;

import java.util.HashMap;
import java.util.Map;

/**
 * ggf5 唯一入口
 */
public class GGF5 {
    /** key:strategyType, value:strategy */
    private Map<String, IStrategy> map = new HashMap<>();

    /**
     * Each built-in strategy must be given the selector through init before it is stored.
     */
    public GGF5(ResourceSelector resourceSelector) {
        //系统默认支持的策略
        IStrategy strategyFailFast = new StrategyFailFast();
        strategyFailFast.init(resourceSelector);
        map.put(strategyFailFast.getName(), strategyFailFast);

        IStrategy strategyMain = new StrategyMain();
        strategyMain.init(resourceSelector);
        map.put(strategyMain.getName(), strategyMain);

        IStrategy strategyBackupRandom = new StrategyBackupRandom();
        strategyBackupRandom.init(resourceSelector);
        map.put(strategyBackupRandom.getName(), strategyBackupRandom);

        IStrategy strategyRandom = new StrategyRandom();
        strategyRandom.init(resourceSelector);
        map.put(strategyRandom.getName(), strategyRandom);

    }

    /**
     * Stores the strategy under the caller's key, replacing any existing entry, including a
     * built-in one; unlike the built-ins, it is not initialised here.
     */
    public void register(String type, IStrategy strategy) {
        map.put(type, strategy);
    }


    /**
     * Returns null for an unregistered type.
     */
    public IStrategy  getStrategy(String type) {
        return map.get(type);
    }


}
