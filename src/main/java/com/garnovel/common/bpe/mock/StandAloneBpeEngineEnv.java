/*
 * Wires a BpeEngine to run without a full server. It installs ServiceMockImpl and builds an
 * RpcApp, then supplies an Environment: Spring's, or one read from application.properties. It also
 * supplies a context, registers stub referers for configured RPC interfaces, and attaches the flow
 * and route plugins, plus database and Redis plugins when enabled, as engine lookups. The package
 * name from getPackageName decides which packages the flow and DAO plugins scan.
 */
package com.garnovel.common.bpe.mock;

import com.google.protobuf.Message;
import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.BpeLogUtils;
import com.garnovel.common.bpe.FlowServicePlugin;
import com.garnovel.common.bpe.ServiceMock;
import com.garnovel.common.bpe.plugin.BpeRoutePlugin;
import com.garnovel.common.bpe.plugin.DbServicePlugin;
import com.garnovel.common.bpe.plugin.RedisServicePlugin;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.retry.Retrier;

import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import krpc.rpc.bootstrap.Bootstrap;
import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.ExecutorManager;
import krpc.rpc.core.RpcCallable;
import krpc.rpc.core.ServiceMetas;
import krpc.rpc.impl.DefaultProxyGenerator;
import krpc.rpc.util.TypeSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

public class StandAloneBpeEngineEnv {

    private static final Logger log = LoggerFactory.getLogger(StandAloneBpeEngineEnv.class);

    public static void init(BpeEngine e) {
        init(e, null);
    }

    private static DefaultProxyGenerator generator = new DefaultProxyGenerator();
    /**
     * Every method returns null or 0, so the generated referers give service metadata, but any
     * call through them yields null.
     */
    private static RpcCallable dummyCallable = new RpcCallable() {
        public Message call(int serviceId, int methodId, Message message) {
            return null;
        }

        @Override
        public CompletableFuture<Message> callAsync(int i, int i1, Message message) {
            return null;
        }

        public ExecutorManager getExecutorManager() {
            return null;
        }

        @Override
        public int getTimeout(int i, int i1) {
            return 0;
        }
    };

    /**
     * Indexed entries are read from 0 upward and stop at the first gap, so referers[0] and
     * referers[2] without [1] load only [0]. The single-entry key is read as well.
     */
    public static void loadRefererServiceMetas(ServiceMetas serviceMetas, Environment env) {
        for (int i = 0; i < 100; i++) {
            String clsName = env.getProperty("krpc.referers[" + i + "].interfaceName");
            if (clsName == null) {
                break;
            }
            loadReferer(serviceMetas, clsName);
        }
        String clsName = env.getProperty("krpc.referer.interfaceName");
        if (clsName != null) {
            loadReferer(serviceMetas, clsName);
        }
    }

    /**
     * Failures such as an unknown class name are logged and not passed on.
     */
    public static void loadReferer(ServiceMetas serviceMetas, String clsName) {
        try {
            Class cls = Class.forName(clsName);
            Object o = generator.generateReferer(cls, dummyCallable);
            serviceMetas.addReferer(cls, o, dummyCallable);
        } catch (Exception e) {
            log.error("loadReferer exception", e);
        }

    }

