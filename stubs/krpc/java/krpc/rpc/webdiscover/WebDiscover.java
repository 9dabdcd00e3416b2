// Stand-in for krpc, written from the project's callers: picks the address of an HTTP service by
// service id, in turn, skipping addresses whose last call failed while others are left.
package krpc.rpc.webdiscover;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.rpc.core.proto.RpcMeta;

public class WebDiscover {

    public static class WebDiscoverInfo {
        public RpcMeta.Biz biz;
        public RpcMeta.Trace trace;
        public Map<String, String> tagsForRpc;
        public Integer msgId;
        public String url;
        public String body;
    }

    final Map<Integer, List<String>> addrs;
    final Set<String> failed = ConcurrentHashMap.newKeySet();
    final AtomicInteger next = new AtomicInteger();

    public WebDiscover(Map<Integer, List<String>> addrs) {
        this.addrs = addrs;
    }

    /** Returns host:port for the service, or null when none is known. */
    public String nextAddr(Integer serviceId, WebDiscoverInfo info) {
        List<String> list = addrs.get(serviceId);
        if (list == null || list.isEmpty()) {
            return null;
        }
        int start = Math.floorMod(next.getAndIncrement(), list.size());
        for (int i = 0; i < list.size(); i++) {
            String addr = list.get((start + i) % list.size());
            if (!failed.contains(serviceId + "/" + addr)) {
                return addr;
            }
        }
        return list.get(start);
    }

    /** suspend: the address failed or is shutting down; nextAddr skips it until a call to it succeeds. */
    public void updateCallResult(int serviceId, String addr, boolean suspend) {
        if (suspend) {
            failed.add(serviceId + "/" + addr);
        } else {
            failed.remove(serviceId + "/" + addr);
        }
    }
}
