/*
 * Logback filter that lets an event through only when StressLogUtils.isStressAtp accepts it.
 */
package com.garnovel.common.auditlog;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class StressAtpLogFilter extends Filter<ILoggingEvent> {

    public FilterReply decide(ILoggingEvent event) {
        return StressLogUtils.isStressAtp(event) ? FilterReply.ACCEPT : FilterReply.DENY;
    }
}
