/*
 * Extends Spring Boot's Redis properties with three cluster-topology settings read by
 * LettuceConnectionFactoryCreator: whether topology is refreshed periodically, the refresh
 * interval in seconds, and whether cluster node membership is validated. Periodic refresh and
 * membership validation default to on, and the refresh period defaults to 15 seconds.
 */
package com.garnovel.common.redis;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;

public class LettucePropertiesWithRefresh extends RedisProperties {
    boolean enablePeriodicRefresh = true;
    int refreshPeriod = 15;
    boolean validateClusterNodeMembership = true;

    public boolean isEnablePeriodicRefresh() {
        return enablePeriodicRefresh;
    }

    public void setEnablePeriodicRefresh(boolean enablePeriodicRefresh) {
        this.enablePeriodicRefresh = enablePeriodicRefresh;
    }

    public int getRefreshPeriod() {
        return refreshPeriod;
    }

    public void setRefreshPeriod(int refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
    }

    public boolean isValidateClusterNodeMembership() {
        return validateClusterNodeMembership;
    }

    public void setValidateClusterNodeMembership(boolean validateClusterNodeMembership) {
        this.validateClusterNodeMembership = validateClusterNodeMembership;
    }

}
