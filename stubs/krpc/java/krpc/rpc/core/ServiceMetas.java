// Stand-in for krpc, written from the project's callers: ids, names and message classes of
// the services an app serves and calls. A service interface carries `int serviceId` and one
// `int <method>MsgId` constant per method `Res method(Req req)`.
package krpc.rpc.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceMetas {

    final Map<Integer, Class<?>> interfaces = new HashMap<>();
    final Map<Integer, Map<Integer, String>> msgNames = new HashMap<>();
    final Map<String, Method> methods = new HashMap<>();
    final List<Integer> serviceIds = new ArrayList<>();

    /** Reads the ids of a service interface; returns its service id. */
    public static int parseServiceId(Class<?> intf) {
        try {
            return intf.getField("serviceId").getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no int serviceId in " + intf.getName(), e);
        }
    }

    /** The message id of an interface method, from its `<method>MsgId` constant. */
    public static int parseMsgId(Class<?> intf, Method m) {
        try {
            Field f = intf.getField(m.getName() + "MsgId");
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no int " + m.getName() + "MsgId in " + intf.getName(), e);
        }
    }

    synchronized int addInterface(Class<?> intf) {
        int serviceId = parseServiceId(intf);
        if (interfaces.containsKey(serviceId)) {
            return serviceId;
        }
        interfaces.put(serviceId, intf);
        Map<Integer, String> names = new LinkedHashMap<>();
        for (Method m : intf.getMethods()) {
            if (m.getParameterCount() != 1) {
                continue;
            }
            int msgId = parseMsgId(intf, m);
            names.put(msgId, m.getName());
            methods.put(serviceId + "." + msgId, m);
        }
        msgNames.put(serviceId, names);
        return serviceId;
    }

    /** Registers a served service. */
    public synchronized int addService(Class<?> intf) {
        int serviceId = addInterface(intf);
        if (!serviceIds.contains(serviceId)) {
            serviceIds.add(serviceId);
        }
        return serviceId;
    }

    /** Registers the ids and names of a called service. */
    public void addReferer(Class intf, Object referer, RpcCallable callable) {
        addInterface(intf);
    }

    public Method findMethod(int serviceId, int msgId) {
        return methods.get(serviceId + "." + msgId);
    }

    public Class<?> findReqClass(int serviceId, int msgId) {
        Method m = findMethod(serviceId, msgId);
        return m == null ? null : m.getParameterTypes()[0];
    }

    public Class findResClass(int serviceId, int msgId) {
        Method m = findMethod(serviceId, msgId);
        return m == null ? null : m.getReturnType();
    }

    public Map<Integer, String> getMsgNames(int serviceId) {
        return msgNames.get(serviceId);
    }

    public String getServiceName(int serviceId) {
        Class<?> intf = interfaces.get(serviceId);
        return intf == null ? null : intf.getSimpleName();
    }

    public Class<?> getInterface(int serviceId) {
        return interfaces.get(serviceId);
    }

    /** Ids of the services this app serves. */
    public List<Integer> getServiceIds() {
        return serviceIds;
    }
}
