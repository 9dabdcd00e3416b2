/*
 * Sends messages through RabbitMQ in two ways: by the BPE engine's rabbitmq.sendobject flow and by
 * the autowired RabbitOperations. Each test then checks what the @RabbitListener side collected in
 * Received and the audit lines written for the send and the receive. Every test marks its message
 * with a unique() text, so waits on Received and AuditLines match only its own message, though all
 * tests share one queue and one application context. Stress markers are put on the sending
 * thread's Trace and cleared right after the send. A mock rule in TestMockPlugin and a template
 * aimed at a port with no broker cover the mocked and the failed send; the failure is then read
 * back through the health plugin.
 */
package com.garnovel.common.messaging;

import static com.garnovel.common.messaging.MessagingApp.QUEUE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.messaging.MessagingApp.AuditLines;
import com.garnovel.common.messaging.MessagingApp.Got;
import com.garnovel.common.messaging.MessagingApp.Received;
import com.garnovel.common.messaging.MessagingApp.TestMockPlugin;
import com.garnovel.common.mq.RabbitMqAuditSendAspect;
import com.garnovel.common.mq.RabbitMqHealthDumpPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import krpc.rpc.core.HealthStatus;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitOperations;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * D8 and I9 on the local rabbitmq-server (README, "Servers the tests need"): "rabbitmq.sendobject"
 * through the BPE engine received by a @RabbitListener, the audit line of each side, the stress
 * markers carried in the message's headers, a mocked send, and a failed send counted for the
 * health check by the broker's address.
 */
@SpringBootTest(classes = MessagingApp.class, properties = {
    "git.name=rabbitmq-test", "bpe.enabled=true", "junit.packageName=com.garnovel.common.messaging",
    "bpe.db.enabled=false", "bpe.rest.enabled=false", "bpe.webc.enabled=false",
    "spring.rabbitmq.host=127.0.0.1", "spring.rabbitmq.port=5672"})
class RabbitMqTest {

  // Runs named flows; call() builds the requests it is given.
  @Autowired
  BpeEngine engine;

  // Read only through received.rabbit() with Received.await, which waits for one marker, and
  // Received.until, which collects up to one.
  @Autowired
  Received received;

  @Autowired
  TestMockPlugin mocks;

  // The failure test expects a healthCheck to report a failure once; a second check right after
  // reports nothing.
  @Autowired
  RabbitMqHealthDumpPlugin health;

  // Sends through this template write audit lines and carry the thread's stress markers, as the
  // stress and mock tests assert.
  @Autowired
  RabbitOperations rabbit;

  // Applied by hand to the throwaway template in the failure test, so that template's failed send
  // is recorded the way a send of the service's own template would be.
  @Autowired
  RabbitMqAuditSendAspect sendAspect;

  // Appends the first 8 characters of a random UUID, e.g. "order-" plus 8 hex digits, so each
  // test's marker is distinct in the shared queue and audit log.
  static String unique(String s) {
    return s + "-" + UUID.randomUUID().toString().substring(0, 8);
  }

  // Reads the arguments as alternating key and value; an odd count throws
  // ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
  // ClassCastException.
  FlowRes call(String name, Object... kv) {
    FlowReq req = new FlowReq();
    for (int i = 0; i < kv.length; i += 2) {
      req.append((String) kv[i], kv[i + 1]);
    }
    return engine.receiveMessage(name, req);
  }

  @Test
  void d8_pluginSendIsReceivedAndBothSidesWriteAnAuditLine() throws Exception {
    String id = unique("order");
    try (AuditLines audit = new AuditLines()) {
      // An empty exchange name is RabbitMQ's default exchange, which routes straight to the queue
      // named by the routing key; retCode 0 means the flow succeeded.
      assertThat(call("rabbitmq.sendobject", "exchange", "", "routingKey", QUEUE, "data", Map.of("id", id)).retCode()).isZero();
      // The listener receives the data map serialized as JSON.
      Got got = Received.await(received.rabbit(), id);
      assertThat(got.source).isEqualTo(QUEUE);
      assertThat(got.body).isEqualTo("{\"id\":\"" + id + "\"}");

      // Audit fields are separated by a comma and three spaces; the send line must have exactly 13
      // fields, which the asserts below read by index.
      String[] sent = audit.await("RABBITMQ.convertandsend,", id).split(",   ");
      assertThat(sent).hasSize(13);
      assertThat(sent[1]).isEqualTo("0.0.0.0:0:0");
      // Joins fields 5 and 8 so one assertion checks both: with a service id of 12, field 5 must
      // be 12006, and field 8 must be 0.
      assertThat(sent[5] + "/" + sent[8]).isEqualTo((EnvGlobal.globalServiceId * 1000 + 6) + "/0");
      assertThat(sent[10]).isEqualTo("message:{\"id\":\"" + id + "\"}");
      // Exchange and routing key are joined by ^; the empty exchange leaves nothing after its
      // colon.
      assertThat(sent[12]).isEqualTo("exchange:^routingKey:" + QUEUE);

      // The receive line is named after the queue in lower case.
      String[] recv = audit.await("RABBITMQSERVER." + QUEUE.toLowerCase() + ",", id).split(",   ");
      // Same pairing as on the send line, with 20 added to the service id times 1000 instead of 6.
      assertThat(recv[5] + "/" + recv[8]).isEqualTo((EnvGlobal.globalServiceId * 1000 + 20) + "/0");
      assertThat(recv[12]).startsWith("routingKey:" + QUEUE);
    }
  }

