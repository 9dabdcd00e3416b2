/*
 * Exports configuration data from Spring beans implementing CfgExportListener as YAML files and
 * uploads them to a configuration service. init must run after setApplicationContext: it finds
 * export methods by reflection and stores them in exportInfos, keyed by camelCase base name, and
 * joins their underscore forms into baseNames. It then creates a per-host export directory and
 * starts a one-thread Quartz job that fires once a minute at a hashed second. Each check, from the
 * job or the "exportcfg" command, refreshes the serviceCfg entries and sends a signed POST asking
 * the server which names to export. It then invokes the matching methods, writes each result to a
 * temporary YAML file, uploads it and, on success, replaces older local copies. lastErrorTime
 * holds the first failure time, and the health and dump hooks raise an alarm once failures have
 * lasted errorTimeToAlarm seconds.
 */
package com.garnovel.common.cfgservice.export;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.sec.Signer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import krpc.common.Json;
import krpc.httpclient.DefaultHttpClient;
import krpc.httpclient.HttpClientReq;
import krpc.httpclient.HttpClientRes;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.core.RunCmdPlugin;
import krpc.rpc.monitor.proto.RunCmdReq;
import krpc.rpc.monitor.proto.RunCmdRes;
import krpc.rpc.util.IpUtils;
import krpc.rpc.util.MurmurHash;
import krpc.rpc.util.TypeSafe;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CfgExportService implements HealthPlugin, DumpPlugin, ApplicationContextAware, RunCmdPlugin {
    private static Logger log = LoggerFactory.getLogger(CfgExportService.class);
    @Value("${envconfig.cfgservice.salt}")
    private String salt;
    @Value("${envconfig.cfgservice.export.url}")
    private String exportUrl;
    @Value("${envconfig.cfgservice.url}")
    private String notifyUrl;
    @Value("${envconfig.cfgservice.timeout:3000}")
    private int timeout;
    @Value("${git.name}")
    private String gitName;
    /**
     * Measured in seconds; needAlarm multiplies it by 1000, so the default 150 means 150000 ms of
     * continuous failure before alarming.
     */
    @Value("${envconfig.cfgservice.errorTimeToAlarm:150}")
    private int errorTimeToAlarm = 150;

    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    NotifyExportService notifyExportService;
    private ApplicationContext ctx;
    /**
     * Comma-separated underscore forms of every registered name, sent to the server on each check;
     * loadAgainCfgExportService only ever appends to it.
     */
    private String baseNames;
    private DefaultHttpClient httpClient;
    /**
     * Keyed by the camelCase base name (method name minus "Export", or "serviceCfg" plus a service
     * id); check looks entries up after converting the server's underscore names back.
     */
    HashMap<String, ExporterInfo> exportInfos = new HashMap<String, ExporterInfo>();

    private String clientIp;
    Scheduler scheduler;
    //定时检查在每分钟的第几秒触发，默认值51
    int secondsToReload = 51;
    //验证前暂停的毫秒数,0表示不暂停
    int sleepMillisBeforeReload = 0;
    //每台机器上的配置导出到这个目录
    private String cfgExportDir;

    Random random = new Random();
    /**
     * Built by string concatenation, so the same id is shared by every alarm and health status
     * this class emits.
     */
    private static String alarmId = EnvGlobal.globalServiceId + "922";

    // 首次导出配置失败的时间，0表示没有失败
    private volatile long lastErrorTime = 0;

    private static Pattern underscorePattern = Pattern.compile("[A-Z]");
    private static Pattern camelCasePattern = Pattern.compile("_(\\w)");

    /**
     * Copies a "retCode" from a JSON body into the response, so a business error returned with
     * HTTP 200 still fails the retCode check in check. An empty or non-JSON body leaves the
     * transport's retCode as it was.
     */
    private void parseHttpClientRes(HttpClientRes httpClientRes) {
        {
            String content = httpClientRes.getContent();
            if (content == null||content.isEmpty()) return;
            Map<String, Object> stringObjectMap = Json.toMap(content);
            if (stringObjectMap == null) {
                return;
            }
            if (stringObjectMap.containsKey("retCode")) {
                int retCode = TypeSafe.anyToInt(stringObjectMap.get("retCode"));
                httpClientRes.setRetCode(retCode);
                return;
            }
        }
    }

    /**
     * The HTTP client is created before loading listeners because loadCfgExportService may call
     * getServiceCfg, which uses it.
     */
    public void init() {
        //auto find export methods
        httpClient = new DefaultHttpClient();
        httpClient.init();
        loadCfgExportService();

        // With no exporters, nothing else is set up: no client IP, no directory, no scheduler, and
        // close relies on this same test to skip the scheduler.
        if (exportInfos.size() == 0) {
            log.info("exportInfos.size() == 0");
            return;
        }

        clientIp = IpUtils.localIp();
        cfgExportDir = "/opt/data/" + gitName + "/biz_conf_export";
        // mkdirs failing aborts startup, because every later write goes into this directory.
        if (!initCfgExportDir(cfgExportDir)) {
            throw new RuntimeException("biz_conf_export dir init failed");
        }
        initScheduler();
        log.info("CfgExportService inited and url is {}", exportUrl);
    }

    /**
     * When no exporters were found the scheduler was never created, so only the HTTP client is
     * closed. Errors from shutdown are swallowed so the client is still closed.
     */
    public void close() {
        if (exportInfos.size() == 0) {
            if (httpClient != null) {
                httpClient.close();
            }
            return;
        }
        try {
            scheduler.shutdown();
        } catch (Exception e) {
        }
        if (httpClient != null) {
            httpClient.close();
        }
        log.info("CfgExportService closed");
    }

    private void initScheduler() {
        //按服务ID散列出每分钟的触发秒数和检查前的延迟，错开各服务的请求
        secondsToReload = Math.abs((int) (MurmurHash.hash(String.valueOf((EnvGlobal.globalServiceId + (random.nextInt(10))))) % 60));
        // Remainder by 1000 gives a fixed per-service pause of 0..999 ms before each check; 0
        // means no pause.
        sleepMillisBeforeReload = Math.abs((int) (MurmurHash.hash(String.valueOf((EnvGlobal.globalServiceId))) % 1000));
        try {
            Properties p = new Properties();
            // One worker thread means a check never overlaps the next tick inside this scheduler.
            p.put("org.quartz.threadPool.threadCount", "1");
            p.put("org.quartz.scheduler.instanceName", "envconfig_cfgexportservice_quartz");
            StdSchedulerFactory factory = new StdSchedulerFactory();
            factory.initialize(p);
            scheduler = factory.getScheduler();

            JobDataMap map = new JobDataMap();
            // The job class is created by Quartz, so the service instance reaches it through the
            // job data map under "parent".
            map.put("parent", this);

            JobDetail job = JobBuilder.newJob(CheckCfgExportJob.class).
                    withIdentity("checkCfgExportJob").setJobData(map).build();
            // Quartz cron with a seconds field: if secondsToReload is 51 this reads "51 * * * * ?"
            // and fires at second 51 of every minute.
            String cronStr = secondsToReload + " * * * * ? "; //at xx s every 1 minute
            CronTrigger cronTrigger = (CronTrigger) TriggerBuilder.newTrigger().
                    withIdentity("checkCfgExportTrigger").withSchedule(CronScheduleBuilder.cronSchedule(cronStr)).build();
            scheduler.scheduleJob(job, cronTrigger);
            scheduler.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean initCfgExportDir(String cfgDir) {
        if (!Files.exists(Paths.get(cfgDir))) {
            boolean ok = new File(cfgDir).mkdirs();
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Clears and rebuilds exportInfos. The first registration of a name wins, and later duplicates
     * are logged and skipped.
     */
    private void loadCfgExportService() {
        exportInfos.clear();
        //此处去重，是为了防止同一个basename有两个人去开发
        Set<String> nameSet = new HashSet<String>();
        Map<String, CfgExportListener> listeners = ctx.getBeansOfType(CfgExportListener.class);
        for (CfgExportListener cfgExportListener : listeners.values()) {
            // Only methods declared on the bean's own class are scanned, so the interface's
            // default xxxExport methods are not picked up unless overridden.
            Method[] methods = cfgExportListener.getClass().getDeclaredMethods();
            for (Method m : methods) {
                String methodName = m.getName();
                String returnTypeSimpleName = m.getReturnType().getName();//注意要跟实际的类型匹配，不能够简写
                //有后缀Export但不能是xxxExport；除serviceCfgExport外必须无参数，返回值必须是List
                if (!methodName.endsWith("Export") || methodName.equals("xxxExport") || (!methodName.equals("serviceCfgExport") && m.getParameterTypes().length != 0) || !returnTypeSimpleName.equals("java.util.List")) {
                    continue;
                }
                // Allows private export methods to be invoked later from check.
                m.setAccessible(true);
                // A serviceCfgExport taking a parameter is registered once per service id the
                // server lists. For id 316 the key is "serviceCfg316", and one Method serves all
                // ids.
                if (methodName.equals("serviceCfgExport") && m.getParameterTypes().length != 0) {
                    List<String> serviceCfg = getServiceCfg();
                    if (!CollectionUtils.isEmpty(serviceCfg)) {
                        serviceCfg.stream().forEach(p -> {
                            String cfgName = "serviceCfg" + p;
                            if (exportInfos.containsKey(cfgName)) {
                                log.error("duplicate  {} found ,{}.{} will ignored", p, cfgExportListener.getClass().getSimpleName(), methodName);
                                return;
                            }
                            CfgExportService.ExporterInfo exporterInfo = new CfgExportService.ExporterInfo();
                            exporterInfo.configBean = cfgExportListener;
                            exporterInfo.basename = cfgName;
                            exporterInfo.method = m;
                            exportInfos.put(cfgName, exporterInfo);
                            nameSet.add(cfgName);

                        });
                    }

                } else {
                    // Drops the six-character "Export" suffix: "prodFeatureExport" becomes
                    // "prodFeature". A zero-argument serviceCfgExport lands here as "serviceCfg".
                    String baseName = methodName.substring(0, methodName.length() - 6);
                    if (exportInfos.containsKey(baseName)) {
                        log.error("duplicate  {} found ,{}.{} will ignored", baseName, cfgExportListener.getClass().getSimpleName(), methodName);
                        continue;
                    } else {
                        ExporterInfo exporterInfo = new ExporterInfo();
                        exporterInfo.configBean = cfgExportListener;
                        exporterInfo.basename = baseName;
                        exporterInfo.method = m;
                        exportInfos.put(baseName, exporterInfo);
                        nameSet.add(baseName);
                    }
                }

            }
        }
        // Names go out in underscore form, for example "prodFeature" as "prod_feature", which is
        // what the server returns and check converts back.
        StringBuilder b = new StringBuilder();
        for (String name : nameSet) {
            if (b.length() > 0) b.append(",");
            b.append(toUnderscore(name));
        }
        baseNames = b.toString();
        log.info("init baseNames is :" + baseNames);
    }

    //重新去获取serviceCfgExport的serviceCfgxxx，因为serviceCfg要按serviceId来获取
    private void loadAgainCfgExportService() {
        // Unlike loadCfgExportService, exportInfos is not cleared here. Ids added since startup
        // are registered, and ids already present are skipped with the duplicate log.
        log.info("before loadAgainCfgExportService baseNames is " + baseNames);
        //此处去重，是为了防止同一个basename有两个人去开发
        Set<String> nameSet = new HashSet<String>();
        Map<String, CfgExportListener> listeners = ctx.getBeansOfType(CfgExportListener.class);
        for (CfgExportListener cfgExportListener : listeners.values()) {
            Method[] methods = cfgExportListener.getClass().getDeclaredMethods();
            for (Method m : methods) {
                String methodName = m.getName();
                String returnTypeSimpleName = m.getReturnType().getName();//注意要跟实际的类型匹配，不能够简写
                m.setAccessible(true);
                // Only a serviceCfgExport that takes parameters and returns java.util.List is
                // handled; every other method was registered at init.
                if (!methodName.equals("serviceCfgExport") || (m.getParameterTypes().length == 0) || !returnTypeSimpleName.equals("java.util.List")) {
                    continue;
                }

                // Each matching method costs one GET to the server on every check.
                List<String> serviceCfg = getServiceCfg();
                if (!CollectionUtils.isEmpty(serviceCfg)) {
                    log.info("156 getServiceCfg list is：" + serviceCfg);
                    serviceCfg.stream().forEach(p -> {
                        String cfgName = "serviceCfg" + p;
                        if (exportInfos.containsKey(cfgName)) {
                            log.error("duplicate  {} found ,{}.{} will ignored", p, cfgExportListener.getClass().getSimpleName(), methodName);
                            return;
                        }
                        ExporterInfo exporterInfo = new ExporterInfo();
                        exporterInfo.configBean = cfgExportListener;
                        exporterInfo.basename = cfgName;
                        exporterInfo.method = m;
                        exportInfos.put(cfgName, exporterInfo);
                        nameSet.add(cfgName);

                    });
                }
            }
        }
        // When no new id appears, baseNames stays unchanged, so the request keeps the same signed
        // string.
        if (!CollectionUtils.isEmpty(nameSet)) {
            StringBuilder b = new StringBuilder();
            for (String name : nameSet) {
                if (b.length() > 0) b.append(",");
                b.append(toUnderscore(name));
            }
            //nameSet只含新的名字，已存在的已被跳过
            baseNames = baseNames.concat(",").concat(b.toString());
            log.info("loadAgainCfgExportService baseNames is:" + baseNames);
        }
        log.info("after loadAgainCfgExportService baseNames is:" + baseNames);

    }

    /**
     * Holds what check needs to invoke one export: the bean, the reflected method and the
     * camelCase name that also decides whether a service id argument is passed.
     */
    static class ExporterInfo {
        Object configBean;
        Method method;
        String basename;
    }

    /**
     * Public, static and no-argument so Quartz can instantiate it; each run delegates to the
     * service stored under "parent".
     */
    public static class CheckCfgExportJob implements Job {
        public void execute(JobExecutionContext ctx) {
            CfgExportService parent = (CfgExportService) ctx.getJobDetail().getJobDataMap().get("parent");
            parent.check();
        }
    }

    public boolean supports(String cmd) {
        // Only the "exportcfg" command is handled, and it triggers an immediate check outside the
        // minute schedule.
        return "exportcfg".equals(cmd);
    }

    /**
     * Always answers ok. A failure in check is only logged, with its elapsed time, and is not
     * reported to the caller.
     */
    public synchronized RunCmdRes runCmd(RunCmdReq runCmdReq) {
        long now = System.currentTimeMillis();
        try {
            check();
            log.info("runCmd & export check() success, ts={}", System.currentTimeMillis() - now);
        } catch (Exception e) {
            log.error("runCmd & export check() failed, ts={}", System.currentTimeMillis() - now, e);
        }
        return RunCmdRes.ok();
    }

    //询问服务端需要导出的配置，导出并上传
    private synchronized void check() {
        // The sleep may be interrupted early; the interruption is ignored and the check continues.
        if (sleepMillisBeforeReload > 0) {
            try {
                Thread.sleep(sleepMillisBeforeReload);
            } catch (InterruptedException e) {
            }
        }
        //为了防止漏掉serviceCfg系列的yaml，多次更新serviceCfg
        loadAgainCfgExportService();
        Map<String, Object> params = new HashMap<>();

        params.put("serviceId", EnvGlobal.globalServiceId);
        params.put("baseNames", baseNames);
        params.put("clientIp", clientIp);

        // The signature covers serviceId, baseNames and clientIp with the configured salt, in the
        // same order as the request fields; the dyeing value is sent unsigned.
        Signer signer = new Signer(salt);
        signer.addInt("serviceId", EnvGlobal.globalServiceId);
        signer.addString("baseNames", baseNames);
        signer.addString("clientIp", clientIp);

        params.put("signature", signer.getShal());
        params.put("dyeing", EnvDyeing.getDyeing());

        HttpClientReq req = new HttpClientReq("POST", exportUrl + "/requestNewestConfigName");
        req.setContent(Json.toJson(params));
        req.setTimeout(timeout);

        long t1 = System.currentTimeMillis();
        HttpClientRes res = httpClient.call(req);
        parseHttpClientRes(res);
        long ts = System.currentTimeMillis() - t1;
        // The warning uses a fixed 3000 ms threshold, independent of the configured request
        // timeout.
        if (ts >= 3000) {
            log.warn("check need export config file too slow, ts={}ms", ts);
        }

        // A failed query ends the check without touching lastErrorTime, so only bad JSON and
        // upload failures feed the alarm.
        if (res.getRetCode() != 0 || res.getHttpCode() != 200) {
            log.error("check need export config file error, retCode=" + res.getRetCode() + ",httpCode=" + res.getHttpCode() + ",content=" + res.getContent());
            return;
        }

        String contentType = res.getContentType();
        // Only the exact string "application/json" continues. Any other content type ends the
        // check silently, with no log and no change to the error state.
        if (!contentType.equals("application/json")) {
            return;
        }

        Map<String, Object> retMap = Json.toMap(res.getContent());
        if (retMap == null) {
            log.error("check need export config file error, response content is not json");
            updateLastErrorTime(System.currentTimeMillis());
            return;
        }

        String remoteBaseNames = TypeSafe.anyToString(retMap.getOrDefault("baseNames", ""));
        // The server asking for nothing counts as healthy and clears any recorded failure.
        if (remoteBaseNames.isEmpty()) {
            lastErrorTime = 0;
            return;
        }

        //导出指定的配置
        String[] baseNames = remoteBaseNames.split(",");
        long t2 = System.currentTimeMillis();
        //用来打印驼峰的名字
        StringBuffer currentBaseName = new StringBuffer();
        boolean hasError = false;
        for (String baseName : baseNames) {
            // Converts the server's name back to the exportInfos key: "prod_feature" becomes
            // "prodFeature", and "service_cfg316" becomes "serviceCfg316".
            String camelBaseBaseName = toCamelCase(baseName);
            long strat = System.currentTimeMillis();
            if (baseName != null && baseName.length() > 0) {
                if (currentBaseName.length() > 0) currentBaseName.append(",");
                currentBaseName.append(camelBaseBaseName);
                // A name with no registered exporter yields null here. The resulting exception
                // lands in the catch below, which logs and alarms but does not set hasError.
                ExporterInfo exporterInfo = exportInfos.get(camelBaseBaseName);
                StringBuffer time=new StringBuffer();
                try {
                    List list = new ArrayList();
                    long t5 = System.currentTimeMillis();
                    if (exporterInfo.basename.startsWith("serviceCfg")) {
                        // The service id is parsed from the key, so "serviceCfg316" invokes
                        // serviceCfgExport(316).
                        list = (List) exporterInfo.method.invoke(exporterInfo.configBean, Integer.valueOf(exporterInfo.basename.substring("serviceCfg".length())));
                    } else {
                        list = (List) exporterInfo.method.invoke(exporterInfo.configBean);
                    }
                    long t6 = System.currentTimeMillis();
                    time.append("export time-" + (t6 - t5) + "ms,");
                    // A null result from a listener is exported as an empty list rather than
                    // skipped.
                    if (list == null) {
                        list = new ArrayList();
                    }

                    // The temporary name is baseName, an underscore and a 36-character UUID;
                    // uploadFile's cleanup pattern recognises exactly this shape.
                    String absolutePath = cfgExportDir + "/" + baseName + "_" + UUID.randomUUID().toString() + ".yaml";//生成的yaml文件路径
                    YAMLFactory jf = new YAMLFactory();
                    // Without the "---" document marker, the one-element lists written in the loop
                    // below join into a single YAML sequence. An empty result is written as "[]".
                    jf.disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER);
                    ObjectMapper mapper = new ObjectMapper(jf);
                    BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(absolutePath), "UTF-8"));
                    try {
                        if (list.size() == 0) {
                            fileWriter.append(mapper.writeValueAsString(list));
                        } else {
                            for (int i = 0; i < list.size(); i++) {
                                List objects = new ArrayList<>();
                                objects.add(list.get(i));
                                fileWriter.append(mapper.writeValueAsString(objects));
                            }
                        }
                    } finally {
                        fileWriter.close();
                    }
                    long t7 = System.currentTimeMillis();
                    time.append("generate file time-" + (t7 - t6) + "ms,");
                    //上传    filename参数为生成的yaml文件
                    int i = uploadFile(absolutePath, baseName);
                    long t8 = System.currentTimeMillis();
                    time.append("upload file time-" +( t8 - t7) +" ms,");
                    time.append("from callback to upload total time-" +(t8 - t5) +"ms");

                    // A non-zero upload result marks the whole check as failed; exceptions in this
                    // try instead alarm right away.
                    if (i != 0) {
                        if (!hasError) hasError = true;
                    }

                } catch (Exception e) {
                    log.error("invoke export baseName {} error", camelBaseBaseName, e);
                    String msg = "export config file exception: " + camelBaseBaseName;
                    AlarmUtils.alarm(alarmId, msg, "cfgExportListener", clientIp);
                }
                log.info(baseName + " time is: "+time.toString());

            }
        }
        // Any failed upload keeps the earliest failure time; an all-success check resets it to 0.
        if (hasError) {
            updateLastErrorTime(System.currentTimeMillis());
        } else {
            lastErrorTime = 0;
        }
        long t3 = System.currentTimeMillis() - t2;
        // When exporting all requested names takes 60 seconds or more, it is logged and alarmed
        // with their camelCase names.
        if (t3 >= 60 * 1000) {
            log.warn("export config  file {} too slow, ts={}ms", currentBaseName, t3);
            String msg = "export config file too slow: " + currentBaseName;
            AlarmUtils.alarm(alarmId, msg, "cfgExportListener", clientIp);
        }
    }

    //上传YAML文件filePath
    private int uploadFile(String path, String baseName) {
        // Returns 0 only when the server answers retCode 0 and the local copy succeeds, and -1 on
        // every other path, including exceptions.
        File file = new File(path);
        Signer signer = new Signer(salt);
        signer.addInt("serviceId", EnvGlobal.globalServiceId);
        signer.addString("baseName", baseName);
        signer.addString("clientIp", clientIp);

        MultiValueMap<String, Object> paramMap = new LinkedMultiValueMap<>();
        // The multipart form carries the file plus the same signed fields; the signature covers
        // serviceId, baseName and clientIp.
        paramMap.add("file", new FileSystemResource(file));
        paramMap.add("serviceId", EnvGlobal.globalServiceId);
        paramMap.add("baseName", baseName);
        paramMap.add("clientIp", clientIp);
        paramMap.add("signature", signer.getShal());
        MediaType mediaType = MediaType.parseMediaType("multipart/form-data");
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(mediaType);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(paramMap, httpHeaders);
        try {
            JSONObject respJson = restTemplate.postForObject(exportUrl + "/uploadYaml", requestEntity, JSONObject.class);
            // A response without retCode is treated as a failure, and the whole JSON is logged.
            boolean connected = respJson.containsKey("retCode");
            if (!connected) {
                log.error("upload file {} error,respJson {}", file.getAbsolutePath(), respJson);
            } else {
                int retCode = respJson.getIntValue("retCode");
                String retMsg = respJson.getString("retMsg");
                String filename = respJson.getString("filename");
                if (retCode == 0) {
                    // The server-chosen filename must resolve inside the export directory.
                    // "../x.yaml" normalises outside it, and an empty name equals the directory
                    // itself, so both return -1 before any file is deleted or copied.
                    Path exportDir = Paths.get(cfgExportDir).toAbsolutePath().normalize();
                    Path targetPath = new File(cfgExportDir + File.separator + filename).toPath().toAbsolutePath().normalize();
                    if (!targetPath.startsWith(exportDir) || targetPath.equals(exportDir)) {
                        log.error("upload file {} error,invalid filename {}", file.getAbsolutePath(), filename);
                        return -1;
                    }
                    log.info("upload file {} success,filename {}", file.getAbsolutePath(), filename);
                    //delete old file。禁止删除配置文件夹
                    // Old files are baseName followed by a non-word character (baseName-<version>.yaml)
                    // and temp files baseName_<uuid>.yaml; a longer base name such as service_cfg316
                    // for service_cfg3 is another config's.
                    for (File file1 : new File(cfgExportDir).listFiles()) {
                        // Files that do not start with baseName get an empty rest, which neither
                        // alternative below matches, so they are kept.
                        String rest = file1.getName().startsWith(baseName) ? file1.getName().substring(baseName.length()) : "";
                        // With baseName prod_list, "prod_list-3.yaml" (rest "-3.yaml") and
                        // "prod_list_<uuid>.yaml" are deleted. "prod_list_x.yaml" and the current
                        // temporary file are kept.
                        if (file1.isFile() && rest.matches("\\W.*|_[0-9a-f-]{36}\\.yaml") && !file1.getAbsolutePath().equals(file.getAbsolutePath())) {
                            file1.delete();
                        }
                    }
                    //copy newFile
                    Files.copy(file.toPath(), targetPath);
                    //delete tmpFile
                    file.delete();
                    return 0;
                } else {

                    log.error("upload file {} error,retCode {},retMsg {}", file.getAbsolutePath(), retCode, retMsg);
                    return -1;
                }
            }
        } catch (Exception e) {
            log.error("upload file {} exception", file.getAbsolutePath(), e);
        }
        return -1;
    }

    public void dump(Map<String, Object> map) {
        // Dumps emit an alarm only while needAlarm holds; the map argument is not used.
        if (!needAlarm()) return;
        String alarmMsg = "cfgexportservice has error";
        AlarmUtils.alarm(alarmId, alarmMsg, "cfgexportservice", getTargetAddrs());
    }

    public void healthCheck(List<HealthStatus> list) {
        // Adds a single unhealthy status while failures persist; when healthy, nothing is added.
        if (!needAlarm()) return;
        HealthStatus healthStatus = new HealthStatus(alarmId, false, "cfgexportservice has error", "cfgexportservice", getTargetAddrs());
        list.add(healthStatus);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }

    /**
     * Example: a first failure at time T with the default 150 starts alarming once now reaches T +
     * 150000 ms. A value of 0 means no failure is recorded.
     */
    boolean needAlarm() {
        if (lastErrorTime == 0) return false;
        long now = System.currentTimeMillis();
        return (now - lastErrorTime) >= (errorTimeToAlarm * 1000);
    }

    /**
     * Only the first failure is kept, so repeated failures do not push the alarm time back.
     */
    void updateLastErrorTime(long now) {
        //keep the time of the first error
        if (lastErrorTime == 0) {
            lastErrorTime = now;
        }
    }

    String getTargetAddrs() {
        //http://ip:port/path
        int p1 = exportUrl.indexOf("//");
        if (p1 < 0) return exportUrl;
        p1 += 2;
        int p2 = exportUrl.indexOf("/", p1);
        if (p2 < 0) return exportUrl;
        return exportUrl.substring(p1, p2);
    }

    //将驼峰的输入转为下划线
    public static String toUnderscore(String str) {
        //将大写字符转为下划线加小写字符
        Matcher matcher = underscorePattern.matcher(str);
        // Each uppercase letter becomes an underscore plus its lowercase form: "serviceCfg316"
        // becomes "service_cfg316". A leading capital would give a leading underscore.
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    // 将下划线的输入转为驼峰
    public static String toCamelCase(String str) {
        // The input is lowercased first, so "PROD_FEATURE" becomes "prod_feature" and then
        // "prodFeature". An underscore followed by a digit, as in "a_1", becomes "a1".
        String temp = str.toLowerCase();
        Matcher matcher = camelCasePattern.matcher(temp);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, matcher.group(1).toUpperCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public void notifyExport(String userName, long userId, String configNames, String reqPath) {
        notifyExportService.notifyExport(userName, userId, configNames, reqPath);
    }

    /**
     * The configNames and reqPath variant sends an empty user name and user id 0.
     */
    public void notifyExport(String configNames, String reqPath) {
        notifyExportService.notifyExport("", 0, configNames, reqPath);
    }

    /**
     * Returns an empty list on any transport, HTTP or parse failure, so callers then register no
     * serviceCfg entries. Numeric ids in "serviceCfgList" are converted to strings such as "316".
     */
    public List<String> getServiceCfg() {
        HttpClientReq req = new HttpClientReq("GET", exportUrl + "/getServiceCfg");
        req.setTimeout(timeout);
        HttpClientRes res = httpClient.call(req);
        if (res.getRetCode() != 0 || res.getHttpCode() != 200) {
            log.error("get all serviceCfgInfo error, retCode=" + res.getRetCode() + ",httpCode=" + res.getHttpCode() + ",content=" + res.getContent());
            return new ArrayList<>();
        }

        Map<String, Object> stringObjectMap = Json.toMap(res.getContent());
        if (stringObjectMap == null) {
            log.error("get  getServiceCfg stringObjectMap  null");
            return new ArrayList<String>();
        }
        Object serviceCfgList = stringObjectMap.get("serviceCfgList");
        if (serviceCfgList == null) {
            log.error("get getServiceCfg serviceCfgList  null");
            return new ArrayList<String>();
        }
        List<Integer> allFileNames = (List<Integer>) serviceCfgList;
        List<String> strList = allFileNames.stream().map(String::valueOf).collect(Collectors.toList());
        return strList;
    }
}
