/*
 * Mocks Redis calls through the krpc mock plugin. `mock` and `mockArray` lower-case the action,
 * wrap the arguments in a `RedisDelayedMapImpl` and ask the app's `MockPlugin` for a reply to
 * message "redis.<action>" under the current trace. A reply map carries "value", and optionally
 * "class" and "throw". The `convertToRes*` methods turn that map into the type the matching Redis
 * operation returns. A "throw" entry reaches the caller as a `RuntimeException`; any other failure
 * is logged and yields null, the same result as when no mock applies.
 */
package com.garnovel.common.redis;

import com.garnovel.common.envconfig.Mocked;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import krpc.common.Json;
import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.MockPlugin;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResult;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.core.DefaultTypedTuple;
import org.springframework.data.redis.core.ZSetOperations;

public class RedisMockUtils {
    private final static Logger log = LoggerFactory.getLogger(RedisMockUtils.class);

    /**
     * With no "class" entry, "value" is returned as a string via `TypeSafe.anyToString`. Otherwise
     * "value" is written back to JSON and parsed as the named class, so a nested map becomes that
     * class's object. The cast to T is unchecked, so a class that does not match the caller's type
     * fails later at the assignment. An unknown class name ends in a `RuntimeException` that names
     * it.
     */
    public static <T> T convertToRes(Map<String, Object> res) {
        Object clsName = res.get("class");
        if (clsName == null) {
            Object str = TypeSafe.anyToString(res.get("value"));
            return (T)str;
        }
        try {
            Class cls = Class.forName((String)clsName);
            String value = Json.toJson(res.get("value"));
            Object obj = Json.toObject(value, cls);
            return (T)obj;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("class not found: " + clsName);
        }
    }
    /**
     * The class is resolved once before the loop, so an unknown name throws before any item is
     * converted. When `anyToList` gives null, the result is an empty list, never null. Each item
     * is converted the way `convertToRes` converts a single value.
     */
    public static <T> List<T> convertToResList(Map<String, Object> res) {
        Object clsName = res.get("class");
        Class cls = null;
        if (clsName != null) {
            try {
                cls = Class.forName((String)clsName);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("class not found: " + clsName);
            }
        }
        List<T> list = new ArrayList<>();
        List<Object> valueList = TypeSafe.anyToList(res.get("value"));
        if (valueList != null) {
            for (Object item : valueList) {
                if (cls == null) {
                    Object str = TypeSafe.anyToString(item);
                    list.add((T)str);
                } else {
                    String value = Json.toJson(item);
                    Object obj = Json.toObject(value, cls);
                    list.add((T)obj);
                }
            }
        }
        return list;
    }

    /**
     * Converts items as `convertToResList` does but collects them into a `LinkedHashSet`.
     * First-seen order is kept, and duplicates after conversion collapse, e.g. values
     * ["a","a","b"] give {a, b}.
     */
    public static <T> Set<T> convertToResSet(Map<String, Object> res) {
        Object clsName = res.get("class");
        Class cls = null;
        if (clsName != null) {
            try {
                cls = Class.forName((String)clsName);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("class not found: " + clsName);
            }
        }
        Set<T> set = new LinkedHashSet<>();
        List<Object> valueList = TypeSafe.anyToList(res.get("value"));
        if (valueList != null) {
            for (Object item : valueList) {
                if (cls == null) {
                    Object str = TypeSafe.anyToString(item);
                    set.add((T)str);
                } else {
                    String value = Json.toJson(item);
                    Object obj = Json.toObject(value, cls);
                    set.add((T)obj);
                }
            }
        }
        return set;
    }

