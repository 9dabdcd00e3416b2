/*
 * Rewrites the MyBatis mapper proxy classes with Javassist so each mapper invocation first calls
 * an interceptor that records a call name, and detects which MySQL JDBC driver is on the
 * classpath. prepareVsMapping is the entry point: when MyBatis is present it patches MapperProxy
 * and, if the MyBatis-Plus factory class is also present, MybatisMapperProxy, then always runs
 * driver detection. The chosen driver strategy sits in a static field that getDatabase and
 * getHostPort delegate to. The parse helpers derive display names from JDBC URLs without needing a
 * connection.
 */
package com.garnovel.common.db;

import java.sql.Connection;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbInstrument {
    private static final Logger log = LoggerFactory.getLogger(DbInstrument.class);
    static MySqlDriverInfo driverInfo;
    
    /**
     * True only when initDriver found the com.mysql.cj driver class.
     */
    public static boolean isMySql8() {
        return driverInfo instanceof MySqlDriver8;
    }
    
    static void initDriver() {
        // The newer driver class is tried first; when neither class loads, driverInfo stays null
        // and the helpers below return placeholders.
        if (testDriver("com.mysql.cj.jdbc.Driver")) {
            driverInfo = new MySqlDriver8();
            return;
        }
        if (testDriver("com.mysql.jdbc.Driver")) {
            driverInfo = new MySqlDriver5();
            return;
        }
        driverInfo = null;
    }
    
    static boolean testDriver(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    static String getDatabase(Connection conn) {
        if (driverInfo == null) return "unknown";
        return driverInfo.getDatabase(conn);
    }
    
    static String getHostPort(Connection conn) {
        // Placeholder in the same host:port:connection-id shape that MySqlDriver5.getHostPort
        // produces.
        if (driverInfo == null) return "0.0.0.0:0:0";
        return driverInfo.getHostPort(conn);
    }
    
    static String parseUrl(String url) {
        if (url == null) return "unknown_url";
        // Drops everything from the first ? on, so connection options are not logged.
        int p = url.indexOf("?");
        if (p >= 0) return url.substring(0, p);
        return url;
    }
    
    static String parseDatabase(String url) {
        if(url == null){
            log.error("datasource url is null, please check dbconfig");
            return "unknown_db";
        }
        int p1 = url.indexOf("?");
        if (p1 >= 0) {
            int p2 = url.lastIndexOf("/", p1);
            return url.substring(p2 + 1, p1);
        }
        p1 = url.indexOf("//");
        if (p1 >= 0) {
            int p2 = url.indexOf("/", p1 + 2);
            if (p2 >= 0) {
                return url.substring(p2 + 1);
            }
            p2 = url.indexOf("?", p1 + 2);
            if (p2 >= 0) {
                return url.substring(p1 + 2, p2);
            }
            return url.substring(p1 + 2);
        }
        return "unknown_db";
    }

    private static ClassPool pool;
    public static void prepareVsMapping() {
        if (mybatisExisted()) {
            // The pool searches the system path plus the context class loader, so the MyBatis
            // classes can be located as the application loaded them.
            pool = new ClassPool(true);
            pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
            
            // Each patch is attempted on its own; a failure is logged and the other patch and
            // driver detection still run.
            try {
                doInstrumentInternal();
            } catch (Exception e) {
                log.error("cannot instrument mybatis MapperProxy", e);
            }

            if (mybatisPlus342Existed()) {
                try {
                    doInstrumentInternalForMybatisPlus342();
                } catch (Exception e) {
                    log.error("cannot instrument mybatisplus342 MapperProxy", e);
                }
            }
        }
        initDriver();
    }

    static boolean mybatisExisted() {
        try {
            Class.forName("org.apache.ibatis.annotations.Select");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    private static void doInstrumentInternal() throws Exception {
        CtClass ctClass = pool.get("org.apache.ibatis.binding.MapperProxy");
        CtMethod[] ms = ctClass.getDeclaredMethods();
        for (CtMethod m : ms) {
            // Only the three-argument invoke(proxy, method, args) is patched, matching the
            // $1,$2,$3 handed to the interceptor.
            if (m.getName().equals("invoke") && m.getParameterTypes().length == 3) {
                instrumentMethod(ctClass, m);
            }
        }
        // toClass defines the modified bytecode, which Javassist can only do before MapperProxy is
        // first loaded, so this must run before MyBatis uses it; detach then drops the class from
        // the pool.
        ctClass.toClass();
        ctClass.detach();
    }

    public static void instrumentMethod(CtClass ctClass, CtMethod m) throws Exception {
        // The inserted source runs at the start of invoke, passing the proxy, Method and argument
        // array before MyBatis dispatches the call.
        m.insertBefore("com.garnovel.common.db.MyBatisInterceptor.process($1,$2,$3);");
    }


    static boolean mybatisPlus342Existed() {
        try {
            Class.forName("com.baomidou.mybatisplus.core.override.MybatisMapperProxyFactory");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void doInstrumentInternalForMybatisPlus342() throws Exception {
        CtClass ctClass = pool.get("com.baomidou.mybatisplus.core.override.MybatisMapperProxy");
        CtMethod[] ms = ctClass.getDeclaredMethods();
        for (CtMethod m : ms) {
            if (m.getName().equals("invoke") && m.getParameterTypes().length == 3) {
                instrumentMethod342(ctClass, m);
            }
        }
        ctClass.toClass();
        ctClass.detach();
    }

    public static void instrumentMethod342(CtClass ctClass, CtMethod m) throws Exception {
        m.insertBefore("com.garnovel.common.db.MyBatisPlus342Interceptor.process($1,$2,$3);");
    }
}
