// Stand-in for krpc, written from the project's callers: one RPC application, its services,
// clients and helpers, as Bootstrap built it.
package krpc.rpc.bootstrap;

import java.util.HashMap;

import krpc.rpc.core.MockPlugin;
import krpc.rpc.core.ServiceMetas;
import krpc.rpc.impl.RpcClient;
import krpc.rpc.impl.RpcServer;
import krpc.rpc.monitor.SelfCheckHttpServer;
import krpc.rpc.webdiscover.WebDiscover;

public class RpcApp {

    final ServiceMetas serviceMetas = new ServiceMetas();
    final HashMap<String, RpcServer> servers = new HashMap<>();
    final HashMap<String, RpcClient> clients = new HashMap<>();
    MockPlugin mockPlugin;
    SelfCheckHttpServer selfCheckHttpServer;
    WebDiscover webDiscover;

    public ServiceMetas getServiceMetas() {
        return serviceMetas;
    }

    public HashMap<String, RpcServer> getServers() {
        return servers;
    }

    public HashMap<String, RpcClient> getClients() {
        return clients;
    }

    /** The application's MockPlugin, or null when it has none. */
    public MockPlugin getMockPlugin() {
        return mockPlugin;
    }

    void setMockPlugin(MockPlugin mockPlugin) {
        this.mockPlugin = mockPlugin;
    }

    public SelfCheckHttpServer getSelfCheckHttpServer() {
        return selfCheckHttpServer;
    }

    public WebDiscover getWebDiscover() {
        return webDiscover;
    }

    public void close() {
        if (selfCheckHttpServer != null) {
            selfCheckHttpServer.close();
        }
        clients.values().forEach(RpcClient::close);
        servers.values().forEach(RpcServer::close);
    }
}
