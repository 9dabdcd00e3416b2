/*
 * Called from the patched MyBatis MapperProxy.invoke to record a mybatis.<mapper>.<method> name
 * for the current thread in DbMsgNameHolder.
 */
package com.garnovel.common.db;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.ibatis.binding.MapperProxy;

public class MyBatisInterceptor {
    static Field mapperInterfaceField;
    static {
        try {
            mapperInterfaceField = MapperProxy.class.getDeclaredField("mapperInterface");
            mapperInterfaceField.setAccessible(true);
        } catch (Exception e) {
        }
    }
    public static void process(Object proxy, Method method, Object[] args) {
        try {
            String clsName = method.getDeclaringClass().getSimpleName().toLowerCase();
            // Methods inherited from a shared BaseMapper would all get one name, so the concrete
            // mapper interface is looked up; that name is not lowercased, e.g.
            // UserMapper.selectById gives mybatis.UserMapper.selectbyid.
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
            // Reads the handler field h declared on the proxy's superclass and casts it to
            // MapperProxy.
            Field f = mapperProxy.getClass().getSuperclass().getDeclaredField("h");
            f.setAccessible(true);
            MapperProxy fv = (MapperProxy) f.get(mapperProxy);
            return ((Class)mapperInterfaceField.get(fv)).getSimpleName();
        } catch (Exception e) {
            return clsName;
        }
    }
}
