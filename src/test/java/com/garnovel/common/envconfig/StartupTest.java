/*
 * Starts one Spring Boot context on the inline properties with profile ut, then checks what the
 * library's start-up left behind. That means shared beans, rewritten datasource properties, the
 * identity in EnvGlobal, grey and dyeing switches, virtual-service mappings and log routing. Tests
 * p3 and p4 trigger real work and then poll through await for log events or file contents, because
 * lines can arrive after the call returns. Events are captured by attaching a ListAppender to a
 * named logger, which is detached again in finally. The dyeing checks in p5 depend on
 * firstStartInJvm, recorded in a BeforeAll step.
 */
package com.garnovel.common.envconfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.AsyncAuditLogPool;
import com.garnovel.common.auditlog.HealthCheckerPool;
import com.garnovel.common.auditlog.StressLogUtils;
import com.garnovel.common.db.DbDyeing;
import com.garnovel.common.debug.DebugTools;
import com.garnovel.common.http.UrlClient;
import com.garnovel.common.redis.RedisDyeing;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.rpc.monitor.DefaultMonitorService;
import krpc.rpc.util.IpUtils;
import krpc.trace.Trace;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ActiveProfiles;

/**
 * Jobs P1-P7 through a started service: the library's start-up (EnvConfig, the
 * auto-configurations) runs on the properties below, with the appenders of logback-test.xml and
 * the test vsmapping.yaml.
 */
@SpringBootTest(classes = StartupTest.App.class, properties = {
    "git.name=startup-git",
    "spring.application.name=startup-svc",
    "service.version=3.2.1",
    "krpc.server.port=7321",
    "krpc.service.interfaceName=com.garnovel.common.envconfig.StartupTest$Svc",
    "envconfig.httpSlowMillis=20",
    "envconfig.httpLogMaxChars=12",
    "envconfig.urlclient.enabled=true",
    "envconfig.dyeing=dev",
    "envconfig.dyeing.enabled=db,redis",
    "envconfig.db.prefix=t_",
    "envconfig.grey.enabled=cfgservice",
    "spring.datasource.url=jdbc:mysql://db.invalid:3306/orders",
    "spring.datasource.filters=stat",
})
@ActiveProfiles("ut")
class StartupTest {

  /** The served krpc service; only its id is read. */
  public interface Svc {
    /**
     * 731 is the id read from this interface: p1 expects it in the datasource connection
     * attributes and p2 in EnvGlobal.globalServiceId.
     */
    int serviceId = 731;
  }

