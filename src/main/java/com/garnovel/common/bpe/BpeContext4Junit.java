/*
 * Test-side record of flow activity, kept in one concurrent map. addInvoke stores cloned
 * request/response pairs for a lookup name, both numbered and as the latest; addVar stores cloned
 * values under "<name>#var". v and cv read one key from whatever object is stored under a given
 * source key. A running-flow counter, moved by flowStarted and flowEnded, lets
 * waitForRunningFlowsEnd poll until every started flow has ended. Names are lowercased when
 * written and source keys when read, so lookups ignore case.
 */
package com.garnovel.common.bpe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BpeContext4Junit {
    private ConcurrentHashMap<String, Object> info = new ConcurrentHashMap<>();

    /**
     * Each flowStarted needs a matching flowEnded, or waitForRunningFlowsEnd never sees zero.
     */
    private AtomicInteger runningFlows = new AtomicInteger(0);

    public BpeContext4Junit() {
    }

    public void flowStarted(String lookupName) {
        runningFlows.incrementAndGet();
    }

    public void flowEnded(String lookupName) {
        runningFlows.decrementAndGet();
    }

    public int getRunningFlows() {
        return runningFlows.get();
    }

    /**
     * Polls every 20 ms with no timeout; an interrupt ends the wait early and leaves the thread's
     * interrupted status cleared.
     */
    public void waitForRunningFlowsEnd() {
        while (runningFlows.get() != 0) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * src is a full stored key such as "order[1]#res" or "order#var"; unknown keys and the Integer
     * count entries both give null.
     */
    public Object v(String src, String key) {
        Object obj = info.get(src.toLowerCase());
        if (obj == null) {
            return null;
        }

        FlowMap map = null;

        if (obj instanceof FlowReq) {
            map = ((FlowReq) obj).data();
        } else if (obj instanceof FlowRes) {
            map = ((FlowRes) obj).data();
        } else if (obj instanceof FlowMap) {
            map = ((FlowMap) obj);
        } else {
            return null;
        }

        return map.v(key);
    }

    /**
     * Same lookup as v, but the final read goes through FlowMap.cv instead of FlowMap.v.
     */
    public Object cv(String src, String key) {
        Object obj = info.get(src.toLowerCase());
        if (obj == null) {
            return null;
        }

        FlowMap map = null;

        if (obj instanceof FlowReq) {
            map = ((FlowReq) obj).data();
        } else if (obj instanceof FlowRes) {
            map = ((FlowRes) obj).data();
        } else if (obj instanceof FlowMap) {
            map = ((FlowMap) obj);
        } else {
            return null;
        }

        return map.cv(key);
    }

    public synchronized void addVar(String lookupName, String key, Object v) {
        v = cloneObj(v);

        lookupName = lookupName.toLowerCase();
        // One FlowMap holds all vars of a flow, so saving the same key again overwrites the
        // earlier value.
        FlowMap m = (FlowMap) info.computeIfAbsent(lookupName + "#var", k -> new FlowMap());

        m.values().put(key, v);
    }

    public synchronized void addInvoke(String lookupName, FlowReq req, FlowRes res) {
        req = cloneReq(req);
        res = cloneRes(res);

        lookupName = lookupName.toLowerCase();

        // The count defaults to -1, so the first call stores "name[0]#req", the second
        // "name[1]#req", and the plain name then holds the latest index.
        int idx = count(lookupName);
        ++idx;

        info.put(lookupName + "[" + idx + "]#req", req);
        info.put(lookupName + "[" + idx + "]#res", res);

        // The unnumbered keys are overwritten on every call, so they always point at the most
        // recent invocation.
        info.put(lookupName + "#req", req);
        info.put(lookupName + "#res", res);

        info.put(lookupName, idx);
    }

    private int count(String lookupName) {
        return (int) info.getOrDefault(lookupName, -1);
    }

    FlowReq cloneReq(FlowReq o) {
        return o.clone();
    }

    FlowRes cloneRes(FlowRes o) {
        return o.clone();
    }

    /**
     * FlowReq, FlowRes and FlowMap use their own clone; other maps are copied shallowly, list
     * elements are cloned recursively, and anything else is stored as the same reference.
     */
    Object cloneObj(Object o) {
        if (o instanceof FlowReq) {
            return ((FlowReq) o).clone();
        } else if (o instanceof FlowRes) {
            return ((FlowRes) o).clone();
        } else if (o instanceof FlowMap) {
            return ((FlowMap) o).clone();
        } else if (o instanceof Map) {
            LinkedHashMap<String, Object> n = new LinkedHashMap<>();
            n.putAll((Map) o);
            return n;
        } else if (o instanceof List) {
            ArrayList<Object> n = new ArrayList<>();
            for (Object child : (List) o) {
                n.add(cloneObj(child));
            }
            return n;
        }

        return o;
    }
}
