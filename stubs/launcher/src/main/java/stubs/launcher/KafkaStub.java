// Kafka for a run of the example: the embedded broker of spring-kafka-test (one broker and its own
// ZooKeeper, in this JVM, data in temporary directories) on 127.0.0.1:9092, with the example's
// topic made at start.
package stubs.launcher;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public final class KafkaStub {

    public static final int PORT = 9092;

    /** The topics of the example (ExampleEvents.TOPIC). */
    static final String[] TOPICS = {"example_events"};

    private KafkaStub() {
    }

    /** Starts the broker; it stops with the JVM. */
    public static EmbeddedKafkaBroker start() {
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, true, 1, TOPICS).kafkaPorts(PORT);
        broker.afterPropertiesSet();
        System.out.println("stubs launcher: Kafka on 127.0.0.1:" + PORT + " (" + broker.getBrokersAsString() + "), topics "
                + String.join(",", TOPICS));
        return broker;
    }
}
