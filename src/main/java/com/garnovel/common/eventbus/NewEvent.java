/*
 * Base fields of a published event; ts defaults to creation time, and correlationId defaults to a
 * random UUID without dashes (32 hex characters).
 */
package com.garnovel.common.eventbus;

import java.util.UUID;

public abstract class NewEvent {

    /**
     * event code
     */
    public String eventCode = "0";

    /**
     * seq
     */
    public String seq;

    /**
     * unix timestamp in millis
     */
    public long ts = System.currentTimeMillis();
    
    public String correlationId = UUID.randomUUID().toString().replace("-", "");

}
