package com.garnovel.common.strategy;

import java.util.List;

/**
 * A decoded kid (StrategyIdParseUtils.decode): one KidInfo for the driver and one for the
 * passenger; decoupling is true when the kid gave them apart ("driverKid,passengerKid").
 */
public class StrategyIdInfo {
    private boolean decoupling;
    private List<KidInfo> kidInfos;

    public boolean isDecoupling() {
        return decoupling;
    }

    public void setDecoupling(boolean decoupling) {
        this.decoupling = decoupling;
    }

    public List<KidInfo> getKidInfos() {
        return kidInfos;
    }

    public void setKidInfos(List<KidInfo> kidInfos) {
        this.kidInfos = kidInfos;
    }
}