  /** Spring Boot's own Mongo configurations need a newer spring-data-mongodb than the library's, and a server. */
  @SpringBootConfiguration
  @EnableAutoConfiguration(excludeName = {
      "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
      "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
  static class App {
  }

  // Directory used by read and awaitFileContains; the file names in p4 are resolved against it.
  static final Path LOGS = Paths.get("target", "test-logs");

  /**
   * Dyeing is initialized once per JVM, by the first context that starts; EnvGlobalException.init
   * at every start leaves a default handler, so none before this class means this context is the
   * first.
   */
  static boolean firstStartInJvm;

  @BeforeAll
  static void noStartBefore() {
    // True only when no default uncaught-exception handler is set yet, which the field comment
    // takes as the sign that no earlier context started in this JVM.
    firstStartInJvm = Thread.getDefaultUncaughtExceptionHandler() == null;
  }

  @Autowired
  ApplicationContext ctx;

  @Autowired
  Environment env;

  @Test
  void p1_autoConfigurationGivesSharedBeansAndRewritesProperties() {
    // Each shared type must have exactly one bean, so a second registration of any of them fails
    // here.
    assertThat(ctx.getBeansOfType(AsyncAuditLogPool.class)).hasSize(1);
    assertThat(ctx.getBeansOfType(StressLogUtils.class)).hasSize(1);
    assertThat(ctx.getBeansOfType(EnvDumpPlugin.class)).hasSize(1);
    assertThat(ctx.getBeansOfType(UrlClient.class)).hasSize(1);

    String url = env.getProperty("spring.datasource.url");
    // The configured URL has no query, so the rewrite adds one after a question mark. It holds the
    // timeouts, the batched-statement switch and connection attributes built from service id 731
    // and the local IP.
    assertThat(url).startsWith("jdbc:mysql://db.invalid:3306/orders?")
        .contains("socketTimeout=300000", "connectTimeout=15000", "rewriteBatchedStatements=true",
            "connectionAttributes=serviceId:731,serviceIp:" + IpUtils.localIp());
    // The configured value stat is kept and gets dbauditlog after a comma, while the druid-scoped
    // key holds dbauditlog alone.
    assertThat(env.getProperty("spring.datasource.filters")).isEqualTo("stat,dbauditlog");
    assertThat(env.getProperty("spring.datasource.druid.filters")).isEqualTo("dbauditlog");
    assertThat(env.getProperty("krpc.monitor.enableExtraJsonLog")).isEqualTo("true");
  }

  @Test
  void p2_envGlobalHoldsTheServiceIdentity() {
    assertThat(EnvGlobal.globalProfile).isEqualTo("ut");
    assertThat(EnvGlobal.globalGitName).isEqualTo("startup-git");
    assertThat(EnvGlobal.globalServiceName).isEqualTo("startup-svc");
    assertThat(EnvGlobal.serviceVersion).isEqualTo("3.2.1");
    assertThat(EnvGlobal.globalServiceId).isEqualTo(731);
    // The process id joins the local IP and krpc.server.port 7321 with a colon.
    assertThat(EnvGlobal.globalProcessId).isEqualTo(IpUtils.localIp() + ":7321");
    assertThat(Thread.getDefaultUncaughtExceptionHandler()).isNotNull();

    Map<String, Object> dump = new HashMap<>();
    // dump fills the given map in place; the checked keys carry service.version, the active
    // profile and the served interface name.
    ctx.getBean(EnvDumpPlugin.class).dump(dump);
    assertThat(dump).containsEntry("service.version", "3.2.1").containsEntry("profile", "ut")
        .containsEntry("interface.name", Svc.class.getName());
  }

  @Test
  void p3_slowHttpCallWritesItsAuditLineCutToTheConfiguredLength() throws Exception {
    // The random suffix makes the path unique, so the awaited audit line can only belong to this
    // request.
    String path = "/p3/" + UUID.randomUUID();
    // Port 0 lets the system choose a free port, which is read back later through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/p3", exchange -> {
      try {
        // Sleeping 60 ms goes past envconfig.httpSlowMillis=20, which is what the SLOW HTTP
        // warning check below relies on.
        Thread.sleep(60);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // The body is longer than envconfig.httpLogMaxChars=12, so the audit line keeps only
      // {"msg":"abcd, its first 12 characters.
      byte[] body = "{\"msg\":\"abcdefghijklmnopqrstuvwxyz\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // Both appenders are attached before the request is sent, so neither event can be missed.
    ListAppender<ILoggingEvent> audit = listen("auditlog.client");
    ListAppender<ILoggingEvent> warnings = listen(UrlClient.class.getName());
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
      UrlClient client = ctx.getBean(UrlClient.class);
      assertThat(client.send(client.newRequest().setUrl(url)).getHttpCode()).isEqualTo(200);

      // The audit line may be written after send returns, so it is polled for up to five seconds.
      String line = awaitMessage(audit, path);
      // The line must contain the path prefixed with HTTP., then a 0 field between the separators,
      // the httpCode:200 pair, and the body cut to 12 characters followed directly by a separator.
      assertThat(line).contains(",   HTTP." + path + ",   0,   ")
          .contains("httpCode:200^", "^body:{\"msg\":\"abcd,   ");
      assertThat(messages(warnings)).anyMatch(m -> m.startsWith("SLOW HTTP request:" + url + ", ts="));
    } finally {
      // The server and both appenders are released even when an assertion fails, so later tests
      // see no leftover appenders.
      server.stop(0);
      unlisten("auditlog.client", audit);
      unlisten(UrlClient.class.getName(), warnings);
    }
  }

  @Test
  void p4_stressLinesGoToTheStressCopiesAndLinesToTheExtraJsonLog() throws Exception {
    String plainLine = "p4-plain-" + UUID.randomUUID();
    String stressLine = "p4-stress-" + UUID.randomUUID();
    String stressAllLine = "p4-stress-all-" + UUID.randomUUID();
    // Everything logged until clearContext belongs to a trace carrying stress dyeing st.
    Trace.startForServer(RpcMeta.Trace.newBuilder().setStressDyeing("st").build(), "TEST", "p4", 0, 0);
    try {
      AsyncAuditLog.logDb(stressLine);
      // A plain logger call inside the stress trace is expected in stress.all.log and must be
      // absent from all.log.
      LoggerFactory.getLogger(StartupTest.class).info(stressAllLine);
    } finally {
      Trace.clearContext();
    }
    // Logged after the trace is cleared, so it is expected in client.log and in the extra JSON
    // copy.
    AsyncAuditLog.logDb(plainLine);

    // Each file is polled until its line appears; the absence checks below run only after all four
    // lines are present.
    awaitFileContains("stress.client.log", stressLine);
    awaitFileContains("client.log", plainLine);
    awaitFileContains("stress.all.log", stressAllLine);
    awaitFileContains("extra/extrajsonclient.log", plainLine);
    assertThat(read("client.log")).doesNotContain(stressLine);
    assertThat(read("stress.client.log")).doesNotContain(plainLine);
    assertThat(read("all.log")).doesNotContain(stressAllLine);
  }

  @Test
  void p5_startUpAppliesGreyAndDyeing() {
    // cfgservice is listed in envconfig.grey.enabled.
    assertThat(EnvGrey.isEnabled("cfgservice")).isTrue();
    // The db table prefixes are set at every start: v_ is not one of them here.
    assertThat(DbDyeing.dyeingSql("select * from v_report")).isEqualTo("select * from v_report");

    // When another context in this JVM started first, the remaining checks are skipped rather than
    // failed.
    assumeTrue(firstStartInJvm, "dyeing is set by the first context of the JVM, and another one started first");
    assertThat(EnvDyeing.getDyeing()).isEqualTo("dev");
    // Only tables with the t_ prefix are renamed: t_order gets the _dev suffix from
    // envconfig.dyeing=dev, and the rest of the statement stays as it was.
    assertThat(DbDyeing.dyeingSql("select id from t_order where id = 1"))
        .isEqualTo("select id from t_order_dev where id = 1");
    // Redis keys take the same suffix, so user:1 becomes user:1_dev.
    assertThat(RedisDyeing.dyeingKey("user:1")).isEqualTo("user:1_dev");
  }

  @Test
  void p6_vsmappingYamlMappingsAreApplied() {
    // The expected ids come from entries in the test vsmapping.yaml; the mapping also registers a
    // monitor name made of the service name and _db.
    VirtualServiceClosure db = VirtualServiceMapping.mapping("db", "T_P6_ORDER", null);
    assertThat(db.getServiceId()).isEqualTo(731004);
    assertThat(db.getMsgId()).isEqualTo(42);
    assertThat(DefaultMonitorService.vsServiceNames).containsEntry(731004, "startup-svc_db");

    URI uri = URI.create("http://127.0.0.1/p6test/pay/now");
    // Both calls use the same URI and HTTP 200, and only the body's code differs: E1 gives retCode
    // -3 and OK gives 0. The message name is /p6test/pay, not the full path.
    VirtualServiceClosure failed = VirtualServiceMapping.mappingHttp(uri, 200, null, "{\"code\": \"E1\"}", null, null);
    assertThat(failed.getMsgId()).isEqualTo(61);
    assertThat(failed.getMsgName()).isEqualTo("/p6test/pay");
    assertThat(failed.getRetCode()).isEqualTo(-3);
    assertThat(VirtualServiceMapping.mappingHttp(uri, 200, null, "{\"code\": \"OK\"}", null, null).getRetCode()).isZero();
  }

  @Test
  void p7_healthCheckerPoolRunsADelayedTask() throws Exception {
    assertThat(ctx.getBeansOfType(DebugTools.class)).hasSize(1);
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<String> thread = new AtomicReference<>();
    long start = System.nanoTime();
    // The task records its thread and releases the latch. The second argument, 1, is the delay,
    // and the check below requires at least 900 ms to pass before the task runs.
    ctx.getBean(HealthCheckerPool.class).addTask(() -> {
      thread.set(Thread.currentThread().getName());
      done.countDown();
    }, 1);
    // Waits at most five seconds; false here means the task never ran.
    assertThat(done.await(5, TimeUnit.SECONDS)).isTrue();
    assertThat(System.nanoTime() - start).isGreaterThanOrEqualTo(TimeUnit.MILLISECONDS.toNanos(900));
    assertThat(thread.get()).startsWith("envconfig_healthchecker");
  }

  static ListAppender<ILoggingEvent> listen(String logger) {
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    // A ListAppender that has not been started ignores events, so it is started before being
    // attached.
    appender.start();
    ((Logger) LoggerFactory.getLogger(logger)).addAppender(appender);
    return appender;
  }

  static void unlisten(String logger, ListAppender<ILoggingEvent> appender) {
    ((Logger) LoggerFactory.getLogger(logger)).detachAppender(appender);
  }

  static List<String> messages(ListAppender<ILoggingEvent> appender) {
    // ListAppender appends while holding its own lock, so locking it here keeps the list from
    // changing during the copy.
    synchronized (appender) {
      return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }
  }

  // Keeps the first formatted message that contains part and stops polling once one is found; a
  // timeout raises AssertionError naming the text.
  static String awaitMessage(ListAppender<ILoggingEvent> appender, String part) throws InterruptedException {
    AtomicReference<String> found = new AtomicReference<>();
    await(() -> {
      messages(appender).stream().filter(m -> m.contains(part)).findFirst().ifPresent(found::set);
      return found.get() != null;
    }, "a line with " + part);
    return found.get();
  }

  static String read(String file) throws IOException {
    Path p = LOGS.resolve(file);
    // A file that has not been created yet reads as empty, so the callers that poll simply try
    // again.
    return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
  }

  static void awaitFileContains(String file, String text) throws InterruptedException {
    await(() -> {
      try {
        return read(file).contains(text);
      } catch (IOException e) {
        // An IOException counts as not found yet rather than ending the wait.
        return false;
      }
    }, file + " containing " + text);
  }

  static void await(BooleanSupplier condition, String what) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    // The condition is tested before each deadline check, so a condition that already holds
    // returns at once; otherwise it polls every 20 ms for up to 5000 ms.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }
}