    /**
     * Builds sorted-set tuples from items shaped like {"value":..., "score":...}. Each item is
     * round-tripped through JSON to get a map, and items that do not read as a map are skipped.
     * The "value" entry is read as a string first and, when a class is given, parsed as JSON text
     * of that class. For example {"value":"m1","score":2.5} without a class gives the tuple ("m1",
     * 2.5).
     */
    public static <T> Set<ZSetOperations.TypedTuple<T>> convertToResSetTuple(Map<String, Object> res) {
        Object clsName = res.get("class");
        Class cls = null;
        if (clsName != null) {
            try {
                cls = Class.forName((String)clsName);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("class not found: " + clsName);
            }
        }
        Set<ZSetOperations.TypedTuple<T>> set = new LinkedHashSet<>();
        List<Object> valueList = TypeSafe.anyToList(res.get("value"));
        if (valueList != null) {
            for (Object item : valueList) {
                String valueStr = Json.toJson(item);
                Map map = Json.toMap(valueStr);
                if (map == null) {
                    continue;
                }
                String v = TypeSafe.anyToString(map.get("value"));
                T value;
                if (cls == null) {
                    value = (T)TypeSafe.anyToString(v);
                } else {
                    value = (T)Json.toObject(v, cls);
                }
                double score = TypeSafe.anyToDouble(map.get("score"));
                DefaultTypedTuple<T> tuple = new DefaultTypedTuple(value, score);
                set.add(tuple);
            }
        }
        return set;
    }

    /**
     * Needs no "class" entry; every item becomes a string. A missing list gives an empty result.
     */
    public static List<String> convertToResStringList(Map<String, Object> res) {
        List<String> list = new ArrayList<>();
        List<Object> valueList = TypeSafe.anyToList(res.get("value"));
        if (valueList != null) {
            for (Object item : valueList) {
                list.add(TypeSafe.anyToString(item));
            }
        }
        return list;
    }

    /**
     * Items are expected as maps with "x" and "y"; items that do not read as a map are skipped.
     * For example {"x":1.5,"y":2} gives Point(1.5, 2.0), and a missing coordinate goes through
     * `anyToDouble` like any other value.
     */
    public static List<Point> convertToResPointList(Map<String, Object> res) {
        List<Point> list = new ArrayList<>();
        List<Object> valueList = TypeSafe.anyToList(res.get("value"));
        if (valueList != null) {
            for (Object item : valueList) {
                String value = Json.toJson(item);
                Map map = Json.toMap(value);
                if (map == null) {
                    continue;
                }
                Point point = new Point(TypeSafe.anyToDouble(map.get("x")), TypeSafe.anyToDouble(map.get("y")));
                list.add(point);
            }
        }
        return list;
    }
    /**
     * Reads the number under "value" inside the reply's "value" map. When that map is absent the
     * result is a zero distance rather than null. The `Distance(double)` constructor is used, so
     * no metric is carried.
     */
    public static Distance convertToResDistance(Map<String, Object> res) {
        Map map = TypeSafe.anyToMap(res.get("value"));
        if (map == null) {
            return new Distance(0);
        }
        double value = TypeSafe.anyToDouble(map.get("value"));
        return new Distance(value);
    }
    /**
     * Each item is expected as {"content":{"name":..., "point":{"x","y"}},
     * "distance":{"value":...}}. Absent parts are defaulted instead of failing: no content gives
     * name "" and Point(0,0), no point gives Point(0,0), and no distance gives 0. With a class,
     * the name is read as a string and then parsed as JSON of that class.
     */
    public static <T> GeoResults<RedisGeoCommands.GeoLocation<T>> convertToResGeoResults(Map<String, Object> res) {
        Object clsName = res.get("class");
        Class cls = null;
        if (clsName != null) {
            try {
                cls = Class.forName((String)clsName);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("class not found: " + clsName);
            }
        }
        List<GeoResult<RedisGeoCommands.GeoLocation<T>>> list = new ArrayList<>();
        List<Object> valueList = TypeSafe.anyToList(res.get("value"));
        if (valueList != null) {
            for (Object item : valueList) {
                String valueStr = Json.toJson(item);
                Map map = Json.toMap(valueStr);
                if (map == null) {
                    continue;
                }
                T name;
                Point point;
                Map contentMap = TypeSafe.anyToMap(map.get("content"));
                if (contentMap != null) {
                    if (cls == null) {
                        name = (T)TypeSafe.anyToString(contentMap.get("name"), "");
                    } else {
                        name = (T)Json.toObject(TypeSafe.anyToString(contentMap.get("name"), ""), cls);
                    }
                    Map pointMap = TypeSafe.anyToMap(contentMap.get("point"));
                    if (pointMap == null) {
                        point = new Point(0, 0);
                    } else {
                        point = new Point(TypeSafe.anyToDouble(pointMap.get("x")), TypeSafe.anyToDouble(pointMap.get("y")));
                    }
                } else {
                    name = (T)"";
                    point = new Point(0, 0);
                }
                RedisGeoCommands.GeoLocation<T> location = new RedisGeoCommands.GeoLocation(name, point);
                Map distanceMap = TypeSafe.anyToMap(map.get("distance"));
                double distanceValue = 0;
                if (distanceMap != null) {
                    distanceValue = TypeSafe.anyToDouble(distanceMap.get("value"));
                }
                Distance distance = new Distance(distanceValue);
                GeoResult<RedisGeoCommands.GeoLocation<T>> geoResult = new GeoResult(location, distance);
                list.add(geoResult);
            }
        }
        return new GeoResults<RedisGeoCommands.GeoLocation<T>>(list);
    }

