package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.BpeRoute;
import com.garnovel.common.bpe.BpeRouteLoader;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.InvokeInfo;
import com.garnovel.common.bpe.ServicePlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.rpc.bootstrap.RpcAppInitBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves the route names of bperoutes.xml (see BpeRouteLoader). A call on a route name renames
 * the request fields the route maps, calls the route's "service.msg" target through the engine,
 * and renames the response fields on the way back. Route names are registered with
 * addLookupForce, so a route replaces a lookup of the same name.
 */
public class BpeRoutePlugin implements ServicePlugin {
    private static final Logger log = LoggerFactory.getLogger(BpeRoutePlugin.class);

    /**
     * Makes Spring build the RpcApp, whose service names the routes resolve, before init runs.
     */
    @Autowired
    RpcAppInitBean rpcAppInitBean;

    BpeEngine bpeEngine;

    /**
     * Lowercase route name to route. Empty until init, and stays empty if init fails, so
     * getLookupNames never fails.
     */
    Map<String, BpeRoute> routes = new LinkedHashMap<>();

    @PostConstruct
    public void init() {
        routes = new BpeRouteLoader().loadBpeRoutes();
        log.info("bpe routes inited, routes=" + routes.keySet());
    }

    @PreDestroy
    @Override
    public void close() {
        // nothing
    }

    @Override
    public void setBpeEngine(BpeEngine bpeEngine) {
        this.bpeEngine = bpeEngine;
    }

    @Override
    public boolean isForceOverwrite() {
        return true;
    }

    @Override
    public List<String> getLookupNames() {
        return new ArrayList<>(routes.keySet());
    }

    /**
     * The target gets a copy of the request, so the caller's request keeps its own field names.
     * The call to the target adds no timer of its own: the timeout of the call on the route
     * covers it.
     */
    @Override
    public CompletableFuture<FlowRes> service(String lookupName, FlowReq req) {
        BpeRoute route = routes.get(lookupName.toLowerCase());
        if (route == null) {
            log.error("route not found, lookupName=" + lookupName);
            return CompletableFuture.completedFuture(FlowRes.failed(-827, "route not found, lookupName=" + lookupName));
        }
        FlowReq targetReq = req.clone();
        route.convertReq(targetReq.data().values());
        return bpeEngine.invokeOne(true, new InvokeInfo(route.getTargetName(), targetReq, true))
                .thenApply(res -> {
                    route.convertRes(res.data().values());
                    return res;
                });
    }
}
