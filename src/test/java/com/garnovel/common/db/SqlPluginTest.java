/*
 * Runs the SQL plugin tests against a live database. A fresh database and a second one, both named
 * with a random suffix, are created with t_note, its shadow copy st_t_note and t_auto_note. SqlApp
 * is then started once for the whole class, and the tests send messages through BpeEngine.instance
 * to its DAOs and flows. A logback ListAppender on the auditlog.client logger collects audit
 * lines, which auditLines polls for. The tests share the tables and use distinct name prefixes to
 * keep their rows apart. The last two tests build small contexts of their own with
 * ApplicationContextRunner to check health and dump over several Druid pools.
 */
package com.garnovel.common.db;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.alibaba.druid.pool.DruidDataSource;
import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.provider.DynamicDataSourceProvider;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DynamicDataSourceAutoConfiguration;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.MybatisSqlSessionFactoryBuilder;
import com.garnovel.common.auditlog.HealthCheckerPool;
import com.garnovel.common.autoconfig.DruidAutoConfiguration;
import com.garnovel.common.autoconfig.MybatisPlusDynamicDsAutoConfiguration;
import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.db.sqlapp.SqlApp;
import com.garnovel.common.db.sqlapp.mapper.NoteMapper;
import com.garnovel.common.db.sqlapp.mapper.NotePlusMapper;
import com.garnovel.common.envconfig.EnvDyeing;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import krpc.rpc.core.HealthStatus;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * D1, I4 and the B5 transaction test on the MariaDB that .ci/run starts (127.0.0.1:3306, user
 * garnovel): SqlApp is started from its main as a service would be, its DAOs in sqlapp.dao and
 * flows in sqlapp.flow, and every SQL goes through the dbauditlog Druid filter. Each run works in
 * a database of its own.
 */
class SqlPluginTest {
  static final String HOST = "jdbc:mysql://127.0.0.1:3306/";
  static final String USER = "garnovel";
  static final String PASSWORD = "garnovel";
  /**
   * Eight characters of a random UUID keep repeated runs from colliding on database names; DB2 is
   * used only by the dynamic-datasource dump test.
   */
  static final String DB = "garnovel_test_" + UUID.randomUUID().toString().substring(0, 8);
  static final String DB2 = DB + "_2";
  /**
   * useSSL=false turns off TLS on the MySQL driver's connection to the local server.
   */
  static final String URL = HOST + DB + "?useSSL=false";

  /**
   * Static, so the setup, the teardown and every test share one collector of audit events.
   */
  static ListAppender<ILoggingEvent> audit = new ListAppender<>();

  @BeforeAll
  static void start() throws Exception {
    // Dyeing is per JVM: a service started earlier in this JVM may have left db dyeing on.
    EnvDyeing.initDyeing("", "none");
    // The URL names no database, since DB does not exist yet.
    try (Connection c = DriverManager.getConnection(HOST + "?useSSL=false", USER, PASSWORD);
         Statement s = c.createStatement()) {
      s.execute("create database " + DB);
      s.execute("create database " + DB2);
      s.execute("use " + DB);
      // st_t_note is created LIKE t_note so the shadow table has the same columns as the table it
      // shadows.
      s.execute("create table t_note (id bigint auto_increment primary key, name varchar(64) not null, score int not null default 0)");
      s.execute("create table st_t_note like t_note");
      // The upper-case ID column and the is_deleted flag are what the auto-CRUD test relies on.
      s.execute("create table t_auto_note (ID bigint auto_increment primary key, title varchar(64), "
          + "create_time datetime, update_time datetime, is_deleted tinyint not null default 0)");
    }
    // Flows run through BpeEngine only, with the REST and webc entry points off, and the single
    // spring.datasource settings point SqlApp at DB.
    SqlApp.main(new String[] {
        "--bpe.enabled=true",
        "--bpe.rest.enabled=false",
        "--bpe.webc.enabled=false",
        "--git.name=sqlapp",
        "--krpc.monitor.selfCheckPort=0",
        "--spring.datasource.dynamic.enabled=false",
        "--spring.datasource.name=sqlapp",
        "--spring.datasource.url=" + URL,
        "--spring.datasource.username=" + USER,
        "--spring.datasource.password=" + PASSWORD});
    // After the start: Spring Boot's logging set-up resets logback's appenders.
    audit.start();
    ((Logger) LoggerFactory.getLogger("auditlog.client")).addAppender(audit);
  }

