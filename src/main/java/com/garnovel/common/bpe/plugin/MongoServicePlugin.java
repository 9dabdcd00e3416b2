/*
 * Runs MongoDB operations declared by annotations on scanned DAO interfaces as asynchronous
 * services for the BPE engine. At init it builds a thread pool, resolves the MongoTemplate bean
 * and scans the configured package. Each FlowReq/FlowRes method carrying one Mongo annotation
 * becomes a MappingData keyed by lowercased "interface.method", with its doc and query templates
 * compiled once. A call to service looks that key up and queues the work on the pool; a worker
 * renders the templates from the request's fields into JSON, parses it, hands it to the matching
 * MongoTemplate call and turns the result into a FlowRes. Calls failing with a recoverable nonzero
 * code may go to the retrier, which calls back into doRetry, and queue-full rejections are counted
 * and reported through dump and healthCheck.
 */
package com.garnovel.common.bpe.plugin;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.ClassFileScan;
import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServicePlugin;
import com.garnovel.common.bpe.annotations.Mapping;
import com.garnovel.common.bpe.annotations.MongoAggregate;
import com.garnovel.common.bpe.annotations.MongoCount;
import com.garnovel.common.bpe.annotations.MongoCreateCollection;
import com.garnovel.common.bpe.annotations.MongoDropCollection;
import com.garnovel.common.bpe.annotations.MongoExists;
import com.garnovel.common.bpe.annotations.MongoFindAll;
import com.garnovel.common.bpe.annotations.MongoFindAllAndRemove;
import com.garnovel.common.bpe.annotations.MongoFindAndModify;
import com.garnovel.common.bpe.annotations.MongoFindAndRemove;
import com.garnovel.common.bpe.annotations.MongoFindById;
import com.garnovel.common.bpe.annotations.MongoFindOne;
import com.garnovel.common.bpe.annotations.MongoInsert;
import com.garnovel.common.bpe.annotations.MongoInsertBatch;
import com.garnovel.common.bpe.annotations.MongoRemove;
import com.garnovel.common.bpe.annotations.MongoSave;
import com.garnovel.common.bpe.annotations.MongoUpdateFirst;
import com.garnovel.common.bpe.annotations.MongoUpdateMulti;
import com.garnovel.common.bpe.annotations.MongoUpsert;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.envconfig.VirtualServiceMapping;
import com.garnovel.common.mongo.MongoMsgNameHolder;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.common.AlwaysCallerRunsPolicy;
import krpc.common.Json;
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

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Serves calls through ServicePlugin, receives its Spring name and context through the two Aware
 * interfaces, and reports metrics and health through DumpPlugin and HealthPlugin.
 */
public class MongoServicePlugin implements ServicePlugin, BeanNameAware, ApplicationContextAware, HealthPlugin, DumpPlugin {
    private final static Logger log = LoggerFactory.getLogger(MongoServicePlugin.class);
    /**
     * One alarm id shared by dump's alarm and healthCheck's status, so both report under the same
     * id.
     */
    String alarmId = EnvGlobal.globalServiceId + "918";
    /**
     * Default name, overwritten in lowercase by setBeanName; it prefixes thread names and metric
     * keys, filters which Mapping interfaces load, and names this bean in retry tasks.
     */
    String beanName = "mb";
    /**
     * Zero or less lets init pick processors * 8, so 4 processors give 32 core threads.
     */
    int threads = 0;
    /**
     * Raised to threads in init when smaller, so the pool's maximum is never below its core size.
     */
    int maxThreads = 0;
    /**
     * Capacity of the pool's ArrayBlockingQueue; once it is full and all threads are busy, the
     * pool rejects and service answers -823.
     */
    int queueSize = 10000;
    /**
     * Spring bean name of the MongoTemplate; null or empty falls back to "mongoTemplate" in init.
     */
    String template;
    /**
     * Package to scan; it must be set before init, since loadMappingsInternal calls replaceAll on
     * it.
     */
    String scan;
    /**
     * When true, template variable names go through ConvertUtils.toCamelCase at prepare time, and
     * result keys are converted the same way.
     */
    boolean mapUnderscoreToCamelCase = true;
    ApplicationContext ctx;
    BpeEngine engine;
    NamedThreadFactory threadFactory;
    ThreadPoolExecutor pool;
    MongoTemplate mongoTemplate;
    String localIp = IpUtils.localIp();
    /**
     * Incremented once per rejected call and drained to zero by each dump.
     */
    AtomicInteger queueFullErrorCount = new AtomicInteger();
    /**
     * Count drained by the latest dump; healthCheck reports unhealthy while it is above zero.
     */
    AtomicInteger lastQueueFullErrorCount = new AtomicInteger();

    /**
     * Queue wait of the most recent task in microseconds, written by worker threads and read by
     * dump, hence volatile.
     */
    volatile long lastWaitMicros = 0;

    /**
     * Receives retry tasks from submitRetry.
     */
    @Autowired
    Retrier retrier;

    /**
     * Values read from the one Mongo annotation on a method, before they are copied into a
     * MappingData.
     */
    static class AnnotationData {
        String type;
        String doc;
        String query;
        String collectionName;
        boolean dynamic;
        String dynamicValues;
        /**
         * Zero means no message id; only positive ids are registered in msgIdMappings.
         */
        int msgId = 0;
    }

    /**
     * Lookup name to compiled mapping; filled only during init and then only read by pool threads,
     * and its insertion order is the order getLookupNames returns.
     */
    Map<String, MappingData> mappingData = new LinkedHashMap<String, MappingData>();
    /**
     * "bpe." plus lookup name to message id, handed to VirtualServiceMapping under "mongo" at the
     * end of init.
     */
    Map<String, Integer> msgIdMappings = new LinkedHashMap<>();

    /**
     * Error text thrown when a method carries more than one Mongo annotation.
     */
    private static final String validMappingPrompt = "only one of Mongo annatations can be used";

    @Override
    public void setBpeEngine(BpeEngine engine) {
        this.engine = engine;
    }

    @Override
    public void setBeanName(String name) {
        // Lowercased so the comparison with Mapping.beanName in loadCls and the metric keys use a
        // single case.
        beanName = name.toLowerCase();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        this.ctx = applicationContext;

    }

    @Override
    public List<String> getLookupNames() {
        // A fresh list, so callers cannot change the mapping table through it.
        List<String> list = new ArrayList<String>(mappingData.keySet());
        return list;
    }

    /**
     * Spring calls this after the setters and Aware callbacks, so threads, queueSize, template,
     * scan and ctx are already in place here.
     */
    @PostConstruct
    public void init() {
        int processors = Runtime.getRuntime().availableProcessors();
        if (threads <= 0)
            threads = processors * 8;
        if (maxThreads < threads)
            maxThreads = threads;
        this.threadFactory = new NamedThreadFactory("bpe_mongo_pool_" + beanName);
        // Threads beyond the core count start only once the bounded queue is full and stop after
        // 60 idle seconds; when both are exhausted, AlwaysCallerRunsPolicy runs the task on the
        // submitting thread, which service detects by comparing thread ids.
        this.pool = new ThreadPoolExecutor(threads, maxThreads, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueSize), this.threadFactory,
                AlwaysCallerRunsPolicy.instance);
        // Core threads start now instead of on the first tasks.
        this.pool.prestartAllCoreThreads();

