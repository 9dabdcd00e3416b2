/*
 * Base Spring bean for a plugin that turns each lookup name into an outbound HTTP call, with the
 * wire details taken from annotations on interfaces. init parses the configured return codes,
 * scans the class path for annotated interfaces and fills mappingData with one AnnotationData per
 * lowercased "service.method" key; prepare rewrites URL placeholders as it goes. For each call,
 * subclasses use prepareRestCtx to build a RestCtx (method, headers, body or query string) from a
 * FlowReq, and generateFlowRes to turn status, headers and body into a FlowRes carrying retCode
 * and retMsg. submitRetry hands failed requests to the Retrier, which names this bean and doRetry
 * as its target. dump and healthCheck report the pool and the queue-full counters that they share.
 */
package com.garnovel.common.bpe.plugin;

import com.google.common.base.Strings;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServicePlugin;
import com.garnovel.common.bpe.annotations.FieldMapping;
import com.garnovel.common.bpe.annotations.FieldMappings;
import com.garnovel.common.bpe.annotations.HttpDelete;
import com.garnovel.common.bpe.annotations.HttpGet;
import com.garnovel.common.bpe.annotations.HttpPost;
import com.garnovel.common.bpe.annotations.HttpPut;
import com.garnovel.common.bpe.annotations.Krpc2Http;
import com.garnovel.common.bpe.annotations.Mapping;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.envconfig.VirtualServiceMapping;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.common.Json;
import krpc.common.NamedThreadFactory;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.util.IpUtils;
import krpc.rpc.util.TypeSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public abstract class BaseHttpServicePlugin implements ServicePlugin, BeanNameAware, ApplicationContextAware, HealthPlugin, DumpPlugin {

    private static final Logger log = LoggerFactory.getLogger(BaseHttpServicePlugin.class);

    /**
     * Request content types are matched with contains, so a value that carries parameters still
     * matches; response types are compared exactly after parseContentType strips parameters.
     */
    static final String JSON_FORMAT = "application/json";
    static final String FORM_FORMAT = "application/x-www-form-urlencoded";
    static final String XML_FORMAT = "application/xml";

    /**
     * Id used both for the alarm raised by dump and for the status added by healthCheck.
     */
    String alarmId = EnvGlobal.globalServiceId + "907";
    String beanName = "";
    int threads = 0;
    int maxThreads = 0;
    /**
     * dump reports this value under the pool.queueSize metric.
     */
    int queueSize = 10000;

    String scan;

    String template;

    /**
     * Comma-separated codes that init parses into unrecovableRetCodesSet; canRecover then refuses
     * to retry any code in the set.
     */
    String unrecovableRetCodes;
    Set<Integer> unrecovableRetCodesSet = new HashSet<>();

    /**
     * Set by setApplicationContext and used by loadMappingsInternal to resolve class-path
     * resources.
     */
    ApplicationContext ctx;
    NamedThreadFactory threadFactory;
    /**
     * May be null; dump skips all pool metrics while it is.
     */
    ThreadPoolExecutor pool;

    /**
     * Holds a result mapping (name is the FlowRes key, value the source spec) or a URL placeholder
     * (name and its default, which may be null).
     */
    static class NameValue {
        String name;
        String value;
    }

    /**
     * One HTTP mapping per lookup name. type is one of the lowercase strings "get", "post", "put"
     * or "delete". After prepare, url holds placeholders only in "${name}" form, and pathVars maps
     * each unresolved name to its default. A msgId above zero also registers a REST mapping.
     */
    public static class AnnotationData {

        String type;
        String url;
        Map<String, String> pathVars;
        String contentType;
        String charset;
        String retCodeField;
        String retMsgField;
        List<NameValue> resultMappings;

        String serviceName;
        String methodName;
        int msgId;
        String[] patterns;
        String codeMapping;

        public AnnotationData() {
        }

        public AnnotationData(String type, String url) {
            this.type = type;
            this.url = url;
        }
    }

    /**
     * Insertion order is kept, so getLookupNames lists names in load order; a later put under the
     * same key replaces the earlier entry.
     */
    Map<String, AnnotationData> mappingData = new LinkedHashMap<>();

    private static final String validMappingPrompt = "only one of HttpGet|HttpPost|HttpPut|httpDelete can be used";

    String localIp = IpUtils.localIp();
    /**
     * dump swaps this to zero on each call and copies the count into lastQueueFullErrorCount,
     * which healthCheck reads between dumps.
     */
    AtomicInteger queueFullErrorCount = new AtomicInteger();
    AtomicInteger lastQueueFullErrorCount = new AtomicInteger();
    /**
     * Volatile so that dump, on whatever thread it runs, reads the latest value written.
     */
    volatile long lastWaitMicros = 0;

    @Autowired
    Environment environment;

    @Autowired
    Retrier retrier;

    @Override
    public abstract CompletableFuture<FlowRes> service(String lookupName, FlowReq req);

    /**
     * Synchronous form of a call; doRetry uses it so that a retry yields a return code directly.
     */
    abstract FlowRes serviceInPool(String lookupName, FlowReq req);


    @Override
    public void setBeanName(String name) {
        // Used in metric names, to filter Mapping annotations by beanName, and as the bean a
        // RetryTask targets.
        beanName = name;
    }

    /**
     * Parses the code list first, then loads mappings, then sorts the REST mappings once all of
     * them have been added. For example, "500,503" becomes {500, 503}. scan, ctx and environment
     * must already be set.
     */
    void init() {
        if (unrecovableRetCodes != null) {
            String[] ss = unrecovableRetCodes.split(",");
            for (String s : ss) {
                unrecovableRetCodesSet.add(TypeSafe.anyToInt(s));
            }
        }
        loadMappings();
        VirtualServiceMapping.sortRestMapping();
    }


    /**
     * Registers a mapping at run time. The key is stored as given, not lowercased, and no REST
     * mapping is added. prepare reads ad.type, so ad.type must be set before this call. An
     * existing key is overwritten.
     */
    public void putMapping(String lookupName, AnnotationData ad) {
        if (Strings.isNullOrEmpty(lookupName)) {
            throw new IllegalArgumentException("lookup name must not be null or empty.");
        }
        if (ad == null) {
            throw new IllegalArgumentException("ad must not be null.");
        }
        prepare(ad);
        mappingData.put(lookupName, ad);
    }

    @Override
    public List<String> getLookupNames() {
        // Returns a fresh list, so callers cannot change mappingData through it.
        List<String> list = new ArrayList<>();
        for (String name : mappingData.keySet()) {
            list.add(name);
        }
        return list;
    }


    static String queueFullPrompt = "bpe rest queue is full";

    @Override
    public void dump(Map<String, Object> metrics) {
        if (pool == null) {
            return;
        }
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

    @Override
    public void healthCheck(List<HealthStatus> list) {
        int n = lastQueueFullErrorCount.get();
        if (n > 0) {
            HealthStatus hs = new HealthStatus(alarmId, false, queueFullPrompt, "bpequeue", localIp);
            list.add(hs);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        ctx = applicationContext;
    }

    /////////////////////////////////////////// load mappings /////////////////////////////////////////


    public void loadMappings() {
        // Wraps the IOException so that a failed scan aborts init with an unchecked exception.
        try {
            loadMappingsInternal();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void loadMappingsInternal() throws IOException {
        // scan must be set before init. Dots become slashes, so "com.a.b" becomes "com/a/b", and
        // every .class below it, in every class-path root, is examined.
        String scanPackage = scan.replaceAll("\\.", "/");
        // The "classpath*:" prefix makes Spring search every class-path root, including jars, not
        // just the first match.
        Resource[] list = ctx.getResources("classpath*:" + scanPackage + "/**/*.class");

        for (Resource r : list) {
            // Derives a class name from the resource text. For example, "file
            // [/app/classes/com/a/b/Foo.class]" with scan "com.a.b" is cut from "com/a/b" up to
            // ".class", giving "com/a/b/Foo" and then "com.a.b.Foo". Backslashes are normalized
            // first so that Windows paths match.
            String url = r.toString();
            url = url.replaceAll("\\\\", "/");
            int p = url.indexOf(scanPackage);
            int p2 = url.indexOf(".class");
            String clsName = url.substring(p, p2);
            clsName = clsName.replaceAll("/", ".");
            loadCls(clsName);
        }
    }

    /**
     * Only interfaces are considered. Krpc2Http takes precedence over Mapping. A Mapping whose
     * beanName names a different bean is ignored. Any failure, including a missing class, is
     * logged and rethrown, so init fails.
     */
    void loadCls(String clsName) {
        try {
            Class<?> cls = Class.forName(clsName);
            if (!cls.isInterface()) {
                return;
            }
            Annotation[] ans = cls.getAnnotations();
            if (processKrpc2Http(ans, cls)) {
                return;
            }
            Annotation a = findAnnotation(ans, Mapping.class);
            if (a == null) {
                return;
            }
            Mapping m = (Mapping) a;
            String name = m.name();
            String restBeanName = m.beanName();
            // The default service name is the simple name with its first letter lowercased, e.g.
            // "UserService" becomes "userService".
            if (name.isEmpty()) {
                name = cls.getSimpleName();
                name = name.substring(0, 1).toLowerCase() + name.substring(1);
            }
            if (!restBeanName.isEmpty() && !restBeanName.equals(beanName)) {
                return;
            }

            loadMappingCls(cls, name);

        } catch (Exception e) {
            log.error("cannot load mapping class, cls=" + clsName, e);
            throw new RuntimeException("cannot load mapping class, cls=" + clsName, e);
        }
    }

    /**
     * Returns false when the annotation is absent or no domain URL resolves, and loadCls then
     * falls back to Mapping. The domain comes from domainUrl or, if that is empty, from the
     * property named by domainUrlProperty.
     */
    private boolean processKrpc2Http(Annotation[] ans, Class<?> cls) {
        Annotation a = findAnnotation(ans, Krpc2Http.class);
        if (a == null) {
            return false;
        }
        Krpc2Http k = (Krpc2Http) a;
        String name = k.name();
        String domain = k.domainUrl().isEmpty() ? environment.getProperty(k.domainUrlProperty()) : k.domainUrl();
        if (Strings.isNullOrEmpty(domain)) {
            log.error("domain url can not be empty. cls=[{}]", cls);
            return false;
        }
        if (!domain.endsWith("/")) {
            domain = domain + "/";
        }
        if (name.isEmpty()) {
            name = cls.getSimpleName();
            name = name.substring(0, 1).toLowerCase() + name.substring(1);
        }

        Method methods[] = cls.getMethods();
        for (Method m : methods) {
            final String lookupName = (name + "." + m.getName()).toLowerCase();
            final AnnotationData ad = new AnnotationData();
            ad.type = "post";
            ad.methodName = "post";
            ad.contentType = JSON_FORMAT;
            ad.charset = "utf-8";
            ad.retCodeField = "retCode";
            ad.retMsgField = "retMsg";
            ad.url = domain + k.serviceName() + "/" + m.getName();
            mappingData.put(lookupName, ad);
        }
        return true;
    }

    /**
     * Returns the first annotation whose type equals cls exactly, or null.
     */
    private Annotation findAnnotation(Annotation[] ans, Class<?> cls) {

        for (Annotation a : ans) {
            if (a.annotationType().equals(cls)) {
                return a;
            }
        }
        return null;
    }

    /**
     * getDeclaredMethods covers only methods declared on this interface. A method is taken only if
     * it has exactly one FlowReq parameter, returns a FlowRes, and carries one HTTP annotation;
     * other methods are skipped silently. A missing url throws, and loadCls rethrows the error.
     */
    void loadMappingCls(Class cls, String name) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            String methodName = m.getName();
            Class[] paramTypes = m.getParameterTypes();
            if (paramTypes == null || paramTypes.length != 1 || !FlowReq.class.isAssignableFrom(paramTypes[0])) {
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
            if (ad.url == null || ad.url.isEmpty()) {
                throw new RuntimeException("http mapping url not specified");
            }
            ad.serviceName = name;
            ad.methodName = methodName;
            prepare(ad);

            String lookupName = (ad.serviceName + "." + ad.methodName).toLowerCase();
            mappingData.put(lookupName, ad);
            if (ad.msgId > 0) {
                addRestMapping(ad);
            }
        }
    }

    /**
     * Patterns are normalized before registration: none becomes "", one becomes that string, and
     * several become a list.
     */
    void addRestMapping(AnnotationData ad) {
        String path = getPath(ad.url);
        Object patternObj = ad.patterns.length == 0 ? "" : ad.patterns.length == 1 ? ad.patterns[0] : Arrays.asList(ad.patterns);
        VirtualServiceMapping.addRestMapping(path, ad.msgId, patternObj, ad.codeMapping);
    }

    String getPath(String url) {
        int p = url.indexOf("//");
        if (p >= 0) {
            url = url.substring(p + 2);
        }
        p = url.indexOf("/");
        if (p >= 0) {
            url = url.substring(p);
        }

        p = url.indexOf("?");
        if (p >= 0) {
            url = url.substring(0, p);
        }

        p = url.indexOf("$");
        if (p >= 0) {
            url = url.substring(0, p);
        }
        return url.toLowerCase();
    }

    void prepare(AnnotationData ad) {
        PrepareResult pr = prepareUrl(ad.url);
        Map<String, String> pathVars = new HashMap<>();
        String url = pr.preparedUrl;
        if (pr.replaceNames != null) {
            for (int i = 0; i < pr.replaceNames.size(); i++) {
                String name = pr.replaceNames.get(i);
                String defaultValue = pr.replaceDefaults.get(i);
                String cfgValue = environment.getProperty(name);
                if (cfgValue == null || cfgValue.isEmpty()) {
                    pathVars.put(name, defaultValue);
                } else {
                    url = url.replace("${" + name + "}", cfgValue);
                }
            }
        }
        ad.url = url;
        ad.pathVars = pathVars;
        // A GET keeps an empty content type, which later sends its values in the query string
        // instead of a body.
        if (isEmpty(ad.contentType) && !ad.type.equals("get")) {
            ad.contentType = JSON_FORMAT;
        }
        if (isEmpty(ad.charset)) {
            ad.charset = "utf-8";
        }
        if (isEmpty(ad.retCodeField)) {
            ad.retCodeField = "retCode";
        }
        if (isEmpty(ad.retMsgField)) {
            ad.retMsgField = "retMsg";
        }
    }

    /**
     * replaceNames and replaceDefaults are parallel lists: entry i of each describes the same
     * placeholder.
     */
    static class PrepareResult {
        String preparedUrl;
        List<String> replaceNames;
        List<String> replaceDefaults;
    }

    /**
     * Rewrites "$name", "$name:def", "${name}" and "${name:def}", and the same forms led by '#',
     * into "${name}", collecting each default. For example, "/a/#{uid}/b/$page:1" becomes
     * "/a/${uid}/b/${page}" with names [uid, page] and defaults [null, "1"].
     */
    PrepareResult prepareUrl(String urlToBePrepared) {
        PrepareResult result = new PrepareResult();
        char[] chs = urlToBePrepared.toCharArray();
        // The reverse-ordered TreeMap yields names in descending order; a name repeated in the URL
        // keeps the default from its last occurrence.
        Map<String, String> replaceMap = new TreeMap<>(Collections.reverseOrder());
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < chs.length; i++) {
            char ch = chs[i];
            // Control characters are written out as spaces, but token scanning still reads the
            // unchanged chs and the original string.
            if (ch < 32) {
                ch = ' ';
            }
            if (ch != '$' && ch != '#') {
                b.append(ch);
            } else {
                int end = findEnd(chs, i);
                if (end == -1) {
                    // A '$' or '#' that does not start a valid token is copied literally.
                    b.append(ch);
                } else {
                    NameValue nv = parseName(urlToBePrepared.substring(i, end));
                    if (nv == null) {
                        b.append(ch);
                    } else {
                        String name = nv.name;
                        replaceMap.put(name, nv.value);
                        b.append("${" + name + "}");
                        // Moves i to the token's exclusive end, less one, because the loop
                        // increment then resumes just past the token.
                        i = end - 1;
                    }
                }
            }
        }
        result.preparedUrl = b.toString();
        result.replaceNames = new ArrayList<>();
        result.replaceDefaults = new ArrayList<>();
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            result.replaceNames.add(name);
            result.replaceDefaults.add(value);
        }
        return result;
    }

    /**
     * The argument still has its leading '$' or '#' and, if present, its braces, and both are
     * stripped. The text is split at the first colon: "${a:b:c}" gives name "a" and default "b:c",
     * and "$page" gives a null default. A leading colon returns null, so the caller keeps the
     * character literally.
     */
    NameValue parseName(String s) {
        s = s.substring(1);
        if (s.charAt(0) == '{') {
            s = s.substring(1, s.length() - 1);
        }
        int p = s.indexOf(":");
        if (p == 0) {
            return null;
        }
        NameValue nv = new NameValue();
        if (p > 0) {
            nv.name = s.substring(0, p);
            nv.value = s.substring(p + 1);
        } else {
            nv.name = s;
            nv.value = null;
        }
        return nv;
    }

    /**
     * Returns the exclusive end of the token starting at start, or -1. A braced token ends just
     * past the first '}' and gives -1 if unclosed; a bare token ends at the first invalid
     * character or at the array end. For example, in "/$id/x" with start 1, the result is 4.
     */
    int findEnd(char[] chs, int start) {
        if (start + 1 >= chs.length) {
            return -1;
        }
        char ch = chs[start + 1];
        if (ch == '{') {
            for (int k = start + 1; k < chs.length; k++) {
                if (chs[k] == '}') {
                    return k + 1;
                }
            }
        } else if (isValidChar(ch)) {
            for (int k = start + 1; k < chs.length; k++) {
                if (!isValidChar(chs[k])) {
                    return k;
                }
            }
            return chs.length;
        }
        return -1;
    }

    /**
     * The colon counts as a name character so that bare defaults such as "$page:1" stay in one
     * token; '-', '.' and '/' end a bare name.
     */
    boolean isValidChar(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') ||
                (ch >= 'A' && ch <= 'Z') || ch == '_' || ch == ':';
    }


    /**
     * Returns null when none of the four HTTP annotations is present, which makes loadMappingCls
     * skip the method. A second HTTP annotation on the same method throws. Each branch copies the
     * same attributes and differs only in the type string.
     */
    AnnotationData parseAnnotationData(Annotation[] ans) {
        AnnotationData ad = null;
        for (Annotation a : ans) {
            if (a.annotationType().equals(HttpGet.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                HttpGet type = (HttpGet) a;
                ad = new AnnotationData();
                ad.type = "get";
                ad.url = type.value();
                ad.contentType = type.contentType();
                ad.charset = type.charset();
                ad.retCodeField = type.retCodeField();
                ad.retMsgField = type.retMsgField();
                ad.resultMappings = parseFields(ans);
                ad.msgId = type.msgId();
                ad.patterns = type.patterns();
                ad.codeMapping = type.codeMapping();
            } else if (a.annotationType().equals(HttpPost.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                HttpPost type = (HttpPost) a;
                ad = new AnnotationData();
                ad.type = "post";
                ad.url = type.value();
                ad.contentType = type.contentType();
                ad.charset = type.charset();
                ad.retCodeField = type.retCodeField();
                ad.retMsgField = type.retMsgField();
                ad.resultMappings = parseFields(ans);
                ad.msgId = type.msgId();
                ad.patterns = type.patterns();
                ad.codeMapping = type.codeMapping();
            } else if (a.annotationType().equals(HttpPut.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                HttpPut type = (HttpPut) a;
                ad = new AnnotationData();
                ad.type = "put";
                ad.url = type.value();
                ad.contentType = type.contentType();
                ad.charset = type.charset();
                ad.retCodeField = type.retCodeField();
                ad.retMsgField = type.retMsgField();
                ad.resultMappings = parseFields(ans);
                ad.msgId = type.msgId();
                ad.patterns = type.patterns();
                ad.codeMapping = type.codeMapping();
            } else if (a.annotationType().equals(HttpDelete.class)) {
                if (ad != null) {
                    throw new RuntimeException(validMappingPrompt);
                }
                HttpDelete type = (HttpDelete) a;
                ad = new AnnotationData();
                ad.type = "delete";
                ad.url = type.value();
                ad.contentType = type.contentType();
                ad.charset = type.charset();
                ad.retCodeField = type.retCodeField();
                ad.retMsgField = type.retMsgField();
                ad.resultMappings = parseFields(ans);
                ad.msgId = type.msgId();
                ad.patterns = type.patterns();
                ad.codeMapping = type.codeMapping();
            }
        }
        return ad;
    }

    /**
     * Only the first FieldMapping or FieldMappings annotation found is used; null means there are
     * no result mappings. Values are the source specs read by generateFlowRes: "http.code",
     * "http.body" or "header.<name>".
     */
    List<NameValue> parseFields(Annotation[] ans) {
        for (Annotation a : ans) {
            if (a.annotationType().equals(FieldMapping.class)) {
                FieldMapping type = (FieldMapping) a;
                List<NameValue> list = new ArrayList<>();
                NameValue nv = new NameValue();
                nv.name = type.name();
                nv.value = type.value();
                list.add(nv);
                return list;
            }
            if (a.annotationType().equals(FieldMappings.class)) {
                FieldMappings type = (FieldMappings) a;
                List<NameValue> list = new ArrayList<>();
                for (FieldMapping t : type.value()) {
                    NameValue nv = new NameValue();
                    nv.name = t.name();
                    nv.value = t.value();
                    list.add(nv);
                }
                return list;
            }
        }
        return null;
    }

    boolean isEmpty(Object o) {
        // toString lets non-string values be tested as well.
        return (o == null || o.toString().isEmpty());
    }

    /**
     * A response whose Content-Type declares a charset is returned unchanged. Otherwise the text
     * is turned back into ISO-8859-1 bytes and decoded as UTF-8, which recovers UTF-8 content that
     * had been read as ISO-8859-1. Any exception leaves the body unchanged.
     */
    String convertCharSetIfNeed(HttpHeaders resHeaders, String httpBody) {
        if (httpBody == null || httpBody.isEmpty()) {
            return httpBody;
        }
        if (resHeaders.getContentType() != null) {
            String contentType = resHeaders.getContentType().toString().toLowerCase();
            final boolean hasCharSet = contentType.contains("charset");
            if (hasCharSet) {
                return httpBody;
            }
            // else continue
        }
        // set default chartset to utf8
        try {
            return new String(httpBody.getBytes("iso-8859-1"), "utf-8");
        } catch (Exception e) {
            return httpBody;
        }
    }

    /**
     * Lowercases and drops parameters, e.g. "Application/JSON; charset=UTF-8" becomes
     * "application/json"; a null or empty input gives "".
     */
    String parseContentType(String contentType) {
        if (isEmpty(contentType)) {
            return "";
        }
        contentType = contentType.toLowerCase().trim();
        int p = contentType.indexOf(";");
        if (p < 0) {
            return contentType;
        }
        return contentType.substring(0, p);
    }

    /**
     * put replaces any content-type header copied from the request, because prepareRestCtx calls
     * this after its header loop, e.g. "application/json; charset=utf-8".
     */
    void initContentType(AnnotationData ad, MultiValueMap<String, String> headers) {
        List<String> contentTypeList = Arrays.asList(ad.contentType + "; charset=" + ad.charset);
        headers.put("content-type", contentTypeList);
    }

    /**
     * Pairs with no '=' or an empty key are dropped, keys are left undecoded, values are decoded
     * as UTF-8, and a repeated key keeps its last value.
     */
    Map<String, Object> decodeForm(String content) {
        Map<String, Object> map = new LinkedHashMap<>();
        String[] ss = content.split("&");
        for (String s : ss) {
            int p = s.indexOf("=");
            if (p > 0) {
                String key = s.substring(0, p);
                String value = s.substring(p + 1);
                map.put(key, decodeValue(value, "utf-8"));
            }
        }
        return map;
    }

    /**
     * Keys and values go in raw, and TypeSafe.anyToString is given "" as its default; this form is
     * used for query strings when a request has no body.
     */
    String toQueryStringNoEncode(Map<String, Object> values) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = TypeSafe.anyToString(entry.getValue(), "");
            if (b.length() > 0) {
                b.append("&");
            }
            b.append(key).append("=").append(value);
        }
        return b.toString();
    }

    /**
     * Only values are encoded, with the mapping's charset; URLEncoder turns a space into '+'.
     */
    String toQueryString(Map<String, Object> values, String charset) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = TypeSafe.anyToString(entry.getValue(), "");
            if (b.length() > 0) {
                b.append("&");
            }
            b.append(key).append("=").append(encodeValue(value, charset));
        }
        return b.toString();
    }

    /**
     * An unsupported charset or a malformed escape returns the input unchanged.
     */
    String decodeValue(String value, String charset) {
        try {
            return URLDecoder.decode(value, charset);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * An unsupported charset returns the value unchanged.
     */
    String encodeValue(String value, String charset) {
        try {
            return URLEncoder.encode(value, charset);
        } catch (Exception e) {
            return value;
        }
    }


    // piggy back the code of doRetry.
    void submitRetry(String lookupName, FlowReq req, int retCode) {
        // Gives up on success, on a code canRecover rejects, and on a request with no wait
        // schedule.
        if (retCode == 0) {
            return; // success, no retry.
        }
        if (!canRecover(retCode)) {
            return; // unrecovable error;
        }
        final int maxTimes = req.getMaxTimes();
        final int[] waitSeconds = req.getWaitSeconds();
        if (waitSeconds == null) {
            return; // not retryable
        }
        // The task names this bean and "doRetry", which takes the same lookupName and req. The
        // queue name swaps dots for underscores, so "user.getinfo" becomes "user_getinfo".
        RetryTask task = new RetryTask(beanName, "doRetry", lookupName, req);
        String queueName = lookupName.replace(".", "_");
        task.setMaxTimes(maxTimes).setWaitSeconds(waitSeconds).setQueueName(queueName);
        retrier.submit(task);
    }

    /**
     * -841 (unknown HTTP type) and -842 (body could not be built) come from prepareRestCtx, and
     * retrying them would rebuild the same request from the same data. Configured codes are
     * refused as well.
     */
    boolean canRecover(int retCode) {
        if (retCode == -841 || retCode == -842) {
            return false;
        }

        if (unrecovableRetCodesSet.contains(retCode)) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 both on success and on a code canRecover rejects, so only a recoverable failure
     * code is handed back.
     */
    int doRetry(String lookupName, FlowReq req) {
        FlowRes res = serviceInPool(lookupName, req);
        if (res.retCode() == 0) {
            return 0; // success, no need retry
        }
        if (!canRecover(res.retCode())) {
            return 0; // unrecovable, no need retry;
        }
        return res.retCode();
    }


    /**
     * Per-call state: the URL after substitution, lowercased request headers, request fields other
     * than "header." and "path." ones, and the body text. httpCode, httpBody and resHeaders are
     * the response fields that generateFlowRes reads.
     */
    static class RestCtx {
        String url;
        HttpMethod method;
        MultiValueMap<String, String> headers = new LinkedMultiValueMap();
        Map<String, Object> values = new LinkedHashMap<>();
        String data = "";
        int httpCode;
        String httpBody;
        HttpHeaders resHeaders;
        RestCtx(String url) {
            this.url = url;
        }
    }


    /**
     * Returns 0 when ctx is ready, -841 for an unknown type, and -842 when no body can be built.
     * Each path variable is looked up as "path.<name>", then "<name>", then its default, then "".
     * For example, pathVars {id=7} with request field id "42" turn "/u/${id}" into "/u/42".
     */
    int prepareRestCtx(RestCtx ctx, AnnotationData ad, FlowReq req) {
        switch (ad.type) {
            case "get":
                ctx.method = HttpMethod.GET;
                break;
            case "post":
                ctx.method = HttpMethod.POST;
                break;
            case "put":
                ctx.method = HttpMethod.PUT;
                break;
            case "delete":
                ctx.method = HttpMethod.DELETE;
                break;
            default:
                return -841;
        }
        if (ad.pathVars != null) {
            for (Map.Entry<String, String> entry : ad.pathVars.entrySet()) {
                String key = entry.getKey();
                String defaultValue = entry.getValue();
                String value = req.ns("path." + key);
                if (value.isEmpty()) {
                    value = req.ns(key);
                }
                if (value.isEmpty()) {
                    value = defaultValue;
                }
                if (value == null) {
                    value = "";
                }
                ctx.url = ctx.url.replace("${" + key + "}", value);
            }
        }
        for (Map.Entry<String, Object> entry : req.data().unwrapCascade().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // For example, "header.X-Token" becomes the header "x-token"; "path." fields are used
            // only for path variables and are not sent again.
            if (key.startsWith("header.")) {
                // header.xxx
                String headerKey = key.substring(7);
                String headerValue = TypeSafe.anyToString(value, "");
                ctx.headers.add(headerKey.toLowerCase(), headerValue); // NOTICE. lower case of headKey
                continue;
            }
            if (key.startsWith("path.")) {
                // path.xxx
                continue;
            }
            ctx.values.put(key, value);
        }
        // POST and PUT always carry a body; GET and DELETE carry one only when a content type was
        // configured.
        if (ad.type.equals("post") || ad.type.equals("put") || (ad.type.equals("get") && !isEmpty(ad.contentType))
                || (ad.type.equals("delete") && !isEmpty(ad.contentType))) {
            initContentType(ad, ctx.headers);
            // A "httpBody" value is sent as is; otherwise every remaining value is serialized as
            // one JSON object.
            if (ad.contentType.contains(JSON_FORMAT)) {
                // application/json
                ctx.data = TypeSafe.anyToString(ctx.values.get("httpBody"), "");
                if (ctx.data.isEmpty()) {
                    ctx.data = Json.toJson(ctx.values);
                }
                if (ctx.data == null || ctx.data.isEmpty()) {
                    return -842;
                }
            } else if (ad.contentType.contains(FORM_FORMAT)) {
                // application/x-www-form-urlencoded
                ctx.data = toQueryString(ctx.values, ad.charset);
            } else if (ad.contentType.contains(XML_FORMAT)) {
                // application/xml
                ctx.data = TypeSafe.anyToString(ctx.values.get("httpBody"), "");
                if (ctx.data.isEmpty()) {
                    ctx.data = TypeSafe.anyToString(ctx.values.get("xml"), "");
                }
                if (ctx.data.isEmpty()) {
                    return -842;
                }
            } else {
                return -842;
            }
        } else {
            // no body: values go into the query string
            String queryString = toQueryStringNoEncode(ctx.values);
            if (ctx.url.contains("?")) {
                ctx.url = ctx.url + "&" + queryString;
            } else {
                ctx.url = ctx.url + "?" + queryString;
            }
        }
        return 0;
    }

    /**
     * Only 200, 201 and 204 count as success; any other status sets -844 and skips body parsing.
     * With no response headers, JSON is assumed. A JSON array goes under "list" and an object is
     * appended under "*". An unparseable JSON body, or an empty body outside 204, sets -843.
     */
    FlowRes generateFlowRes(AnnotationData ad, RestCtx ctx) {
        if (ctx.httpBody != null) {
            ctx.httpBody = ctx.httpBody.trim();
        }
        FlowRes res = new FlowRes();
        boolean ok = ctx.httpCode == 200 || ctx.httpCode == 201 || ctx.httpCode == 204; // ok. 204 = no content
        if (!ok) {
            res.append("retCode", -844);
        } else {
            String contentType = ctx.resHeaders == null ? JSON_FORMAT : parseContentType(ctx.resHeaders.getFirst("content-type"));
            if (contentType.equals(JSON_FORMAT)) {
                if (!isEmpty(ctx.httpBody) && ctx.httpBody.startsWith("[")) {
                    List<Object> list = Json.toList(ctx.httpBody);
                    if (list == null) {
                        res.append("retCode", -843);
                        ok = false;
                    } else {
                        res.append("list", list);
                    }
                } else if (!isEmpty(ctx.httpBody) && ctx.httpBody.startsWith("{")) {
                    Map<String, Object> resMap = Json.toMap(ctx.httpBody);
                    if (resMap == null) {
                        res.append("retCode", -843);
                        ok = false;
                    } else {
                        res.append("*", resMap);
                    }
                } else {
                    if (ctx.httpCode != 204) {
                        res.append("retCode", -843);
                        ok = false;
                    }
                }
            } else if (contentType.equals(FORM_FORMAT)) {
                Map<String, Object> resMap = decodeForm(ctx.httpBody);
                res.append("*", resMap);
            } else {
                if (!isEmpty(ctx.httpBody) && ctx.httpBody.startsWith("[")) {
                    List<Object> list = Json.toList(ctx.httpBody);
                    if (list != null) {
                        res.append("list", list);
                    }
                } else if (!isEmpty(ctx.httpBody) && ctx.httpBody.startsWith("{")) {
                    Map<String, Object> resMap = Json.toMap(ctx.httpBody);
                    if (resMap != null) {
                        res.append("*", resMap);
                    }
                }
            }
        }
        // Result mappings apply even after a failure, so a status mapped from "http.code" is
        // present alongside -844. Spring's HttpHeaders looks names up without regard to case.
        if (ad.resultMappings != null) {
            for (NameValue nv : ad.resultMappings) {
                if (nv.value.equals("http.code")) {
                    res.append(nv.name, ctx.httpCode);
                    continue;
                }
                if (nv.value.equals("http.body")) {
                    res.append(nv.name, ctx.httpBody);
                    continue;
                }
                if (nv.value.startsWith("header.") && ctx.resHeaders != null) {
                    String headerKey = nv.value.substring(7); // no lower case.
                    String val = ctx.resHeaders.getFirst(headerKey);
                    if (!isEmpty(val)) {
                        res.append(nv.name, val);
                    }
                }
            }
        }
        // On success the upstream code and message are copied from the configured fields into the
        // standard keys. For example, retCodeField "code" and body {"code":0} give retCode 0. On
        // failure the negative code stays and no retMsg is set.
        if (ok) {
            int retCode = res.i(ad.retCodeField);
            String retMsg = res.s(ad.retMsgField);
            res.append("retCode", retCode);
            res.append("retMsg", retMsg);
        }
        return res;
    }


    public String getScan() {
        return scan;
    }

    /**
     * Package in dotted form; it must be set before init runs.
     */
    public void setScan(String scan) {
        this.scan = scan;
    }

    public String getUnrecovableRetCodes() {
        return unrecovableRetCodes;
    }

    /**
     * Comma-separated, e.g. "500,503"; parsed only by init, so later changes have no effect.
     */
    public void setUnrecovableRetCodes(String unrecovableRetCodes) {
        this.unrecovableRetCodes = unrecovableRetCodes;
    }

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

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }
}
