/*
 * Base for flow tests that run a flow through the injected BpeEngine and then read back values the
 * run left behind. runFlow stores a fresh BpeContext4Junit in the thread's trace context under
 * "bpeContext", hands the request to the engine and waits for running flows before returning. The
 * req, res and map builders assemble inputs and expected outputs from up to nine key/value pairs.
 * The typed readers all go through v or cv, which look the same "bpeContext" entry up again, so
 * they only see data while Trace.currentContext() on the calling thread still holds the context
 * runFlow filled; otherwise they yield null or their default.
 */
package com.garnovel.common.bpe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reader names follow one pattern: the letter picks the result type, a leading c reads through cv
 * instead of v, and a leading n replaces a null result with an empty value.
 */
public abstract class BpeTestCase4Junit {

    /**
     * Injected by Spring; runFlow throws NullPointerException if a subclass is used without
     * injection.
     */
    @Autowired
    public BpeEngine bpeEngine;

    /**
     * Returns the engine's immediate response, but only after waitForRunningFlowsEnd returns, so
     * assertions written after this call run once that wait is over.
     */
    public FlowRes runFlow(String lookupName, FlowReq req) {
        final TraceContext tctx = Trace.getOrNew();
        final BpeContext4Junit bpeContext = new BpeContext4Junit();
        // Stored before receiveMessage so the same context object is reachable by key for the
        // whole run and for the v/cv lookups afterwards; each call replaces any context left by a
        // previous run.
        tctx.setVar("bpeContext", bpeContext);
        FlowRes res = bpeEngine.receiveMessage(lookupName, req);
        // Blocks the test thread here; removing it would let runFlow return while flows are still
        // running and reads through v or cv could see partial data.
        bpeContext.waitForRunningFlowsEnd();
        return res;
    }

    /**
     * Multiplies as long so large n cannot overflow int, e.g. n = 3,000,000 gives 3,000,000,000
     * ms.
     */
    public void sleepSeconds(int n) {
        try {
            Thread.sleep(n * 1000L);
        } catch (Exception e) {
            ;
        }
    }

