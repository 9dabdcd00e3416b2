package com.garnovel.common.bpe;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.List;
import java.util.Map;

/**
 * The request of a flow or backend call: its data map plus call settings (timeout, retry
 * schedule, connection, dyeing, mock source, client id and biz info). The typed getters read the
 * data map.
 *
 * Retry tasks store a FlowReq as JSON (krpc Json) and read it back with the no-arg constructor,
 * so JSON goes through the fields only: what is written is exactly what is read back, and reading
 * does not count as a timeout change.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class FlowReq {
    /**
     * Milliseconds; every new request starts with this timeout.
     */
    public static int DEFAULT_TIMEOUT = 3000;

    private FlowMap data;
    private int timeout = DEFAULT_TIMEOUT;
    private boolean timeoutChanged = false;
    /**
     * -1 means not set, so a retry task built from this request takes the retrier's default.
     */
    private int maxTimes = -1;
    /**
     * null means no retry schedule: callers then do not retry the request.
     */
    private int[] waitSeconds;
    private String connId;
    private String dyeing;
    private String stressDyeing;
    private String mockSource;
    private String clientId;
    private Biz biz;

    public FlowReq() {
        this.data = new FlowMap();
    }

    /**
     * The map is wrapped, not copied.
     */
    public FlowReq(Map<String, Object> map) {
        this.data = new FlowMap(map);
    }

    public FlowReq(String key, Object value) {
        this.data = new FlowMap(key, value);
    }

    public FlowMap data() {
        return data;
    }

    public FlowMap getData() {
        return data;
    }

    /**
     * Same rules as FlowMap.append: key "*" with a map merges it.
     */
    public FlowReq append(String key, Object value) {
        data.append(key, value);
        return this;
    }

    public Object v(String key) {
        return data.v(key);
    }

    public String s(String key) {
        return data.s(key);
    }

    public String ns(String key) {
        return data.ns(key);
    }

    public String ns(String key, String defaultValue) {
        return data.ns(key, defaultValue);
    }

    public int i(String key) {
        return data.i(key);
    }

    public int i(String key, int defaultValue) {
        return data.i(key, defaultValue);
    }

    public long l(String key) {
        return data.l(key);
    }

    public long l(String key, long defaultValue) {
        return data.l(key, defaultValue);
    }

    public double d(String key) {
        return data.d(key);
    }

    public boolean b(String key, boolean defaultValue) {
        return data.b(key, defaultValue);
    }

    public FlowMap m(String key) {
        return data.m(key);
    }

    public FlowMap nm(String key) {
        return data.nm(key);
    }

    public List<String> ls(String key) {
        return data.ls(key);
    }

    public List<String> nls(String key) {
        return data.nls(key);
    }

    public List<FlowMap> nlm(String key) {
        return data.nlm(key);
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Marks the timeout as chosen by the caller, so plugins do not replace it with their own.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        this.timeoutChanged = true;
    }

    public boolean isTimeoutChanged() {
        return timeoutChanged;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public void setMaxTimes(int maxTimes) {
        this.maxTimes = maxTimes;
    }

    public int[] getWaitSeconds() {
        return waitSeconds;
    }

    public void setWaitSeconds(int[] waitSeconds) {
        this.waitSeconds = waitSeconds;
    }

    public String getConnId() {
        return connId;
    }

    public String getDyeing() {
        return dyeing;
    }

    public String getStressDyeing() {
        return stressDyeing;
    }

    public String getMockSource() {
        return mockSource;
    }

    public String getClientId() {
        return clientId;
    }

    public Biz getBiz() {
        return biz;
    }

    /**
     * The data is deep-copied (see FlowMap.clone) and so is the retry schedule; biz is shared.
     */
    @Override
    public FlowReq clone() {
        FlowReq r = new FlowReq();
        r.data = data.clone();
        r.timeout = timeout;
        r.timeoutChanged = timeoutChanged;
        r.maxTimes = maxTimes;
        r.waitSeconds = waitSeconds != null ? waitSeconds.clone() : null;
        r.connId = connId;
        r.dyeing = dyeing;
        r.stressDyeing = stressDyeing;
        r.mockSource = mockSource;
        r.clientId = clientId;
        r.biz = biz;
        return r;
    }

    /**
     * Business info sent in the RPC meta; the values are passed as is to RpcMeta.Biz.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static class Biz {
        private String productId;
        private String appId;
        private String platform;
        private String channelCode;
        private String cityCode;

        public String getProductId() {
            return productId;
        }

        public String getAppId() {
            return appId;
        }

        public String getPlatform() {
            return platform;
        }

        public String getChannelCode() {
            return channelCode;
        }

        public String getCityCode() {
            return cityCode;
        }
    }
}
