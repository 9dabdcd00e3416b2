// Stand-in for krpc, written from the project's callers: a mock source for backend calls. RpcApp hands on the application's MockPlugin bean, if any.
package krpc.rpc.core;

import java.util.List;
import java.util.Map;

import krpc.rpc.core.proto.RpcMeta;

public interface MockPlugin {

    /** The call's parameters, built only when a mock rule needs them. */
    interface DelayedMap {
        Map<String, Object> getMap();
    }

    /** Returns the mocked response for msgName, or null when the call is not mocked. */
    Map<String, Object> mock(RpcMeta.Trace trace, String msgName, DelayedMap params);

    /** Returns the mocked response for the first of msgNames that is mocked, or null. */
    Map<String, Object> mock(RpcMeta.Trace trace, List<String> msgNames, DelayedMap params);
}
