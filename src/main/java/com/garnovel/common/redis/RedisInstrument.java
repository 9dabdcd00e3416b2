/*
 * Reads the private client field of Spring's LettuceConnectionFactory by reflection to get the
 * RedisClusterClient used for partition dumps. It also builds a sorted address string from the
 * cluster configuration, and that string names a template in error counts and alarms. The field is
 * looked up once in a static initialiser; if that lookup fails, getClient returns null for every
 * factory. Address strings are cached by template hash code, so repeated error counting does not
 * rebuild them.
 */
package com.garnovel.common.redis;

import io.lettuce.core.cluster.RedisClusterClient;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * confuse redis instrument codes with logics only when necessary
 */
public class RedisInstrument {

    private static final Logger log = LoggerFactory.getLogger(RedisHealthDumpPlugin.class);

    private static Field clientField;
    /**
     * Maps a RedisTemplate's hash code to its address string. It is read and written without a
     * lock from whichever thread asks.
     */
    private static ConcurrentHashMap<Integer,String> addrsMap=new ConcurrentHashMap<>();

    static {
        initFields();
    }

    static void initFields() {
        try {
            // Relies on the factory declaring a field named "client". On any failure clientField
            // stays null and getClient returns null.
            clientField = LettuceConnectionFactory.class.getDeclaredField("client");
            clientField.setAccessible(true);
        } catch (Throwable e) {
            log.error("cannot update LettuceConnectionFactory client field");
            clientField = null;
        }
    }

    static RedisClusterClient getClient(LettuceConnectionFactory cf) {
        if (clientField==null) return null;

        try {
            // A standalone factory's client (a RedisClient) has no partitions: null, with no error
            // logged at every dump.
            Object client = clientField.get(cf);
            return client instanceof RedisClusterClient ? (RedisClusterClient) client : null;
        }catch(Exception e) {
            log.error("cannot get LettuceConnectionFactory client field");
            return null;
        }
    }

    private static String getTargetAddrsNoCache(RedisTemplate redisTemplate) {
        RedisConnectionFactory connectionFactory = redisTemplate.getConnectionFactory();
        if(!(connectionFactory instanceof LettuceConnectionFactory)) {
            return null;
        }
        LettuceConnectionFactory f=(LettuceConnectionFactory) connectionFactory;

        // Only factories with a cluster configuration get an address string; the others fall back
        // to "unknown" in getTargetAddrs.
        if (f.getClusterConfiguration()==null) {
            return null;
        }
        Set<RedisNode> nodes= f.getClusterConfiguration().getClusterNodes();
        // Sorting makes the string independent of the set's iteration order, so nodes b:2 and a:1
        // always give "a:1#b:2".
        TreeSet<String> sortedNodes=new TreeSet<>();
        for(RedisNode n:nodes) {
            String addr=n.getHost()+":"+n.getPort();
            sortedNodes.add(addr);
        }

        StringBuilder b=new StringBuilder();
        for(String s:sortedNodes) {
            if (b.length()>0) b.append("#");
            b.append(s);
        }

        //clip a long list of node addresses
        String s=b.toString();
        // A string of 55 characters or more is cut to its first 55 characters plus "...", so a
        // 60-character list becomes 58 characters.
        if (s.length()>=55) {
            s=s.substring(0,55)+"...";
        }
        return s;
    }

    public static String getTargetAddrs(RedisTemplate redisTemplate) {
        int hashCode=redisTemplate.hashCode();
        // Concurrent misses may each compute the string, and the last put wins.
        String addrs=addrsMap.get(hashCode);
        if (addrs!=null) return addrs;

        addrs=getTargetAddrsNoCache(redisTemplate);
        // Templates without a Lettuce cluster configuration are cached as "unknown", so they all
        // share one entry in the error counts.
        if (addrs==null) addrs="unknown";
        addrsMap.put(hashCode,addrs);
        return addrs;
    }
}
