// Stand-in for krpc, written from the project's callers: the service and message id of the next
// HTTP call to be discovered on this thread.
package krpc.rpc.webdiscover;

public class WebDiscoverServiceIdHolder {

    static final ThreadLocal<Integer> serviceId = new ThreadLocal<>();
    static final ThreadLocal<Integer> msgId = new ThreadLocal<>();

    public static Integer remove() {
        Integer v = serviceId.get();
        serviceId.remove();
        return v;
    }

    public static Integer removeMsgId() {
        Integer v = msgId.get();
        msgId.remove();
        return v;
    }
}