        if (template == null || template.isEmpty())
            template = "mongoTemplate";
        // ctx was set by setApplicationContext before this method runs, so the bean lookup can use
        // it.
        this.mongoTemplate = (MongoTemplate) ctx.getBean(template);

        // Loading fills msgIdMappings, so it has to come before that map is published on the next
        // line.
        loadMappings();

        VirtualServiceMapping.addMsgMappings("mongo", msgIdMappings);
        log.info("bpe mongo inited, name=" + beanName);
    }

    public void loadMappings() {
        try {

            loadMappingsInternal();
        } catch (IOException e) {
            // Wraps the checked exception so init, which cannot throw IOException, fails startup.
            throw new RuntimeException(e);
        }
    }


    public void loadMappingsInternal() throws IOException {
        // For example, scan "app.dao" becomes "app/dao".
        String scanPackage = scan.replaceAll("\\.", "/");
        List<String> list = ClassFileScan.getClassFiles(scanPackage);
        for (String url : list) {
            // A URL ending in "/classes/app/dao/UserDao.class" gives "app/dao/UserDao" and then
            // "app.dao.UserDao"; indexOf takes the first occurrence of the package path in the
            // URL.
            int start = url.indexOf(scanPackage);
            int end = url.indexOf(".class");
            String clsName = url.substring(start, end);
            clsName = clsName.replaceAll("/", ".");
            loadCls(clsName);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    void loadCls(String clsName) {
        try {
            Class cls = Class.forName(clsName);
            // Only interfaces are mapped; concrete classes in the package are skipped.
            if (!cls.isInterface()) {
                return;
            }

            Annotation[] ans = cls.getAnnotations();
            Annotation a = findMappingAnnotation(ans);
            if (a == null)
                return;
            Mapping m = (Mapping) a;
            String name = m.name();
            String daoBeanName = m.beanName();
            // The default name lowercases the first letter, so "UserDao" becomes "userDao", and
            // later "userdao" in the lookup key.
            if (name.isEmpty()) {
                name = cls.getSimpleName();
                name = name.substring(0, 1).toLowerCase() + name.substring(1);
            }
            //empty bean name means mapping all methods for all beanName
            if (daoBeanName.isEmpty() || daoBeanName.equals(this.beanName)) {
                loadMappingCls(cls, name);
            }
        } catch (Exception e) {
            // Any load error fails the whole scan and therefore init.
            log.error("cannot load mapping class, cls=" + clsName, e);
            throw new RuntimeException("cannot load mapping class, cls=" + clsName, e);
        }
    }

    /**
     * Returns the first Mapping annotation, or null when there is none.
     */
    Annotation findMappingAnnotation(final Annotation[] ans) {
        for (Annotation a : ans) {
            if (a.annotationType().equals(Mapping.class))
                return a;
        }
        return null;
    }


    /**
     * One template variable: name is the part before ':' (camel-cased when configured), value is
     * the default after ':', type is the part after '?' in lowercase; value and type are null when
     * absent or empty.
     */
    static class NameValueType {
        String name;
        String value;
        String type;

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("name=").append(name).append(",");
            b.append("value=").append(value).append(",");
            b.append("type=").append(type);
            return b.toString();
        }
    }

    /**
     * Output of prepare: preparedStr holds one SEP per #-placeholder in source order and a literal
     * "${name}" tag for each $-replace.
     */
    static class PrepareResult {
        String preparedStr;
        //for "#{name:value?type}" expression
        List<NameValueType> placeholders;
        //for "${name:value?type}" expression
        List<NameValueType> replaces;

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("preparedStr=").append(preparedStr).append("\n");
            b.append("placeholders=").append(placeholders == null ? "null" : placeholders.toString()).append("\n");
            b.append("replaces=").append(replaces == null ? "null" : replaces.toString()).append("\n");
            return b.toString();
        }
    }

    /**
     * Compiled form of one annotated method; loadMappingCls sets its fields once, and afterwards
     * they are only read while pool threads share it.
     */
    static class MappingData {
        String serviceName;
        String methodName;
        String type;
        String doc;
        String query;
        String collectionName;

        boolean dynamic;
        /**
         * Values that drop a dynamic bracket just as an empty value does; null when none are
         * given.
         */
        Set<String> dynamicValues;

        PrepareResult docPrepared;
        PrepareResult queryPrepared;

        /**
         * Doc placeholders take their values from the request's data map.
         */
        String replaceDoc(FlowReq req) {
            return replace(req.data(), docPrepared);
        }

        /**
         * Batch inserts pass each list element here, so placeholders read from that element and
         * not from the request.
         */
        String replaceDoc(FlowMap map) {
            return replace(map, docPrepared);
        }

        String replaceQuery(FlowReq req) {
            return replace(req.data(), queryPrepared);
        }

        boolean isEmpty(Object o) {
            return o == null || o.toString().isEmpty();
        }

        /**
         * Templates are compiled once here so each call only substitutes values; a null or empty
         * doc or query leaves its prepared result null.
         */
        void prepare(boolean mapUnderscoreToCamelCase) {
            if (!isEmpty(doc)) {
                this.docPrepared = prepare(doc, mapUnderscoreToCamelCase);
            }
            if (!isEmpty(query)) {
                this.queryPrepared = prepare(query, mapUnderscoreToCamelCase);
            }
        }

        /**
         * Char 1 marks #-placeholders; because prepare turns every control character of a template
         * into a space, any SEP in a prepared string comes from a placeholder.
         */
        final static String SEP = String.valueOf((char)1);
        /**
         * Worked example: for "{_id:#{user_id?long}}", at '#' findEnd returns the index after the
         * first '}', and parseNameValueType gives name user_id, type long and no value. A SEP is
         * appended and i jumps so the loop resumes at the closing '}', giving "{_id:" + SEP + "}"
         * with one placeholder.
         */
        PrepareResult prepare(String strToBePrepared, boolean mapUnderscoreToCamelCase) {
            PrepareResult result = new PrepareResult();
            char[] chs = strToBePrepared.toCharArray();
            //reverse order, so names sharing a prefix are replaced longest first
            Map<String, NameValueType> replaceMap = new TreeMap<String, NameValueType>(Collections.reverseOrder());
            result.placeholders = new ArrayList<>();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < chs.length; i++) {
                char ch = chs[i];
                //control characters become spaces
                if (ch < 0x20) {
                    ch = 0x20;
                }
                //#{name:value?type} as placeholder
                if (ch == '#') {
                    // findEnd returns -1 for a trailing '#', an unclosed '{', or a following char
                    // that isValidChar rejects, and the '#' is then kept as plain text.
                    int end = findEnd(chs, i);
                    if (end == -1) {
                        b.append(ch);
                    } else {
                        NameValueType nv = parseNameValueType(strToBePrepared.substring(i, end));
                        if (nv == null) {
                            b.append(ch);
                        } else {
                            if (mapUnderscoreToCamelCase)
                                nv.name = ConvertUtils.toCamelCase(nv.name);
                            result.placeholders.add(nv);
                            //use place holder
                            b.append(SEP);
                            // end is exclusive, so setting i to end - 1 lets the loop's i++ land
                            // on the first char after the expression.
                            i = end - 1;
                        }
                    }
                } else if (ch == '$') {
                    int end = findEnd(chs, i);
                    if (end == -1) {
                        b.append(ch);
                    } else {
                        String temp = strToBePrepared.substring(i, end);
                        // Operators such as "$set" or "$gt" arrive here as well: findEnd accepts
                        // "$set", but with no '{' the '$' is copied and the following letters pass
                        // through as normal chars, so the operator stays intact.
                        if (temp.charAt(1) != '{') {
                            b.append(ch);
                        } else {
                            NameValueType nv = parseNameValueType(temp);
                            //${name:value?type} as replace key
                            if (nv == null) {
                                b.append(ch);
                            } else {
                                if (mapUnderscoreToCamelCase)
                                    nv.name = ConvertUtils.toCamelCase(nv.name);
                                // Keyed by name, so a ${name} used twice is stored once, and
                                // replace then substitutes every occurrence of its tag.
                                replaceMap.put(nv.name, nv);
                                //for replace
                                b.append("${" + nv.name + "}");
                                i = end - 1;
                            }
                        }
                    }
                } else { //normal chars
                    b.append(ch);
                }
            }
            result.preparedStr = b.toString();
            result.replaces = new ArrayList<>(replaceMap.values());
            return result;
        }

        /**
         * Accepts "#name...", "#{...}" or "${...}"; the type is taken after the last '?' and the
         * name before the first ':'. For example, "#{age:18?int}" gives name age, value "18" and
         * type int, while "#{?int}" and "#{:5}" return null, so the caller keeps the character as
         * text.
         */
        NameValueType parseNameValueType(String s) {
            s = s.substring(1);
            if (s.charAt(0) == '{') {
                s = s.substring(1, s.length() - 1);
            }
            NameValueType nv = new NameValueType();
            //a leading "?" means there is no name
            int pq = s.lastIndexOf("?");
            if (pq == 0) {
                return null;
            }
            if (pq > 0) {
                nv.type = s.substring(pq + 1).toLowerCase();
                if (nv.type.isEmpty())
                    nv.type = null;
                s = s.substring(0, pq);
            }
            //a leading ":" means there is no name
            int p = s.indexOf(":");
            if (p == 0) {
                return null;
            }
            if (p > 0) {
                nv.name = s.substring(0, p);
                nv.value = s.substring(p + 1);
                if (nv.value.isEmpty())
                    nv.value = null;
            } else {
                nv.name = s;
                nv.value = null;
            }
            if (nv.type != null)
                nv.type = nv.type.toLowerCase();
            return nv;
        }

        /**
         * Returns the exclusive end of the expression at start. The braced form ends just after
         * the first '}'. The bare form ends at the first char isValidChar rejects, so "#id," stops
         * at the comma and "#id:5?int}" runs through ':' and '?' up to the '}'.
         */
        int findEnd(char[] chs, int start) {
            if (start + 1 >= chs.length)
                return -1;
            char ch = chs[start + 1];
            if (ch == '{') {
                for (int k = start + 1; k < chs.length; k++) {
                    if (chs[k] == '}') {
                        return k + 1;
                    }
                }
                //not found "}"
                return -1;
            } else if (isValidChar(ch)) {
                //#abc form, name ends at the first invalid char
                for (int k = start + 1; k < chs.length; k++) {
                    if (!isValidChar(chs[k])) {
                        return k;
                    }
                }
                return chs.length;
            } else {
                return -1;
            }
        }

        /**
         * ':' and '?' count as valid so that the bare form can carry a default and a type.
         */
        boolean isValidChar(char ch) {
            return (ch >= '0' && ch <= '9') ||
                    (ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z') ||
                    ch == '_' || ch == ':' || ch == '?';
        }

        /**
         * ${} values go into the text unquoted. A null or empty request value with a template
         * default returns that default without the pattern check. Otherwise "a.b_1" and "-5" pass,
         * while "x y" or a value containing a quote throws.
         */
        String getReplaceValue(Object value, String defaultValue, String type) {
            if ((value == null || value.toString().isEmpty()) && defaultValue != null) {
                return defaultValue;
            }
            String s = TypeSafe.anyToString(value, "");
            // A request value goes into the query text as it is: only a number or a plain name is taken.
            if (!(value instanceof Number) && !s.matches("-?[\\w.]*")) {
                throw new RuntimeException("invalid value for placeholder, value=" + s);
            }
            return s;
        }
        /**
         * Strings are judged only by length: 10 chars are taken as a date and get midnight, 19
         * chars as date and time with the char at index 10 replaced by 'T', and both get a fixed
         * "GMT+08:00" suffix inside ISODate(...). Any other length or type throws.
         */
        private static String formatMongoDate(Object dateValue) {
            if (dateValue == null) {
                return "null";
            }
            String s = null;
            // a Date or epoch millis is an instant: written as one, whatever the JVM's time zone
            if (dateValue instanceof Date) {
                return "{\"$date\": " + ((Date) dateValue).getTime() + "}";
            }
            if (dateValue instanceof Long) {
                return "{\"$date\": " + dateValue + "}";
            }
            if (dateValue instanceof String) {
                s = ((String) dateValue).replace("\\", "\\\\").replace("\"", "\\\"");
            }
            if ( s != null) {
                if (s.length() == 10) {
                    s += "T00:00:00GMT+08:00";
                    return "ISODate(\"" + s + "\")";
                }
                if (s.length() == 19) {
                    s = s.substring(0, 10) + "T" + s.substring(11, 19) + "GMT+08:00";
                    return "ISODate(\"" + s + "\")";
                }
            }
            throw new RuntimeException("unknown datetime type, dateValue="+dateValue);
        }

        /**
         * Turns one placeholder value into JSON text. An explicit type wins; otherwise the Java
         * type picks one, and numbers without a type are written as they are. A String with no
         * type is quoted with backslashes and double quotes escaped, and an unrecognised type name
         * falls into the quoted-string branch.
         */
        String convertValue(NameValueType nvt, Object value) {
            if (value == null) {
                return "null";
            }
            String type = nvt.type;
            if (type == null || type.isEmpty()) {
                if (value instanceof Number) {
                    return String.valueOf(value);
                } else if (value instanceof String) {
                    type = "string";
                } else if (value instanceof Boolean) {
                    type = "boolean";
                } else if (value instanceof Date) {
                    type = "datetime";
                } else if (value instanceof Map) {
                    type = "object";
                } else if (value instanceof List) {
                    type = "array";
                } else {
                    // With no type given, values of any other class fail the call.
                    throw new RuntimeException("unknown data type, type=" + value.getClass());
                }
            }
            switch (type) {
                case "int":
                case "integer":
                    return String.valueOf(TypeSafe.anyToInt(value));
                case "long":
                    return String.valueOf(TypeSafe.anyToLong(value));
                case "float":
                    return String.valueOf(TypeSafe.anyToFloat(value));
                case "double":
                    return String.valueOf(TypeSafe.anyToDouble(value));
                case "boolean":
                    return String.valueOf(TypeSafe.anyToBool(value));
                case "object":
                    return Json.toJson(FlowMap.unwrapObject(value));
                case "array":
                    return Json.toJson(FlowMap.unwrapObject(value));
                case "objectid":
                    // Written in shell form, which Document.parse accepts alongside plain JSON.
                    return "ObjectId(\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
                case "datetime":
                    return formatMongoDate(value);
                case "string":
                default:
                    return "\"" + TypeSafe.anyToString(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }

        /**
         * Carries the text and its parallel value and placeholder lists through processDynamicStr,
         * which may shorten all three together.
         */
        static class ExecData {
            String str;
            List<Object> values;
            List<NameValueType> placeholders;
            Set<String> dynamicValues;
        }

        /**
         * Order matters: ${} tags are replaced textually first, then # values are gathered in
         * placeholder order, optional brackets are resolved, and finally each SEP is replaced left
         * to right, so the i-th remaining SEP always pairs with the i-th remaining value.
         */
        String replace(FlowMap req, PrepareResult pr) {
            String s = pr.preparedStr;
            for (NameValueType nvt : pr.replaces) {
                String key = nvt.name;
                String tag = "${" + key + "}";
                String tagv = getReplaceValue(req.v(key), nvt.value, nvt.type);
                s = s.replace(tag, tagv);
            }
            List<Object> values = new ArrayList<>();
            for (NameValueType nvt : pr.placeholders) {
                String key = nvt.name;
                Object tagv = req.v(key);
                // As with $-replaces, a missing or empty value takes the template default; the
                // default stays a String and gets its JSON form from convertValue.
                if ((tagv == null || tagv.toString().isEmpty()) && nvt.value != null) {
                    tagv = nvt.value;
                }
                values.add(tagv);
            }
            //dynamic process
            ExecData ed = new ExecData();
            ed.str = s;
            ed.values = values;
            ed.placeholders = pr.placeholders;
            // dynamic is set only from MongoFindOne and MongoFindAll, as parseAnnotationData
            // shows.
            if (dynamic) {
                ed.dynamicValues = this.dynamicValues;
                processDynamicStr(ed);
            }
            s = ed.str;
            for (int i = 0; i < ed.values.size(); i++) {
                NameValueType nvt = ed.placeholders.get(i);
                Object v = ed.values.get(i);
                String t = convertValue(nvt, v);
                // replaceFirst reads SEP as a regex, which matches the char itself;
                // quoteReplacement keeps '$' and '\' in the value from being read as group
                // references.
                s = s.replaceFirst(SEP, Matcher.quoteReplacement(t));
            }
            return s;
        }

        /**
         * Worked example with S standing for SEP: prepared "{a:S [,b:S]}" with values x and y. The
         * first S has no '[' after lastp, so it stays; the second finds '[' at 5 and ']' at 10.
         * With y non-empty the bracket body ",b:S" is kept without its brackets, giving "{a:S
         * ,b:S}" and both values. With y empty or listed in dynamicValues the whole bracket is
         * dropped, giving "{a:S }" and only x.
         */
        public static void processDynamicStr(ExecData ed) {
            if (ed.values.size() == 0)
                return;
            String sql = ed.str;
            int lastp = 0;
            List<BracketCheckResult> rs = new ArrayList<>();
            for (int i = 0; i < ed.values.size(); i++) {
                int p = sql.indexOf(SEP, lastp);
                BracketCheckResult r = inBrackets(sql, lastp, p);
                BracketCheckResult prev = rs.isEmpty() ? null : rs.get(rs.size() - 1);
                // Handles a bracket holding several placeholders: for the second one inBrackets
                // rejects the '[' because it lies before lastp, so the placeholder joins the
                // previous bracket when it sits before that bracket's ']'.
                if (!r.found && prev != null && prev.found && p < prev.end) {
                    //same bracket as the previous placeholder
                    r.start = prev.start;
                    r.end = prev.end;
                    r.found = true;
                }
                r.v = ed.values.get(i);
                r.nvt = ed.placeholders.get(i);
                rs.add(r);
                lastp = p + 1;
            }
            StringBuilder b = new StringBuilder();
            BracketCheckResult first = rs.get(0);
            // Text before the first bracket is added here, which is why the loop below copies the
            // gap before a bracket only when i > 0.
            if (first.found) {
                b.append(sql.substring(0, first.start));
            }
            List<Object> values = new ArrayList<>();
            List<NameValueType> placeholders = new ArrayList<>();
            lastp = 0;
            for (int i = 0; i < rs.size(); i++) {
                BracketCheckResult r = rs.get(i);
                if (r.found) {
                    if (i > 0 && lastp < r.start) {
                        String part = sql.substring(lastp, r.start);
                        b.append(part);
                    }
                    int j = i;
                    boolean keep = true;
                    // All placeholders sharing this bracket are checked together; a single empty
                    // value or listed value drops the whole bracket with all its values.
                    for (; j < rs.size() && rs.get(j).found && rs.get(j).start == r.start; j++) {
                        String sv = TypeSafe.anyToString(rs.get(j).v);
                        if (sv == null || sv.isEmpty()) {
                            //bracket need to removed
                            keep = false;
                        } else if (ed.dynamicValues != null && ed.dynamicValues.contains(sv)) {
                            //bracket need to removed
                            keep = false;
                        }
                    }
                    if (keep) {
                        String part = sql.substring(r.start + 1, r.end);
                        b.append(part);
                        for (int k = i; k < j; k++) {
                            values.add(rs.get(k).v);
                            placeholders.add(rs.get(k).nvt);
                        }
                    }
                    // Skips past the ']' and moves i to the last placeholder of the group, so the
                    // loop's i++ continues after it.
                    lastp = r.end + 1;
                    i = j - 1;
                } else {
                    // Copies the text up to and including this SEP.
                    String part = sql.substring(lastp, r.p + 1);
                    b.append(part);
                    values.add(r.v);
                    placeholders.add(r.nvt);
                    lastp = r.p + 1;
                }
            }
            b.append(sql.substring(lastp));
            ed.str = b.toString();
            ed.values = values;
            ed.placeholders = placeholders;
        }

        static class BracketCheckResult {
            Object v;
            NameValueType nvt;
            int p;
            int start;
            int end;
            boolean found;
        }

        /**
         * A placeholder at p counts as bracketed when the nearest '[' at or before p lies at or
         * after lastp, that is, after the previous placeholder, and some ']' follows p; start and
         * end keep those positions.
         */
        static BracketCheckResult inBrackets(String str, int lastp, int p) {
            BracketCheckResult r = new BracketCheckResult();
            r.p = p;
            r.start = str.lastIndexOf("[", p);
            r.end = str.indexOf("]", p);
            r.found = (r.start >= lastp && r.start >= 0 && r.end >= 0);
            return r;
        }
    }

    /**
     * Qualifying methods take exactly one FlowReq-compatible parameter and return a
     * FlowRes-compatible type; other methods and those without a Mongo annotation are skipped.
     * Service "userDao" and method "findByName" give the key "userdao.findbyname", and a later
     * method with the same key replaces the earlier one.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    void loadMappingCls(Class cls, String name) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            String methodName = m.getName();
            Class[] paramTypes = m.getParameterTypes();
            if (paramTypes == null || paramTypes.length != 1)
                continue;
            if (!FlowReq.class.isAssignableFrom(paramTypes[0]))
                continue;
            Class retType = m.getReturnType();
            if (!FlowRes.class.isAssignableFrom(retType))
                continue;
            //now is valid method
            Annotation[] ans = m.getAnnotations();

            // Throws when more than one Mongo annotation is present, which aborts loading.
            AnnotationData ad = parseAnnotationData(ans);

            if (ad == null) {
                //default, no this mapping annotation found
                continue;
            }
            MappingData md = new MappingData();
            md.serviceName = name;
            md.methodName = methodName;
            md.type = ad.type;
            md.doc = ad.doc;
            md.query = ad.query;

            md.collectionName = ad.collectionName;
            md.dynamic = ad.dynamic;
            md.dynamicValues = stringToSet(ad.dynamicValues);

            // Templates are compiled now, once, using the flag's value at load time.
            md.prepare(mapUnderscoreToCamelCase);
            String lookupName = (md.serviceName + "." + md.methodName).toLowerCase();
            mappingData.put(lookupName, md);
            if (ad.msgId > 0) {
                msgIdMappings.put("bpe." + lookupName, ad.msgId);
            }
        }
    }

    /**
     * "a, ,b" gives {a, b}, and null or empty gives null, which processDynamicStr treats as no
     * extra values.
     */
    private Set<String> stringToSet(String t) {
        if (t == null || t.isEmpty())
            return null;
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
     * Returns data for the single Mongo annotation, null when there is none, and throws on a
     * second one; type is the lowercase string serviceInPool switches on. Only MongoFindOne and
     * MongoFindAll read dynamic, and only MongoFindAll reads dynamicValues.
     */
    AnnotationData parseAnnotationData(final Annotation[] ans) {
        AnnotationData ad = null;

        for (Annotation a : ans) {
            if (a.annotationType().equals(MongoFindById.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoFindById mongoType = (MongoFindById) a;

                ad = new AnnotationData();
                ad.type = "findbyid";

                ad.collectionName = mongoType.collection();
                ad.msgId = mongoType.msgId();
                continue;
            }
            if (a.annotationType().equals(MongoFindOne.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoFindOne mongoType = (MongoFindOne) a;

                ad = new AnnotationData();
                ad.type = "findone";

                ad.collectionName = mongoType.collection();
                ad.query = mongoType.query();
                ad.dynamic = mongoType.dynamic();

                ad.msgId = mongoType.msgId();
                continue;
            }
            if (a.annotationType().equals(MongoFindAll.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoFindAll mongoType = (MongoFindAll) a;

                ad = new AnnotationData();
                ad.type = "findall";

                ad.collectionName = mongoType.collection();
                ad.query = mongoType.query();
                ad.dynamic = mongoType.dynamic();
                ad.dynamicValues = mongoType.dynamicValues();

                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoAggregate.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoAggregate mongoType = (MongoAggregate) a;

                ad = new AnnotationData();
                ad.type = "aggregate";

                ad.collectionName = mongoType.collection();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoInsert.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoInsert mongoType = (MongoInsert) a;

                ad = new AnnotationData();
                ad.type = "insert";

                ad.collectionName = mongoType.collection();
                ad.doc = mongoType.doc();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoInsertBatch.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoInsertBatch mongoType = (MongoInsertBatch) a;

                ad = new AnnotationData();
                ad.type = "insertbatch";

                ad.collectionName = mongoType.collection();
                ad.doc = mongoType.doc();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoSave.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoSave mongoType = (MongoSave) a;

                ad = new AnnotationData();
                ad.type = "save";

                ad.collectionName = mongoType.collection();
                ad.doc = mongoType.doc();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoUpdateFirst.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoUpdateFirst mongoType = (MongoUpdateFirst) a;

                ad = new AnnotationData();
                ad.type = "updatefirst";

                ad.collectionName = mongoType.collection();
                ad.doc = mongoType.doc();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoUpdateMulti.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoUpdateMulti mongoType = (MongoUpdateMulti) a;

                ad = new AnnotationData();
                ad.type = "updatemulti";

                ad.collectionName = mongoType.collection();
                ad.doc = mongoType.doc();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoUpsert.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoUpsert mongoType = (MongoUpsert) a;

                ad = new AnnotationData();
                ad.type = "upsert";

                ad.collectionName = mongoType.collection();
                ad.doc = mongoType.doc();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoFindAndModify.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoFindAndModify mongoType = (MongoFindAndModify) a;

                ad = new AnnotationData();
                ad.type = "findandmodify";

                ad.collectionName = mongoType.collection();
                ad.doc = mongoType.doc();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoRemove.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoRemove mongoType = (MongoRemove) a;

                ad = new AnnotationData();
                ad.type = "remove";

                ad.collectionName = mongoType.collection();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoFindAndRemove.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoFindAndRemove mongoType = (MongoFindAndRemove) a;

                ad = new AnnotationData();
                ad.type = "findandremove";

                ad.collectionName = mongoType.collection();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoFindAllAndRemove.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoFindAllAndRemove mongoType = (MongoFindAllAndRemove) a;

                ad = new AnnotationData();
                ad.type = "findallandremove";

                ad.collectionName = mongoType.collection();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoCount.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoCount mongoType = (MongoCount) a;

                ad = new AnnotationData();
                ad.type = "count";

                ad.collectionName = mongoType.collection();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoExists.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoExists mongoType = (MongoExists) a;

                ad = new AnnotationData();
                ad.type = "exists";

                ad.collectionName = mongoType.collection();
                ad.query = mongoType.query();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoCreateCollection.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoCreateCollection mongoType = (MongoCreateCollection) a;

                ad = new AnnotationData();
                ad.type = "createcollection";

                ad.collectionName = mongoType.collection();
                ad.doc = mongoType.doc();
                ad.msgId = mongoType.msgId();
                continue;
            }

            if (a.annotationType().equals(MongoDropCollection.class)) {
                if (ad != null)
                    throw new RuntimeException(validMappingPrompt);
                MongoDropCollection mongoType = (MongoDropCollection) a;

                ad = new AnnotationData();
                ad.type = "dropcollection";

                ad.collectionName = mongoType.collection();
                ad.msgId = mongoType.msgId();
                continue;
            }
        }
        return ad;
    }

    /**
     * for spring cleanup
     */
    @Override
    @PreDestroy
    public void close() {
        // pool stays null when init never ran.
        if (pool != null) {
            pool.shutdown();
            boolean ok;
            try {
                // Waits up to 5 seconds for queued and running tasks; calls arriving after
                // shutdown are rejected and answered with -622.
                ok = pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                ok = false;
            }
            log.info("mongo pool stopped, stop result={}", ok);
        }
    }

    @Override
    public CompletableFuture<FlowRes> service(final String lookupName, final FlowReq req) {
        // Keys are stored lowercase, so callers must pass an already lowercased name; unknown
        // names fail at once without touching the pool.
        MappingData md = mappingData.get(lookupName);
        if (md == null) {
            FlowRes res = FlowRes.failed(-827);//mongo service not found
            return CompletableFuture.completedFuture(res);
        }
        final CompletableFuture<FlowRes> future = new CompletableFuture<>();
        // Captured on the calling thread so that the worker can restore it.
        final TraceContext traceContext = Trace.currentContext();
        // In microseconds; the worker subtracts it from its own reading to get the queue wait.
        final long t1 = System.nanoTime() / 1000;
        //caller-runs policy executes the task in this thread when the pool rejects it
        final long callerThreadId = Thread.currentThread().getId();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                long threadId = Thread.currentThread().getId();
                if (threadId == callerThreadId) {
                    //rejected by the pool: queue full or pool shut down
                    int retCode;
                    if (!pool.isShutdown()) {
                        queueFullErrorCount.incrementAndGet();
                        retCode = -823;//bpe queue full
                    } else {
                        retCode = -622;//pool is shutdown
                    }
                    FlowRes res = FlowRes.failed(retCode);
                    // A rejected call can still run later through the retrier.
                    submitRetry(lookupName, req, res.retCode());
                    future.complete(res);
                } else {
                    long ts = System.nanoTime() / 1000 - t1;
                    lastWaitMicros = ts;
                    if (traceContext != null) {
                        // The span covers the time spent waiting in the queue, measured from t1.
                        Trace.restoreContext(traceContext);
                        Trace.appendSpan("MONGOQ", "WAIT", t1,
                                "SUCCESS", ts);
                    } else {
                        // Pool threads are reused, so a context left behind by an earlier task is
                        // cleared.
                        Trace.clearContext();
                    }
                    // Gives up once the wait reaches the threshold, computed left to right in
                    // integer math: a timeout of 3000 gives 3000 * 9 / 10 * 1000 = 2,700,000
                    // microseconds.
                    if (ts >= req.getTimeout() * 9L / 10 * 1000) {
                        FlowRes res = FlowRes.failed(-828);//waited in queue too long
                        submitRetry(lookupName, req, res.retCode());
                        future.complete(res);
                        return;
                    }
                    try {
                        // Every outcome, including an exception, goes through submitRetry and then
                        // completes the future exactly once.
                        FlowRes res = serviceInPool(lookupName, req);
                        submitRetry(lookupName, req, res.retCode());
                        future.complete(res);
                    } catch (Throwable e) {
                        // OOMDetector sees the throwable before it is turned into -820.
                        OOMDetector.detectOomException(e);
                        log.error("exception in serviceInPool", e);
                        FlowRes res = FlowRes.failed(-820);//internal error
                        submitRetry(lookupName, req, res.retCode());
                        future.complete(res);
                    }
                }
            }
        });
        return future;
    }

    /**
     * Hands a failed call to the retrier only when the request carries wait seconds; 0 and codes
     * canRecover rejects are not retried. The queue name swaps dots for underscores, so
     * "userdao.save" becomes "userdao_save" and each mapped method gets its own queue.
     */
    private void submitRetry(String lookupName, FlowReq req, int retCode) {
        if (retCode == 0) {
            //successfully done
            return;
        }
        if (!canRecover(retCode)){
            // for non-retryable procedure
            return;
        }
        int maxTimes = req.getMaxTimes();
        int[] waitSeconds = req.getWaitSeconds();
        if (waitSeconds == null) {
            return;
        }
        RetryTask task = new RetryTask(beanName, "doRetry", lookupName, req);
        String queueName = lookupName.replace(".", "_");
        task.setMaxTimes(maxTimes)
                .setWaitSeconds(waitSeconds)
                .setQueueName(queueName);
        retrier.submit(task);
    }

    /**
     * Only -841 is treated as permanent; every other nonzero code may be retried.
     */
    private boolean canRecover(int retCode) {
        if ( retCode == -841 ) {//Operation not supported for method
            return false;
        }
        return true;
    }

    /**
     * retry callback, invoked by the retrier through its name
     */
    private int doRetry(String lookupName, FlowReq req) {
        // Runs directly on the retrier's thread, not through the pool; it returns 0 both on
        // success and for a code canRecover rejects, and the failing code otherwise.
        FlowRes res = serviceInPool(lookupName, req);
        if (res.retCode() == 0) {
            return 0;
        }
        if (!canRecover(res.retCode())){
            // for non-retryable procedure
            return 0;
        }
        return res.retCode();
    }

    private FlowRes serviceInPool(String lookupName, FlowReq req) {
        // Names the operation for the Mongo layer in a thread-local; it is set on every call
        // because pool and retrier threads are reused.
        MongoMsgNameHolder.msgName.set("bpe." + lookupName);
        MappingData md = mappingData.get(lookupName);
        // Several types share a handler, which receives md.type to pick the template call.
        switch (md.type) {
            case "findone":
            case "findandremove":
                return doFindOne(md.type, req, md);
            case "findall":
                return doFindAll(req, md);

            case "aggregate":
                return doAggregate(req, md);


            case "findallandremove":
                return doFindAllAndRemove(req, md);
            case "insert":
            case "save":
                return doInsert(md.type, req, md);
            case "insertbatch":
                return doInsertBatch(req, md);

            case "updatefirst":
            case "updatemulti":
            case "upsert":
                return doUpdate(md.type, req, md);
            case "remove":
                return doRemove(req, md);
            case "count":
                return doCount(req, md);
            case "exists":
                return doExists(req, md);
            case "createcollection":
            case "dropcollection":
                return doCollectionAction(md.type, req, md);

            case "findbyid":
                return doFindById(req, md);
            case "findandmodify":
                return doFindAndModify(req, md);

            default:
                return FlowRes.failed(-841);//Operation not supported for method
        }
    }


    //-------- auxiliary functions --------

    private String getCollectionName(FlowReq req, MappingData md) {
        // A non-empty "_collection" field in the request overrides the annotation's collection.
        String collectionNameInDoc = req.ns("_collection");
        String collectionName = md.collectionName;
        if (!isEmpty(collectionNameInDoc)) {
            collectionName = collectionNameInDoc;
        }
        return collectionName;
    }

    private Document getDocument(FlowReq req, MappingData md) {
        // The doc template is rendered with the request's values and then parsed.
        String dataJson = md.replaceDoc(req);
        Document doc = Document.parse(dataJson);
        return doc;
    }

    private BasicQuery getQueryObj(FlowReq req, MappingData md) {
        String queryJson = md.replaceQuery(req);
        Document queryDoc = Document.parse(queryJson);
        // Meta keys are removed so they do not reach the filter; the casts require "_limit" and
        // "_skip" to parse as 32-bit integers, as in "_limit": 10, and "_sort" as a document such
        // as {"name": 1}.
        Integer limit = (Integer) queryDoc.remove("_limit");
        Integer skip = (Integer) queryDoc.remove("_skip");
        Document sortDoc = (Document) queryDoc.remove("_sort");
        BasicQuery query = new BasicQuery(queryDoc);
        if (limit != null) {
            query.limit(limit);
        }
        if (skip != null) {
            query.skip(skip);
        }
        if (sortDoc != null) {
            query.setSortObject(sortDoc);
        }
        return query;
    }

    // field names must not contains space or spical character
    Document toFieldsDoc(String fieldNames){
        // "name, age" gives {name:1,age:1}; names are trimmed and otherwise placed unquoted.
        StringBuilder b = new StringBuilder();
        b.append("{");
        String[] ss = fieldNames.split(",");
        for (int i=0; i<ss.length; i++) {
            if (i > 0) {
                b.append(",");
            }
            b.append(ss[i].trim()).append(":1");
        }
        b.append("}");
        return Document.parse(b.toString());
    }

    /**
     * Like getQueryObj, but also takes a projection from "_fields" (a document) or "_fieldNames"
     * (a comma list); with neither, an empty projection is used.
     */
    private BasicQuery getFindQueryObj(FlowReq req, MappingData md) {
        String queryJson = md.replaceQuery(req);
        //queryjson can be "{...}"
        Document queryDoc = Document.parse(queryJson);
        Integer limit = (Integer) queryDoc.remove("_limit");
        Integer skip = (Integer) queryDoc.remove("_skip");
        Document sortDoc = (Document) queryDoc.remove("_sort");
        Document fieldsDoc = (Document) queryDoc.remove("_fields");
        if ( fieldsDoc == null ) {//try get from fields names
            String fieldsNames = (String) queryDoc.remove("_fieldNames");
            if ( fieldsNames != null ) {
                fieldsDoc = toFieldsDoc(fieldsNames);
            } else {
                fieldsDoc = new Document();
            }
        }
        BasicQuery query = new BasicQuery(queryDoc, fieldsDoc);

        if (limit != null) {
            query.limit(limit);
        }
        if (skip != null) {
            query.skip(skip);
        }
        if (sortDoc != null) {
            query.setSortObject(sortDoc);
        }
        return query;
    }


    private FlowRes doInsert(String action, FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        Document doc = getDocument(req, md);
        switch (action) {
            case "insert":
                mongoTemplate.insert(doc, collectionName);
                break;
            case "save":
                mongoTemplate.save(doc, collectionName);
                break;
        }
        // newId is read from the document's _id after the write, and rowCount is always 1.
        return new FlowRes("rowCount", 1, "newId", TypeSafe.anyToString(doc.get("_id")));
    }

    private FlowRes doInsertBatch(FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        // Each element of "list" is rendered with the same doc template, using that element's own
        // values.
        List<FlowMap> list = req.nlm("list");
        if (list.size() == 0) {
            return FlowRes.failed(-832);//mongo batch empty
        }
        List<Document> docList = new ArrayList<>();
        for (FlowMap m : list) {
            String dataJson = md.replaceDoc(m);
            Document doc = Document.parse(dataJson);
            docList.add(doc);
        }
        // One insert call covers the whole batch, and rowCount is the number of documents sent.
        mongoTemplate.insert(docList, collectionName);
        return new FlowRes("rowCount", docList.size());
    }

    private FlowRes doRemove(FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        BasicQuery query = getQueryObj(req, md);
        // Removes every document matching the filter; rowCount is the driver's deleted count.
        DeleteResult result = mongoTemplate.remove(query, collectionName);

        return new FlowRes("rowCount", result.getDeletedCount());
    }

    private FlowRes doCount(FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        BasicQuery query = getQueryObj(req, md);
        long n = this.mongoTemplate.count(query, collectionName);
        return new FlowRes("rowCount", n);
    }

    private FlowRes doExists(FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        BasicQuery query = getQueryObj(req, md);
        boolean exists = this.mongoTemplate.exists(query, collectionName);
        // exists is returned as 1 or 0.
        return new FlowRes("exists", exists ? 1 : 0);
    }

    private FlowRes doCollectionAction(String action, FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        // Any other action string falls through and still returns ok, though serviceInPool only
        // sends these two.
        switch (action) {
            case "createcollection":
                this.mongoTemplate.createCollection(collectionName);
                break;
            case "dropcollection":
                this.mongoTemplate.dropCollection(collectionName);
                break;
        }
        return FlowRes.ok();
    }

    private FlowRes doUpdate(String action, FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        BasicQuery query = getQueryObj(req, md);
        Document doc = getDocument(req, md);
        // The doc template supplies the update itself, such as {"$set": {...}}, which prepare
        // leaves intact.
        Update update = Update.fromDocument(doc);
        UpdateResult result = null;
        switch (action) {
            case "updatefirst":
                result = mongoTemplate.updateFirst(query, update, collectionName);
                break;
            case "updatemulti":
                result = mongoTemplate.updateMulti(query, update, collectionName);
                break;
            case "upsert":
                result = mongoTemplate.upsert(query, update, collectionName);
                break;
        }
        // an upsert that inserted modified nothing but wrote one document
        return new FlowRes("rowCount", result.getModifiedCount() + (result.getUpsertedId() != null ? 1 : 0));
    }

    private FlowRes doFindById(FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        // The id comes from the request's "id" field, read as a string.
        String id = req.ns("id");
        if (isEmpty(id)) {
            return FlowRes.failed(-832);//id not specified
        }

        // A missing document yields rowCount 0 and no other fields.
        HashMap result = mongoTemplate.findById(id, LinkedHashMap.class, collectionName);
        if (result == null) {
            return new FlowRes("rowCount", 0);
        }
        convertKey(result);
        return new FlowRes(result).append("rowCount", 1);
    }

    /**
     * findone and findandremove share this path; both put the single match's fields at the top
     * level of the result along with rowCount 1.
     */
    private FlowRes doFindOne(String action, FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        BasicQuery query = getFindQueryObj(req, md);
        HashMap result = null;
        switch (action) {
            case "findone":
                result = mongoTemplate.findOne(query, LinkedHashMap.class, collectionName);
                break;
            case "findandremove":
                result = mongoTemplate.findAndRemove(query, LinkedHashMap.class, collectionName);
                break;
        }
        if (result == null) {
            return new FlowRes("rowCount", 0);
        }
        convertKey(result);
        return new FlowRes(result).append("rowCount", 1);
    }

    private FlowRes doFindAndModify(FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        BasicQuery query = getFindQueryObj(req, md);
        Document doc = getDocument(req, md);
        Update update = Update.fromDocument(doc);
        // With Spring's default options, findAndModify returns the document as it was before the
        // update.
        HashMap result = mongoTemplate.findAndModify(query, update, LinkedHashMap.class, collectionName);
        if (result == null) {
            return new FlowRes("rowCount", 0);
        }
        convertKey(result);
        return new FlowRes(result).append("rowCount", 1);
    }

    private FlowRes doFindAll(FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        // A pageSize of 0 or a missing one disables paging; pageNum defaults to 1.
        int pageSize = req.i("pageSize");
        int pageNum = req.i("pageNum", 1);
        int total = 0;
        if (pageSize > 0 && pageNum > 0) {
            boolean queryTotal = req.b("queryTotal", true);
            if (queryTotal) {
                // total counts with the same filter minus the meta keys, so it ignores paging and
                // projection.
                String queryJson = md.replaceQuery(req);
                Document queryDoc = Document.parse(queryJson);
                queryDoc.remove("_limit");
                queryDoc.remove("_skip");
                queryDoc.remove("_sort");
                queryDoc.remove("_fields");
                queryDoc.remove("_fieldNames");
                BasicQuery query = new BasicQuery(queryDoc);
                total = (int) mongoTemplate.count(query, collectionName);
            }
        }

        BasicQuery query = getFindQueryObj(req, md);
        if (pageSize > 0 && pageNum > 0) {
            query.limit(pageSize);
            // pageSize 20 and pageNum 3 give skip 40 and limit 20, overriding any _limit or _skip
            // from the query.
            query.skip(pageSize * (pageNum - 1));
        }

        List<LinkedHashMap> result = this.mongoTemplate.find(query, LinkedHashMap.class, collectionName);

        // An empty result returns rowCount 0 without total, even when paging.
        if (result == null || result.size() == 0) {
            return new FlowRes("rowCount", 0);
        }
        convertKey(result);
        FlowRes res = new FlowRes("list", result).append("rowCount", result.size());
        if (pageSize > 0 && pageNum > 0) {
            res.append("total", total);
        }
        return res;
    }

    private FlowRes doAggregate(FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        String queryJson = md.replaceQuery(req);
        //queryjson is an array of pipeline stages, e.g. "[{$group:{id:$book, total:{$sum:1}}}]"
        BsonArray stages0 = BsonArray.parse(queryJson);
        List<Document> stages = new ArrayList<>();
        for (Object o : stages0) {
            String json = ((BsonDocument) o).toJson();
            stages.add(Document.parse(json));
        }
        AggregateIterable aggRet = this.mongoTemplate.getCollection(collectionName).aggregate(stages);
        //copy each result document into a LinkedHashMap
        List<LinkedHashMap> result = new ArrayList<>();
        MongoCursor c = aggRet.iterator();
        while (c.hasNext()) {
            Document o = (Document) c.next();
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            // Shallow copy: nested values are still the driver's objects, which convertKey then
            // walks.
            m.putAll(o);
            result.add(m);
        }

        if (result.size() == 0) {
            return new FlowRes("rowCount", 0);
        }
        convertKey(result);
        FlowRes res = new FlowRes("list", result).append("rowCount", result.size());
        return res;
    }


    private FlowRes doFindAllAndRemove(FlowReq req, MappingData md) {
        String collectionName = getCollectionName(req, md);
        if (isEmpty(collectionName)) {
            return FlowRes.failed(-853);//collection not specified
        }

        BasicQuery query = getFindQueryObj(req, md);

        // Each removed document comes back as a LinkedHashMap.
        List<LinkedHashMap> result = mongoTemplate.findAllAndRemove(query, collectionName);

        if (result == null || result.size() == 0) {
            return new FlowRes("rowCount", 0);
        }
        convertKey(result);
        return new FlowRes("list", result).append("rowCount", result.size());
    }

    //=== util funcs ===

    private void convertKey(List<LinkedHashMap> list) {
        for (LinkedHashMap m : list) {
            convertKey(m);
        }
    }

    /**
     * Only the top-level "_id" is renamed; the camel-case pass, which also formats dates, runs
     * only when mapUnderscoreToCamelCase is true.
     */
    private void convertKey(HashMap m) {
        //expose "_id" as "id"
        Object v = m.remove("_id");
        if (v != null) {
            m.put("id", v);
        }
        if (mapUnderscoreToCamelCase) {
            convertKeyToCamcelCase(m);
        }
    }
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own; dates become "yyyy-MM-dd
     * HH:mm:ss" strings in the JVM's default time zone.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormat2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Recurses into nested maps and into maps inside lists. Keys are copied first because the map
     * changes inside the loop, and a renamed key replaces any existing key with the same
     * camel-case name.
     */
    private void convertKeyToCamcelCase(Map m) {
        List keys = new ArrayList(m.keySet());
        for (Object k : keys) {
            Object v = m.get(k);
            if ( v instanceof Date) {
                v = dateFormat2.get().format((Date)v);
                m.put(k, v);
            }
            if (v instanceof Map) {
                convertKeyToCamcelCase((Map) v);
            }
            if (v instanceof List) {
                List l = (List) v;
                for (Object oo : l) {
                    if (oo instanceof Map) {
                        convertKeyToCamcelCase((Map) oo);
                    }
                }
            }
            String ks = String.valueOf(k);
            String nks = ConvertUtils.toCamelCase(ks);
            if (!nks.equals(ks)) {
                m.put(nks, m.remove(ks));
            }
        }
    }

    /**
     * Null and empty strings count as empty; any other object is empty when its toString is.
     */
    boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }

    //-------- getter and setter --------
    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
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
     * Message shared by the log line, the alarm and the health status.
     */
    static String queueFullPrompt = "bpe mongo queue is full";

    /**
     * Publishes pool gauges, then drains the rejection counter into lastQueueFullErrorCount,
     * logging, recording and alarming only when it is nonzero.
     */
    @Override
    public void dump(Map<String, Object> metrics) {
        metrics.put("bpe." + beanName + ".pool.poolSize", pool.getPoolSize());
        metrics.put("bpe." + beanName + ".pool.activeCount", pool.getActiveCount());
        metrics.put("bpe." + beanName + ".pool.waitingInQueue", pool.getQueue().size());
        metrics.put("bpe." + beanName + ".pool.queueSize", queueSize);
        metrics.put("bpe." + beanName + ".pool.lastWaitMicros", lastWaitMicros);

        int n = this.queueFullErrorCount.getAndSet(0);
        lastQueueFullErrorCount.set(n);
        if (n > 0) {
            log.error(queueFullPrompt + ", messsages lost:" + n);
            metrics.put("bpe." + beanName + ".queueFullErrorCount", n);
            AlarmUtils.alarm(alarmId, queueFullPrompt, "bpequeue", localIp);
        }
    }

    /**
     * Stays unhealthy from a dump that saw rejections until a later dump sees none.
     */
    @Override
    public void healthCheck(List<HealthStatus> list) {
        int n = this.lastQueueFullErrorCount.get();
        if (n > 0) {
            HealthStatus healthStatus = new HealthStatus(alarmId, false, queueFullPrompt, "bpequeue", localIp);
            list.add(healthStatus);
        }
    }
}
