// Stand-in for krpc, written from the project's callers: the service and message id of the next
// HTTP call to be discovered on this thread, set by the caller just before a WebClientUtils call.
package krpc.rpc.webdiscover;

public class WebDiscoverServiceIdHolder {

    static final ThreadLocal<Integer> serviceId = new ThreadLocal<>();
    static final ThreadLocal<Integer> msgId = new ThreadLocal<>();

    public static void set(Integer id) {
        serviceId.set(id);
    }

    public static void setMsgId(Integer id) {
        msgId.set(id);
    }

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
