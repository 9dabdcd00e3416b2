package com.garnovel.common.bpe;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import krpc.rpc.util.TypeSafe;

/**
 * The data of a flow request or response, or any map inside it: a String-keyed map with lenient
 * typed getters. A nested FlowMap is kept as its plain map, so values() holds only Maps and Lists
 * and can go straight to MapToMessage or JSON; m, nm and nlm wrap nested maps again on read.
 */
public class FlowMap {
    private Map<String, Object> values;

    public FlowMap() {
        this.values = new LinkedHashMap<>();
    }

    /**
     * Wraps the given map without copying it, so changes through either are seen by both. A null
     * map gives an empty FlowMap. Jackson reads a JSON object into a FlowMap through this.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public FlowMap(Map<String, Object> map) {
        this.values = map != null ? map : new LinkedHashMap<>();
    }

    public FlowMap(String key, Object value) {
        this();
        append(key, value);
    }

    /**
     * The live map; JSON writes a FlowMap as this map.
     */
    @JsonValue
    public Map<String, Object> values() {
        return values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Key "*" with a Map or FlowMap value merges all its entries. Otherwise the value is put under
     * the key, with any FlowMap in it (also inside lists and maps) replaced by its plain map.
     */
    public FlowMap append(String key, Object value) {
        if ("*".equals(key) && (value instanceof Map || value instanceof FlowMap)) {
            Map<?, ?> m = value instanceof FlowMap ? ((FlowMap) value).values : (Map<?, ?>) value;
            for (Map.Entry<?, ?> entry : m.entrySet()) {
                values.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return this;
        }
        values.put(key, plain(value));
        return this;
    }

    /**
     * Returns o itself when it holds no FlowMap; otherwise a FlowMap becomes its own (live) map,
     * and a List or Map holding one is copied with the FlowMaps replaced.
     */
    private static Object plain(Object o) {
        if (o instanceof FlowMap) {
            return ((FlowMap) o).values;
        }
        if (o instanceof List) {
            List<?> l = (List<?>) o;
            List<Object> nl = null;
            for (int i = 0; i < l.size(); i++) {
                Object e = l.get(i);
                Object ne = plain(e);
                if (ne != e && nl == null) {
                    nl = new ArrayList<>(l.subList(0, i));
                }
                if (nl != null) {
                    nl.add(ne);
                }
            }
            return nl != null ? nl : o;
        }
        if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            Map<Object, Object> nm = null;
            for (Map.Entry<?, ?> entry : m.entrySet()) {
                Object e = entry.getValue();
                Object ne = plain(e);
                if (ne != e && nm == null) {
                    nm = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> before : m.entrySet()) {
                        if (before == entry) {
                            break;
                        }
                        nm.put(before.getKey(), before.getValue());
                    }
                }
                if (nm != null) {
                    nm.put(entry.getKey(), ne);
                }
            }
            return nm != null ? nm : o;
        }
        return o;
    }

    public Object v(String key) {
        return values.get(key);
    }

    /**
     * Cascade value: the value under key itself if present, otherwise key is read as a path of
     * dot-separated names, each with an optional [n], e.g. "order.items[2].price". Any missing
     * step gives null.
     */
    public Object cv(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        Object o = values;
        for (String part : key.split("\\.", -1)) {
            String name = part;
            int index = -1;
            int p = part.indexOf('[');
            if (p >= 0) {
                if (!part.endsWith("]")) {
                    return null;
                }
                index = TypeSafe.anyToInt(part.substring(p + 1, part.length() - 1), -1);
                if (index < 0) {
                    return null;
                }
                name = part.substring(0, p);
            }
            if (!name.isEmpty() || p < 0) {
                if (o instanceof FlowMap) {
                    o = ((FlowMap) o).values.get(name);
                } else if (o instanceof Map) {
                    o = ((Map<?, ?>) o).get(name);
                } else {
                    return null;
                }
            }
            if (index >= 0) {
                if (!(o instanceof List) || index >= ((List<?>) o).size()) {
                    return null;
                }
                o = ((List<?>) o).get(index);
            }
            if (o == null) {
                return null;
            }
        }
        return o;
    }

    public String s(String key) {
        return TypeSafe.anyToString(v(key));
    }

