/*
 * Resolves the dotted, indexed keys used in mock rule expressions to strings, reading from a
 * FlowMap request. get splits a key such as "order.items[2].price" into a top-level name with an
 * optional index plus a dotted suffix. It reads the top level from the FlowMap, then getChild
 * walks the suffix one segment at a time. Each step reads a FlowMap entry, a Map entry, a getter
 * or is-method, or a field, and applies any [n] index to an array or List. $times,
 * $duration.millis and $duration.seconds read counters from TestCaseContext.currentRule, and
 * failures return null, usually after logging the current rule's match text.
 */
package com.garnovel.common.bpe.mock;

import com.garnovel.common.bpe.FlowMap;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import krpc.rpc.util.TypeSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExprDataProvider implements Expr.DataProvider {

    private static Logger log = LoggerFactory.getLogger(ExprDataProvider.class);
    FlowMap req;
    /**
     * Reads TestCaseContext.currentRule, so it expects a current rule to be held there when
     * called.
     */
    public void logError(String s) {
        log.error("current rule:" +TestCaseContext.currentRule.get().match + ", error:" + s);
    }
    public ExprDataProvider(FlowMap req) {
        this.req = req;
    }
    @Override
    public String get(String key) {
        if (key == null || key.isEmpty()) {
            logError("key is empty");
            return null;
        }
        // A trailing dot would leave an empty last segment that reads as no suffix at all, so such
        // keys are rejected up front.
        if (key.endsWith(".")) {
            logError("invalid key");
            return null;
        }
        String prefix = key;
        String arrayIndex = "";
        String suffix = "";
        // Only the first dot splits: "a[1].b.c" gives prefix "a[1]" and suffix "b.c".
        int p = key.indexOf(".");
        if (p >= 0) {
            prefix = key.substring(0, p);
            suffix = key.substring(p+1);
        }

        // The index is cut from the prefix: "a[1]" becomes prefix "a" and index "1"; a "[" without
        // a closing "]" at the end is rejected.
        p = prefix.indexOf("[");
        if (p >= 0) {
            if (!prefix.endsWith("]")) {
                logError("[] not match");
                return null;
            }
            arrayIndex = prefix.substring(p+1, prefix.length()-1);
            prefix = prefix.substring(0, p);
        }
        // "$duration.*" keys contain a dot, so they are matched on prefix and suffix together
        String name = "$duration".equals(prefix) ? prefix + "." + suffix : prefix;
        switch (name) {
            case "$times": {
                return String.valueOf(TestCaseContext.currentRule.get().times);
            }
            case "$duration.millis": {
                long n = System.currentTimeMillis() - TestCaseContext.currentRule.get().startTime;
                return String.valueOf(n);
            }
            case "$duration.seconds": {
                long n = System.currentTimeMillis() - TestCaseContext.currentRule.get().startTime;
                // Elapsed time since the rule's startTime, truncated to whole seconds: 2500 ms
                // gives 2.
                return String.valueOf(n/1000);
            }
            default: {
                // The FlowMap is read by the unindexed prefix, and a missing value returns null
                // without logging.
                Object o = req.v(prefix);
                if (o == null) {
                    return null;
                }
                if (!arrayIndex.isEmpty()) {
                    o = getArrayObject(o, arrayIndex);
                    if (o == null) {
                        logError("array index is not valid");
                        return null;
                    }
                }
                if (suffix.isEmpty()) {
                    return TypeSafe.anyToString(o);
                }

                // Suffix "b.c" becomes segments ["b", "c"], walked from index 0 by getChild.
                String[] keys = suffix.split("\\.");
                return getChild(o, keys, 0);
            }
        }
    }
    /**
     * Resolves keys[idx] against parent and recurses on the next segment, returning the string
     * form of the last one. A null on the final, unindexed segment returns null quietly, while a
     * null earlier in the path or before an index is logged.
     */
    public String getChild(Object parent, String[] keys, int idx) {
        String key = keys[idx];
        String field = key;
        String arrayIndex = "";
        int p = key.indexOf("[");
        if (p >= 0) {
            if (!key.endsWith("]")) {
                logError("[] not match");
                return null;
            }
            arrayIndex = key.substring(p+1, key.length()-1);
            field = key.substring(0, p);
        }
        Object o;
        o = getField(parent, field);
        if (o == null) {
            if (!arrayIndex.isEmpty() || idx< keys.length-1) {
                logError("value is null");
            }
            return null;
        }
        if (!arrayIndex.isEmpty()) {
            o = getArrayObject(o, arrayIndex);
            if (o == null) {
                logError("array index is not valid");
                return null;
            }
        }
        if (idx == keys.length-1) {
            return TypeSafe.anyToString(o);
        }
        return getChild(o, keys, idx + 1);
    }

    /**
     * Lookup order is FlowMap entry, Map entry, getter, then field. A Map or FlowMap without the
     * entry returns null without the field-not-found log.
     */
    Object getField(Object arg, String field) {
        if (arg instanceof FlowMap) {
            return ((FlowMap) arg).v(field);
        }
        if (arg instanceof Map) {
            return ((Map) arg).get(field);
        }
        Object o;
        o = getFieldByMethod(arg, field);
        if (o != null) {
            return o;
        }
        o = getFieldByField(arg, field);
        if (o != null) {
            return o;
        }
        logError("field not found");
        return null;
    }

    /**
     * Tries a field declared on the object's own class, private ones included, then a public field
     * from the class hierarchy; inherited non-public fields are not reached.
     */
    Object getFieldByField(Object o, String field) {
        try {
            Field m = o.getClass().getDeclaredField(field);
            m.setAccessible(true);
            return m.get(o);
        } catch (Exception e) {
            try {
                Field m = o.getClass().getField(field);
                m.setAccessible(true);
                return m.get(o);
            } catch (Exception e1) {
                return null;
            }
        }
    }

    Object getFieldByMethod(Object o, String field) {
        try {
            // Field "price" tries the public getPrice() and then isPrice(). An empty field name
            // throws inside both attempts and ends as null.
            String name = "get"+field.substring(0,1).toUpperCase()+field.substring(1);
            Method m = o.getClass().getMethod(name);
            return m.invoke(o);
        } catch (Exception e) {
            try {
                String name = "is"+field.substring(0,1).toUpperCase()+field.substring(1);
                Method m = o.getClass().getMethod(name);
                return m.invoke(o);
            } catch (Exception e1) {
                return null;
            }
        }
    }

    Object getArrayObject(Object obj, String arrayIndex) {
        // An index that anyToInt cannot convert falls back to -1 and, like any negative index, is
        // rejected. On a 3-element List, "2" returns the third item and "3" is out of range.
        int n = TypeSafe.anyToInt(arrayIndex, -1);
        if (n < 0) {
            logError("array index is not valid");
            return null;
        }
        if (obj.getClass().isArray()) {
            if (n >= Array.getLength(obj)) {
                logError("array index is out of range");
                return null;
            }
            return Array.get(obj, n);
        }
        if (obj instanceof List) {
            List l = (List) obj;
            if (n >= l.size()) {
                logError("array index is out of range");
                return null;
            }
            return l.get(n);
        }
        logError("array index value not found");
        return null;
    }
}