  @Test
  void i9_stressMarkersTravelInTheHeaders() throws Exception {
    String text = unique("stress");
    try (AuditLines audit = new AuditLines()) {
      // Starts a server trace on this thread that carries the three markers; the send that follows
      // picks them up from this context.
      Trace.startForServer(RpcMeta.Trace.newBuilder().setStressDyeing("st").setAtpId("atp9").setMockSource("ms").build(),
          "TEST", "stress", 0, 0);
      try {
        rabbit.convertAndSend("", QUEUE, text);
      } finally {
        Trace.clearContext();
      }
      Got got = Received.await(received.rabbit(), text);
      assertThat(List.of(got.stressDyeing, got.atpId, got.mockSource)).containsExactly("st", "atp9", "ms");
      // The receiving side runs under a trace id starting with stressatp#, and the receive audit
      // line carries it too.
      assertThat(got.traceId).startsWith("stressatp#");
      assertThat(audit.await("RABBITMQ.convertandsend,", text)).contains("stressDyeing:st", "mockSource:ms", "atpId:atp9");
      assertThat(audit.await("RABBITMQSERVER.", text)).contains(",   stressatp#", "stressDyeing:st", "atpId:atp9");
    }
  }

  @Test
  void i9_aMockedSendIsAnsweredByTheMockPlugin() throws Exception {
    // One rule with an empty match and a throw result; the test expects the first send after it to
    // be answered without error and the second to throw.
    mocks.add("rabbitmq.convertandsend", Map.of(), Map.of("throw", "refused"));
    try (AuditLines audit = new AuditLines()) {
      rabbit.convertAndSend("", QUEUE, "mocked-1");
      // The audit line of a mocked send names mock_conn instead of a broker connection.
      assertThat(audit.await("RABBITMQ.convertandsend,", "mocked-1")).contains("mock_conn:0:0,   ");
      assertThatThrownBy(() -> rabbit.convertAndSend("", QUEUE, "mocked-2")).hasMessage("mock exception: refused");
      // The thrown mocked send is logged with code -620 and the exception's text.
      assertThat(audit.await("RABBITMQ.convertandsend,", "mocked-2")).contains(",   -620,   ", "exception:mock exception: refused");
      rabbit.convertAndSend("", QUEUE, "after-mocks");
      // Neither mocked message is among those received up to after-mocks, so mocked sends never
      // reach the queue.
      assertThat(Received.until(received.rabbit(), "after-mocks")).doesNotContain("mocked-1", "mocked-2");
    }
  }

  @Test
  void i9_aFailedSendIsCountedForTheHealthCheckByTheBrokerAddress() {
    // a template on a port where no broker listens, with the service's send aspect
    CachingConnectionFactory cf = new CachingConnectionFactory();
    // Nothing listens on port 1, so opening a connection is refused.
    cf.setAddresses("127.0.0.1:1");
    AspectJProxyFactory proxy = new AspectJProxyFactory(new org.springframework.amqp.rabbit.core.RabbitTemplate(cf));
    // A class-based proxy subclasses RabbitTemplate itself rather than proxying only its
    // interfaces.
    proxy.setProxyTargetClass(true);
    proxy.addAspect(sendAspect);
    RabbitOperations broken = proxy.getProxy();
    try {
      assertThatThrownBy(() -> broken.convertAndSend("", QUEUE, "lost")).hasMessageContaining("Connection refused");
      List<HealthStatus> list = new ArrayList<>();
      health.healthCheck(list);
      assertThat(list).hasSize(1).first().satisfies(s -> {
        assertThat(s.ok).isFalse();
        assertThat(s.msg).isEqualTo("rabbitmq has error");
        assertThat(s.addrs).isEqualTo("127.0.0.1:1");
      });
      list.clear();
      // The failure was reported once already, so this check finds nothing.
      health.healthCheck(list);
      assertThat(list).isEmpty();
    } finally {
      // Closes the connections the throwaway factory may have cached.
      cf.destroy();
    }
  }
}
