// Stand-in for krpc, written from the project's callers: builds an RpcApp from the services it
// serves, the services it calls, the self-check port and web discovery addresses.
package krpc.rpc.bootstrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import krpc.rpc.core.ServiceMetas;
import krpc.rpc.impl.DefaultProxyGenerator;
import krpc.rpc.impl.RpcClient;
import krpc.rpc.impl.RpcServer;
import krpc.rpc.monitor.SelfCheckHttpServer;
import krpc.rpc.webdiscover.WebDiscover;

public class Bootstrap {

    final List<String> services = new ArrayList<>();
    final Map<String, Integer> referers = new HashMap<>();
    final Map<Integer, List<String>> webDiscoverAddrs = new HashMap<>();
    Function<Class<?>, Object> implFinder = cls -> {
        throw new IllegalStateException("no implementation for " + cls.getName());
    };
    int selfCheckPort = 0;

    public Bootstrap addService(String interfaceName) {
        services.add(interfaceName);
        return this;
    }

    public Bootstrap addReferer(String interfaceName, int timeout) {
        referers.put(interfaceName, timeout);
        return this;
    }

    public Bootstrap addWebDiscoverAddrs(int serviceId, List<String> addrs) {
        webDiscoverAddrs.put(serviceId, addrs);
        return this;
    }

    /** Finds the object that serves a service interface. */
    public Bootstrap setImplFinder(Function<Class<?>, Object> implFinder) {
        this.implFinder = implFinder;
        return this;
    }

    /** 0 leaves the self-check HTTP server off. */
    public Bootstrap setSelfCheckPort(int selfCheckPort) {
        this.selfCheckPort = selfCheckPort;
        return this;
    }

    public RpcApp build() {
        RpcApp app = new RpcApp();
        try {
            for (String name : services) {
                app.serviceMetas.addService(Class.forName(name));
            }
            if (!services.isEmpty()) {
                app.servers.put("default", new RpcServer(app.serviceMetas, implFinder));
            }
            if (!referers.isEmpty()) {
                RpcClient client = new RpcClient(app.serviceMetas, app.servers.values());
                for (Map.Entry<String, Integer> e : referers.entrySet()) {
                    Class<?> cls = Class.forName(e.getKey());
                    app.serviceMetas.addReferer(cls, new DefaultProxyGenerator().generateReferer(cls, client), client);
                    client.addReferer(ServiceMetas.parseServiceId(cls), e.getValue());
                }
                app.clients.put("default", client);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("service interface not found: " + e.getMessage(), e);
        }
        app.webDiscover = new WebDiscover(webDiscoverAddrs);
        if (selfCheckPort > 0) {
            app.selfCheckHttpServer = new SelfCheckHttpServer(selfCheckPort, app);
        }
        return app;
    }
}
