/*
 * Starts one Spring Boot context with a krpc app and the BPE engine, then drives flows four ways:
 * through the RPC server's callAsync, directly through the engine's receiveMessage or invokeOne,
 * through runFlow with a mock file, and over the HTTP self-check port for validation, dump and
 * health. State is shared across tests: the static engine slot and the trace context are reset
 * before each test, and the one-thread sync pool and its error counters persist for the whole
 * class. RoutesFile places the routes file before the route plugin loads and removes it right
 * after.
 */
package com.garnovel.common.bpe;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnovel.common.bpe.plugin.BpeRoutePlugin;
import com.garnovel.common.bpe.testapp.api.BpeTestService;
import com.garnovel.common.bpe.testapp.api.PeerService;
import com.garnovel.common.retry.Retrier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import krpc.common.Json;
import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.impl.RpcServer;
import krpc.rpc.monitor.proto.RunCmdReq;
import krpc.rpc.monitor.proto.RunCmdRes;
import krpc.trace.Trace;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Jobs B1-B4, B6-B8, B10 and D9 through one started service: BpeTestService is served by the
 * flows of testapp.flow (package from the interface name), PeerService by a bean; routes come from
 * bperoutes.xml, mocks from BpeEngineTest.mock. B5 (@WithTransaction) waits for the DB plugin.
 */
@SpringBootTest(classes = BpeEngineTest.App.class, properties = {
    "git.name=bpetests",
    "bpe.enabled=true",
    "bpe.log.enabled=true",
    "bpe.db.enabled=false",
    "bpe.rest.enabled=false",
    "bpe.webc.enabled=false",
    "krpc.service.interfaceName=com.garnovel.common.bpe.testapp.api.BpeTestService",
    "krpc.services[0].interfaceName=com.garnovel.common.bpe.testapp.api.PeerService",
    "krpc.referers[0].interfaceName=com.garnovel.common.bpe.testapp.api.PeerService",
    "bpe.flow.pools[0].patterns=test[.]nomatch,BpeTestService[.]pool.*",
    "bpe.flow.pools[0].threads=1",
    "bpe.flow.pools[0].maxThreads=1",
    "bpe.flow.pools[0].queueSize=1",
})
@Timeout(60)
class BpeEngineTest extends BpeTestCase4Junit {