  @AfterAll
  static void stop() throws Exception {
    ((Logger) LoggerFactory.getLogger("auditlog.client")).detachAppender(audit);
    // Skips the close when SqlApp.ctx was never set, so the databases still get dropped.
    if (SqlApp.ctx != null) {
      SqlApp.ctx.close();
    }
    try (Connection c = DriverManager.getConnection(HOST + "?useSSL=false", USER, PASSWORD);
         Statement s = c.createStatement()) {
      // "if exists" keeps the drop from failing when a database was never created.
      s.execute("drop database if exists " + DB);
      s.execute("drop database if exists " + DB2);
    }
  }

  /**
   * kv alternates keys and values: call("x", "name", "a", "score", 1) builds {name=a, score=1}, in
   * the given order. An odd count throws ArrayIndexOutOfBoundsException.
   */
  static FlowRes call(String lookupName, Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      m.put((String) kv[i], kv[i + 1]);
    }
    return BpeEngine.instance.receiveMessage(lookupName, new FlowReq(m));
  }

  static List<String> names(FlowRes res) {
    // Takes the "list" rows of the response data and returns their name fields in row order.
    return res.data().nlm("list").stream().map(m -> m.s("name")).collect(Collectors.toList());
  }

  /**
   * Counts over a separate JDBC connection, outside the app, so it sees only committed rows and no
   * trace dyeing applies.
   */
  static int count(String table, String name) throws Exception {
    try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
         Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("select count(*) from " + table + " where name = '" + name + "'")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** The audit lines that contain every marker, waiting for the asynchronous writer. */
  static List<String> auditLines(int n, String... markers) throws InterruptedException {
    // Retries up to 100 times with 50 ms sleeps, about 5 s in all.
    List<String> found = new ArrayList<>();
    for (int i = 0; i < 100; i++) {
      // Locks the appender, the monitor logback's AppenderBase holds while appending, so the list
      // is not read mid-append.
      synchronized (audit) {
        found = audit.list.stream().map(ILoggingEvent::getFormattedMessage)
            .filter(l -> List.of(markers).stream().allMatch(l::contains)).collect(Collectors.toList());
      }
      if (found.size() >= n) {
        break;
      }
      Thread.sleep(50);
    }
    // The loop stops as soon as n lines match, but hasSize(n) still fails if more than n match.
    assertThat(found).as("audit lines with %s", List.of(markers)).hasSize(n);
    return found;
  }

  @Test
  void d1_insertThenSelectOneAndPagedDynamicSelect() {
    // Inserts pg-1 to pg-5 with scores 1 to 5; pg-6 is added next, so the prefix pg-% matches 6
    // rows.
    for (int i = 1; i <= 5; i++) {
      assertThat(call("noteDao.insert", "name", "pg-" + i, "score", i).i("rowCount")).isEqualTo(1);
    }
    FlowRes added = call("noteDao.insertWithNewId", "name", "pg-6", "score", 6);
    assertThat(added.retCode()).isZero();
    long id = added.data().l("newId");
    assertThat(id).isPositive();
    FlowRes one = call("noteDao.get", "id", id);
    assertThat(one.i("rowCount")).isEqualTo(1);
    assertThat(one.s("name")).isEqualTo("pg-6");

    // pageSize 2 and pageNum 2 skip the first two rows and return the third and fourth, pg-3 and
    // pg-4, while total still counts all 6.
    FlowRes page = call("noteDao.find", "prefix", "pg-%", "pageSize", 2, "pageNum", 2);
    assertThat(page.retCode()).isZero();
    assertThat(page.i("total")).isEqualTo(6);
    assertThat(names(page)).containsExactly("pg-3", "pg-4");
    // Dynamic SQL: an empty or 0 value drops its [..] part.
    assertThat(names(call("noteDao.find", "prefix", "pg-%", "minScore", 5))).containsExactly("pg-5", "pg-6");
    assertThat(names(call("noteDao.find", "prefix", "pg-%", "minScore", 0))).hasSize(6);
  }

  @Test
  void d1_bracketWithTwoValuesAndAnUnquotedReplaceValue() {
    for (int i = 1; i <= 3; i++) {
      call("noteDao.insert", "name", "rg-" + i, "score", i);
    }
    // lo and hi both at 2 bound the range to rg-2 alone.
    assertThat(names(call("noteDao.range", "prefix", "rg-%", "lo", 2, "hi", 2))).containsExactly("rg-2");
    // min is a string replaced into the SQL unquoted; "3" keeps only rg-3.
    assertThat(names(call("noteDao.range", "prefix", "rg-%", "min", "3"))).containsExactly("rg-3");
    // A value that is not a plain number, such as "4 or 1=1", ends the call with retCode -820.
    assertThat(call("noteDao.range", "prefix", "rg-%", "min", "4 or 1=1").retCode()).isEqualTo(-820);
  }

  @Test
  void d1_updateAndDelete() {
    // No score is given, so the column default 0 applies.
    call("noteDao.insert", "name", "ud-1");
    assertThat(call("noteDao.update", "name", "ud-1", "score", 9).i("rowCount")).isEqualTo(1);
    FlowRes found = call("noteDao.find", "prefix", "ud-1");
    assertThat(found.data().nlm("list").get(0).i("score")).isEqualTo(9);
    assertThat(call("noteDao.delete", "name", "ud-1").i("rowCount")).isEqualTo(1);
    // A rowCount of 0 after the delete means find matched nothing.
    assertThat(call("noteDao.find", "prefix", "ud-1").i("rowCount")).isZero();
  }

  @Test
  void d1_batchInsertUpdateDelete() {
    List<Map<String, Object>> list = new ArrayList<>();
    for (int i = 1; i <= 3; i++) {
      list.add(Map.of("name", "bt-" + i, "score", i));
    }
    // Three rows in one call; rowCount is their total.
    assertThat(call("noteDao.batchInsert", "list", list).i("rowCount")).isEqualTo(3);
    // Same names with score 7, so batchUpdate touches all three rows and the minScore 7 find
    // returns them all.
    List<Map<String, Object>> raise = list.stream().map(m -> Map.<String, Object>of("name", m.get("name"), "score", 7))
        .collect(Collectors.toList());
    assertThat(call("noteDao.batchUpdate", "list", raise).i("rowCount")).isEqualTo(3);
    FlowRes found = call("noteDao.find", "prefix", "bt-%", "minScore", 7);
    assertThat(names(found)).containsExactly("bt-1", "bt-2", "bt-3");
    assertThat(call("noteDao.batchDelete", "list", list).i("rowCount")).isEqualTo(3);
    assertThat(call("noteDao.find", "prefix", "bt-%").i("rowCount")).isZero();
    // An empty list ends the call with -832 instead of running an empty batch.
    assertThat(call("noteDao.batchInsert", "list", List.of()).retCode()).isEqualTo(-832);
  }

  @Test
  void d1_multiUpdateRunsItsStatementsInOneTransaction() throws Exception {
    // addAndRaise runs two statements; details lists each statement's row count, 1,1, and rowCount
    // is their sum, 2.
    FlowRes res = call("noteDao.addAndRaise", "name", "mu-1", "add", 5);
    assertThat(res.i("rowCount")).isEqualTo(2);
    assertThat(res.s("details")).isEqualTo("1,1");
    assertThat(call("noteDao.find", "prefix", "mu-1").data().nlm("list").get(0).i("score")).isEqualTo(5);
    // The second statement fails, so the first one's row is rolled back.
    assertThat(call("noteDao.addAndRaise", "name", "mu-2", "add", "x").retCode()).isEqualTo(-820);
    // Counted over a separate connection, so only committed rows show.
    assertThat(count("t_note", "mu-2")).isZero();
  }

  @Test
  void d1_ddl() throws Exception {
    // ddl runs create and drop statements; a delete ends with -836, and a call with no sql ends
    // with -832.
    assertThat(call("noteDao.ddl", "sql", "create table t_ddl_probe (id int primary key)").retCode()).isZero();
    assertThat(call("noteDao.ddl", "sql", "drop table t_ddl_probe").retCode()).isZero();
    assertThat(call("noteDao.ddl", "sql", "delete from t_note").retCode()).isEqualTo(-836);
    assertThat(call("noteDao.ddl").retCode()).isEqualTo(-832);
    // Looking the probe table up in DB's metadata confirms the drop took effect.
    try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
         ResultSet rs = c.getMetaData().getTables(DB, null, "t_ddl_probe", null)) {
      assertThat(rs.next()).isFalse();
    }
  }

  @Test
  void d1_autoCrudOnATableWithAnUpperCasePrimaryKey() {
    long id = call("autoNoteDao.insertWithNewId", "title", "a1").data().l("newId");
    assertThat(id).isPositive();
    assertThat(call("autoNoteDao.insert", "title", "a0").i("rowCount")).isEqualTo(1);
    assertThat(call("autoNoteDao.selectOne", "id", id).s("title")).isEqualTo("a1");
    assertThat(call("autoNoteDao.update", "id", id, "title", "a2").i("rowCount")).isEqualTo(1);
    assertThat(call("autoNoteDao.selectOne", "id", id).s("title")).isEqualTo("a2");
    // is_deleted makes delete a soft delete, which selectOne then skips.
    assertThat(call("autoNoteDao.delete", "id", id).i("rowCount")).isEqualTo(1);
    assertThat(call("autoNoteDao.selectOne", "id", id).i("rowCount")).isZero();
  }

  @Test
  void i4_eachStatementWritesOneAuditLineWithItsMessageName() throws Exception {
    call("noteDao.insert", "name", "al-1", "score", 3);
    // The name appears quoted in the logged SQL, so 'al-1' serves as the marker.
    String insert = auditLines(1, "'al-1'").get(0);
    // Fields are separated by a comma and three spaces, and the message name is lower-cased after
    // DB.bpe., so noteDao.insert becomes DB.bpe.notedao.insert.
    assertThat(insert).contains(",   DB.bpe.notedao.insert,   0,   ", "sql:INSERT INTO t_note", "rowCount:1", "db:" + DB);

    call("noteDao.find", "prefix", "al-1");
    String select = auditLines(1, "DB.bpe.notedao.find,", "'al-1'").get(0);
    // The select's line carries the row count and a data part ending in the row's name and score,
    // ",al-1,3".
    assertThat(select).contains("rowCount:1^data:", ",al-1,3");

    // Two statements on one connection (a transaction): both lines carry sane times.
    assertThat(call("notetx.save", "name", "al-2").retCode()).isZero();
    List<String> tx = new ArrayList<>(auditLines(1, "DB.bpe.notedao.find,", "'al-2'"));
    tx.addAll(auditLines(1, "DB.bpe.notedao.insert,", "'al-2'"));
    for (String line : tx) {
      // Field 0 must start with the current year, and field 9 must parse as a long between 0 and
      // 10,000,000.
      String[] f = line.split(",   ");
      assertThat(f[0]).startsWith(LocalDate.now().toString().substring(0, 4));
      assertThat(Long.parseLong(f[9])).isBetween(0L, 10_000_000L);
      assertThat(line).contains("trans:");
    }
  }

  @Test
  void i4_stressCallsUseTheShadowTable() throws Exception {
    // Stress dyeing "st" on the trace sends the statements to st_t_note; clearContext in finally
    // keeps later calls on the real table.
    Trace.startForServer(RpcMeta.Trace.newBuilder().setStressDyeing("st").build(), "TEST", "stress", 0, 0);
    try {
      assertThat(call("noteDao.insert", "name", "sh-1").i("rowCount")).isEqualTo(1);
      assertThat(names(call("noteDao.find", "prefix", "sh-1"))).containsExactly("sh-1");
    } finally {
      Trace.clearContext();
    }
    assertThat(count("st_t_note", "sh-1")).isEqualTo(1);
    assertThat(count("t_note", "sh-1")).isZero();
    // Without the dyed trace, find reads t_note and finds nothing.
    assertThat(call("noteDao.find", "prefix", "sh-1").i("rowCount")).isZero();
    // The audit line shows the rewritten table name.
    assertThat(auditLines(1, "'sh-1'", "DB.bpe.notedao.insert,").get(0)).contains("INSERT INTO st_t_note");
  }

  @Test
  void b5_transactionalFlowsRollBackOnANonZeroResult() throws Exception {
    // save with a negative code and saveint with a positive one both roll back their insert, and
    // the code comes back as the call's retCode.
    assertThat(call("notetx.save", "name", "tx-ok").retCode()).isZero();
    assertThat(call("notetx.save", "name", "tx-bad", "code", -7).retCode()).isEqualTo(-7);
    assertThat(call("notetx.saveint", "name", "txi-ok").retCode()).isZero();
    assertThat(call("notetx.saveint", "name", "txi-bad", "code", 5).retCode()).isEqualTo(5);
    // Counted over a separate connection, so only committed rows show.
    assertThat(count("t_note", "tx-ok")).isEqualTo(1);
    assertThat(count("t_note", "tx-bad")).isZero();
    assertThat(count("t_note", "txi-ok")).isEqualTo(1);
    assertThat(count("t_note", "txi-bad")).isZero();
  }

  @Test
  void i4_mapperAndJdbcTemplateNamesReachTheAuditLine() throws Exception {
    // The app's own pool, so plain MyBatis and MyBatis-Plus sessions pass through the same Druid
    // filter as the flows.
    DruidDataSource ds = SqlApp.ctx.getBean(DruidDataSource.class);
    call("noteDao.insert", "name", "mb-1", "score", 4);

    Configuration conf = new Configuration(new Environment("sqlapp", new JdbcTransactionFactory(), ds));
    conf.addMapper(NoteMapper.class);
    SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(conf);
    // openSession(true) autocommits each statement.
    try (SqlSession session = factory.openSession(true)) {
      assertThat(session.getMapper(NoteMapper.class).countByName("mb-1")).isEqualTo(1);
    }
    // Mapper statements are named DB.mybatis. followed by the lower-cased mapper and method names.
    assertThat(auditLines(1, "DB.mybatis.notemapper.countbyname,", "'mb-1'")).hasSize(1);

    MybatisConfiguration plusConf = new MybatisConfiguration(new Environment("sqlapp", new JdbcTransactionFactory(), ds));
    plusConf.addMapper(NotePlusMapper.class);
    SqlSessionFactory plusFactory = new MybatisSqlSessionFactoryBuilder().build(plusConf);
    try (SqlSession session = plusFactory.openSession(true)) {
      // -42 matches no row; it only marks the audit line.
      NotePlusMapper.Note note = session.getMapper(NotePlusMapper.class).selectById(-42L);
      assertThat(note).isNull();
    }
    assertThat(auditLines(1, "DB.mybatis.noteplusmapper.selectbyid,", "-42")).hasSize(1);

    // A JdbcTemplate bean call on the same thread is named after its SQL, not after the mapper.
    JdbcTemplate jdbc = SqlApp.ctx.getBean(JdbcTemplate.class);
    // 'mb-jdbc' never exists, so the count is 0; the name only marks the audit line.
    assertThat(jdbc.queryForObject("select count(*) from t_note where name = 'mb-jdbc'", Integer.class)).isZero();
    // After the table, each space or symbol of the SQL becomes an underscore, and the name ends
    // before the quoted value: "select count(*) from t_note where name =" gives
    // select_count____from_t_note_where_name__.
    assertThat(auditLines(1, "DB.t_note.select_count____from_t_note_where_name__,", "'mb-jdbc'")).hasSize(1);
  }

  /** Runs the health check 100 ms after it is asked for, not 25 s. */
  static class QuickHealthCheckerPool extends HealthCheckerPool {
    /**
     * One thread is enough, since each addTask schedules a single run.
     */
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void addTask(Runnable runnable, int seconds) {
      // The seconds argument is ignored, and no task is rescheduled.
      executor.schedule(runnable, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
      // shutdownNow drops any task still waiting, so closing the context leaves no scheduler
      // thread running.
      executor.shutdownNow();
    }
  }

  /**
   * The name becomes the [name] part of the dump keys, and the database comes from URL.
   */
  static DruidDataSource druid(String name, String password) {
    DruidDataSource ds = new DruidDataSource();
    ds.setName(name);
    ds.setUrl(URL);
    ds.setUsername(USER);
    ds.setPassword(password);
    return ds;
  }

  @Test
  void i4_healthAndDumpCoverEveryDruidPoolIncludingDynamicOnes() {
    // Only the two auto-configurations under test plus hand-made beans: two plain Druid pools, one
    // with a wrong password, and a dynamic provider that adds a third pool named dyn.
    new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(DruidAutoConfiguration.class, MybatisPlusDynamicDsAutoConfiguration.class))
        .withBean("healthCheckerPool", HealthCheckerPool.class, QuickHealthCheckerPool::new)
        .withBean("good", DruidDataSource.class, () -> druid("good", PASSWORD))
        .withBean("bad", DruidDataSource.class, () -> druid("bad", "wrong-password"))
        .withBean(DynamicDataSourceProvider.class, () -> () -> new HashMap<>(Map.of("master", druid("dyn", PASSWORD))))
        .withBean(DynamicRoutingDataSource.class)
        .run(ctx -> {
          DbHealthDumpPlugin plugin = ctx.getBean(DbHealthDumpPlugin.class);
          Map<String, Object> dump = new HashMap<>();
          plugin.dump(dump);
          // Keys take the form db.<database>[<pool name>].<metric>, so all three pools appear, the
          // dynamic one included.
          assertThat(dump).containsKeys("db." + DB + "[good].allCount", "db." + DB + "[bad].maxActive",
              "db." + DB + "[dyn].activePeak");

          List<HealthStatus> health = new ArrayList<>();
          // Results appear only after the scheduled check has run, so the loop polls up to 100
          // times at 50 ms.
          for (int i = 0; i < 100 && health.isEmpty(); i++) {
            Thread.sleep(50);
            plugin.healthCheck(health);
          }
          // One entry, failing: only the bad pool reports, and its message gives the URL without
          // the query string.
          assertThat(health).hasSize(1);
          assertThat(health.get(0).ok).isFalse();
          assertThat(health.get(0).msg).isEqualTo("db connection has error, url=" + HOST + DB);
        });
  }

  /** The pools that dynamic-datasource creates from its settings, one per database, reach the dump. */
  @Test
  void i4_dumpCoversThePoolsThatDynamicDatasourceCreates() {
    // Here dynamic-datasource builds pools one and two from the properties itself, each against
    // its own database.
    new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(DruidAutoConfiguration.class, MybatisPlusDynamicDsAutoConfiguration.class,
            DynamicDataSourceAutoConfiguration.class))
        .withBean("healthCheckerPool", HealthCheckerPool.class, QuickHealthCheckerPool::new)
        .withPropertyValues("spring.datasource.dynamic.primary=one",
            "spring.datasource.dynamic.datasource.one.url=" + URL,
            "spring.datasource.dynamic.datasource.two.url=" + HOST + DB2 + "?useSSL=false",
            "spring.datasource.dynamic.datasource.one.username=" + USER, "spring.datasource.dynamic.datasource.one.password=" + PASSWORD,
            "spring.datasource.dynamic.datasource.two.username=" + USER, "spring.datasource.dynamic.datasource.two.password=" + PASSWORD)
        .run(ctx -> {
          Map<String, Object> dump = new HashMap<>();
          ctx.getBean(DbHealthDumpPlugin.class).dump(dump);
          // Each pool's key carries its own database name, DB for one and DB2 for two.
          assertThat(dump).containsKeys("db." + DB + "[one].activePeak", "db." + DB2 + "[two].activePeak");
        });
  }
}
