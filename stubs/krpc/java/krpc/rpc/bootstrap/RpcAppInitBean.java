// Stand-in for krpc, written from the project's callers: the Spring bean that builds the RpcApp
// from the krpc.* properties, and starts its self-check server once the context is ready.
//   krpc.service.interfaceName, krpc.services[i].interfaceName     services served here
//   krpc.referer.interfaceName, krpc.referers[i].interfaceName (.timeout)   services called
//   krpc.monitor.selfCheckPort         port of the self-check HTTP server on 127.0.0.1 (0: off)
//   krpc.monitor.enableExtraJsonLog, krpc.monitor.reportAtpLog
//   krpc.webdiscover.<serviceId>=host:port,...   addresses for web discovery
package krpc.rpc.bootstrap;

import java.util.Arrays;
import java.util.Map;

import krpc.common.ProfileInfo;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.MockPlugin;
import krpc.rpc.core.RunCmdPlugin;
import krpc.rpc.monitor.DefaultMonitorService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.env.Environment;

public class RpcAppInitBean implements ApplicationContextAware, InitializingBean, ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    ApplicationContext ctx;
    RpcApp rpcApp;

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void afterPropertiesSet() {
        Environment env = ctx.getEnvironment();
        Bootstrap b = new Bootstrap().setImplFinder(cls -> ctx.getBean(cls));
        addIndexed(env, "krpc.service", "krpc.services", (name, i) -> b.addService(name));
        addIndexed(env, "krpc.referer", "krpc.referers", (name, prefix) ->
                b.addReferer(name, env.getProperty(prefix + ".timeout", Integer.class, 3000)));
        b.setSelfCheckPort(env.getProperty("krpc.monitor.selfCheckPort", Integer.class, 0));
        // only the numeric keys are service ids (krpc.webdiscover.enabled is read by the library)
        Map<String, String> addrs = Binder.get(env).bind("krpc.webdiscover", Bindable.mapOf(String.class, String.class))
                .orElse(Map.of());
        addrs.forEach((key, list) -> {
            if (key.matches("\\d+")) {
                b.addWebDiscoverAddrs(Integer.parseInt(key), Arrays.asList(list.split(",")));
            }
        });
        DefaultMonitorService.extraJsonLog.setEnabled(env.getProperty("krpc.monitor.enableExtraJsonLog", Boolean.class, false));
        ProfileInfo.setReportAtpLog(env.getProperty("krpc.monitor.reportAtpLog", Boolean.class, false));
        rpcApp = b.build();
        SpringBootstrap.instance.setRpcApp(rpcApp);
    }

    interface Adder {
        void add(String interfaceName, String prefix);
    }

    /** Reads name.interfaceName, then list[0].interfaceName ... up to the first gap. */
    static void addIndexed(Environment env, String single, String list, Adder adder) {
        String name = env.getProperty(single + ".interfaceName");
        if (name != null) {
            adder.add(name, single);
        }
        for (int i = 0; ; i++) {
            String prefix = list + "[" + i + "]";
            name = env.getProperty(prefix + ".interfaceName");
            if (name == null) {
                break;
            }
            adder.add(name, prefix);
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (event.getApplicationContext() != ctx) {
            return;
        }
        rpcApp.setMockPlugin(ctx.getBeanProvider(MockPlugin.class).getIfAvailable());
        if (rpcApp.getSelfCheckHttpServer() != null) {
            rpcApp.getSelfCheckHttpServer().start(ctx.getBeansOfType(HealthPlugin.class).values(),
                    ctx.getBeansOfType(DumpPlugin.class).values(), ctx.getBeansOfType(RunCmdPlugin.class).values());
        }
    }

    public RpcApp getRpcApp() {
        return rpcApp;
    }

    @Override
    public void destroy() {
        rpcApp.close();
    }
}
