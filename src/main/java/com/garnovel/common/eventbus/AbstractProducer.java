/*
 * Contract for a broker producer that sends an event or a protobuf message to a target.
 */
package com.garnovel.common.eventbus;

import com.google.protobuf.Message;

public interface AbstractProducer {

    void publish(NewEvent event, EventTarget mt);

    void publish(Message msg, EventTarget mt);
}
