package com.garnovel.common.messaging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnovel.common.retry.Retrier;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import krpc.rpc.core.MockPlugin;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.kafka.annotation.KafkaListener;

/**
 * The service the messaging tests run (jobs D7, D8, I8-I10): Spring Boot's Kafka (on the
 * embedded broker of the test class, spring.embedded.kafka.brokers) and RabbitMQ (the local
 * rabbitmq-server, README "Servers the tests need") configurations with the library's, a listener
 * of each kind that records what it got and the trace it ran under, a MockPlugin whose answers a
 * test queues, and a Retrier in a directory of its own. Classes that the start-up rewrites
 * (KafkaTemplate, RabbitTemplate, ProducerRecord...) are not named in signatures here or in the
 * tests, so they load only after it.
 */
@SpringBootConfiguration
@EnableAutoConfiguration(excludeName = {
    "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
    "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
public class MessagingApp {

  public static final String TOPIC = "t_events";

  /** The queue of this run, so that runs on the same broker do not meet; deleted at the end. */
  public static final String QUEUE = "t_events_" + UUID.randomUUID().toString().substring(0, 8);

  /** No MongoDB here: a bean named "mb" keeps BPE's Mongo plugin out. */
  @Bean
  Object mb() {
    return new Object();
  }

  /**
   * Primary: with eventbus.enabled the library's AutoConfiguration adds its own "retrier" (in
   * /opt/data/<git.name>), which the event bus then leaves unused.
   */
  @Bean(initMethod = "init", destroyMethod = "close")
  @Primary
  Retrier testRetrier() throws IOException {
    Retrier r = new Retrier();
    r.setDataDir(Files.createTempDirectory("messaging-retrier").toString());
    return r;
  }

  /** Durable and kept, as the event bus declares its queues. */
  @Bean
  Queue testQueue() {
    return new Queue(QUEUE, true, false, false);
  }

  @Bean
  Received received() {
    return new Received();
  }

  @Bean
  TestMockPlugin testMockPlugin() {
    return new TestMockPlugin();
  }

  /** A received message as the listener saw it. */
  public static class Got {
    public final String source;
    public final String body;
    public final String stressDyeing;
    public final String atpId;
    public final String mockSource;
    public final String traceId;

    Got(String source, String body) {
      this.source = source;
      this.body = body;
      this.stressDyeing = Trace.currentStressDyeing();
      this.atpId = Trace.currentAtpId();
      this.mockSource = Trace.currentMockSource();
      this.traceId = Trace.currentContext().getTrace().getTraceId();
    }
  }

  /** Proxied for the listener aspects: tests reach its queues through the methods. */
  public static class Received implements DisposableBean {
    private final BlockingQueue<Got> kafka = new LinkedBlockingQueue<>();
    private final BlockingQueue<Got> rabbit = new LinkedBlockingQueue<>();

    public BlockingQueue<Got> kafka() {
      return kafka;
    }

    public BlockingQueue<Got> rabbit() {
      return rabbit;
    }

    @Autowired
    AmqpAdmin admin;

    @Autowired
    Queue testQueue;

    @KafkaListener(topics = TOPIC, groupId = "messaging-test")
    public void onRecord(ConsumerRecord<String, String> record) {
      kafka.add(new Got(record.topic(), record.value()));
    }

    @RabbitListener(queues = "#{testQueue.name}")
    public void onMessage(Message message) {
      rabbit.add(new Got(message.getMessageProperties().getConsumerQueue(), new String(message.getBody(), StandardCharsets.UTF_8)));
    }

    /** The next message whose body contains the text, within 20 s. */
    public static Got await(BlockingQueue<Got> q, String text) throws InterruptedException {
      long deadline = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < deadline) {
        Got g = q.poll(200, TimeUnit.MILLISECONDS);
        if (g != null && g.body.contains(text)) {
          return g;
        }
      }
      throw new AssertionError("nothing received with " + text);
    }

    /** The bodies received up to the first that contains the text, within 20 s. */
    public static List<String> until(BlockingQueue<Got> q, String text) throws InterruptedException {
      List<String> bodies = new java.util.ArrayList<>();
      long deadline = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < deadline) {
        Got g = q.poll(200, TimeUnit.MILLISECONDS);
        if (g != null) {
          bodies.add(g.body);
          if (g.body.contains(text)) {
            return bodies;
          }
        }
      }
      throw new AssertionError("nothing received with " + text);
    }

    @Override
    public void destroy() {
      admin.deleteQueue(testQueue.getName());
    }
  }

  /** Answers each message name with the answers a test queued for it, each once. */
  public static class TestMockPlugin implements MockPlugin {
    final Map<String, Deque<Map<String, Object>>> answers = new ConcurrentHashMap<>();

    @SafeVarargs
    public final void add(String msgName, Map<String, Object>... a) {
      answers.computeIfAbsent(msgName, k -> new ConcurrentLinkedDeque<>()).addAll(List.of(a));
    }

    @Override
    public Map<String, Object> mock(RpcMeta.Trace trace, String msgName, DelayedMap params) {
      Deque<Map<String, Object>> d = answers.get(msgName);
      return d == null ? null : d.poll();
    }

    @Override
    public Map<String, Object> mock(RpcMeta.Trace trace, List<String> msgNames, DelayedMap params) {
      for (String n : msgNames) {
        Map<String, Object> r = mock(trace, n, params);
        if (r != null) {
          return r;
        }
      }
      return null;
    }
  }

  /** The audit lines written while listening, client ("auditlog.client") and server side. */
  public static class AuditLines implements AutoCloseable {
    final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    public AuditLines() {
      appender.start();
      ((Logger) LoggerFactory.getLogger("auditlog.client")).addAppender(appender);
      ((Logger) LoggerFactory.getLogger("auditlog.server")).addAppender(appender);
    }

    /** The first line containing every part, within 20 s. */
    public String await(String... parts) throws InterruptedException {
      long deadline = System.currentTimeMillis() + 20000;
      while (true) {
        synchronized (appender) {
          for (ILoggingEvent e : appender.list) {
            String s = e.getFormattedMessage();
            if (List.of(parts).stream().allMatch(s::contains)) {
              return s;
            }
          }
        }
        if (System.currentTimeMillis() > deadline) {
          throw new AssertionError("no audit line with " + List.of(parts));
        }
        Thread.sleep(20);
      }
    }

    @Override
    public void close() {
      ((Logger) LoggerFactory.getLogger("auditlog.client")).detachAppender(appender);
      ((Logger) LoggerFactory.getLogger("auditlog.server")).detachAppender(appender);
    }
  }
}
