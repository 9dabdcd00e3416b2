/*
 * Runs SQL-backed services for the BPE engine. At startup it scans a package for interfaces
 * annotated with @Mapping and turns each suitable method's SQL annotation into a MappingData entry
 * keyed by the lowercased service.method name; for an @Auto method it also generates select,
 * insert, update and delete SQL from table metadata. At call time service() looks up the entry and
 * runs it either on a bounded thread pool or, inside a synchronous transaction, on the caller
 * thread. The call is dispatched by type to a JdbcTemplate operation, and a future is completed
 * with a FlowRes carrying rowCount and data, or a negative failure code that may be handed to the
 * Retrier. init must run before service: it sizes the pool and resolves the DataSource, and only
 * then loads mappings, because @Auto generation reads table metadata through the JdbcTemplate.
 * Queue-full rejections are counted and surfaced through dump and healthCheck.
 */
package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.ClassFileScan;
import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServicePlugin;
import com.garnovel.common.bpe.TransactionContext;
import com.garnovel.common.bpe.TransactionSupport;
import com.garnovel.common.bpe.annotations.Auto;
import com.garnovel.common.bpe.annotations.BatchDelete;
import com.garnovel.common.bpe.annotations.BatchInsert;
import com.garnovel.common.bpe.annotations.BatchUpdate;
import com.garnovel.common.bpe.annotations.DDL;
import com.garnovel.common.bpe.annotations.Delete;
import com.garnovel.common.bpe.annotations.Insert;
import com.garnovel.common.bpe.annotations.InsertWithNewId;
import com.garnovel.common.bpe.annotations.Mapping;
import com.garnovel.common.bpe.annotations.MultiUpdate;
import com.garnovel.common.bpe.annotations.Select;
import com.garnovel.common.bpe.annotations.SelectOne;
import com.garnovel.common.bpe.annotations.Update;
import com.garnovel.common.db.DbMsgNameHolder;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.envconfig.VirtualServiceMapping;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import krpc.common.AlwaysCallerRunsPolicy;
import krpc.common.NamedThreadFactory;
import krpc.common.OOMDetector;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.util.IpUtils;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.Distinct;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Spring bean acting as both the engine's service plugin and its transaction support; the pool,
 * DataSource, transaction manager and mapping tables are created in init and shared by every call
 * afterwards.
 */
public class DbServicePlugin implements ServicePlugin, TransactionSupport, BeanNameAware, ApplicationContextAware, HealthPlugin, DumpPlugin {
    private static final Logger log = LoggerFactory.getLogger(DbServicePlugin.class);
    /**
     * Alarm id shared by the queue-full alarm in dump and the unhealthy status in healthCheck, so
     * both report under the same id.
     */
    String alarmId = EnvGlobal.globalServiceId + "904";
    String beanName = "db";
    /**
     * Zero or less lets init pick processors * 8; maxThreads is then raised to at least this
     * value.
     */
    int threads = 0;
    int maxThreads = 0;
    /**
     * Capacity of the pool's ArrayBlockingQueue and the divisor in getWaitingRate, so it must be
     * positive.
     */
    int queueSize = 10000;
    /**
     * Optional DataSource bean name; when null or empty, init requires exactly one DataSource bean
     * in the context.
     */
    String dataSource;
    /**
     * Package to scan, in dotted form; it must be set before init, because loadMappingsInternal
     * calls replaceAll on it.
     */
    String scan;
    /**
     * Passed both to MappingData.prepareSql at load time and to each MapMapper, so it affects SQL
     * preparation and result column naming.
     */
    boolean mapUnderscoreToCamelCase = true;

    ApplicationContext ctx;
    BpeEngine engine;

    NamedThreadFactory threadFactory;
    ThreadPoolExecutor pool;
    DataSource ds;
    DataSourceTransactionManager tx;
    JdbcTemplate jdbcTemplate;
    String localIp = IpUtils.localIp();
    /**
     * Rejections seen since the last dump; dump moves the value into lastQueueFullErrorCount and
     * resets this counter to zero, and healthCheck reads only the copied value.
     */
    AtomicInteger queueFullErrorCount = new AtomicInteger();
    AtomicInteger lastQueueFullErrorCount = new AtomicInteger();
    /**
     * Reflective handle to PlainSelect's group-by accessor, chosen once in init by getJsqlMethod
     * and used by findGroupBy; it is null when PlainSelect declares neither accessor.
     */
    Method jSqlMethod;
    /**
     * Microseconds the most recent pooled task waited in the queue; pool threads write it and dump
     * reads it, hence volatile.
     */
    volatile long lastWaitMicros = 0;

    public void setCtx(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Receiver of the tasks built by submitRetry; injected by Spring or through setRetrier.
     */
    @Autowired
    Retrier retrier;

    public void setRetrier(Retrier retrier) {
        this.retrier = retrier;
    }

    static class AnnotationData {
        String type;
        String sql;
        boolean dynamic;
        String[] sqls;
        String dynamicValues;
        String tableName;
        String createBy = "create_by";
        String createTime = "create_time";
        String updateBy = "update_by";
        String updateTime = "update_time";
        String isDeleted = "is_deleted";
        int msgId = 0;
    }

    /**
     * Filled during loadMappings, keyed by lowercased service.method; for example, UserDao's
     * findById becomes userdao.findbyid. service and serviceInPool only read it, and insertion
     * order is kept, so getLookupNames lists entries in load order.
     */
    Map<String, MappingData> mappingData = new LinkedHashMap<>();
    /**
     * Message ids keyed by bpe. plus the lookup name; init registers them with
     * VirtualServiceMapping under the literal name db.
     */
    Map<String, Integer> msgIdMappings = new LinkedHashMap<>();
    private static final String validMappingPrompt = "only one of SelectOne|Select|Insert|InsertWithNewId|Update|Delete|BatchInsert|BatchUpdate|BatchDelete|Auto can be used";

    @Override
    public void setBpeEngine(BpeEngine engine) {
        // service consults the engine to decide whether a call inside a transaction may run on the
        // caller thread.
        this.engine = engine;
    }

    @Override
    public void setBeanName(String s) {
        // Lowercasing matters because loadCls compares a @Mapping beanName with this value using
        // equals, so a mapping must name the bean in lowercase to be picked up.
        this.beanName = s.toLowerCase();
    }

    public DataSource getDs() {
        return ds;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }

    @Override
    public List<String> getLookupNames() {
        // Returns a fresh list holding every lowercased service.method key this bean can serve.
        List<String> list = new ArrayList<>();
        for (String name : mappingData.keySet()) {
            list.add(name);
        }
        return list;
    }

    @PostConstruct
    public void init() {
        // Example: with 4 processors and threads unset, the pool gets 32 core threads, and
        // maxThreads becomes 32 if it was lower.
        int processors = Runtime.getRuntime().availableProcessors();
        if (this.threads <= 0) {
            this.threads = processors * 8;
        }

        if (this.maxThreads < this.threads) {
            this.maxThreads = this.threads;
        }

        threadFactory = new NamedThreadFactory("bpe_db_pool_" + beanName);
        // With a bounded ArrayBlockingQueue, ThreadPoolExecutor adds threads beyond the core count
        // only once the queue is full, and those extra threads time out after 60 seconds idle.
        // Overflow beyond that goes to the rejection handler, and service detects it by checking
        // which thread runs the task.
        pool = new ThreadPoolExecutor(threads, maxThreads, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueSize), threadFactory, AlwaysCallerRunsPolicy.instance);
        // Starting the core threads now means the first requests do not pay for thread creation.
        pool.prestartAllCoreThreads();
        // A named DataSource bean wins; otherwise zero or several candidates abort startup, and
        // the message lists the available names.
        if (dataSource != null && !dataSource.isEmpty()) {
            this.ds = (DataSource) ctx.getBean(dataSource);
        } else {
            Map<String, DataSource> map = ctx.getBeansOfType(DataSource.class);
            if (map.size() == 0) {
                throw new RuntimeException("datasource not found");
            }
            if (map.size() > 1) {
                String names = map.keySet().toString();
                throw new RuntimeException("datasource not specified, available ds=" + names);
            }
            this.ds = map.values().iterator().next();
        }
        // The transaction manager and JdbcTemplate share one DataSource, so statements run through
        // jdbcTemplate join a transaction begun by beginTransaction on the same thread.
        this.tx = new DataSourceTransactionManager(ds);
        this.jdbcTemplate = new JdbcTemplate(ds);

        // Mappings load after jdbcTemplate exists because @Auto generation reads table metadata
        // through it; a failure in any mapping class aborts init.
        loadMappings();
        VirtualServiceMapping.addMsgMappings("db", msgIdMappings);
        // Resolved once here, so genCountSql does not search PlainSelect's methods on every paged
        // query.
        jSqlMethod = getJsqlMethod();
        log.info("bpe db inited, name=" + beanName);
    }

