package com.garnovel.common.http;

/**
 * Settings of the RestTemplates "restTemplate" and "httpsRestTemplate", bound from
 * envconfig.resttemplate.* and dumped as resttemplate.* by HttpHealthDumpPlugin. Each field has a
 * default, so an instance is usable without calling any setter.
 */
public class HttpClientProperties {
    /**
     * Timeouts are in milliseconds, with the same defaults as UrlClientProperties.
     */
    private int connectTimeout = 3000; // 默认3秒
    private int readTimeout = 3000; // 默认3秒
    /**
     * Connection pool settings. The templates are built on the JDK connection, which keeps idle
     * connections alive by itself; these values are reported by the dump, not applied.
     */
    private boolean usePool = false;
    private int maxTotalConnect = 200;
    private int maxConnectPerRoute = 50;
    // 错误次数达到该值时告警, 默认5次
    private int errorCountToAlarm = 5;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isUsePool() {
        return usePool;
    }

    public void setUsePool(boolean usePool) {
        this.usePool = usePool;
    }

    public int getMaxTotalConnect() {
        return maxTotalConnect;
    }

    public void setMaxTotalConnect(int maxTotalConnect) {
        this.maxTotalConnect = maxTotalConnect;
    }

    public int getMaxConnectPerRoute() {
        return maxConnectPerRoute;
    }

    public void setMaxConnectPerRoute(int maxConnectPerRoute) {
        this.maxConnectPerRoute = maxConnectPerRoute;
    }

    public int getErrorCountToAlarm() {
        return errorCountToAlarm;
    }

    public void setErrorCountToAlarm(int errorCountToAlarm) {
        // There is no range check. A value of 0 or less makes every address in the dump alarm.
        this.errorCountToAlarm = errorCountToAlarm;
    }
}