  // The Mongo auto-configurations are excluded so the context starts without a Mongo server.
  @SpringBootConfiguration
  @EnableAutoConfiguration(excludeName = {
      "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
      "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
  static class App {
    @Bean
    static RoutesFile routesFile() {
      return new RoutesFile();
    }

    @Bean
    PeerService peerService() {
      // Answers "peer " plus the command; d9 reaches it through the PeerService referer and
      // expects "peer hi".
      return req -> RunCmdRes.newBuilder().setResult("peer " + req.getCmd()).build();
    }

    @Bean(initMethod = "init", destroyMethod = "close")
    Retrier retrier() {
      Retrier r = new Retrier();
      // Keeps the retrier's queue data under the build output directory, away from the sources.
      r.setDataDir("target/bpe-test-data");
      return r;
    }

    // The Mongo, Redis, Kafka and RabbitMQ plugins (jobs D2, D3, D7, D8) have no switch and need
    // their servers; a bean under their name keeps them out.
    @Bean
    String mb() {
      return "off";
    }

    @Bean
    String redis() {
      return "off";
    }

    @Bean
    String kafka() {
      return "off";
    }

    @Bean
    String rabbitmq() {
      return "off";
    }
  }

  /**
   * Every BPE context of the JVM reads bperoutes.xml at the classpath root and fails on a route to
   * a service it does not know, so the routes beside this class are put there only until this
   * context's route plugin has read them.
   */
  static class RoutesFile implements BeanFactoryPostProcessor, BeanPostProcessor {
    /**
     * The directory or jar location that the test class was loaded from, taken as the classpath
     * root where bperoutes.xml is expected. toURI avoids problems with escaped characters such as
     * spaces.
     */
    final File root;

    RoutesFile() {
      try {
        root = new File(BpeEngineTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      } catch (URISyntaxException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
      File to = new File(root, "bperoutes.xml");
      // The resource is resolved relative to this class's package and copied to the root.
      // REPLACE_EXISTING overwrites a copy left by an earlier run. deleteOnExit removes the copy
      // at JVM exit if the route plugin bean never initializes.
      try (InputStream in = BpeEngineTest.class.getResourceAsStream("bperoutes.xml")) {
        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      to.deleteOnExit();
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
      // Deleting the file as soon as the route plugin bean is initialized keeps other BPE contexts
      // started later in this JVM from reading routes for services they lack.
      if (bean instanceof BpeRoutePlugin) {
        new File(root, "bperoutes.xml").delete();
      }
      return bean;
    }
  }

  // Chosen once, when the class loads and before the context starts, so the self-check property
  // and http() use the same port.
  static final int PORT = freePort();

  @DynamicPropertySource
  static void selfCheckPort(DynamicPropertyRegistry r) {
    r.add("krpc.monitor.selfCheckPort", () -> PORT);
  }

  static int freePort() {
    // Port 0 makes the OS pick a free port, which is released when the socket closes.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Autowired
  RpcApp rpcApp;

  /**
   * Another engine built in this JVM (standalone test, another context) takes the static slot. A
   * new trace per test: an async flow still running from an earlier test ends on the trace it
   * started with, and on a shared one it would count as ended in runFlow's test context.
   */
  @BeforeEach
  void thisEngineAndANewTrace() {
    BpeEngine.instance = bpeEngine;
    Trace.clearContext();
  }

  // Calls the "default" server in process, by service id and message id, without a network hop. A
  // call that does not finish within 5 seconds fails with a TimeoutException.
  RunCmdRes call(int msgId, String cmd, String params) throws Exception {
    RpcServer server = rpcApp.getServers().get("default");
    RunCmdReq req = RunCmdReq.newBuilder().setCmd(cmd).setParams(params).build();
    return (RunCmdRes) server.callAsync(BpeTestService.serviceId, msgId, req).get(5, TimeUnit.SECONDS);
  }

  static Map<String, Object> http(String path, String postBody) throws Exception {
    // The request is a GET when postBody is null and a POST otherwise. The body of every response
    // is parsed as a JSON map.
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path));
    if (postBody != null) {
      b.POST(HttpRequest.BodyPublishers.ofString(postBody));
    }
    return Json.toMap(HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
  }

  @Test
  void b1_syncFlowServesAKrpcMethodThroughAnAsyncFlow() throws Exception {
    RunCmdRes res = call(BpeTestService.echoMsgId, "bob", "");
    assertThat(res.getRetCode()).isZero();
    assertThat(res.getResult()).isEqualTo("hello bob");
  }

  @Test
  void b1_parallelInvokeWaitsOnceForAllCalls() {
    long t0 = System.currentTimeMillis();
    // The two results come back as separate fields of one response. The whole flow must finish
    // within 950 ms.
    FlowRes res = bpeEngine.receiveMessage("test.parallel");
    assertThat(res.s("first")).isEqualTo("hello a");
    assertThat(res.s("second")).isEqualTo("hello b");
    assertThat(System.currentTimeMillis() - t0).isLessThan(950);
  }

  @Test
  void b2_engineTimerEndsASleepingAsyncCallWithMinus802() {
    long t0 = System.currentTimeMillis();
    FlowRes res = bpeEngine.receiveMessage("test.slowcaller");
    // -802 with no callback value means the engine timer ended the async call before its callback
    // ran, well before the 1500 ms bound.
    assertThat(res.retCode()).isEqualTo(-802);
    assertThat(res.data().v("callback")).isNull();
    assertThat(System.currentTimeMillis() - t0).isLessThan(1500);
  }

  @Test
  void b3_plainJavaCallsAFlowByName() throws Exception {
    assertThat(bpeEngine.receiveMessage("BpeTestService.echo", new FlowReq("cmd", "ann")).s("result"))
        .isEqualTo("hello ann");
    // a thread that never went through the engine
    ExecutorService fresh = Executors.newSingleThreadExecutor();
    try {
      // The lookup name here is lower case, unlike the call above, and both reach the echo flow.
      // invokeOne returns a future, which is awaited inside the task running on the fresh thread.
      FlowRes res = fresh.submit(() ->
          bpeEngine.invokeOne(false, new InvokeInfo("bpetestservice.echo", new FlowReq("cmd", "joe"))).get()).get();
      assertThat(res.s("result")).isEqualTo("hello joe");
    } finally {
      fresh.shutdown();
    }
  }

  @Test
  void b4_emptyRequiredFieldGivesMinus702OverHttp() throws Exception {
    // Posts to the /Service/method path of the self-check port. Validation rejects the empty cmd
    // with -702, and retMsg names the field.
    Map<String, Object> res = http("/BpeTestService/echo", "{\"cmd\":\"\"}");
    assertThat(res).containsEntry("retCode", -702).containsEntry("retMsg", "validate error: cmd");
  }

  @Test
  void b6_flowMatchingAPoolPatternRunsOnThatPool() throws Exception {
    // The thread name proves the flow ran on the pool whose pattern BpeTestService[.]pool.*
    // matches. The first pattern, test[.]nomatch, does not match this flow.
    assertThat(call(BpeTestService.pooledMsgId, "", "0").getResult()).startsWith("bpe_flow_pool_sync_0-");
  }

  @Test
  void unknownLookupGivesMinus827() {
    // An unknown lookup name gives -827, and retMsg quotes the name.
    FlowRes res = bpeEngine.receiveMessage("test.nosuch");
    assertThat(res.retCode()).isEqualTo(-827);
    assertThat(res.s("retMsg")).contains("test.nosuch");
  }

  @Test
  void b7_routeRenamesFieldsAndReplacesTheFlowOfItsName() {
    FlowReq req = new FlowReq("who", "zed");
    FlowRes res = bpeEngine.receiveMessage("test.alias", req);
    assertThat(res.s("greeting")).isEqualTo("hello zed");
    // The route's renaming must not alter the caller's request: cmd never appears in the FlowReq
    // that was passed in.
    assertThat(req.data().values()).doesNotContainKey("cmd");
    assertThat(bpeEngine.receiveMessage("test.shadowed", new FlowReq("who", "ivy")).s("result"))
        .isEqualTo("hello ivy");
  }

  @Test
  void b8_runFlowWithMockFile() {
    long t0 = System.currentTimeMillis();
    // runFlow applies the mock file. The 300 ms lower bound checks the mock's delay, and retCode
    // and s read the recorded test.greet sub-call with its request fields.
    FlowRes res = runFlow("bpetestservice.echo", req("cmd", "bob"));
    assertThat(System.currentTimeMillis() - t0).isGreaterThanOrEqualTo(300);
    assertThat(res.s("result")).isEqualTo("mocked greeting");
    assertThat(retCode("test.greet")).isZero();
    assertThat(s("test.greet#req", "name")).isEqualTo("bob");
    // no match: the real flow answers
    assertThat(runFlow("bpetestservice.echo", req("cmd", "amy")).s("result")).isEqualTo("hello amy");
  }

  @Test
  void d9_flowCallsAKrpcServiceOfThisAppByName() {
    FlowRes res = bpeEngine.receiveMessage("test.callpeer", new FlowReq("cmd", "hi"));
    assertThat(res.retCode()).isZero();
    assertThat(res.s("result")).isEqualTo("peer hi");
  }

  @Test
  void b10_flowLogLinesAndPoolMetricsInDumpAndHealth() throws Exception {
    // The cast to logback's Logger allows a ListAppender to be attached. ASYNC_BPELOG must already
    // be configured because bpe.log.enabled is true.
    Logger flowLog = (Logger) LoggerFactory.getLogger("com.garnovel.common.bpe.flow");
    assertThat(flowLog.getAppender("ASYNC_BPELOG")).isNotNull();
    ListAppender<ILoggingEvent> lines = new ListAppender<>();
    lines.start();
    flowLog.addAppender(lines);
    try {
      // The appender is detached in finally, so lines from later tests are not captured.
      bpeEngine.receiveMessage("bpetestservice.echo", new FlowReq("cmd", "log"));
    } finally {
      flowLog.detachAppender(lines);
    }
    assertThat(lines.list).extracting(ILoggingEvent::getFormattedMessage)
        .anyMatch(m -> m.contains("lookupName:test.greet^") && m.contains("retCode:0^"))
        .anyMatch(m -> m.contains("lookupName:bpetestservice.echo^") && m.contains("res:{result=hello log}"));

    // sync_pool_0 has one thread and a queue of one: of five blocking calls at once some are refused
    ExecutorService callers = Executors.newFixedThreadPool(5);
    List<Future<RunCmdRes>> calls = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      // The params value 300 keeps each call busy long enough to overlap; b6 sends 0.
      calls.add(callers.submit(() -> call(BpeTestService.pooledMsgId, "", "300")));
    }
    List<Integer> codes = new ArrayList<>();
    for (Future<RunCmdRes> c : calls) {
      codes.add(c.get(10, TimeUnit.SECONDS).getRetCode());
    }
    callers.shutdown();
    // At least one call is served (0) and at least one is refused because the queue is full
    // (-823).
    assertThat(codes).contains(0, -823);

    Map<String, Object> dump = http("/dump", null);
    // The dump's queueFullErrorCount must equal the refusals seen here, so no other test in this
    // class may overflow this pool before this check.
    assertThat(dump).containsEntry("bpe.flow.sync_pool_0.poolSize", 1)
        .containsEntry("bpe.flow.sync_pool_0.queueSize", 1)
        .containsKey("bpe.flow.default_sync_pool.poolSize")
        .containsEntry("bpe.flow.queueFullErrorCount", (int) codes.stream().filter(c -> c == -823).count());
    Map<String, Object> health = http("/health", null);
    // The queue-full errors make the health check report unhealthy, with a bpequeue item.
    assertThat(health).containsEntry("status", "unhealthy");
    assertThat(String.valueOf(health.get("items"))).contains("bpequeue");
  }
}