    @Override
    public TransactionStatus beginTransaction() {
        // PROPAGATION_REQUIRED joins a transaction already bound to the current thread or starts a
        // new one; the returned status must later go to commit or rollback.
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus status = tx.getTransaction(def);
        return status;
    }

    @Override
    public void commit(TransactionStatus status) {
        this.tx.commit(status);
    }

    @Override
    public void rollback(TransactionStatus status) {
        this.tx.rollback(status);
    }

    public void loadMappings() {
        try {
            loadMappingsInternal();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void loadMappingsInternal() throws IOException {
        // Class files are matched by path. For example, scan demo.dao becomes demo/dao; for a file
        // ending in .../classes/demo/dao/UserDao.class, the substring from that path up to .class
        // is demo/dao/UserDao, which becomes demo.dao.UserDao.
        String scanPackage = this.scan.replaceAll("\\.", "/");
        List<String> list = ClassFileScan.getClassFiles(scanPackage);
        for (String url : list) {
            int p = url.indexOf(scanPackage);
            int p2 = url.indexOf(".class");
            String clsName = url.substring(p, p2);
            clsName = clsName.replaceAll("/", ".");

            loadCls(clsName);
        }
    }

    void loadCls(String clsName) {
        try {
            // Only interfaces carrying @Mapping are used; any other class in the package is
            // skipped without error.
            Class cls = Class.forName(clsName);
            if (!cls.isInterface()) {
                return;
            }

            Annotation[] ans = cls.getAnnotations();
            Annotation a = findMappingAnnotation(ans);
            if (a == null) {
                return;
            }

            Mapping m = (Mapping)a;
            String name = m.name();
            String daoBeanName = m.beanName();

            // Without an explicit name, the simple class name is lower-camel-cased, so UserDao
            // becomes userDao, which appears as userdao in lookup keys.
            if (name.isEmpty()) {
                name = cls.getSimpleName();
                name = name.substring(0, 1).toLowerCase() + name.substring(1);
            }

            // A mapping that names a bean is loaded only by the plugin whose lowercased beanName
            // equals it; an empty beanName is loaded by every instance.
            if (!daoBeanName.isEmpty() && !daoBeanName.equals(beanName)) {
                return;
            }

            loadMappingCls(cls, name);
        } catch (Exception e) {
            log.error("cannot load mapping class, cls=" + clsName, e);
            throw new RuntimeException("cannot load mapping class, cls=" + clsName, e);
        }
    }

    Annotation findMappingAnnotation(Annotation[] ans) {
        for (Annotation a : ans) {
            if (a.annotationType().equals(Mapping.class)) {
                return a;
            }
        }
        return null;
    }

    void loadMappingCls(Class cls, String name) {
        AnnotationData auto = null;
        Method[] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            String methodName = m.getName();
            Class[] paramTypes = m.getParameterTypes();
            if (paramTypes == null || paramTypes.length != 1) {
                continue;
            }
            if (!FlowReq.class.isAssignableFrom(paramTypes[0])) {
                continue;
            }

            Class retType = m.getReturnType();
            if (!FlowRes.class.isAssignableFrom(retType)) {
                continue;
            }

            Annotation[] ans = m.getAnnotations();

            AnnotationData ad = parseAnnotationData(ans);
            if (ad == null) {
                continue;
            }

            // The @Auto method only names the table, so it is kept aside rather than stored as an
            // entry; a second @Auto in the same interface is an error.
            if (ad.type.equals("auto")) {
                if (auto != null) {
                    throw new RuntimeException("only one @Auto can be used in a mapping file");
                }
                auto = ad;
                continue;
            }

            MappingData md = new MappingData();
            md.serviceName = name;
            md.methodName = methodName;
            md.type = ad.type;
            md.dynamic = ad.dynamic;
            md.dynamicValues = stringToSet(ad.dynamicValues);

            md.sql = ad.sql;
            md.sqls = ad.sqls;
            // prepareSql must run before the entry is served, since execution reads prepareResult
            // or prepareResults from it.
            md.prepareSql(mapUnderscoreToCamelCase);
            // Two methods whose names differ only in case map to the same key, and the later one
            // overwrites the earlier.
            String lookupName = (md.serviceName + "." + md.methodName).toLowerCase();
            mappingData.put(lookupName, md);

            // Only positive ids are registered; 0, the AnnotationData default, means none.
            if (ad.msgId > 0) {
                msgIdMappings.put("bpe." + lookupName, ad.msgId);
            }
        }

        if (auto != null) {
            genAutoMappings(name, auto);
        }
    }

    static class TableField {
        public String name;
        public String type;
        public boolean pk;
        public boolean auotInc;
    }

    static class TableDefine {
        List<TableField> fields;
        AnnotationData auto;
        String pkField;
        boolean hasIsDeleted;
        boolean hasCreateBy;
        boolean hasCreateTime;
        boolean hasUpdateBy;
        boolean hasUpdateTime;


        /**
         * Requires exactly one primary key column: none or several make the constructor throw,
         * which aborts loading of the mapping class.
         */
        TableDefine(List<TableField> fields, AnnotationData auto) {
            this.fields = fields;
            this.auto = auto;
            setPkFieldName();
            if (pkField == null || pkField.isEmpty()) {
                throw new RuntimeException("no primary key found for table " + auto.tableName);
            }

            hasIsDeleted = hasField(auto.isDeleted);
            hasCreateBy = hasField(auto.createBy);
            hasCreateTime = hasField(auto.createTime);
            hasUpdateBy = hasField(auto.updateBy);
            hasUpdateTime = hasField(auto.updateTime);
        }

        /**
         * Throws on a second pk column and leaves pkField null when no column is marked, which the
         * constructor then rejects.
         */
        void setPkFieldName() {
            for (TableField f : fields) {
                if (!f.pk) {
                    continue;
                }

                if (pkField != null) {
                    throw new RuntimeException("only one primary key can be used to use @Auto for table " + auto.tableName);
                }
                pkField = f.name;
            }
        }

        boolean hasField(String name) {
            for (TableField f : fields) {
                if (f.name.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Generates selectOne, insert, insertWithNewId, update and delete for one table.
     * getTableDefine returns null on any metadata error, and that surfaces here as a tableName not
     * found failure.
     */
    void genAutoMappings(String daoName, AnnotationData auto) {
        List<TableField> fields = getTableDefine(auto.tableName);
        if (fields == null) {
            throw new RuntimeException("tableName not found, tableName=" + auto.tableName);
        }
        TableDefine td = new TableDefine(fields, auto);

        generateSelectOne(daoName, td);
        generateInsert(daoName, td);
        generateInsertWithNewId(daoName, td);
        generateUpdate(daoName, td);
        generateDelete(daoName, td);
    }

    //--------------------- select one -------------------

    void generateSelectOne(String daoName, TableDefine td) {
        // Type selectone makes serviceInPool use doSelectOne, which returns only the first row.
        String sql = generateSelectOneSql(td);

        MappingData md = new MappingData();
        md.serviceName = daoName;
        md.methodName = "selectOne";
        md.type = "selectone";
        md.dynamic = false;

        md.sql = sql;
        md.prepareSql(mapUnderscoreToCamelCase);
        String lookupName = (md.serviceName + "." + md.methodName).toLowerCase();
        // putIfAbsent keeps a hand-written method of the same name; the log line appears only when
        // the generated SQL is actually registered.
        MappingData old = mappingData.putIfAbsent(lookupName, md);
        if (old == null) {
            log.info("auto generated " + daoName + "." + md.methodName + ", sql=" + sql);
        }
    }

    //--------------------- insert -------------------

    void generateInsert(String daoName, TableDefine td) {
        // Uses the same column rules as generateInsertSql, so an auto-increment primary key is
        // left for the database to fill.
        String sql = generateInsertSql(td);

        MappingData md = new MappingData();
        md.serviceName = daoName;
        md.methodName = "insert";
        md.type = "insert";
        md.dynamic = false;

        md.sql = sql;
        md.prepareSql(mapUnderscoreToCamelCase);
        String lookupName = (md.serviceName + "." + md.methodName).toLowerCase();
        MappingData old = mappingData.putIfAbsent(lookupName, md);
        if (old == null) {
            log.info("auto generated " + daoName + "." + md.methodName + ", sql=" + sql);
        }
    }


    //--------------------- insertWithNewId -------------------

    void generateInsertWithNewId(String daoName, TableDefine td) {
        // Generated only when the primary key column is auto-increment; otherwise the method
        // returns and no insertWithNewId entry exists. The SQL matches insert, but the type routes
        // it to doInsertWithNewId, which reads back the generated key.
        for (TableField f : td.fields) {
            if (!f.name.equals(td.pkField)) {
                continue;
            }
            if (!f.auotInc) {
                return;
            }
        }

        String sql = generateInsertSql(td);

        MappingData md = new MappingData();
        md.serviceName = daoName;
        md.methodName = "insertWithNewId";
        md.type = "insertwithnewid";
        md.dynamic = false;

        md.sql = sql;
        md.prepareSql(mapUnderscoreToCamelCase);
        String lookupName = (md.serviceName + "." + md.methodName).toLowerCase();
        MappingData old = mappingData.putIfAbsent(lookupName, md);
        if (old == null) {
            log.info("auto generated " + daoName + "." + md.methodName + ", sql=" + sql);
        }
    }

    //--------------------- update -------------------

    void generateUpdate(String daoName, TableDefine td) {
        // The statement keys on the primary key and, when the table has a delete flag, touches
        // only rows that are not soft-deleted.
        String sql = generateUpdateSql(td);

        MappingData md = new MappingData();
        md.serviceName = daoName;
        md.methodName = "update";
        md.type = "update";
        md.dynamic = false;

        md.sql = sql;
        md.prepareSql(mapUnderscoreToCamelCase);
        String lookupName = (md.serviceName + "." + md.methodName).toLowerCase();
        MappingData old = mappingData.putIfAbsent(lookupName, md);
        if (old == null) {
            log.info("auto generated " + daoName + "." + md.methodName + ", sql=" + sql);
        }
    }

    //--------------------- delete -------------------

    void generateDelete(String daoName, TableDefine td) {
        String sql = generateDeleteSql(td);

        MappingData md = new MappingData();
        md.serviceName = daoName;
        md.methodName = "delete";
        // With a delete-flag column this is a soft delete, so its type is update and it runs
        // through doUpdate; rowCount then counts rows flagged.
        md.type = td.hasIsDeleted ? "update" : "delete";
        md.dynamic = false;

        md.sql = sql;
        md.prepareSql(mapUnderscoreToCamelCase);
        String lookupName = (md.serviceName + "." + md.methodName).toLowerCase();
        MappingData old = mappingData.putIfAbsent(lookupName, md);
        if (old == null) {
            log.info("auto generated " + daoName + "." + md.methodName + ", sql=" + sql);
        }
    }

    /**
     * Example: columns id, name and is_deleted, with pk id and is_deleted as the flag, yield
     * select id, name from user where id = #id and is_deleted = 0 followed by a trailing space.
     * The flag column stays out of the select list, and soft-deleted rows are not found.
     */
    String generateSelectOneSql(TableDefine td) {
        StringBuilder b = new StringBuilder();
        b.append("select ");
        int i = 0;
        for (TableField f : td.fields) {
            if (td.hasIsDeleted && f.name.equals(td.auto.isDeleted)) {
                continue;
            }
            if (i > 0) {
                b.append(", ");
            }
            b.append(f.name);
            i++;
        }

        b.append(" from ").append(td.auto.tableName).append(" where ").append(td.pkField).append(" = #").append(td.pkField);
        if (td.hasIsDeleted) {
            b.append(" and ").append(td.auto.isDeleted).append(" = 0 ");
        }

        return b.toString();
    }

    /**
     * Comma-separated join used for the insert column and value lists; an empty list gives an
     * empty string.
     */
    String join(List<String> list) {
        StringBuilder b = new StringBuilder();
        for (String s : list) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(s);
        }
        return b.toString();
    }

    /**
     * Example: columns id (auto-increment pk), name, is_deleted, create_time and update_by give
     * insert into user ( name, is_deleted, create_time, update_by) values (#name, 0, now(),
     * #{update_by:system}). A pk that is not auto-increment is included as #id, and column order
     * follows the metadata order.
     */
    String generateInsertSql(TableDefine td) {
        StringBuilder b = new StringBuilder();
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();

        for (TableField f : td.fields) {
            if (f.name.equals(td.pkField)) {
                if (!f.auotInc) {
                    names.add(f.name);
                    values.add("#" + f.name);
                }
            } else {
                names.add(f.name);
                if (td.hasIsDeleted && f.name.equals(td.auto.isDeleted)) {
                    values.add("0");
                } else if (td.hasCreateBy && f.name.equals(td.auto.createBy)) {
                    values.add("#{" + f.name + ":system}");
                } else if (td.hasCreateTime && f.name.equals(td.auto.createTime)) {
                    values.add("now()");
                } else if (td.hasUpdateBy && f.name.equals(td.auto.updateBy)) {
                    values.add("#{" + f.name + ":system}");
                } else if (td.hasUpdateTime && f.name.equals(td.auto.updateTime)) {
                    values.add("now()");
                } else {
                    values.add("#" + f.name);
                }
            }
        }

        b.append("insert into ").append(td.auto.tableName).append(" ( ").append(join(names)).append(") values (").append(join(values)).append(")");
        return b.toString();
    }

    /**
     * Sets every column except the pk, the delete flag and the create columns; update_by and
     * update_time get the same forms as in insert. Example with id, name and update_time: update
     * user set name = #name, update_time = now() where id = #id.
     */
    String generateUpdateSql(TableDefine td) {
        StringBuilder b = new StringBuilder();
        b.append("update ").append(td.auto.tableName).append(" set ");

        int i = 0;
        for (TableField f : td.fields) {
            if ((td.hasIsDeleted && f.name.equals(td.auto.isDeleted)) ||
                    f.name.equals(td.pkField) ||
                    (td.hasCreateBy && f.name.equals(td.auto.createBy)) ||
                    (td.hasCreateTime && f.name.equals(td.auto.createTime))) {
                continue;
            }

            if (i > 0) {
                b.append(", ");
            }
            i++;

            if (td.hasUpdateBy && f.name.equals(td.auto.updateBy)) {
                b.append(td.auto.updateBy).append(" = #{").append(td.auto.updateBy).append(":system}");
            } else if (td.hasUpdateTime && f.name.equals(td.auto.updateTime)) {
                b.append(td.auto.updateTime).append(" = now()");
            } else {
                b.append(f.name).append(" = #").append(f.name);
            }
        }

        b.append(" where ").append(td.pkField).append(" = #").append(td.pkField);
        if (td.hasIsDeleted) {
            b.append(" and ").append(td.auto.isDeleted).append(" = 0 ");
        }
        return b.toString();
    }

    /**
     * Soft-delete example with is_deleted and update_time: update user set is_deleted = 1 ,
     * update_time = now() where id = #id. Unlike select and update, the where clause here has no
     * is_deleted = 0 condition, so a repeated delete matches the row again.
     */
    String generateDeleteSql(TableDefine td) {
        StringBuilder b = new StringBuilder();
        if (td.hasIsDeleted) {
            b.append("update ").append(td.auto.tableName).append(" set ").append(td.auto.isDeleted).append(" = 1 ");

            if (td.hasUpdateBy) {
                b.append(", ").append(td.auto.updateBy).append(" = #{").append(td.auto.updateBy).append(":system}");
            }
            if (td.hasUpdateTime) {
                b.append(", ").append(td.auto.updateTime).append(" = now()");
            }
            b.append(" where ").append(td.pkField).append(" = #").append(td.pkField);
        } else {
            b.append("delete from ").append(td.auto.tableName).append(" where ").append(td.pkField).append(" = #").append(td.pkField);
        }
        return b.toString();
    }

    public List<TableField> getTableDefine(String tableName) {
        Connection conn = null;
        try {
            conn = jdbcTemplate.getDataSource().getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            ResultSet cols = meta.getColumns(null, "%", tableName, "%");

            List<TableField> fields = new ArrayList<>();
            while (cols.next()) {
                String name = cols.getString("COLUMN_NAME");
                String type = cols.getString("TYPE_NAME");
                String auotInc = cols.getString("IS_AUTOINCREMENT");

                TableField f = new TableField();
                f.name = name.toLowerCase();
                f.type = type;
                f.auotInc = TypeSafe.anyToBool(auotInc);
                fields.add(f);
            }

            List<String> pks = new ArrayList<>();

            ResultSet pkrs = meta.getPrimaryKeys(null, null, tableName);
            while (pkrs.next()) {
                pks.add(pkrs.getString("COLUMN_NAME").toLowerCase());
            }

            for (TableField f : fields) {
                if (pks.contains(f.name)) {
                    f.pk = true;
                }
            }

            if (pks.size() == 0) {
                boolean found = false;
                for (TableField f : fields) {
                    if (f.auotInc) {
                        f.pk = true;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    fields.get(0).pk = true;
                }
            }

            // Closing here and nulling conn keeps the finally block from closing the connection a
            // second time.
            conn.close();
            conn = null;
            return fields;
        } catch (Exception e) {
            log.error("cannot load table define, tableName=" + tableName, e);
            return null;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Splits on commas and trims, so "a, b,,c" gives {a, b, c}; null or empty input gives null,
     * which processDynamicSql treats as no extra values to skip.
     */
    private Set<String> stringToSet(String t) {
        if (t == null || t.isEmpty()) {
            return null;
        }

        String[] ss = t.split(",");
        Set<String> set = new HashSet<>();
        for (String s : ss) {
            String ts = s.trim();
            if (!isEmpty(ts)) {
                set.add(ts);
            }
        }
        return set;
    }


    /**
     * Case-insensitive prefix check that also requires the SQL to be longer than the prefix. For
     * example, "SELECT id FROM t" passes for "select ", while SELECT followed by a newline fails
     * because the prefix includes a space. Null or too-short SQL also throws, but without logging.
     */
    void checkSqlPrefix(String annonotationType, String sql, String prefix) {
        int n = prefix.length();
        if (sql != null && sql.length() > n) {
            String sqlPart = sql.substring(0, n).toLowerCase();
            if (sqlPart.equals(prefix)) {
                return;
            }

            String errorMsg = "for @"+annonotationType+", sql must starts with " + prefix + ", sql=" + sql;
            log.error(errorMsg);
            throw new RuntimeException(errorMsg);
        }

        throw new RuntimeException("for @"+annonotationType+", sql must starts with " + prefix + ", sql=" + sql);
    }

    /**
     * Varargs form for kinds that allow several verbs: it returns on the first matching prefix and
     * throws, after logging, only when none matches. Calls passing a single prefix resolve to the
     * three-argument overload above.
     */
    void checkSqlPrefix(String annonotationType, String sql, String... prefixArray) {
        for (int i = 0; i<prefixArray.length; i++) {
            String prefix = prefixArray[i];
            int n = prefix.length();
            if (sql != null && sql.length() > n) {
                String sqlPart = sql.substring(0, n).toLowerCase();
                if (sqlPart.equals(prefix)) {
                    return;
                }
            }
        }

        String errorMsg = "for @"+annonotationType+", sql must starts with " + String.join(",", prefixArray) + ", sql=" + sql;
        log.error(errorMsg);
        throw new RuntimeException(errorMsg);
    }

    AnnotationData parseAnnotationData(Annotation[] ans) {
        AnnotationData ad = null;
        for (Annotation a : ans) {
            if (a.annotationType().equals(Auto.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                Auto sqlType = (Auto) a;
                ad = new AnnotationData();
                ad.type = "auto";
                ad.tableName = sqlType.tableName();
                ad.createBy = sqlType.createBy();
                ad.createTime = sqlType.createTime();
                ad.updateBy = sqlType.updateBy();
                ad.updateTime = sqlType.updateTime();
                ad.isDeleted = sqlType.isDeleted();

            } else if (a.annotationType().equals(Select.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                Select sqlType = (Select) a;
                ad = new AnnotationData();
                ad.type = "select";
                ad.sql = sqlType.value();
                ad.dynamic = sqlType.dynamic();
                ad.dynamicValues = sqlType.dynamicValues();
                ad.msgId = sqlType.msgId();
                checkSqlPrefix("Select", ad.sql, "select ");
            } else if (a.annotationType().equals(SelectOne.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                SelectOne sqlType = (SelectOne) a;
                ad = new AnnotationData();
                ad.type = "selectone";
                ad.sql = sqlType.value();
                ad.dynamic = sqlType.dynamic();
                ad.msgId = sqlType.msgId();
                checkSqlPrefix("SelectOne", ad.sql, "select ");

            } else if (a.annotationType().equals(Insert.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                Insert sqlType = (Insert) a;
                ad = new AnnotationData();
                ad.type = "insert";
                ad.sql = sqlType.value();
                ad.msgId = sqlType.msgId();
                checkSqlPrefix("Insert", ad.sql, "insert ");

            } else if (a.annotationType().equals(InsertWithNewId.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                InsertWithNewId sqlType = (InsertWithNewId) a;
                ad = new AnnotationData();
                ad.type = "insertwithnewid";
                ad.sql = sqlType.value();
                ad.msgId = sqlType.msgId();
                checkSqlPrefix("InsertWithNewId", ad.sql, "insert ");

            } else if (a.annotationType().equals(Update.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                Update sqlType = (Update) a;
                ad = new AnnotationData();
                ad.type = "update";
                ad.sql = sqlType.value();
                ad.dynamic = sqlType.dynamic();
                ad.msgId = sqlType.msgId();
                checkSqlPrefix("Update", ad.sql, "update ", "merge ", "replace ");

            } else if (a.annotationType().equals(Delete.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                Delete sqlType = (Delete) a;
                ad = new AnnotationData();
                ad.type = "delete";
                ad.sql = sqlType.value();
                ad.msgId = sqlType.msgId();
                checkSqlPrefix("Delete", ad.sql, "delete ");

            } else if (a.annotationType().equals(BatchInsert.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                BatchInsert sqlType = (BatchInsert) a;
                ad = new AnnotationData();
                ad.type = "batchinsert";
                ad.sql = sqlType.value();
                ad.msgId = sqlType.msgId();
                checkSqlPrefix("BatchInsert", ad.sql, "insert ");

            } else if (a.annotationType().equals(BatchUpdate.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                BatchUpdate sqlType = (BatchUpdate) a;
                ad = new AnnotationData();
                ad.type = "batchupdate";
                ad.sql = sqlType.value();
                ad.msgId = sqlType.msgId();
                checkSqlPrefix("BatchUpdate", ad.sql, "update ", "merge ", "replace ");

            } else if (a.annotationType().equals(BatchDelete.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                BatchDelete sqlType = (BatchDelete) a;
                ad = new AnnotationData();
                ad.type = "batchdelete";
                ad.sql = sqlType.value();
                ad.msgId = sqlType.msgId();
                checkSqlPrefix("BatchDelete", ad.sql, "delete ");

            } else if (a.annotationType().equals(DDL.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                ad = new AnnotationData();
                ad.type = "ddl";

            } else if (a.annotationType().equals(MultiUpdate.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                MultiUpdate sqlType = (MultiUpdate) a;
                ad = new AnnotationData();
                ad.type = "multiupdate";
                ad.sqls = sqlType.value();
                ad.msgId = sqlType.msgId();
                if (ad.sqls.length == 0) {
                    throw new RuntimeException("for @MultiUpdate, sqls must be specified");
                }
                for (String sql: ad.sqls) {
                    checkSqlPrefix("MultiUpdate", sql, "insert ", "update ", "delete ", "merge ", "replace ");
                }
            }
        }
        return ad;
    }

    /**
     * Stops accepting tasks and waits up to five seconds for queued and running ones; shutdown
     * does not interrupt tasks still running after that, and the outcome is only logged.
     */
    @Override
    @PreDestroy
    public void close() {
        if (pool != null) {
            pool.shutdown();
            boolean ok;
            try {
                ok = pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                ok = false;
            }
            log.info("db pool stopped, stop result={}", ok);
        }
    }

    @Override
    public CompletableFuture<FlowRes> service(String lookupName, FlowReq req) {
        // An unknown lookup name fails at once with -827, without touching the pool.
        MappingData md = mappingData.get(lookupName);
        if (md == null) {
            FlowRes res = FlowRes.failed(-827);
            return CompletableFuture.completedFuture(res);
        }

        // Inside a transaction with a synchronous engine, the SQL runs on the calling thread,
        // because the transaction's connection is bound to that thread and a pool thread would not
        // see it. Failures on this path are not passed to submitRetry.
        TransactionStatus txStatus = TransactionContext.get();
        if (txStatus != null && !engine.isAsync()) {
            try {
                FlowRes res = serviceInPool(lookupName, req);
                return CompletableFuture.completedFuture(res);
            } catch (Throwable e) {
                OOMDetector.detectOomException(e);
                log.error("exception in serviceInPool", e);
                // Any throwable becomes -820; when a SQLException appears anywhere in the cause
                // chain, its vendor code, message and SQL state are appended for the caller.
                FlowRes res = FlowRes.failed(-820);
                //处理sql异常.....
                SQLException sqle = getSqlException(e);
                if (sqle != null) {
                    int sqlCode = sqle.getErrorCode();
                    String message = sqle.getMessage();
                    String sqlState = sqle.getSQLState();
                    res.append("sqlCode", sqlCode);
                    res.append("message", message);
                    res.append("sqlState", sqlState);
                }
                return CompletableFuture.completedFuture(res);
            }
        }

        // Otherwise the work is queued; the trace context and the submit time are captured now, so
        // the pool thread can restore tracing and measure queue wait.
        CompletableFuture<FlowRes> future = new CompletableFuture<>();
        TraceContext traceContext = Trace.currentContext();
        long t1 = System.nanoTime()/1000;
        long callerThreadId = Thread.currentThread().getId();
        pool.execute(new Runnable() {
            public void run() {
                long threadId = Thread.currentThread().getId();
                // A task running on the submitting thread is treated as rejected by the pool. It
                // fails with -823, counted in queueFullErrorCount, or with -622 once the pool is
                // shut down. Either way it is offered to the retrier instead of running the SQL on
                // the caller.
                if (threadId == callerThreadId) {
                    int retCode;
                    if (!pool.isShutdown()) {
                        queueFullErrorCount.incrementAndGet();
                        retCode = -823;
                    } else {
                        retCode = -622;
                    }

                    FlowRes res = FlowRes.failed(retCode);
                    submitRetry(lookupName, req, res.retCode());
                    future.complete(res);
                    return;
                }

                // Queue wait in microseconds, kept for dump and recorded as a DBQ WAIT span; when
                // the caller had no trace, the pool thread's leftover context is cleared instead.
                long ts = System.nanoTime()/1000 - t1;
                lastWaitMicros = ts;
                if (traceContext != null) {
                    Trace.restoreContext(traceContext);
                    Trace.appendSpan("DBQ", "WAIT", t1, "SUCCESS", ts);
                } else {
                    Trace.clearContext();
                }

                // A request that already spent 90% of its timeout waiting fails with -828 instead
                // of running, treating getTimeout as milliseconds. Example: a timeout of 3000
                // gives 3000*9/10*1000 = 2,700,000 microseconds, so a wait of 2.7 s or more is
                // rejected.
                if (ts >= req.getTimeout()*9L/10L*1000L) {
                    FlowRes res = FlowRes.failed(-828);
                    submitRetry(lookupName, req, res.retCode());
                    future.complete(res);
                    return;
                }

                try {
                    FlowRes res = serviceInPool(lookupName, req);
                    // submitRetry ignores code 0, so successful results pass straight through.
                    submitRetry(lookupName, req, res.retCode());
                    future.complete(res);
                } catch (Throwable e) {
                    OOMDetector.detectOomException(e);
                    log.error("exception in serviceInPool", e);
                    FlowRes res = FlowRes.failed(-820);

                    //处理sql异常.....
                    SQLException sqle = getSqlException(e);
                    if (sqle != null) {
                        int sqlCode = sqle.getErrorCode();
                        String message = sqle.getMessage();
                        String sqlState = sqle.getSQLState();
                        res.append("sqlCode", sqlCode);
                        res.append("message", message);
                        res.append("sqlState", sqlState);
                    }
                    // Failures on the pooled path are offered for retry; -820 counts as
                    // recoverable.
                    submitRetry(lookupName, req, res.retCode());
                    future.complete(res);
                }
            }
        });

        return future;
    }

    /**
     * Walks the cause chain recursively and returns the first SQLException found, or null when the
     * chain ends without one.
     */
    SQLException getSqlException(Throwable e) {
        if (e instanceof SQLException) {
            return (SQLException)e;
        }

        Throwable cause = e.getCause();
        if (cause == null) {
            return null;
        }

        return getSqlException(cause);
    }

    /**
     * Only failed, recoverable results are retried, and only when the request supplies wait
     * seconds. The task carries this bean's name, the method name doRetry, the lookup name and the
     * request. Its queue name swaps dots for underscores, so userdao.insert becomes
     * userdao_insert.
     */
    private void submitRetry(String lookupName, FlowReq req, int retCode) {
        if (retCode == 0) {
            return;
        }

        if (!canRecover(retCode)) {
            return;
        }

        int maxTimes = req.getMaxTimes();
        int[] waitSeconds = req.getWaitSeconds();
        if (waitSeconds == null) {
            return;
        }

        RetryTask task = new RetryTask(this.beanName, "doRetry", lookupName, req);
        String queueName = lookupName.replace(".", "_");
        task.setMaxTimes(maxTimes).setWaitSeconds(waitSeconds).setQueueName(queueName);
        retrier.submit(task);
    }

    /**
     * -841, the unknown-type code from serviceInPool, is the only code treated as permanent; every
     * other non-zero code is retried.
     */
    private boolean canRecover(int retCode) {
        if (retCode == -841) {
            return false;
        }
        return true;
    }

    /**
     * Reruns the mapping directly, without the pool or the queue-wait check. It reports 0 both for
     * success and for a non-recoverable result, and otherwise returns the failing code.
     */
    private int doRetry(String lookupName, FlowReq req) {
        FlowRes res = serviceInPool(lookupName, req);
        if (res.retCode() == 0) {
            return 0;
        }
        if (!canRecover(res.retCode())) {
            return 0;
        }

        return res.retCode();
    }

    private FlowRes serviceInPool(String lookupName, FlowReq req) {
        // The thread-local message name is set first, so statements below are labelled bpe. plus
        // the lookup name; doSelect changes it briefly for its count query.
        DbMsgNameHolder.msgName.set("bpe." + lookupName);
        MappingData md = mappingData.get(lookupName);
        // Dispatch uses the lowercase type set in loadMappingCls or the generators; insert, update
        // and delete share doUpdate and differ only in their SQL.
        switch (md.type) {
            case "selectone":
                return doSelectOne(req, md);
            case "select":
                return doSelect(req, md);
            case "insertwithnewid":
                return doInsertWithNewId(req, md);
            case "insert":
            case "update":
            case "delete":
                return doUpdate(req, md);
            case "batchinsert":
            case "batchupdate":
            case "batchdelete":
                return doBatchUpdate(req, md);
            case "ddl":
                return doDdl(req, md);
            case "multiupdate":
                return doMultiUpdate(req, md);
            default:
                // An unknown type fails with -841, which canRecover excludes from retry.
                return FlowRes.failed(-841);
        }
    }

    /**
     * Uses only the first row: if the query returns several, the rest are dropped and rowCount is
     * still 1. An empty result is not an error; it returns rowCount 0 with no columns.
     */
    private FlowRes doSelectOne(FlowReq req, MappingData md) {
        ExecData ed = genExecData(req.data(), md.prepareResult(), md.dynamic, md.dynamicValues);
        MapMapper rm = new MapMapper(this.mapUnderscoreToCamelCase);
        List<Map<String, Object>> list = jdbcTemplate.query(ed.sql, ed.values, rm);
        if (list == null || list.size() == 0) {
            return new FlowRes("rowCount", 0);
        }
        Map<String, Object> map = list.get(0);
        return (new FlowRes(map)).append("rowCount", 1);
    }

    /**
     * Fallback count form that wraps the whole statement, so select distinct a from t becomes
     * SELECT COUNT(*) FROM (select distinct a from t) TOTAL.
     */
    private String getOriginalCountSql(String originalSql) {
        return String.format("SELECT COUNT(*) FROM (%s) TOTAL", originalSql);
    }

    /**
     * A single COUNT(1) select item, built once per plugin and reused by every genCountSql call.
     */
    private final List<SelectItem> COUNT_SELECT_ITEM = Collections.singletonList(defaultCountSelectItem());

    /**
     * Builds COUNT(1) as a JSqlParser function expression with one long literal argument.
     */
    private SelectItem defaultCountSelectItem() {
        Function function = new Function();
        ExpressionList expressionList = new ExpressionList(Collections.singletonList(new LongValue(1)));
        function.setName("COUNT");
        function.setParameters(expressionList);
        return new SelectExpressionItem(function);
    }

    /**
     * Picks whichever group-by accessor PlainSelect declares, getGroupByColumnReferences or
     * getGroupBy, taking the first match in declaration order, so count generation calls it
     * reflectively rather than by name at compile time.
     */
    private Method getJsqlMethod() {
        Method[] methods = PlainSelect.class.getDeclaredMethods();
        for (Method m : methods) {
            if ("getGroupByColumnReferences".equals(m.getName())) {
                return m;
            }
            if ("getGroupBy".equals(m.getName())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Answers true when grouping is present or cannot be determined, which makes genCountSql
     * choose the subquery form. With getGroupByColumnReferences, a non-empty list means grouping;
     * with getGroupBy, any non-null value does. A failed first invoke falls through to the final
     * true.
     */
    private boolean findGroupBy(PlainSelect plainSelect) {
        if (jSqlMethod == null) {
            return true;
        }

        if ("getGroupByColumnReferences".equals(jSqlMethod.getName())) {
            try {
                Object o = jSqlMethod.invoke(plainSelect);
                return o instanceof List && !((List) o).isEmpty();
            } catch (IllegalAccessException | InvocationTargetException e) {

            }
        }

        if ("getGroupBy".equals(jSqlMethod.getName())) {
            try {
                Object o = jSqlMethod.invoke(plainSelect);
                return o != null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                return true;
            }
        }
        return true;
    }


    /**
     * Builds the count query for paging with JSqlParser. ORDER BY is dropped unless there is
     * grouping or a non-column order expression carries a parameter marker. A ? in the select
     * list, DISTINCT or GROUP BY makes the statement be wrapped as a subquery; otherwise its
     * select list becomes COUNT(1). Any failure, such as a select that is not a plain select,
     * falls back to wrapping the raw SQL.
     */
    public String genCountSql(String sql) {
        try {
            net.sf.jsqlparser.statement.select.Select selectStatement = (net.sf.jsqlparser.statement.select.Select) CCJSqlParserUtil.parse(sql);
            PlainSelect plainSelect = (PlainSelect) selectStatement.getSelectBody();
            Distinct distinct = plainSelect.getDistinct();
            boolean hasGroupBy = findGroupBy(plainSelect);
            List<OrderByElement> orderBy = plainSelect.getOrderByElements();

            if (orderBy != null && !orderBy.isEmpty()) {
                boolean canClean = true;
                if (hasGroupBy) {
                    canClean = false;
                }
                if (canClean) {
                    for (OrderByElement order : orderBy) {
                        Expression expression = order.getExpression();
                        if (!(expression instanceof Column)) {
                            String es = expression.toString();
                            // An order expression containing ?, # or $ may hold a parameter
                            // marker, and removing it would shift the bound values, so ORDER BY
                            // stays in that case.
                            if (es.contains("?") || es.contains("#") || es.contains("$")) {
                                canClean = false;
                                break;
                            }
                        }
                    }
                }

                if (canClean) {
                    plainSelect.setOrderByElements(null);
                }
            }

            //select item 中包含 ? 的时候，使用子查询的方式统计
            for (SelectItem item : plainSelect.getSelectItems()) {
                // Replacing a select list that binds a value would drop its parameter and misalign
                // ed.values, so the statement as parsed is wrapped instead.
                if (item.toString().contains("?")) {
                    return getOriginalCountSql(selectStatement.toString());
                }
            }

            // Example: select id, name from t where a = ? order by id loses its ORDER BY and
            // becomes SELECT COUNT(1) FROM t WHERE a = ?, which binds the same values.
            if (distinct == null && !hasGroupBy) {
                plainSelect.setSelectItems(COUNT_SELECT_ITEM);
                return selectStatement.toString();
            } else {
                return getOriginalCountSql(selectStatement.toString());
            }
        } catch (Throwable e) {
            return getOriginalCountSql(sql);
        }
    }

    /**
     * Paging, the count query and the total field all apply only when pageSize and pageNum are
     * both positive.
     */
    private FlowRes doSelect(FlowReq req, MappingData md) {
        ExecData ed = genExecData(req.data(), md.prepareResult(), md.dynamic, md.dynamicValues);

        int pageSize = req.i("pageSize");
        int pageNum = req.i("pageNum", 1);
        int total = 0;
        if (pageSize > 0 && pageNum > 0) {
            // The total is queried by default; passing queryTotal false skips it, and total is
            // then reported as 0.
            boolean queryTotal = req.b("queryTotal", true);
            if (queryTotal) { //查询count语句
                String oldMsgName = DbMsgNameHolder.msgName.get();
                // The count query runs under the message name with _count appended, and the old
                // name is restored afterwards so the page query keeps its original label.
                DbMsgNameHolder.msgName.set(oldMsgName + "_count");

                String countSql = genCountSql(ed.sql);
                if (countSql == null) {
                    return FlowRes.failed(-839);
                }

                // The count and page queries bind the same ed.values, which is why genCountSql
                // keeps every placeholder in place.
                Number number = jdbcTemplate.queryForObject(countSql, ed.values, Integer.class);
                total = (number != null) ? number.intValue() : 0;

                DbMsgNameHolder.msgName.set(oldMsgName);
            }
        }

        String sql = ed.sql;
        if (pageSize > 0 && pageNum > 0) {
            // Appends limit offset, count; for example, pageSize 20 and pageNum 3 give limit 40,
            // 20.
            sql = sql + " limit " + pageSize*(pageNum - 1) + ", " + pageSize;
        }

        MapMapper rm = new MapMapper(this.mapUnderscoreToCamelCase);
        List<Map<String, Object>> list = jdbcTemplate.query(sql, ed.values, rm);
        if (list == null || list.size() == 0) {
            return new FlowRes("rowCount", 0);
        }

        List<FlowMap> newList = new ArrayList<>(list.size());
        for (Map<String, Object> m: list) {
            newList.add(new FlowMap(m));
        }

        // rowCount is the size of this page, not the total number of matching rows.
        FlowRes res = new FlowRes("rowCount", newList.size(), "list", newList);
        if (pageSize > 0 && pageNum > 0) {
            res.append("total", total);
        }
        return res;
    }

    /**
     * The mapping's dynamic flag is not passed here, so bracket processing never applies. The
     * statement is prepared with RETURN_GENERATED_KEYS and values are bound in placeholder order
     * starting at index 1.
     */
    private FlowRes doInsertWithNewId(FlowReq req, MappingData md) {
        ExecData ed = genExecData(req.data(), md.prepareResult());
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        int rowCount = jdbcTemplate.update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(ed.sql, Statement.RETURN_GENERATED_KEYS);
                int i = 1;
                for (Object o : ed.values) {
                    ps.setObject(i++, o);
                }
                return ps;
            }
        }, keyHolder);

        FlowRes res = new FlowRes("rowCount", rowCount);
        if (rowCount > 0) {
            long newId;
            // When the driver returns several generated columns for the row, the first value in
            // that map is taken as the id; otherwise getKey supplies the single key. newId is
            // added only when a row was inserted.
            if (keyHolder.getKeys() != null && keyHolder.getKeys().size() > 1) {
                Number n = (Number)keyHolder.getKeys().values().iterator().next();
                newId = n.longValue();
            } else {
                newId = keyHolder.getKey().longValue();
            }
            res.append("newId", newId);
        }
        return res;
    }

    private FlowRes doUpdate(FlowReq req, MappingData md) {
        ExecData ed = genExecData(req.data(), md.prepareResult(), md.dynamic, md.dynamicValues);
        int n = this.jdbcTemplate.update(ed.sql, ed.values);
        return new FlowRes("rowCount", n);
    }

    /**
     * DDL text comes from the request's sql field, not from the annotation. Empty SQL fails with
     * -832, and a statement not starting with create, alter or drop followed by a space fails with
     * -836 instead of throwing.
     */
    private FlowRes doDdl(FlowReq req, MappingData md) {
        String sql = req.ns("sql");
        if (sql.isEmpty()) {
            return FlowRes.failed(-832);
        }

        try {
            this.checkSqlPrefix("DDL", sql, "create ", "alter ", "drop " );
        } catch (Exception e) {
            return FlowRes.failed(-836);
        }

        int n = this.jdbcTemplate.update(sql);
        return new FlowRes("rowCount", n);
    }


    private FlowRes doMultiUpdate(FlowReq req, MappingData md) {
        if (TransactionContext.inTransaction()) {
            return doMultiUpdateInner(req, md);
        }

        TransactionStatus txStatus = beginTransaction();
        TransactionContext.set(txStatus);
        boolean ok = true;
        try {
            return doMultiUpdateInner(req, md);
        } catch (Throwable t) {
            ok = false;
            throw t;
        } finally {
            if (ok) {
                commit(txStatus);
            } else {
                rollback(txStatus);
            }
            TransactionContext.clear();
        }
    }

    /**
     * Each statement binds its own placeholders from the same request data; for example, three
     * statements affecting 1, 0 and 2 rows return rowCount 3 and details 1,0,2.
     */
    private FlowRes doMultiUpdateInner(FlowReq req, MappingData md) {
        MappingData.PrepareResult[] results = md.prepareResults();
        int sum = 0;
        StringBuilder b = new StringBuilder();
        for (MappingData.PrepareResult pr: results) {
            ExecData ed = genExecData(req.data(), pr);
            int n = this.jdbcTemplate.update(ed.sql, ed.values);
            sum += n;
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(n);
        }

        String details = b.toString();
        return new FlowRes("rowCount", sum, "details", details);
    }

    /**
     * Each element of list supplies one row's parameters, and an empty list fails with -832. When
     * every row produced identical SQL, a single JDBC batch is sent; otherwise rows run one by one
     * inside a transaction.
     */
    private FlowRes doBatchUpdate(FlowReq req, MappingData md) {
        List<FlowMap> maplist = req.nlm("list");
        if (maplist.size() == 0) {
            return FlowRes.failed(-832);
        }

        BatchExecData bed = genBatchExecData(maplist, md);
        if (bed.sameSql) {
            List<Object[]> params = new ArrayList<>();
            for (ExecData ed : bed.list) {
                params.add(ed.values);
            }

            // The first row's SQL text stands for all rows, and each row's values are bound in
            // list order.
            int[] ns = this.jdbcTemplate.batchUpdate(bed.list.get(0).sql, params);

            int sum = 0;
            StringBuilder b = new StringBuilder();
            for (int n : ns) {
                sum += n;
                if (b.length() > 0) {
                    b.append(",");
                }
                b.append(n);
            }
            String details = b.toString();

            if (sum < 0) { //一些数据库可能返回负数, 不加判断的话,影响计算
                // Example: three rows that each report Statement.SUCCESS_NO_INFO (-2) sum to -6,
                // so rowCount becomes 3 while details still reads -2,-2,-2.
                if (ns.length > 0 && ns[0] == Statement.SUCCESS_NO_INFO) {
                    sum = maplist.size();
                }
            }
            return new FlowRes("rowCount", sum, "details", details);
        }

        // Same transaction handling as doMultiUpdate, so a failure part-way rolls back earlier
        // rows unless an outer transaction decides the outcome.
        if (TransactionContext.inTransaction()) {
            return doBatchUpdateOneByOne(bed);
        }

        TransactionStatus txStatus = beginTransaction();
        TransactionContext.set(txStatus);
        boolean ok = true;
        try {
            return doBatchUpdateOneByOne(bed);
        } catch (Throwable t) {
            ok = false;
            throw t;
        } finally {
            if (ok) {
                commit(txStatus);
            } else {
                rollback(txStatus);
            }
            TransactionContext.clear();
        }
    }

    /**
     * Runs each row's own SQL text; rowCount is the sum, and details lists the per-row counts in
     * order.
     */
    private FlowRes doBatchUpdateOneByOne(BatchExecData bed) {
        int sum = 0;
        StringBuilder b = new StringBuilder();
        for (ExecData ed : bed.list) {
            int n = this.jdbcTemplate.update(ed.sql, ed.values);
            sum += n;
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(n);
        }

        String details = b.toString();
        return new FlowRes("rowCount", sum, "details", details);
    }

    //-------------------- generate sql values ----------------------

    static class ExecData {
        /**
         * Final SQL with ? markers plus the values in marker order; dynamicValues lists values
         * that processDynamicSql treats as absent.
         */
        String sql;
        Object[] values;

        Set<String> dynamicValues;
    }

    static class BatchExecData {
        /**
         * Per-row exec data for the batch kinds; sameSql stays true only when every row's SQL text
         * equals the one before it.
         */
        List<ExecData> list = new ArrayList<>();
        boolean sameSql = true;
    }

    /**
     * Rows are prepared without dynamic processing, so only the text substitution in
     * ConvertUtils.replaceSql can make the SQL differ between rows.
     */
    BatchExecData genBatchExecData(List<FlowMap> list, MappingData md) {
        BatchExecData bed = new BatchExecData();
        for (FlowMap m: list) {
            ExecData ed = genExecData(m, md.prepareResult());
            bed.list.add(ed);
        }

        for (int i=1; i<bed.list.size(); i++) {
            if (!bed.list.get(i-1).sql.equals(bed.list.get(i).sql)) {
                bed.sameSql = false; //拼接的sql有可能不一致
                break;
            }
        }
        return bed;
    }

    /**
     * Non-dynamic shortcut used by insertWithNewId, the batch kinds and multi-update.
     */
    ExecData genExecData(FlowMap map, MappingData.PrepareResult pr) {
        return genExecData(map, pr, false, null);
    }

    /**
     * Text substitutions from ConvertUtils.replaceSql are applied first; then each placeholder
     * name is looked up in map, in order. A null or empty value takes that placeholder's default
     * when one exists, and otherwise is bound as is. Example: names [id, status], defaults [null,
     * "1"] and data {id: 7} give values [7, "1"].
     */
    ExecData genExecData(FlowMap map, MappingData.PrepareResult pr, boolean dynamic, Set<String> dynamicValues) {
        String sql = pr.preparedSql;
        sql = ConvertUtils.replaceSql(sql, pr.replaceNames, pr.replaceDefaults, map);

        List<String> placeHolderNames = pr.placeHolderNames;
        List<String> placeHolderDefaults = pr.placeHolderDefaults;
        Object[] values;
        if (placeHolderNames != null) {
            values = new Object[placeHolderNames.size()];
            int i = 0;
            for (String name: placeHolderNames) {
                Object v = map.v(name);
                if (v == null || v.toString().isEmpty()) {
                    String nv = placeHolderDefaults.get(i);
                    if (nv != null) {
                        v = nv;
                    }
                }
                values[i++] = v;
            }
        } else {
            values = new Object[0];
        }

        ExecData ed = new ExecData();
        ed.sql = sql;
        ed.values = values;
        // Bracket removal runs last, on the values already bound.
        if (dynamic) {
            ed.dynamicValues = dynamicValues;
            processDynamicSql(ed);
        }
        return ed;
    }

    /**
     * Removes optional [ ... ] fragments. Each ? is paired with its value, and a ? inside brackets
     * keeps the bracket text, without the brackets, only if every value in that bracket is
     * non-empty and not listed in dynamicValues. Example: select * from t where a = ? [and b = ?]
     * with values [1, ""] becomes select * from t where a = ? plus a trailing space, with values
     * [1]; with [1, 5] it becomes select * from t where a = ? and b = ?, with values [1, 5]. It
     * expects one ? per value.
     */
    public static void processDynamicSql(ExecData ed) {
        if (ed.values.length == 0) {
            return;
        }

        String sql = ed.sql;
        int lastp = 0;

        List<BracketCheckResult> rs = new ArrayList<>();
        // The first pass finds each ? after the previous one and records whether it sits inside
        // brackets, together with its value.
        for (int i=0; i<ed.values.length; i++) {
            int p = sql.indexOf("?", lastp);
            BracketCheckResult r = inBrackets(sql, lastp, p);
            r.v = ed.values[i];
            rs.add(r);
            lastp = p+1;
        }

        StringBuilder b = new StringBuilder();
        BracketCheckResult first = rs.get(0);
        // Text before a leading bracket is copied here, because the loop below copies text ahead
        // of a bracket only when i > 0.
        if (first.found) {
            b.append(sql.substring(0, first.start));
        }

        List<Object> values = new ArrayList<>();
        lastp = 0;
        for (int i=0; i<rs.size(); i++) {
            BracketCheckResult r = rs.get(i);
            if (r.found) {
                if (i > 0) {
                    if (lastp < r.start) {
                        String part = sql.substring(lastp, r.start);
                        b.append(part);
                    }
                }

                // Consecutive ? marks sharing the same [ belong to one fragment; in [and b between
                // ? and ?] both values are grouped, and j ends just past them.
                int j = i + 1;
                while (j < rs.size() && rs.get(j).found && rs.get(j).start == r.start) {
                    j++;
                }
                boolean skip = false;
                for (int k = i; k < j; k++) {
                    String sv = TypeSafe.anyToString(rs.get(k).v);
                    // A single empty or listed value drops the whole fragment along with all of
                    // its values.
                    if (sv == null || sv.isEmpty() || (ed.dynamicValues != null && ed.dynamicValues.contains(sv))) {
                        skip = true;
                    }
                }
                // Copying resumes after the closing ] whether or not the fragment was kept.
                lastp = r.end + 1;
                if (skip) {
                    i = j - 1;
                    continue;
                }

                String part = sql.substring(r.start + 1, r.end);
                b.append(part);

                for (int k = i; k < j; k++) {
                    values.add(rs.get(k).v);
                }
                i = j - 1;
            } else {
                // A plain ? outside brackets copies the text up to and including it and keeps its
                // value.
                String part = sql.substring(lastp, r.p + 1);
                b.append(part);

                values.add(r.v);
                lastp = r.p + 1;
            }
        }
        // Appends whatever follows the last handled ? or bracket.
        b.append(sql.substring(lastp));
        ed.sql = b.toString();
        ed.values = values.toArray(new Object[0]);
    }

    static class BracketCheckResult {
        Object v;
        int p;
        int start;
        int end;
        boolean found;
    }

    /**
     * A ? counts as bracketed when a [ precedes it, a ] follows it, and no ] lies between that [
     * and the ?. In [x] and a = ?, the last ] before the ? comes after the [, so that ? is not
     * bracketed.
     */
    static BracketCheckResult inBrackets(String sql, int lastp, int p) {
        BracketCheckResult r = new BracketCheckResult();
        r.p = p;
        r.start = sql.lastIndexOf("[", p);
        r.end = sql.indexOf("]", p);
        r.found = r.start >= 0 && r.end >= 0 && sql.lastIndexOf("]", p) < r.start;
        return r;
    }

    boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }

    public int getThreads() {
        return threads;
    }

    /**
     * Read only in init; setting it later does not resize the pool.
     */
    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Also the divisor in getWaitingRate and a dumped metric, so changing it after init makes both
     * disagree with the real queue capacity.
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getScan() {
        return scan;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }

    public boolean isMapUnderscoreToCamelCase() {
        return mapUnderscoreToCamelCase;
    }

    /**
     * Must be set before init to affect prepared SQL; queries read it each time they build a
     * MapMapper.
     */
    public void setMapUnderscoreToCamelCase(boolean mapUnderscoreToCamelCase) {
        this.mapUnderscoreToCamelCase = mapUnderscoreToCamelCase;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * Queue fill in whole percent by integer division; for example, 2,500 waiting of 10,000 gives
     * 25. pool must exist, so call it only after init.
     */
    public int getWaitingRate() {
        return pool.getQueue().size()*100/queueSize;
    }

    /**
     * Shared text for the log line, the alarm and the health status.
     */
    static String queueFullPrompt = "bpe db queue is full";

    /**
     * Publishes pool gauges under bpe.<beanName>.pool. Reading the rejection counter resets it, so
     * each dump reports rejections since the previous one. The count is kept in
     * lastQueueFullErrorCount for healthCheck and, when non-zero, is logged and raised as an
     * alarm.
     */
    public void dump(Map<String, Object> metrics) {
        metrics.put("bpe." + beanName + ".pool.poolSize", pool.getPoolSize());
        metrics.put("bpe." + beanName + ".pool.activeCount", pool.getActiveCount());
        metrics.put("bpe." + beanName + ".pool.waitingInQueue", pool.getQueue().size());
        metrics.put("bpe." + beanName + ".pool.queueSize", queueSize);
        metrics.put("bpe." + beanName + ".pool.lastWaitMicros", lastWaitMicros);

        int n = queueFullErrorCount.getAndSet(0);
        lastQueueFullErrorCount.set(n);
        if (n > 0) {
            log.error(queueFullPrompt + ", messsages lost:" + n);
            metrics.put("bpe." + beanName + ".queueFullErrorCount", n);
            AlarmUtils.alarm(alarmId, queueFullPrompt, "bpequeue", localIp);
        }
    }

    //---------Health Check 实现----------------
    public void healthCheck(List<HealthStatus> list) {
        // Reports unhealthy only while the latest dump saw rejections; the status clears after a
        // dump that finds none, and nothing is added while healthy.
        int n = lastQueueFullErrorCount.get();
        if (n > 0) {
            HealthStatus healthStatus = new HealthStatus(alarmId, false, queueFullPrompt, "bpequeue", localIp);
            list.add(healthStatus);
        }
    }
}
