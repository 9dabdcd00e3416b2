/*
 * Pairs a flow lookup name with its request; fromOutside defaults to false, can be set only
 * through the three-argument constructor and cannot be changed afterwards.
 */
package com.garnovel.common.bpe;

public class InvokeInfo {
    private String lookupName;
    private FlowReq req;
    /**
     * Has no setter, unlike the other two fields.
     */
    private boolean fromOutside = false;

    public InvokeInfo(String lookupName, FlowReq req) {
        this.lookupName = lookupName;
        this.req = req;
    }

    public InvokeInfo(String lookupName, FlowReq req, boolean fromOutside) {
        this.lookupName = lookupName;
        this.req = req;
        this.fromOutside = fromOutside;
    }

    public String getLookupName() {
        return lookupName;
    }

    public void setLookupName(String lookupName) {
        this.lookupName = lookupName;
    }

    public FlowReq getReq() {
        return req;
    }

    public void setReq(FlowReq req) {
        this.req = req;
    }

    public boolean isFromOutside() {
        return fromOutside;
    }
}
