/*
 * Drives the three HTTP clients a service is given (UrlClient, WebClientUtils and the intercepted
 * RestTemplate) against a local JDK server, and checks their "auditlog.client" lines, their mock
 * answers and their per-address error counters. One server, started when the class loads, serves
 * every test on one port and is stopped after the last test. Each test gets its own ListAppender,
 * attached before the test and detached after it. line() polls that appender because the lines
 * arrive asynchronously.
 */
package com.garnovel.common.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnovel.common.envconfig.Mocked;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import krpc.common.Json;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.core.MockPlugin;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/**
 * Jobs I1-I3 against PeerHttpServer, with the beans a service gets from the auto-configurations
 * (envconfig.urlclient.enabled, spring-web, spring-webflux): UrlClient, WebClientUtils through
 * WebClientUtilsAspect, the RestTemplate "restTemplate" with HttpAuditLogInterceptor, their
 * health/dump plugins, and the app's MockPlugin answering paths under /mocked.
 */
@SpringBootTest(classes = HttpClientsTest.App.class, properties = {"git.name=httptest", "envconfig.urlclient.enabled=true"})
class HttpClientsTest {

  // Mongo's auto-configurations are excluded so the context starts without a MongoDB;
  // WebDiscoverTest starts this same configuration.
  @SpringBootConfiguration
  @EnableAutoConfiguration(excludeName = {
      "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
      "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
  static class App {
    /** Mocks /mocked/..., answering the call's id parameter. */
    @Bean
    MockPlugin mockPlugin() {
      // The single-name form delegates to the list form, so both entry points give the same
      // answer.
      return new MockPlugin() {
        public Map<String, Object> mock(RpcMeta.Trace trace, String msgName, DelayedMap params) {
          return mock(trace, List.of(msgName), params);
        }

        public Map<String, Object> mock(RpcMeta.Trace trace, List<String> msgNames, DelayedMap params) {
          // A name list must hold the exact element "/mocked" to be answered, and the answer is
          // the call's id parameter: id=9 gives {"mocked":"9"}. Any other list gets null, and
          // calls such as /items reach the peer.
          return msgNames.contains("/mocked") ? Map.of("mocked", params.getMap().get("id")) : null;
        }
      };
    }
  }

  // Started in a static initializer, so the port is known before the Spring context and the tests
  // use it.
  static final HttpServer peer = PeerHttpServer.start();
  // The host:port form used by the health dump keys; audit field 1 is this with ":0" appended.
  static final String addr = "127.0.0.1:" + peer.getAddress().getPort();

  @Autowired UrlClient urlClient;
  @Autowired WebClientUtils webClientUtils;
  @Autowired RestTemplate restTemplate;
  @Autowired UrlClientHealthDumpPlugin urlClientHealth;
  @Autowired HttpHealthDumpPlugin restHealth;
  @Autowired WebClientHealthDumpPlugin webClientHealth;

  // An instance field: with JUnit's default per-method lifecycle each test has a fresh list, so
  // line() sees only lines written during the current test.
  final ListAppender<ILoggingEvent> audit = new ListAppender<>();

  @BeforeEach
  void listen() {
    // Started before being attached, because a logback appender that is not started drops the
    // events it gets.
    audit.start();
    ((Logger) LoggerFactory.getLogger("auditlog.client")).addAppender(audit);
  }

  @AfterEach
  void unlisten() {
    ((Logger) LoggerFactory.getLogger("auditlog.client")).detachAppender(audit);
    // Trace's context and Mocked are cleared after each test so that state a test sets does not
    // reach the next one.
    Trace.clearContext();
    Mocked.clear();
  }

  @AfterAll
  static void stop() {
    // A delay of 0 closes the server at once, without waiting for open exchanges.
    peer.stop(0);
  }

  static String url(String path) {
    return PeerHttpServer.url(peer, path);
  }

  /**
   * The fields of the first audit line with part, waited for (the lines are written async); a
   * body's commas are written as "，".
   */
  String[] line(String part) throws InterruptedException {
    // Polls every 20 ms for up to 5 s before giving up.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      // AppenderBase appends while holding the appender's own lock, so locking on it keeps the
      // list from changing while it is iterated.
      synchronized (audit) {
        for (ILoggingEvent e : audit.list) {
          if (e.getFormattedMessage().contains(part)) {
            // Fields are separated by a comma and three spaces. The tests read field 1 as the
            // address, field 8 as the result code, field 10 as the request and field 11 as the
            // response.
            return e.getFormattedMessage().split(",   ");
          }
        }
      }
    }
    // Reached only after 5 s with no matching line.
    throw new AssertionError("no audit line with " + part);
  }

  @Test
  void i1_urlClientWritesTheAuditLineAndKeepsTheStatusAndBodyOfA404() throws Exception {
    // A GET with a query: the peer echoes the raw query back, so "query" is "id=7".
    UrlResponse ok = urlClient.send(urlClient.newRequest().setUrl(url("/items?id=7")));
    assertThat(ok.getHttpCode()).isEqualTo(200);
    assertThat(Json.toMap(ok.getBodyAsString())).containsEntry("query", "id=7");
    String[] f = line("HTTP./items,");
    // A UrlClient line has 13 fields.
    assertThat(f).hasSize(13);
    assertThat(f[1]).isEqualTo(addr + ":0");
    // A result code of 0 for a 200 reply.
    assertThat(f[8]).isEqualTo("0");
    assertThat(f[10]).isEqualTo("method:GET^queryString:id=7");
    // The commas in the response body come out as "，", so the split into fields stays intact.
    assertThat(f[11]).startsWith("httpCode:200^").contains("^body:{\"retCode\":0，\"method\":\"GET\"");

    // The method is given in lower case but is logged as POST. The request part holds the body and
    // no queryString.
    UrlResponse missing = urlClient.send(urlClient.newRequest().setMethod("post").setUrl(url("/missing")).setBody("{\"id\":8}"));
    // A 404 comes back as a response rather than an exception, and its body is kept as is.
    assertThat(missing.getHttpCode()).isEqualTo(404);
    assertThat(missing.getBodyAsString()).isEqualTo("{\"retCode\":-1,\"retMsg\":\"not found\"}");
    f = line("HTTP./missing,");
    // The 404 gives -620 where the 200 gave 0.
    assertThat(f[8]).isEqualTo("-620");
    assertThat(f[10]).isEqualTo("method:POST^body:{\"id\":8}");
    assertThat(f[11]).startsWith("httpCode:404^").endsWith("^body:{\"retCode\":-1，\"retMsg\":\"not found\"}");
  }

  @Test
  void i1_aMockedUrlClientCallIsAnsweredByTheMockPlugin() throws Exception {
    // A trace context is opened before each mocked call in these tests; unlisten() clears it.
    Trace.newContext();
    UrlResponse res = urlClient.send(urlClient.newRequest().setUrl(url("/mocked/orders?id=9")));
    assertThat(res.getHttpCode()).isEqualTo(200);
    assertThat(res.getBodyAsString()).isEqualTo("{\"mocked\":\"9\"}");
    // The address field reads mock_conn:0:0 instead of the peer's address, showing the answer came
    // from the MockPlugin.
    assertThat(line("HTTP./mocked/orders,")[1]).isEqualTo("mock_conn:0:0");
  }

  @Test
  void i2_webClientUtilsGetAndPostWriteTheAspectsAuditLine() throws Exception {
    // block() waits for the Mono, so the reply and its audit line belong to this call.
    ResponseEntity<String> got = webClientUtils.get(url("/items?id=1"), null).block();
    assertThat(got.getStatusCodeValue()).isEqualTo(200);
    assertThat(Json.toMap(got.getBody())).containsEntry("query", "id=1");
    assertThat(line("HTTP./items,")[10]).isEqualTo("method:GET^queryString:id=1");
    // an address the aspect cannot parse still gets its reply
    assertThat(webClientUtils.get(url("/items?id=a b"), null).block().getStatusCodeValue()).isEqualTo(200);

    Map<String, String> headers = new HashMap<>(Map.of("Content-Type", "application/json"));
    ResponseEntity<String> posted = webClientUtils.post(url("/orders"), headers, "{\"id\":2}").block();
    assertThat(Json.toMap(posted.getBody())).containsEntry("method", "POST").containsEntry("body", "{\"id\":2}");
    String[] f = line("HTTP./orders,");
    assertThat(f[1]).isEqualTo(addr + ":0");
    assertThat(f[8]).isEqualTo("0");
    // The request header is logged between the method and the body.
    assertThat(f[10]).isEqualTo("method:POST^Content-Type:application/json^body:{\"id\":2}");
    assertThat(f[11]).startsWith("httpCode:200^").contains("^body:{\"retCode\":0，\"method\":\"POST\"");

    // a 404 fails the Mono; the line keeps its status and body
    assertThatThrownBy(() -> webClientUtils.get(url("/missing"), null).block()).isInstanceOf(WebClientResponseException.NotFound.class);
    f = line("HTTP./missing,");
    // A failed Mono gets the same -620 code as the UrlClient 404.
    assertThat(f[8]).isEqualTo("-620");
    assertThat(f[11]).startsWith("httpCode:404^").endsWith("^body:{\"retCode\":-1，\"retMsg\":\"not found\"}");
  }

  @Test
  void i3_theRestTemplateInterceptorWritesTheAuditLineAndAnswersMocks() throws Exception {
    // The RestTemplate interceptor writes the same field layout as UrlClient.
    ResponseEntity<String> res = restTemplate.getForEntity(url("/items?id=3"), String.class);
    assertThat(Json.toMap(res.getBody())).containsEntry("query", "id=3");
    String[] f = line("HTTP./items,");
    assertThat(f[1]).isEqualTo(addr + ":0");
    assertThat(f[8]).isEqualTo("0");
    assertThat(f[10]).isEqualTo("method:GET^queryString:id=3");
    assertThat(f[11]).startsWith("httpCode:200^").contains("^body:{\"retCode\":0，\"method\":\"GET\"");

    Trace.newContext();
    // getForObject returns the mock's map as JSON text, with the id taken from the query.
    assertThat(restTemplate.getForObject(url("/mocked/orders?id=4"), String.class)).isEqualTo("{\"mocked\":\"4\"}");
    assertThat(line("HTTP./mocked/orders,")[1]).isEqualTo("mock_conn:0:0");
  }

  @Test
  void theHealthDumpPluginsCountErrorsPerAddress() {
    urlClientHealth.dump(new HashMap<>()); // drains what other tests left
    // Besides its own counter, this dump also drains the WebClient errors left by earlier tests.
    restHealth.dump(new HashMap<>());
    Map<String, Object> dump = new HashMap<>();
    List<HealthStatus> health = new ArrayList<>();
    // Five 404s from each client: UrlClient returns them, while RestTemplate throws NotFound.
    for (int i = 0; i < 5; i++) {
      urlClient.send(urlClient.newRequest().setUrl(url("/missing")));
      assertThatThrownBy(() -> restTemplate.getForObject(url("/missing"), String.class)).isInstanceOf(HttpClientErrorException.NotFound.class);
    }
    urlClientHealth.dump(dump);
    // The RestTemplate's dump runs before any WebClient call, so its count holds only the five
    // RestTemplate errors.
    restHealth.dump(dump);
    // WebClient errors go to the counter the RestTemplate's plugin drains, so they come after its dump
    for (int i = 0; i < 5; i++) {
      assertThatThrownBy(() -> webClientUtils.get(url("/missing"), null).block()).isInstanceOf(WebClientResponseException.class);
    }
    // Reads the counter the RestTemplate's dump emptied, which now holds only the five WebClient
    // errors.
    webClientHealth.dump(dump);
    // Keys follow prefix.address.curErrorCount, and each client counted exactly 5.
    assertThat(dump).containsEntry("urlclient." + addr + ".curErrorCount", 5)
        .containsEntry("resttemplate." + addr + ".curErrorCount", 5)
        .containsEntry("webclient." + addr + ".curErrorCount", 5);
    // A health check run after the dumps still reports each client as failing. The statuses are
    // added in call order, and the WebClient's status uses the same message as the RestTemplate's.
    urlClientHealth.healthCheck(health);
    restHealth.healthCheck(health);
    webClientHealth.healthCheck(health);
    assertThat(health).extracting(s -> s.ok + " " + s.msg + " " + s.addrs).containsExactly(
        "false url client has error " + addr, "false rest client has error " + addr, "false rest client has error " + addr);
  }
}
