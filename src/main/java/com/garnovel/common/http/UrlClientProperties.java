package com.garnovel.common.http;

/**
 * Each field has a default, so an instance is usable without calling any setter.
 */
public class UrlClientProperties {
    /**
     * Timeouts are in milliseconds. 3000 matches the defaults in UrlRequest.
     */
    private int connectTimeout = 3000; // 默认3秒
    private int readTimeout = 3000; // 默认3秒
    // 默认5次
    private int errorCountToAlarm = 5;

    // 每次打印的日志是否打印请求/返回的所有头部信息
    private boolean logAllHeaders = false;
    // 这里头部的key, 在logAllHeaders=false时
    // 也会打印, 不需要进行掩码处理, 头部的key名字以逗号分割. 例如
    // X-REQ-UUID, X-Traceid
    private String logHeaderNames = "";
    // 对下面配的key对应的value进行掩码处理
    // 保留最前面的2~3个字符, 后面的用星号替代, 例如 a*******
    // head的key名字以逗号分割. 例如 authorization, x-signature,
    private String maskHeaderNames = "";


    /**
     * @return the connectTimeout
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * @param connectTimeout the connectTimeout to set
     */
    public void setConnectTimeout(int connectTimeout) {
        // There are no range checks: zero or negative values are stored as given.
        this.connectTimeout = connectTimeout;
    }

    /**
     * @return the readTimeout
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * @param readTimeout the readTimeout to set
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * @return the errorCountToAlarm
     */
    public int getErrorCountToAlarm() {
        return errorCountToAlarm;
    }

    /**
     * @param errorCountToAlarm the errorCountToAlarm to set
     */
    public void setErrorCountToAlarm(int errorCountToAlarm) {
        // This is stored unchecked. A value of 0 or less would meet any count.
        this.errorCountToAlarm = errorCountToAlarm;
    }

    /**
     * @return the logAllHeaders
     */
    public boolean isLogAllHeaders() {
        return logAllHeaders;
    }

    /**
     * @param logAllHeaders the logAllHeaders to set
     */
    public void setLogAllHeaders(boolean logAllHeaders) {
        this.logAllHeaders = logAllHeaders;
    }

    /**
     * @return the logHeaderNames
     */
    public String getLogHeaderNames() {
        return logHeaderNames;
    }

    /**
     * @param logHeaderNames the logHeaderNames to set
     */
    public void setLogHeaderNames(String logHeaderNames) {
        // This is stored as one unsplit comma-separated string, exactly as given.
        this.logHeaderNames = logHeaderNames;
    }

    /**
     * @return the maskHeaderNames
     */
    public String getMaskHeaderNames() {
        return maskHeaderNames;
    }

    /**
     * @param maskHeaderNames the maskHeaderNames to set
     */
    public void setMaskHeaderNames(String maskHeaderNames) {
        // This is stored as one unsplit comma-separated string, exactly as given.
        this.maskHeaderNames = maskHeaderNames;
    }
    
}
