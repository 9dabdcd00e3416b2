/*
 * Carries env dyeing and trace tags across RabbitMQ. Queue and exchange names and plain routing
 * keys get the "rabbitmq" env dyeing. The current trace's stress, ATP and mock values are copied
 * into headers of outgoing messages, and the getters read them back from received ones. Each
 * getter returns "" when the message, its properties, its headers or the header itself is missing.
 */
package com.garnovel.common.mq;

import com.garnovel.common.envconfig.EnvDyeing;

import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.springframework.amqp.core.Message;

public class RabbitMqDyeing {
    public static Object dyeingName(Object name) {
        return EnvDyeing.dyeing("rabbitmq", name);
    }

    public static Object dyeingRoutingKey(Object name) {
        String v = name.toString();
        // Keys containing AMQP topic wildcards '*' or '#' are binding patterns, so they are
        // returned unchanged and keep matching.
        if (!v.contains("*") && !v.contains("#")) {
            return EnvDyeing.dyeing("rabbitmq", name);
        }
        return name;
    }

    /**
     * Does nothing without message properties or a current trace context, and skips any value that
     * is empty.
     */
    public static void addStressHeader(Message m) {
        if (m.getMessageProperties() == null) {
            return;
        }

        TraceContext tcx = Trace.currentContext();
        if (tcx == null) {
            return;
        }

        String stressDyeing = tcx.getTrace().getStressDyeing();
        if (!stressDyeing.isEmpty()) {
            m.getMessageProperties().setHeader("stressDyeing", stressDyeing);
        }
        String atpId = tcx.getTrace().getAtpId();
        if (!atpId.isEmpty()) {
            // The ATP id is stored as bytes, which is why getAtpId decodes a byte[] header.
            m.getMessageProperties().setHeader("atpId", atpId.getBytes());
        }
        String mockSource = tcx.getTrace().getMockSource();
        if (!mockSource.isEmpty()) {
            m.getMessageProperties().setHeader("mockSource", mockSource);
        }
    }

    public static String getStressDyeing(Message m) {
        if (m == null) {
            return "";
        }

        if (m.getMessageProperties() == null || m.getMessageProperties().getHeaders() == null) {
            return "";
        }

        Object h = m.getMessageProperties().getHeader("stressDyeing");
        if (h == null) {
            return "";
        }
        return TypeSafe.anyToString(h);
    }

    public static String getMockSource(Message m) {
        if (m == null) {
            return "";
        }

        if (m.getMessageProperties() == null || m.getMessageProperties().getHeaders() == null) {
            return "";
        }

        Object h = m.getMessageProperties().getHeader("mockSource");
        if (h == null) {
            return "";
        }
        return TypeSafe.anyToString(h);
    }

    public static String getAtpId(Message m) {
        if (m == null) {
            return "";
        }

        if (m.getMessageProperties() == null || m.getMessageProperties().getHeaders() == null) {
            return "";
        }

        Object h = m.getMessageProperties().getHeader("atpId");
        if (h == null) {
            return "";
        }
        // A byte[] header is decoded with the platform default charset; any other type goes
        // through TypeSafe.anyToString.
        return h instanceof byte[] ? new String((byte[]) h) : TypeSafe.anyToString(h);
    }
}
