package com.garnovel.common.bpe;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the .class files under a package path such as "com/x/flow", in class directories and in
 * jars of the classpath. Each entry contains the package path followed by the class file name, so
 * callers cut the class name from the package path to ".class".
 */
public class ClassFileScan {

    public static List<String> getClassFiles(String packagePath) throws IOException {
        List<String> list = new ArrayList<>();
        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(packagePath);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                conn.setUseCaches(false);
                try (JarFile jar = conn.getJarFile()) {
                    for (Enumeration<JarEntry> es = jar.entries(); es.hasMoreElements(); ) {
                        String name = es.nextElement().getName();
                        if (name.startsWith(packagePath + "/") && name.endsWith(".class")) {
                            list.add(name);
                        }
                    }
                }
            } else if ("file".equals(url.getProtocol())) {
                scanDir(new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8)), list);
            }
        }
        return list;
    }

    static void scanDir(File dir, List<String> list) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scanDir(f, list);
            } else if (f.getName().endsWith(".class")) {
                list.add(f.getPath().replace(File.separatorChar, '/'));
            }
        }
    }
}
