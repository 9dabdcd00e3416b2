/*
 * Hook run before RPC dispatch: a non-null result replaces dispatch, and ASYNC_DUMMY_MESSAGE means
 * the plugin replies later.
 */
package com.garnovel.common.bpe;

import com.google.protobuf.Message;

/**
 * bpe消息分发前回调，返回非空消息时直接作为响应
 */
public interface BpePreDispatchPlugin {

    Message preDispatch(Message req);
}