    public static void init(BpeEngine e, ApplicationContext ctx) {
        ServiceMock mock = new ServiceMockImpl();
        e.setServiceMock(mock);
        RpcApp rpcApp = new Bootstrap().build();
        SpringBootstrap.instance.setRpcApp(rpcApp);
        // SimpleEnv is used when there is no context or the context has no environment.
        Environment env = ctx == null ? null : ctx.getEnvironment();
        if (env == null) {
            env = new SimpleEnv();
        }
        e.setEnvironment(env);
        // Plugins and the engine get an empty context when the caller has none.
        if (ctx == null) {
            GenericApplicationContext emptyCtx = new GenericApplicationContext();
            emptyCtx.refresh();
            ctx = emptyCtx;
        }
        e.setApplicationContext(ctx);
        // Engine init runs once the mock, environment and context are set, and before any plugin
        // is attached.
        e.init();

        BpeLogUtils.addAppender(env);
        loadRefererServiceMetas(rpcApp.getServiceMetas(), env);
        String packageName = getPackageName(env);
        if (packageName == null) {
            throw new RuntimeException("package name cannot be found, please define junit.packageName in aplication.properties ");
        }
        Retrier r = new Retrier();
        // The retrier's data directory is under /opt/data, named by EnvGlobal.globalGitName; all
        // plugins share this retrier.
        r.setDataDir("/opt/data/" + EnvGlobal.globalGitName);
        r.init();
        String scan;
        // Flows are scanned from '<package>.flow'.
        scan = packageName + ".flow";
        FlowServicePlugin p = new FlowServicePlugin();
        p.setScan(scan);
        p.setRetrier(r);
        p.setBpeEngine(e);
        try {
            // A failed init is only logged; the plugin's lookup names are still read and
            // registered.
            p.init();
        } catch (Exception ex) {
            log.error("init flowServicePlugin exception", ex);
        }
        List<String> names = p.getLookupNames();
        for (String name : names) {
            e.addLookup(name, p);
        }

        BpeRoutePlugin routep = new BpeRoutePlugin();
        try {
            routep.setBpeEngine(e);
            routep.init();
        } catch (Exception ex) {
            log.error("init BpeRoutePlugin exception", ex);
        }
        List<String> routeNames = routep.getLookupNames();
        for (String name : routeNames) {
            // Route names use addLookupForce, unlike the other plugins.
            e.addLookupForce(name, routep);
        }

        boolean h2db = TypeSafe.anyToBool(env.getProperty("kmock.h2db"), false);
        if (h2db) {
            // Bean and DAO names pair by position, and a single DAO name serves every bean.
            // Example: beanNames 'db1,db2' with the default 'dao' makes both scan '<package>.dao';
            // daoNames 'd1,d2' pairs db1 with d1 and db2 with d2.
            String[] beanNames = env.getProperty("kmock.bpe.beanNames", "db").split(",");
            String[] daoNames = env.getProperty("kmock.bpe.daoNames", "dao").split(",");
            int i = 0;
            for (String beanName : beanNames) {
                String daoName = daoNames.length == 1 ? daoNames[0] : daoNames[i];
                i++;
                scan = packageName + "." + daoName;
                DbServicePlugin dbServicePlugin = new DbServicePlugin();
                dbServicePlugin.setBeanName(beanName);
                dbServicePlugin.setScan(scan);
                dbServicePlugin.setRetrier(r);
                dbServicePlugin.setCtx(ctx);
                dbServicePlugin.setBpeEngine(e);
                // Unlike the flow and route plugins, init exceptions here reach the caller.
                dbServicePlugin.init();
                names = dbServicePlugin.getLookupNames();
                for (String name : names) {
                    e.addLookup(name, dbServicePlugin);
                }
            }
        }

        boolean memredis = TypeSafe.anyToBool(env.getProperty("kmock.redis"), false);
        if (memredis) {
            RedisServicePlugin redisServicePlugin = new RedisServicePlugin();
            redisServicePlugin.setRetrier(r);
            redisServicePlugin.setCtx(ctx);
            redisServicePlugin.setBpeEngine(e);
            redisServicePlugin.init();
            names = redisServicePlugin.getLookupNames();
            for (String name : names) {
                e.addLookup(name, redisServicePlugin);
            }
        }
    }

    /**
     * Order of sources: junit.packageName first. Then krpc.service.interfaceName, cut before its
     * first '.api', so 'com.x.order.api.OrderService' gives 'com.x.order'. Then
     * krpc.services[0].interfaceName, which is the only indexed entry examined, since it either
     * returns or throws. A name without '.api' throws; with no sources at all, the result is null.
     */
    static String getPackageName(Environment environment) {
        String s = environment.getProperty("junit.packageName");
        if (s != null) {
            return s;
        }
        s = environment.getProperty("krpc.service.interfaceName");
        if (s != null) {
            int p = s.indexOf(".api");
            if (p >= 0) {
                return s.substring(0, p);
            }
            throw new RuntimeException("package name cannot be found, please define junit.packageName in aplication.properties ");
        }
        for (int i = 0; i < 10000; i++) {
            s = environment.getProperty("krpc.services[" + i + "].interfaceName");
            if (s == null) {
                break;
            }
            int p = s.indexOf(".api");
            if (p >= 0) {
                return s.substring(0, p);
            }
            throw new RuntimeException("package name cannot be found, please define junit.packageName in aplication.properties ");
        }
        return null;
    }


    /**
     * Environment backed by application.properties from the classpath; a missing or unreadable
     * file leaves it empty. Both profile lists report EnvGlobal.globalProfile, profile checks
     * always pass, and typed, required and placeholder methods return null.
     */
    static class SimpleEnv implements Environment {

        Properties p = new Properties();

        SimpleEnv() {
            try (InputStreamReader in = new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("application.properties"), "utf-8")) {
                p.load(in);
            } catch (Exception e) {

            }
        }

        public String[] getActiveProfiles() {
            return new String[]{EnvGlobal.globalProfile};
        }

        public String[] getDefaultProfiles() {
            return new String[]{EnvGlobal.globalProfile};
        }

        public boolean acceptsProfiles(String... strings) {
            return true;
        }

        public boolean acceptsProfiles(Profiles profiles) {
            return true;
        }

        public boolean containsProperty(String s) {
            return p.containsKey(s);
        }

        @Override
        public String getProperty(String s) {
            return p.getProperty(s);
        }

        @Override
        public String getProperty(String s, String s1) {
            String v = p.getProperty(s);
            // An empty value counts as missing and yields the default.
            return v == null || v.isEmpty() ? s1 : v;
        }

        public <T> T getProperty(String s, Class<T> aClass) {
            return null;
        }

        public <T> T getProperty(String s, Class<T> aClass, T t) {
            return null;
        }

        public String getRequiredProperty(String s) throws IllegalStateException {
            return null;
        }

        public <T> T getRequiredProperty(String s, Class<T> aClass) throws IllegalStateException {
            return null;
        }

        public String resolvePlaceholders(String s) {
            return null;
        }

        public String resolveRequiredPlaceholders(String s) throws IllegalArgumentException {
            return null;
        }
    }
}