    /**
     * Each item goes through `TypeSafe.anyToLong`, and a missing list gives an empty result.
     */
    public static List<Long> convertToResLongList(Map<String, Object> res) {
        List<Long> list = new ArrayList<>();
        List<Object> valueList = TypeSafe.anyToList(res.get("value"));
        if (valueList != null) {
            for (Object item : valueList) {
                list.add(TypeSafe.anyToLong(item));
            }
        }
        return list;
    }

    /**
     * Carries the action and the raw call arguments, and builds the named parameter map only when
     * `getMap` is called, not at construction. Positional arguments get names per action group.
     * Collections and arrays are spread into indexed entries such as "keys[0]", "keys[1]".
     */
    static class RedisDelayedMapImpl implements MockPlugin.DelayedMap {

        String action;
        Object[] args;
        /**
         * The switch in `getMap` only matches lower-case names; `mock` and `mockArray` lower-case
         * the action before it gets here.
         */
        RedisDelayedMapImpl(String action, Object ... params) {
            this.action = action;
            this.args = params;
        }
        @Override
        public Map<String, Object> getMap() {
            // `n` numbers the indexed entries of whichever branch runs, starting at 0. The initial
            // capacity of 2 only sizes the map, which grows for longer key lists.
            int n = 0;
            Map<String, Object> m = new HashMap<>(2);
            switch (action) {
                case "value_set":
                case "value_setifabsent":
                case "value_setifpresent":
                case "value_getandset":
                case "value_append":
                    m.put("key", args[0]);
                    m.put("value", args[1]);
                    break;
                case "value_multiset":
                case "value_multisetifabsent":
                    m.put("values", args[0]);
                    break;
                case "value_setbit":
                    m.put("key", args[0]);
                    m.put("offset", args[1]);
                    m.put("value", args[2]);
                    break;
                case "value_getbit":
                    m.put("key", args[0]);
                    m.put("offset", args[1]);
                    break;
                case "value_increment":
                case "value_decrement":
                    m.put("key", args[0]);
                    m.put("delta", args[1]);
                    break;
                case "value_multiget":
                    // `args[0]` must be a `Collection` here. For example keys [a, b] give
                    // {"keys[0]":"a", "keys[1]":"b"}.
                    for (Object key : (Collection<Object>) args[0]) {
                        m.put("keys[" + n++ + "]", key);
                    }
                    break;
                case "rename":
                    m.put("oldKey", args[0]);
                    m.put("newKey", args[1]);
                    break;
                case "hash_get":
                case "hash_lengthofvalue":
                case "hash_haskey":
                    m.put("key", args[0]);
                    m.put("field", args[1]);
                    break;
                case "hash_put":
                case "hash_putifabsent":
                    m.put("key", args[0]);
                    m.put("field", args[1]);
                    m.put("value", args[2]);
                    break;
                case "hash_increment":
                    m.put("key", args[0]);
                    m.put("field", args[1]);
                    m.put("delta", args[2]);
                    break;
                case "hash_delete":
                    m.put("key", args[0]);
                    // The fields are cast as `Object[]`, the form a varargs field list arrives in;
                    // a `Collection` in this position would fail the cast.
                    for (Object field : (Object[]) args[1]) {
                        m.put("fields[" + n++ + "]", field);
                    }
                    break;
                case "hash_putall":
                    m.put("key", args[0]);
                    m.put("values", args[1]);
                    break;
                case "hash_multiget":
                    m.put("key", args[0]);
                    // Unlike `hash_delete`, the fields here arrive as a `Collection`, so they are
                    // iterated as one.
                    for (Object key : (Collection<Object>) args[1]) {
                        m.put("fields[" + n++ + "]", key);
                    }
                    break;
                case "delete":
                case "set_difference":
                case "set_differenceandstore":
                case "set_union":
                case "set_unionandstore":
                case "set_intersect":
                case "set_intersectandstore":
                    // These actions take either a collection of keys, spread into "keys[i]", or a
                    // single key, stored as "key".
                    if (args[0] instanceof Collection) {
                        for (Object key : (Collection<Object>) args[0]) {
                            m.put("keys[" + n++ + "]", key);
                        }
                    } else {
                        m.put("key", args[0]);
                    }
                    break;
                case "set_move":
                case "list_rightpopandleftpush":
                    m.put("key", args[0]);
                    m.put("destKey", args[1]);
                    break;
                // Any action not listed maps only its first argument, as "key"; further arguments
                // are left out of the map.
                default:
                    m.put("key", args[0]);
                    break;
            }
            return m;
        }
    }