    /**
     * Never null: a missing value gives "".
     */
    public String ns(String key) {
        return TypeSafe.anyToString(v(key), "");
    }

    /**
     * A missing or empty value gives defaultValue.
     */
    public String ns(String key, String defaultValue) {
        String s = ns(key);
        if (s.isEmpty()) {
            return defaultValue;
        }
        return s;
    }

    public int i(String key) {
        return TypeSafe.anyToInt(v(key));
    }

    public int i(String key, int defaultValue) {
        return TypeSafe.anyToInt(v(key), defaultValue);
    }

    public long l(String key) {
        return TypeSafe.anyToLong(v(key));
    }

    public long l(String key, long defaultValue) {
        return TypeSafe.anyToLong(v(key), defaultValue);
    }

    public double d(String key) {
        return TypeSafe.anyToDouble(v(key));
    }

    public double d(String key, double defaultValue) {
        return TypeSafe.anyToDouble(v(key), defaultValue);
    }

    public boolean b(String key) {
        return TypeSafe.anyToBool(v(key));
    }

    public boolean b(String key, boolean defaultValue) {
        return TypeSafe.anyToBool(v(key), defaultValue);
    }

    /**
     * A nested map wrapped without copying, so appends to the result change this map. Values that
     * are not maps give null.
     */
    @SuppressWarnings("unchecked")
    public FlowMap m(String key) {
        Object o = v(key);
        if (o instanceof FlowMap) {
            return (FlowMap) o;
        }
        if (o instanceof Map) {
            return new FlowMap((Map<String, Object>) o);
        }
        return null;
    }

    /**
     * Never null: without a nested map a new empty FlowMap is returned, not stored here.
     */
    public FlowMap nm(String key) {
        FlowMap m = m(key);
        return m != null ? m : new FlowMap();
    }

    /**
     * If every element is already a String the stored list itself is returned; otherwise a new
     * list with the elements converted by TypeSafe. Values that are not lists give null.
     */
    @SuppressWarnings("unchecked")
    public List<String> ls(String key) {
        Object o = v(key);
        if (!(o instanceof List)) {
            return null;
        }
        List<Object> l = (List<Object>) o;
        for (Object e : l) {
            if (!(e instanceof String)) {
                List<String> nl = new ArrayList<>(l.size());
                for (Object e2 : l) {
                    nl.add(TypeSafe.anyToString(e2));
                }
                return nl;
            }
        }
        return (List<String>) o;
    }

    public List<String> nls(String key) {
        List<String> l = ls(key);
        return l != null ? l : new ArrayList<>();
    }

    /**
     * Never null: a new list whose elements wrap the stored maps (without copying them); elements
     * that are not maps become null, so indexes match the stored list.
     */
    @SuppressWarnings("unchecked")
    public List<FlowMap> nlm(String key) {
        List<FlowMap> nl = new ArrayList<>();
        Object o = v(key);
        if (!(o instanceof List)) {
            return nl;
        }
        for (Object e : (List<Object>) o) {
            if (e instanceof FlowMap) {
                nl.add((FlowMap) e);
            } else if (e instanceof Map) {
                nl.add(new FlowMap((Map<String, Object>) e));
            } else {
                nl.add(null);
            }
        }
        return nl;
    }

    /**
     * A copy made only of plain Maps and Lists, with no FlowMap at any depth, for JSON.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> unwrapCascade() {
        return (Map<String, Object>) unwrapObject(values);
    }

    /**
     * Copies Maps (as LinkedHashMap) and Lists (as ArrayList) at every depth, turning each FlowMap
     * into a plain map; any other value is returned as is.
     */
    public static Object unwrapObject(Object o) {
        if (o instanceof FlowMap) {
            return unwrapObject(((FlowMap) o).values);
        }
        if (o instanceof Map) {
            Map<Object, Object> nm = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                nm.put(entry.getKey(), unwrapObject(entry.getValue()));
            }
            return nm;
        }
        if (o instanceof List) {
            List<Object> nl = new ArrayList<>();
            for (Object e : (List<?>) o) {
                nl.add(unwrapObject(e));
            }
            return nl;
        }
        return o;
    }

    /**
     * Deep copy of the nested maps and lists; other values (strings, numbers, beans) are shared.
     */
    @Override
    public FlowMap clone() {
        return new FlowMap(unwrapCascade());
    }
}
