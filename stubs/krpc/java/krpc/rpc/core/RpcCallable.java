// Stand-in for krpc, written from the project's callers: something that can be called by service id and message id.
package krpc.rpc.core;

import com.google.protobuf.Message;

import java.util.concurrent.CompletableFuture;

public interface RpcCallable {

    CompletableFuture<Message> callAsync(int serviceId, int msgId, Message req);

    int getTimeout(int serviceId, int msgId);
}