    /**
     * Returns null, meaning "not mocked", when there is no `RpcApp`, no mock plugin or no current
     * trace context, or when the plugin has no reply. The checks run in that order, before any map
     * is built.
     */
    private static Map<String, Object> mockInternal(String action, Object[] params) {
        RpcApp app = SpringBootstrap.instance.getRpcApp();
        if (app == null) {
            return null;
        }
        krpc.rpc.core.MockPlugin plugin = app.getMockPlugin();
        if (plugin == null) {
            return null;
        }
        TraceContext ctx = Trace.currentContext();
        if (ctx == null) {
            return null;
        }
        RedisDelayedMapImpl delayedMap = new RedisDelayedMapImpl(action, params);
        String msgName = "redis." + action;
        // The message name is "redis." plus the lower-cased action, e.g. "redis.value_set". The
        // trace from the current context is passed along with the lazy parameter map.
        Map<String, Object> res = plugin.mock(ctx.getTrace(), msgName, delayedMap);
        // Records whether this call got a mocked reply, both for hits and misses, so the flag
        // reflects the latest call.
        Mocked.set(res != null);
        String exception;
        if (res != null) {
            // A "throw" entry turns the reply into an exception. Its message prefix "mock
            // exception:" is what `mock` and `mockArray` test to let it through instead of
            // swallowing it.
            exception = TypeSafe.anyToString(res.get("throw"));
            if (exception != null) {
                throw new RuntimeException("mock exception: " + exception);
            }
            return res;
        }
        return null;
    }

    /**
     * Takes the arguments as an array rather than varargs, then behaves exactly like `mock`. Only
     * exceptions whose message starts with "mock exception:" propagate; any other exception is
     * logged and turned into null, so the caller sees the same result as for no mock.
     */
    public static Map<String, Object> mockArray(String action, Object[] params) {
        try {
            return mockInternal(action.toLowerCase(), params);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.startsWith("mock exception:")) {
                throw e;
            }
            log.error("mock exception", e);
            return null;
        }
    }
    /**
     * Varargs entry point. The action is lower-cased, so "VALUE_SET" and "value_set" reach the
     * same switch case and message name. Errors are handled as in `mockArray`: scripted "throw"
     * replies propagate, and others are logged and return null.
     */
    public static Map<String, Object> mock(String action, Object ... params) {
        try {
            return mockInternal(action.toLowerCase(), params);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.startsWith("mock exception:")) {
                throw e;
            }
            log.error("mock exception", e);
            return null;
        }
    }

}
