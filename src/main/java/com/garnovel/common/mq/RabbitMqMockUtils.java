/*
 * Asks the RPC framework's mock plugin whether a RabbitMQ send should be mocked in the current
 * trace, returning the mocked result map or null. One entry point takes an AspectJ join point and
 * reads exchange and routingKey from its named parameters. The other takes these values directly
 * plus an event string. Both record through Mocked.set whether a mock matched and turn a "throw"
 * entry into a RuntimeException. Only exceptions whose message starts with "mock exception:"
 * escape; any other failure is logged and yields null.
 */
package com.garnovel.common.mq;

import com.garnovel.common.envconfig.Mocked;
import com.garnovel.common.eventbus.EventBusUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.MockPlugin;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMqMockUtils {
    private static final Logger log = LoggerFactory.getLogger(RabbitMqMockUtils.class);

    /**
     * Parameters handed to the mock plugin; the map is built on the first getMap call, and the
     * same instance is returned afterwards.
     */
    static class DelayedMapImpl implements MockPlugin.DelayedMap {
        String exchange;
        String routingKey;
        String eventCode;

        Map<String, Object> params;

        DelayedMapImpl(String exchange, String routingKey, String eventCode) {
            this.exchange = exchange;
            this.routingKey = routingKey;
            this.eventCode = eventCode;
        }

        @Override
        public Map<String, Object> getMap() {
            if (params != null) {
                return params;
            }

            params = new HashMap<String, Object>();
            params.put("exchange", exchange);
            params.put("routingKey", routingKey);
            params.put("eventCode", eventCode);
            return params;
        }
    }

    /**
     * Returns the argument whose parameter name is "exchange", or "default" when no parameter has
     * that name; names and args must line up by index.
     */
    static String getExchange(String[] names, Object[] args) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals("exchange")) {
                return TypeSafe.anyToString(args[i]);
            }
        }
        return "default";
    }

    static String getRoutingKey(String[] names, Object[] args) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals("routingKey")) {
                return TypeSafe.anyToString(args[i]);
            }
        }
        return "default";
    }

    private static Map<String, Object> mockInternal(String sendType, ProceedingJoinPoint joinPoint) {
        RpcApp app = SpringBootstrap.instance.getRpcApp();
        // Without an RPC app, a mock plugin or a current trace context, nothing is mocked and null
        // is returned.
        if (app == null) {
            return null;
        }

        MockPlugin mp = app.getMockPlugin();
        if (mp == null) {
            return null;
        }

        TraceContext ctx = Trace.currentContext();
        if (ctx == null) {
            return null;
        }

        String[] names = ((CodeSignature) joinPoint.getSignature()).getParameterNames();
        Object[] args = joinPoint.getArgs();
        String exchange = getExchange(names, args);
        String routingKey = getRoutingKey(names, args);
        // The join-point form carries no event, so the event code is fixed at "0".
        String eventCode = "0";

        DelayedMapImpl dm = new DelayedMapImpl(exchange, routingKey, eventCode);

        // The whole name is lower-cased, so sendType "convertAndSend" becomes
        // "rabbitmq.convertandsend".
        String msgName = ("rabbitmq." + sendType).toLowerCase();
        Map<String, Object> res = mp.mock(ctx.getTrace(), msgName, dm);
        // Set before the throw check, so a mocked exception still counts as mocked.
        Mocked.set(res != null);
        if (res != null) {
            String exception = TypeSafe.anyToString(res.get("throw"));
            if (exception != null) {
                throw new RuntimeException("mock exception: " + exception);
            }
            return res;
        }

        return null;
    }

    public static Map<String, Object> mock(String sendType, ProceedingJoinPoint joinPoint) {
        try {
            return mockInternal(sendType, joinPoint);
        } catch (Exception e) {
            String message = e.getMessage();
            // Exceptions built in mockInternal carry this prefix and are rethrown as the mocked
            // failure; any other exception is logged and swallowed.
            if (message != null && message.startsWith("mock exception:")) {
                throw e;
            }
            log.error("mock exception", e);
            return null;
        }
    }

    private static Map<String, Object> mockInternal(String sendType, String exchange, String routingKey, String eventStr) {
        RpcApp app = SpringBootstrap.instance.getRpcApp();
        if (app == null) {
            return null;
        }

        MockPlugin mp = app.getMockPlugin();
        if (mp == null) {
            return null;
        }

        TraceContext ctx = Trace.currentContext();
        if (ctx == null) {
            return null;
        }

        String eventCode = EventBusUtils.parseEventCode(eventStr);
        DelayedMapImpl dm = new DelayedMapImpl(exchange, routingKey, eventCode);

        String msgName = ("rabbitmq." + sendType).toLowerCase();
        // The plugin gets both the plain name and one suffixed with the event code, e.g. sendType
        // "send" and code "1001" give "rabbitmq.send" and "rabbitmq.send.1001".
        String msgName2 = msgName + "." + eventCode;
        List<String> msgNames = Arrays.asList(msgName, msgName2);
        Map<String, Object> res = mp.mock(ctx.getTrace(), msgNames, dm);
        Mocked.set(res != null);
        if (res != null) {
            String exception = TypeSafe.anyToString(res.get("throw"));
            if (exception != null) {
                throw new RuntimeException("mock exception: " + exception);
            }
            return res;
        }

        return null;
    }

    public static Map<String, Object> mock(String sendType, String exchange, String routingKey, String eventStr) {
        try {
            return mockInternal(sendType, exchange, routingKey, eventStr);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.startsWith("mock exception:")) {
                throw e;
            }
            log.error("mock exception", e);
            return null;
        }
    }
}