    public void sleepMillis(int n) {
        // Same early-return behavior as sleepSeconds: interrupts and negative values are
        // swallowed.
        try {
            Thread.sleep(n);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * A new mutable list on every call, so tests can add to it without touching other results.
     */
    public List<FlowMap> list() {
        return new ArrayList<>();
    }

    public FlowMap map() {
        return new FlowMap();
    }

    public FlowReq req() {
        return new FlowReq();
    }

    /**
     * The overloads up to nine pairs start from the first pair and call append for the rest in
     * argument order; pairs later in the list are appended after earlier ones.
     */
    public FlowReq req(String key, Object value) {
        return new FlowReq(key, value);
    }

    public FlowReq req(String key1, Object value1, String key2, Object value2) {
        return new FlowReq(key1, value1).append(key2, value2);
    }

    public FlowReq req(String key1, Object value1, String key2, Object value2, String key3, Object value3) {
        return new FlowReq(key1, value1).append(key2, value2).append(key3, value3);
    }

    public FlowReq req(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4) {
        return new FlowReq(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4);
    }

    public FlowReq req(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5) {
        return new FlowReq(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5);
    }

    public FlowReq req(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6) {
        return new FlowReq(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6);
    }

    public FlowReq req(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6, String key7, Object value7) {
        return new FlowReq(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6).append(key7, value7);
    }

    public FlowReq req(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6, String key7, Object value7, String key8, Object value8) {
        return new FlowReq(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6).append(key7, value7).append(key8, value8);
    }

    public FlowReq req(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6, String key7, Object value7, String key8, Object value8, String key9,
            Object value9) {
        return new FlowReq(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6).append(key7, value7).append(key8, value8).append(key9, value9);
    }

    /**
     * Mirrors the req overloads for FlowRes, chaining append in argument order.
     */
    public FlowRes res(String key, Object value) {
        return new FlowRes(key, value);
    }

    public FlowRes res(String key1, Object value1, String key2, Object value2) {
        return new FlowRes(key1, value1).append(key2, value2);
    }

    public FlowRes res(String key1, Object value1, String key2, Object value2, String key3, Object value3) {
        return new FlowRes(key1, value1).append(key2, value2).append(key3, value3);
    }

    public FlowRes res(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4) {
        return new FlowRes(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4);
    }

    public FlowRes res(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5) {
        return new FlowRes(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5);
    }

    public FlowRes res(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6) {
        return new FlowRes(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6);
    }

    public FlowRes res(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6, String key7, Object value7) {
        return new FlowRes(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6).append(key7, value7);
    }

    public FlowRes res(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6, String key7, Object value7, String key8, Object value8) {
        return new FlowRes(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6).append(key7, value7).append(key8, value8);
    }

    public FlowRes res(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6, String key7, Object value7, String key8, Object value8, String key9,
            Object value9) {
        return new FlowRes(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6).append(key7, value7).append(key8, value8).append(key9, value9);
    }

    /**
     * Built with the no-argument constructor, with no retCode or retMsg passed in.
     */
    public FlowRes ok() {
        return new FlowRes();
    }

    /**
     * Passes a null message, so only the code is given.
     */
    public FlowRes failed(int retCode) {
        return new FlowRes(retCode, null);
    }

    public FlowRes failed(int retCode, String retMsg) {
        return new FlowRes(retCode, retMsg);
    }

    /**
     * Mirrors the req overloads for FlowMap.
     */
    public FlowMap map(String key, Object value) {
        return new FlowMap(key, value);
    }

    public FlowMap map(String key1, Object value1, String key2, Object value2) {
        return new FlowMap(key1, value1).append(key2, value2);
    }

    public FlowMap map(String key1, Object value1, String key2, Object value2, String key3, Object value3) {
        return new FlowMap(key1, value1).append(key2, value2).append(key3, value3);
    }

    public FlowMap map(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4) {
        return new FlowMap(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4);
    }

    public FlowMap map(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5) {
        return new FlowMap(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5);
    }

    public FlowMap map(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6) {
        return new FlowMap(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6);
    }

    public FlowMap map(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6, String key7, Object value7) {
        return new FlowMap(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6).append(key7, value7);
    }

    public FlowMap map(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6, String key7, Object value7, String key8, Object value8) {
        return new FlowMap(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6).append(key7, value7).append(key8, value8);
    }

    public FlowMap map(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4,
            String key5, Object value5, String key6, Object value6, String key7, Object value7, String key8, Object value8, String key9,
            Object value9) {
        return new FlowMap(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5).append(key6,
                value6).append(key7, value7).append(key8, value8).append(key9, value9);
    }

    /**
     * Returns null rather than throwing when there is no current trace context or no "bpeContext"
     * entry, so every reader built on it degrades to null or its default.
     */
    public Object v(String source, String key) {
        TraceContext tctx = Trace.currentContext();
        if (tctx == null) {
            return null;
        }
        // A "bpeContext" value of any other type raises ClassCastException here instead of
        // returning null.
        BpeContext4Junit bpeCtx = (BpeContext4Junit) tctx.getVar("bpeContext");
        if (bpeCtx == null) {
            return null;
        }
        return bpeCtx.v(source, key);
    }

    /**
     * Same lookup as v, but delegates to the context's cv method.
     */
    public Object cv(String source, String key) {
        TraceContext tctx = Trace.currentContext();
        if (tctx == null) {
            return null;
        }
        BpeContext4Junit bpeCtx = (BpeContext4Junit) tctx.getVar("bpeContext");
        if (bpeCtx == null) {
            return null;
        }
        return bpeCtx.cv(source, key);
    }

    public String s(String source, String key) {
        return TypeSafe.anyToString(v(source, key));
    }

    public String s(String source, String key, String defaultValue) {
        return TypeSafe.anyToString(v(source, key), defaultValue);
    }

    public String cs(String source, String key) {
        return TypeSafe.anyToString(cv(source, key));
    }

    public String cs(String source, String key, String defaultValue) {
        return TypeSafe.anyToString(cv(source, key), defaultValue);
    }

    /**
     * Passes "" as the conversion default, so this is the non-null form of s.
     */
    public String ns(String source, String key) {
        return TypeSafe.anyToString(v(source, key), "");
    }

    /**
     * Falls back to defaultValue both when the key is missing and when the stored value converts
     * to an empty string, unlike s with a default.
     */
    public String ns(String source, String key, String defaultValue) {
        String s = ns(source, key);
        if (s == null || s.isEmpty()) {
            return defaultValue;
        }
        return s;
    }

    public String cns(String source, String key) {
        return TypeSafe.anyToString(cv(source, key), "");
    }

    /**
     * Same fallback rule as ns with a default, but read through cv.
     */
    public String cns(String source, String key, String defaultValue) {
        String s = cns(source, key);
        if (s == null || s.isEmpty()) {
            return defaultValue;
        }
        return s;
    }

    /**
     * The remaining numeric and boolean readers pass the raw value from v or cv to the matching
     * TypeSafe conversion, with or without the given default.
     */
    public int i(String source, String key) {
        return TypeSafe.anyToInt(v(source, key));
    }

    public int i(String source, String key, int defaultValue) {
        return TypeSafe.anyToInt(v(source, key), defaultValue);
    }

    public int ci(String source, String key) {
        return TypeSafe.anyToInt(cv(source, key));
    }

    public int ci(String source, String key, int defaultValue) {
        return TypeSafe.anyToInt(cv(source, key), defaultValue);
    }

    public long l(String source, String key) {
        return TypeSafe.anyToLong(v(source, key));
    }

    public long l(String source, String key, long defaultValue) {
        return TypeSafe.anyToLong(v(source, key), defaultValue);
    }

    public long cl(String source, String key) {
        return TypeSafe.anyToLong(cv(source, key));
    }

    public long cl(String source, String key, long defaultValue) {
        return TypeSafe.anyToLong(cv(source, key), defaultValue);
    }

    public double d(String source, String key) {
        return TypeSafe.anyToDouble(v(source, key));
    }

    public double d(String source, String key, double defaultValue) {
        return TypeSafe.anyToDouble(v(source, key), defaultValue);
    }

    public double cd(String source, String key) {
        return TypeSafe.anyToDouble(cv(source, key));
    }

    public double cd(String source, String key, double defaultValue) {
        return TypeSafe.anyToDouble(cv(source, key), defaultValue);
    }

    public float f(String source, String key) {
        return TypeSafe.anyToFloat(v(source, key));
    }

    public float f(String source, String key, float defaultValue) {
        return TypeSafe.anyToFloat(v(source, key), defaultValue);
    }

    public float cf(String source, String key) {
        return TypeSafe.anyToFloat(cv(source, key));
    }

    public float cf(String source, String key, float defaultValue) {
        return TypeSafe.anyToFloat(cv(source, key), defaultValue);
    }

    public boolean b(String source, String key) {
        return TypeSafe.anyToBool(v(source, key));
    }

    public boolean b(String source, String key, boolean defaultValue) {
        return TypeSafe.anyToBool(v(source, key), defaultValue);
    }

    public boolean cb(String source, String key) {
        return TypeSafe.anyToBool(cv(source, key));
    }

    public boolean cb(String source, String key, boolean defaultValue) {
        return TypeSafe.anyToBool(cv(source, key), defaultValue);
    }

    /**
     * A value that is neither a FlowMap nor a Map gives null, the same as a missing key.
     */
    public FlowMap m(String source, String key) {
        Object o = v(source, key);
        return toFlowMap(o);
    }

    public FlowMap cm(String source, String key) {
        Object o = cv(source, key);
        return toFlowMap(o);
    }

    /**
     * Shared by m and cm so both apply identical conversion rules.
     */
    private FlowMap toFlowMap(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof FlowMap) {
            // Returned as the same instance, so changes to it reach the FlowMap held in the
            // context.
            return (FlowMap) o;
        } else if (o instanceof Map) {
            Map m = (Map) o;
            // A plain Map is wrapped in a new FlowMap through its Map constructor.
            return new FlowMap(m);
        } else {
            return null;
        }
    }

    /**
     * Never returns null; each miss yields a new empty FlowMap that is not stored back.
     */
    public FlowMap nm(String source, String key) {
        FlowMap m = m(source, key);
        if (m == null) {
            return new FlowMap();
        }
        return m;
    }

    public FlowMap cnm(String source, String key) {
        FlowMap m = cm(source, key);
        if (m == null) {
            return new FlowMap();
        }
        return m;
    }

    /**
     * A value that is not a List gives null, even if it is a single String.
     */
    public List<String> ls(String source, String key) {
        Object o = v(source, key);
        return toStringList(o);
    }

    public List<String> cls(String source, String key) {
        Object o = cv(source, key);
        return toStringList(o);
    }

    /**
     * Converts lazily: a list whose elements are all Strings is returned as the same instance, and
     * a new list is built only from the first element that is not. Example: ["a", 5, "b"] creates
     * the copy at index 1, back-fills "a", adds the converted 5, then appends "b". An empty list
     * is returned unchanged.
     */
    private List<String> toStringList(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof List) {
            List l = (List) o;
            // Stays null until a non-String element is met; its null state is what signals that
            // the original list can be returned.
            List nl = null;
            for (int i = 0; i < l.size(); i++) {
                Object e = l.get(i);
                if (e instanceof String) {
                    if (nl != null) {
                        nl.add(e);
                    }
                } else {
                    if (nl == null) {
                        // Back-fills the earlier elements, which all passed the instanceof check,
                        // so the copy keeps every index in step with the source.
                        nl = new ArrayList<>();
                        for (int kk = 0; kk < i; kk++) {
                            nl.add(l.get(kk));
                        }
                    }
                    // A null element fails instanceof String, so it also goes through anyToString.
                    String s = TypeSafe.anyToString(e);
                    nl.add(s);
                }
            }
            // Either the untouched source list or a copy of the same size with every element
            // converted.
            return nl != null ? nl : l;
        } else {
            return null;
        }
    }

