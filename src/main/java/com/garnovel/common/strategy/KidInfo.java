/*
 * Pairs one kid string with a role; StrategyIdParseUtils sets userType to 1 for the driver and 2
 * for the passenger.
 */
package com.garnovel.common.strategy;

public class KidInfo {

    /**
     * kid
     */
    private String kid;

    /**
     * 用户角色,1: 司机 2: 乘客
     */
    private int userType;

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
