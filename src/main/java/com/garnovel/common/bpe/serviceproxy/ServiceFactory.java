/*
 * Spring factory bean that loads an interface by its fully qualified name and returns the object
 * that ServiceProxyGenerator.generateService builds for it. Spring treats the result as a
 * singleton.
 */
package com.garnovel.common.bpe.serviceproxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;

public class ServiceFactory<T> implements FactoryBean<T> {
    static Logger log = LoggerFactory.getLogger(ServiceFactory.class);
    private ServiceProxyGenerator serviceProxyGenerator = new ServiceProxyGenerator();
    private String id;
    private String interfaceName;

    public ServiceFactory(String id, String interfaceName) {
        this.id = id;
        this.interfaceName = interfaceName;
    }

    @Override
    public T getObject() throws Exception {
        // If the name does not resolve, Class.forName throws ClassNotFoundException, which reaches
        // Spring.
        Class intf = Class.forName(interfaceName);
        return (T)this.serviceProxyGenerator.generateService(intf);
    }

    @Override
    public Class<?> getObjectType() {
        try {
            return Class.forName(interfaceName);
        } catch (Throwable e) {
            log.error("cannot found class: " + interfaceName);
            Runtime.getRuntime().halt(-1);
        }
        return null;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
