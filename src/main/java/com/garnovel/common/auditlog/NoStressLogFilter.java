/*
 * Logback filter that lets an event through only when StressLogUtils judges it not to be stress
 * traffic.
 */
package com.garnovel.common.auditlog;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class NoStressLogFilter extends Filter<ILoggingEvent> {
    public FilterReply decide(ILoggingEvent event) {
        if (StressLogUtils.isNoStress(event))
            return FilterReply.ACCEPT;
        else
            return FilterReply.DENY;
    }
}
