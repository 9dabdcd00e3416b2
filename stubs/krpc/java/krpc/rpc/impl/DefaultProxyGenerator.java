// Stand-in for krpc, written from the project's callers: makes the object a caller uses to call
// a service interface; each method call goes to the callable by service id and message id.
package krpc.rpc.impl;

import com.google.protobuf.Message;

import java.lang.reflect.Proxy;

import krpc.rpc.core.RpcCallable;
import krpc.rpc.core.ServiceMetas;

public class DefaultProxyGenerator {

    public Object generateReferer(Class intf, RpcCallable callable) {
        int serviceId = ServiceMetas.parseServiceId(intf);
        return Proxy.newProxyInstance(intf.getClassLoader(), new Class[]{intf}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.invoke(this, args);
            }
            int msgId = ServiceMetas.parseMsgId(intf, m);
            return callable.callAsync(serviceId, msgId, (Message) args[0]).get();
        });
    }
}
