package com.garnovel.common.bpe.serviceproxy;

import com.garnovel.common.bpe.BpeEngine;
import com.google.protobuf.Message;

import java.lang.reflect.Proxy;

/**
 * Makes an object of a krpc service interface whose methods hand the request to the BPE engine;
 * the engine replies later through the call's closure, so the methods return null.
 */
public class ServiceProxyGenerator {

    public Object generateService(Class intf) {
        return Proxy.newProxyInstance(intf.getClassLoader(), new Class[]{intf}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "bpe service " + intf.getName();
                }
            }
            return BpeEngine.instance.receiveMessage((Message) args[0]);
        });
    }
}
