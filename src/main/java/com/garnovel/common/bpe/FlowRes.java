package com.garnovel.common.bpe;

import java.util.List;
import java.util.Map;

import krpc.rpc.util.TypeSafe;

/**
 * The response of a flow or backend call. Everything, including "retCode" (an int, 0 for
 * success) and "retMsg", lives in the data map, so data().values() is the whole reply message.
 */
public class FlowRes {
    private FlowMap data;

    /**
     * Success with no payload: the data map is empty and retCode() is 0.
     */
    public FlowRes() {
        this.data = new FlowMap();
    }

    /**
     * The map is wrapped, not copied.
     */
    public FlowRes(Map<String, Object> map) {
        this.data = new FlowMap(map);
    }

    public FlowRes(String key, Object value) {
        this.data = new FlowMap(key, value);
    }

    public FlowRes(String key1, Object value1, String key2, Object value2) {
        this.data = new FlowMap(key1, value1).append(key2, value2);
    }

    /**
     * A null retMsg is left out of the data map.
     */
    public FlowRes(int retCode, String retMsg) {
        this.data = new FlowMap("retCode", retCode);
        if (retMsg != null) {
            data.append("retMsg", retMsg);
        }
    }

    public static FlowRes ok() {
        return new FlowRes();
    }

    public static FlowRes failed(int retCode) {
        return new FlowRes(retCode, null);
    }

    public static FlowRes failed(int retCode, String retMsg) {
        return new FlowRes(retCode, retMsg);
    }

    public FlowMap data() {
        return data;
    }

    public FlowMap getData() {
        return data;
    }

    /**
     * Same rules as FlowMap.append: key "*" with a map merges it, so a whole reply map can be
     * added at once.
     */
    public FlowRes append(String key, Object value) {
        data.append(key, value);
        return this;
    }

    /**
     * The "retCode" value as an int; 0 when it is missing.
     */
    public int retCode() {
        return TypeSafe.anyToInt(data.v("retCode"));
    }

    public int i(String key) {
        return data.i(key);
    }

    public String s(String key) {
        return data.s(key);
    }

    public List<String> nls(String key) {
        return data.nls(key);
    }

    /**
     * The data is deep-copied, see FlowMap.clone.
     */
    @Override
    public FlowRes clone() {
        FlowRes r = new FlowRes();
        r.data = data.clone();
        return r;
    }
}
