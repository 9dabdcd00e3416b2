/*
 * Routes OSS calls through the RPC framework's mock plugin so that a call can get a canned result.
 * mock lowercases the action name. mockInternal then looks up the running RpcApp, its MockPlugin
 * and the current trace context, and returns null if any of them is missing. Otherwise the
 * positional arguments are wrapped in OssDelayedMapImpl, which builds a named parameter map only
 * when the plugin asks for it. A non-null result is recorded through Mocked.set, and a "throw"
 * entry in that result becomes a RuntimeException.
 */
package com.garnovel.common.oss;

import com.garnovel.common.envconfig.Mocked;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.MockPlugin;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock OSS Invocation
 *
 */
public class OssMockUtils {

    private static final Logger log = LoggerFactory.getLogger(OssMockUtils.class);

    /**
     * Returns the mock result map, or null meaning no mock applies. name must be non-null;
     * otherwise the NullPointerException from toLowerCase is caught below, and that also yields
     * null.
     */
    public static Map<String, Object> mock(String name, List<Object> ps) {
        try {
            return mockInternal(name.toLowerCase(), ps);
        } catch (Exception e) {
            String message = e.getMessage();
            // Only the exception raised on purpose for a "throw" entry, whose message starts with
            // "mock exception:", reaches the caller. Any other failure is logged and treated as no
            // mock.
            if (message != null && message.startsWith("mock exception:")) {
                throw e;
            }
            log.error("mock exception", e);
            return null;
        }
    }

    private static Map<String, Object> mockInternal(String action, List<Object> ps) {
        /*
         * get mock plugin, if not exist, return null(no mock)
         */
        RpcApp app = SpringBootstrap.instance.getRpcApp();
        if (app == null) {
            return null;
        }
        MockPlugin mockPlugin = app.getMockPlugin();
        if (mockPlugin == null) {
            return null;
        }

        /*
         * get trace, if not exist, return null(no mock)
         */
        TraceContext ctx = Trace.currentContext();
        if (ctx == null) {
            return null;
        }

        OssDelayedMapImpl dm = new OssDelayedMapImpl(action,ps);
        // Mocks are looked up under an "oss." prefix, so the action "removefile" becomes
        // "oss.removefile".
        String msgName = "oss." + action;
        Map<String, Object> res = mockPlugin.mock(ctx.getTrace(), msgName, dm);

        /*
         * res != null: in mock plugin mode, escape self off
         */
        Mocked.set(res != null);

        /*
         * handle throw in mock map
         */
        if (res != null) {
            // When the mock map carries a "throw" entry that converts to a non-null string, the
            // call fails with that text. For example, throw=timeout gives "mock exception:
            // timeout".
            String exception = TypeSafe.anyToString(res.get("throw"));
            if (exception != null) {
                throw new RuntimeException("mock exception: " + exception);
            }
            return res;
        }

        return null;
    }

    /**
     * 根据不同的action，把不同的参数和符合规范的名称封装
     * 最终put到Map中
     */
    static class OssDelayedMapImpl implements MockPlugin.DelayedMap{
        String action;
        List<Object> args;
        OssDelayedMapImpl(String action,List<Object> ps){
            this.action = action;
            this.args = ps;
        }

        @Override
        public Map<String, Object> getMap() {
            // A fresh map is built on every call. args must hold as many entries as the matching
            // case reads, or get throws IndexOutOfBoundsException; a null second upload argument
            // fails on toString.
            Map<String,Object> params = new HashMap<>(6);
            switch (action){
                //uploadfile(File file,FileMoudleEnum type, Long id, String providerName, String customPath, String customFileName)
                case "uploadfile":
                    params.put("file", args.get(0));
                    params.put("typeEnum", args.get(1).toString());
                    params.put("type", args.get(2));
                    params.put("provider", args.get(3));
                    // The custom path and file name are added only when exactly six arguments were
                    // passed; a four-argument upload leaves them out.
                    if(args.size() == 6) {
                        params.put("customPath", args.get(4));
                        params.put("customFileName", args.get(5));
                    }
                    break;
                //downloadfiletobytes(String remoteKeyOrUrl, String providerName)
                case "downloadfiletobytes":
                // These four actions share one two-argument shape: key or URL, then provider.
                case "downloadfiletoinputstream":
                case "isobjectexist":
                case "removefile":
                    params.put("remoteKeyOrUrl", args.get(0));
                    params.put("provider", args.get(1));
                    break;
                //downloadfile(String remoteKeyOrUrl, File targetFile,String providerName)
                case "downloadfile":
                    params.put("remoteKeyOrUrl", args.get(0));
                    params.put("targetFile", args.get(1));
                    params.put("provider", args.get(2));
                    break;
                //getfileurl(String remoteKey,int days,String providerName)
                case "getfileurl":
                // getfullurl takes the same arguments as getfileurl, with the expiry given in
                // days.
                case "getfullurl":
                    params.put("remoteKey", args.get(0));
                    params.put("days", args.get(1));
                    params.put("provider", args.get(2));
                    break;
                //getfileurlbyhours(String remoteKey,int hours,String providerName)
                case "getfileurlbyhours":
                // The hour-based variants differ from the day-based ones only in naming the second
                // argument "hours".
                case "getfullurlbyhours":
                    params.put("remoteKey", args.get(0));
                    params.put("hours", args.get(1));
                    params.put("provider", args.get(2));
                    break;
            }
            return params;
        }
    }
}
