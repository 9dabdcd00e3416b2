/*
 * Same naming as the MyBatis interceptor, for the MyBatis-Plus MybatisMapperProxy: it records
 * mybatis.<mapper>.<method> in DbMsgNameHolder for the current thread.
 */
package com.garnovel.common.db;

import com.baomidou.mybatisplus.core.override.MybatisMapperProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MyBatisPlus342Interceptor {
    static Field mapperInterfaceField;
    static {
        try {
            mapperInterfaceField = MybatisMapperProxy.class.getDeclaredField("mapperInterface");
            mapperInterfaceField.setAccessible(true);
        } catch (Exception e) {
        }
    }
    public static void process(Object proxy, Method method, Object[] args) {
        try {
            String clsName = method.getDeclaringClass().getSimpleName().toLowerCase();
            // BaseMapper methods are renamed to the concrete interface, e.g. an insert through
            // OrderMapper gives mybatis.OrderMapper.insert.
            if (clsName.equals("basemapper")) {
                clsName = getInterfaceName(proxy, clsName);
            }
            String msgName = "mybatis." + clsName + "." + method.getName().toLowerCase();
            DbMsgNameHolder.msgName.set(msgName);
        } catch (Throwable e) {}
    }
    
    static String getInterfaceName(Object mapperProxy, String clsName) {
        try {
            if (mapperInterfaceField == null) return clsName;
            // The proxy's invocation handler is the MybatisMapperProxy.
            MybatisMapperProxy handler = (MybatisMapperProxy) java.lang.reflect.Proxy.getInvocationHandler(mapperProxy);
            // Any failure, such as a handler that is not a MybatisMapperProxy, falls back to the
            // name passed in.
            return ((Class)mapperInterfaceField.get(handler)).getSimpleName();
        } catch (Exception e) {
            return clsName;
        }
    }
}
