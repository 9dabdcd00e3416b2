/*
 * Holds the two single-character marks that StrategyIdParseUtils.commonEstimateIdParse reads from
 * the end of an estimate id. Both stay null until set.
 */
package com.garnovel.common.strategy;

public class EstimateIdParam {
    /**
     * 固定标志符
     */
    private String fixedMark;

    /**
     * 解耦标志符
     */
    private String decouplingMark;

    public String getFixedMark() {
        return fixedMark;
    }

    public void setFixedMark(String fixedMark) {
        this.fixedMark = fixedMark;
    }

    public String getDecouplingMark() {
        return decouplingMark;
    }

    public void setDecouplingMark(String decouplingMark) {
        this.decouplingMark = decouplingMark;
    }

    @Override
    public String toString() {
        // For example, this gives "decouplingMark:1,fixedMark:0"; a field that was never set
        // prints as "null".
        return "decouplingMark:" + decouplingMark
                + ",fixedMark:" + fixedMark;
    }
}
