/*
 * Logback filter that lets an event through only when StressLogUtils judges it stress traffic.
 */
package com.garnovel.common.auditlog;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class StressLogFilter extends Filter<ILoggingEvent> {

    public FilterReply decide(ILoggingEvent event) {
        return StressLogUtils.isStress(event) ? FilterReply.ACCEPT : FilterReply.DENY;
    }
}
