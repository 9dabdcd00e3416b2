/*
 * Spring calls postProcessBeanFactory once the bean definitions are loaded and before any bean is
 * created. It reads the interface names from the Environment bean through interfaceNames, then
 * loads each class. Interfaces that a bean already implements are skipped. For the rest it
 * registers a ServiceFactory definition built with the new bean id and the interface name.
 */
package com.garnovel.common.bpe.serviceproxy;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.env.Environment;

/**
 * Registers a ServiceFactory bean, named after the interface, for each krpc service interface
 * (krpc.service.interfaceName, krpc.services[i].interfaceName) that no bean implements, so that
 * its calls are served by BPE flows.
 */
public class ServicePostProcessor implements BeanFactoryPostProcessor {
    static Logger log = LoggerFactory.getLogger(ServicePostProcessor.class);

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // The factory must also accept new definitions; if it does not, this cast throws
        // ClassCastException.
        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;
        Environment environment = (Environment) beanFactory.getBean("environment");
        for (String interfaceName : interfaceNames(environment)) {
            Class<?> intf;
            try {
                intf = Class.forName(interfaceName);
            } catch (ClassNotFoundException e) {
                // A configured interface missing from the classpath stops startup instead of being
                // skipped.
                throw new IllegalStateException("service interface not found: " + interfaceName, e);
            }
            // This counts prototype beans too, and with allowEagerInit false it does not
            // instantiate lazy or factory beans just to learn their type.
            if (beanFactory.getBeanNamesForType(intf, true, false).length > 0) {
                continue;
            }
            // For example, "OrderService" gives "orderService", but "URLService" stays
            // "URLService" because its first two letters are upper case.
            String id = Introspector.decapitalize(intf.getSimpleName());
            registry.registerBeanDefinition(id, BeanDefinitionBuilder.genericBeanDefinition(ServiceFactory.class)
                    .addConstructorArgValue(id).addConstructorArgValue(interfaceName).getBeanDefinition());
            log.info("service {} is served by bpe flows", interfaceName);
        }
    }

    static List<String> interfaceNames(Environment environment) {
        List<String> names = new ArrayList<>();
        String s = environment.getProperty("krpc.service.interfaceName");
        if (s != null) {
            names.add(s);
        }
        // Reading stops at the first missing index, so with indexes 0, 1 and 3 set, index 3 is
        // never read.
        for (int i = 0; (s = environment.getProperty("krpc.services[" + i + "].interfaceName")) != null; i++) {
            names.add(s);
        }
        return names;
    }

}
