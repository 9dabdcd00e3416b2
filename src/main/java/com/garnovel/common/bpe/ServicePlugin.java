package com.garnovel.common.bpe;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * 自定义Service接口<br>
 * 你可以添加新的插件来加入Service，实现不同的远程调用方式或其他方式<br>
 */
public interface ServicePlugin {
    /**
     * 这个插件支持的lookupNames
     *
     * @return list of lookupNames ready-to-call
     */
    List<String> getLookupNames();

    /**
     * 调用service
     *
     * @param lookupName lookupName
     * @param req        req
     * @return CompletableFuture res
     */
    CompletableFuture<FlowRes> service(String lookupName, FlowReq req);

    /**
     * 关闭插件，释放资源
     */
    void close();

    /**
     * 是否支持超时调用
     *
     * @return true or false
     */
    default boolean supportTimeout() {
        // Off by default, so a plugin must override this to take part in timeout-aware calls.
        return false;
    }

    /**
     * No-op by default; only plugins that need the engine override it.
     */
    default void setBpeEngine(BpeEngine bpeEngine) {
    }

    /**
     * 是否强制覆盖
     *
     * @return true or false
     */
    default boolean isForceOverwrite() {
        // Off by default; a plugin must override this to request overwriting.
        return false;
    }

    /**
     * 调整请求的超时时间
     *
     * @param lookupName lookupName
     * @param req        req
     */
    default void adjustReqTimeout(String lookupName, FlowReq req) {
    }
}
