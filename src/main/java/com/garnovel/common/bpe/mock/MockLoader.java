package com.garnovel.common.bpe.mock;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.StreamUtils;

/**
 * Finds the .mock files of JUnit flow tests: a test class com.x.FooTest has its rules in
 * com/x/FooTest.mock next to it on the classpath (usually src/test/resources/com/x/FooTest.mock).
 */
public class MockLoader {
    private static final Logger log = LoggerFactory.getLogger(MockLoader.class);

    /**
     * Every *.mock resource on the classpath, in class directories and in jars, keyed by its path
     * from the classpath root ("com/x/FooTest.mock"), with its UTF-8 content as the value. When
     * two roots hold the same path, the first on the classpath wins, as with getResource. A file
     * that cannot be read is logged and left out; no file gives an empty map.
     */
    public static LinkedHashMap<String, String> loadMock() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        try {
            PathMatchingResourcePatternResolver resolver =
                    new PathMatchingResourcePatternResolver(Thread.currentThread().getContextClassLoader());
            // The classpath roots: "file:/x/test-classes/" and "jar:file:/x/a.jar!/".
            List<String> roots = new ArrayList<>();
            for (Resource root : resolver.getResources("classpath*:")) {
                roots.add(root.getURL().toString());
            }
            for (Resource r : resolver.getResources("classpath*:**/*.mock")) {
                String key = relativePath(r.getURL(), roots);
                if (key == null || map.containsKey(key)) {
                    continue;
                }
                try {
                    map.put(key, StreamUtils.copyToString(r.getInputStream(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    log.error("cannot read mock file " + r, e);
                }
            }
        } catch (IOException e) {
            log.error("cannot scan mock files", e);
        }
        if (!map.isEmpty()) {
            log.info("mock files found: " + map.keySet());
        }
        return map;
    }

    /**
     * In a jar the path follows the last "!/" (which also covers BOOT-INF/classes in a Spring Boot
     * jar); in a directory it follows the longest root that prefixes it.
     */
    static String relativePath(URL url, List<String> roots) {
        String s = url.toString();
        if ("jar".equals(url.getProtocol())) {
            return s.substring(s.lastIndexOf("!/") + 2);
        }
        String found = null;
        for (String root : roots) {
            if (root.endsWith("/") && s.startsWith(root) && (found == null || root.length() > found.length())) {
                found = root;
            }
        }
        if (found == null) {
            log.error("mock file outside the classpath roots: " + s);
            return null;
        }
        return s.substring(found.length());
    }
}