    /**
     * Never returns null; a missing or non-List value gives a new empty list.
     */
    public List<String> nls(String source, String key) {
        List<String> l = ls(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    public List<String> cnls(String source, String key) {
        List<String> l = cls(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    public List<Integer> li(String source, String key) {
        Object o = v(source, key);
        return toIntegerList(o);
    }

    public List<Integer> cli(String source, String key) {
        Object o = cv(source, key);
        return toIntegerList(o);
    }

    /**
     * Same lazy copy as toStringList but keyed on Integer, so a list holding Long values such as
     * [1L, 2L] is rebuilt through anyToInt.
     */
    private List<Integer> toIntegerList(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof List) {
            List l = (List) o;
            List nl = null;
            for (int i = 0; i < l.size(); i++) {
                Object e = l.get(i);
                // Only an exact Integer is kept as is; Short, Long or String elements are
                // converted.
                if (e instanceof Integer) {
                    if (nl != null) {
                        nl.add(e);
                    }
                } else {
                    if (nl == null) {
                        nl = new ArrayList<>();
                        for (int kk = 0; kk < i; kk++) {
                            nl.add(l.get(kk));
                        }
                    }
                    int s = TypeSafe.anyToInt(e);
                    nl.add(Integer.valueOf(s));
                }
            }
            return nl != null ? nl : l;
        } else {
            return null;
        }
    }

    public List<Integer> nli(String source, String key) {
        List<Integer> l = li(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    public List<Integer> cnli(String source, String key) {
        List<Integer> l = cli(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    public List<Long> ll(String source, String key) {
        Object o = v(source, key);
        return toLongList(o);
    }

    public List<Long> cll(String source, String key) {
        Object o = cv(source, key);
        return toLongList(o);
    }

    /**
     * Same lazy copy keyed on Long, so Integer elements such as [1, 2] force a new list of Longs.
     */
    private List<Long> toLongList(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof List) {
            List l = (List) o;
            List nl = null;
            for (int i = 0; i < l.size(); i++) {
                Object e = l.get(i);
                if (e instanceof Long) {
                    if (nl != null) {
                        nl.add(e);
                    }
                } else {
                    if (nl == null) {
                        nl = new ArrayList<>();
                        for (int kk = 0; kk < i; kk++) {
                            nl.add(l.get(kk));
                        }
                    }
                    long s = TypeSafe.anyToLong(e);
                    nl.add(Long.valueOf(s));
                }
            }
            return nl != null ? nl : l;
        } else {
            return null;
        }
    }

    public List<Long> nll(String source, String key) {
        List<Long> l = ll(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    public List<Long> cnll(String source, String key) {
        List<Long> l = cll(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    public List<Double> ld(String source, String key) {
        Object o = v(source, key);
        return toDoubleList(o);
    }

    public List<Double> cld(String source, String key) {
        Object o = cv(source, key);
        return toDoubleList(o);
    }

    /**
     * Same lazy copy keyed on Double; Float and Integer elements are converted through
     * anyToDouble.
     */
    private List<Double> toDoubleList(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof List) {
            List l = (List) o;
            List nl = null;
            for (int i = 0; i < l.size(); i++) {
                Object e = l.get(i);
                if (e instanceof Double) {
                    if (nl != null) {
                        nl.add(e);
                    }
                } else {
                    if (nl == null) {
                        nl = new ArrayList<>();
                        for (int kk = 0; kk < i; kk++) {
                            nl.add(l.get(kk));
                        }
                    }
                    double s = TypeSafe.anyToDouble(e);
                    nl.add(Double.valueOf(s));
                }
            }
            return nl != null ? nl : l;
        } else {
            return null;
        }
    }

    public List<Double> nld(String source, String key) {
        List<Double> l = ld(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    public List<Double> cnld(String source, String key) {
        List<Double> l = cld(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    /**
     * Returns the stored List itself without converting its elements; anything else gives null.
     */
    public List lv(String source, String key) {
        Object o = v(source, key);
        if (o == null) {
            return null;
        } else if (!(o instanceof List)) {
            return null;
        }
        return (List) o;
    }

    /**
     * Never returns null; a missing or non-List value gives a new empty raw list.
     */
    public List nlv(String source, String key) {
        List l = lv(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    public List<FlowMap> lm(String source, String key) {
        Object o = v(source, key);
        return toFlowMapList(o);
    }

    public List<FlowMap> clm(String source, String key) {
        Object o = cv(source, key);
        return toFlowMapList(o);
    }

    /**
     * Same lazy copy as toStringList: an all-FlowMap list is returned as is, while Map elements
     * are wrapped in new FlowMaps.
     */
    private List<FlowMap> toFlowMapList(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof List) {
            List l = (List) o;
            List nl = null;
            for (int i = 0; i < l.size(); i++) {
                Object e = l.get(i);
                if (e instanceof FlowMap) {
                    if (nl != null) {
                        nl.add(e);
                    }
                } else {
                    if (nl == null) {
                        nl = new ArrayList<>();
                        for (int kk = 0; kk < i; kk++) {
                            nl.add(l.get(kk));
                        }
                    }
                    if (e instanceof Map) {
                        nl.add(new FlowMap((Map) e));
                    } else {
                        // Elements that are neither FlowMap nor Map become null entries rather
                        // than being dropped, so indexes still match the source list.
                        nl.add(null);
                    }
                }
            }
            return nl != null ? nl : l;
        } else {
            return null;
        }
    }

    public List<FlowMap> nlm(String source, String key) {
        List<FlowMap> l = lm(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    public List<FlowMap> cnlm(String source, String key) {
        List<FlowMap> l = clm(source, key);
        if (l == null) {
            return new ArrayList<>();
        }
        return l;
    }

    /**
     * Adds the "#res" suffix when it is missing, so "step1" and "step1#res" read the same key; a
     * null source throws NullPointerException.
     */
    public int retCode(String source) {
        if (!source.endsWith("#res")) {
            source = source + "#res";
        }
        return i(source, "retCode");
    }

    /**
     * Same suffix rule as retCode, reading "retMsg" as a string.
     */
    public String retMsg(String source) {
        if (!source.endsWith("#res")) {
            source = source + "#res";
        }
        return s(source, "retMsg");
    }

}
