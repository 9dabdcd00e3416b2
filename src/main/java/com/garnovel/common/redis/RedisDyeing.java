/*
 * Rewrites Redis keys through the environment dyeing helpers before use. It applies the
 * Redis-specific EnvDyeing rule when that rule is enabled for "redis", and EnvStressDyeing
 * otherwise. Single keys, collection elements and map keys all go through the same choice.
 */
package com.garnovel.common.redis;

import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.EnvStressDyeing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RedisDyeing {
    public static Object dyeingKey( Object key) {
        if (EnvDyeing.isEnabled("redis")) {
            return EnvDyeing.dyeing("redis", key);
        } else {
            return EnvStressDyeing.dyeing(key);
        }
    }

    public static <T> T dyeingKeyGeneric(T key) {
        if (EnvDyeing.isEnabled("redis")) {
            return EnvDyeing.dyeing("redis", key);
        } else {
            return EnvStressDyeing.dyeing(key);
        }
    }

    /**
     * Returns a new list in the input's iteration order. Elements are kept one for one, so keys
     * that dye to the same value appear more than once.
     */
    public static <K> Collection<K> dyeingCollection(Collection<K> keys) {
        List<K> dyeingKeys = new ArrayList<>();
        for (K k : keys) {
            dyeingKeys.add(dyeingKeyGeneric(k));
        }

        return dyeingKeys;
    }

    /**
     * Only keys are dyed and values are carried over unchanged. The LinkedHashMap keeps the source
     * map's iteration order, and if two keys dye to the same value the later one wins.
     */
    public static <K,V> Map<? extends K, ? extends V> dyeingMap(Map<? extends K, ? extends V> map) {
        Map newMap = new LinkedHashMap<K,V>();
        for (K k : map.keySet()) {
            V v = map.get(k);
            k = dyeingKeyGeneric(k);
            newMap.put(k, v);
        }

        return newMap;
    }
}
