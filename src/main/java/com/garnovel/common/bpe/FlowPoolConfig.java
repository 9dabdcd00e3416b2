package com.garnovel.common.bpe;

/**
 * One flow thread pool, bound from bpe.flow.pools[i]: flows whose lookup name matches one of the
 * comma-separated patterns run in it. threads 0 means 8 per processor; maxThreads below threads
 * means threads.
 */
public class FlowPoolConfig {
    public int threads;
    public int maxThreads;
    public int queueSize = 10000;
    public String patterns = "";

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getPatterns() {
        return patterns;
    }

    public void setPatterns(String patterns) {
        this.patterns = patterns;
    }
}
