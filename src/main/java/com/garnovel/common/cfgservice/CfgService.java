/*
 * Keeps Spring beans that implement CfgListener supplied with configuration lists pulled from a
 * remote config service. At init, the bean's own methods named notifyFinished or ending in
 * "Changed" are scanned to build the set of file basenames. Changed files are then fetched through
 * a signed POST, decrypted and unzipped, written to a local directory under a shared lock, and
 * parsed as YAML lists. Those lists go to the listener methods in @Order order. A one-thread
 * Quartz cron job repeats the pull each minute; a second scheduler re-notifies at the begin/end
 * times of @TimeBased entries, and in local/dev profiles a per-second job re-notifies when cached
 * files change. Health checks and dumps raise an alarm once pulls keep failing for
 * errorTimeToAlarm seconds.
 */
package com.garnovel.common.cfgservice;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.exps.ExpConfigs;
import com.garnovel.common.exps.Layer;
import com.garnovel.common.sec.SecUtils;
import com.garnovel.common.sec.Signer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import krpc.common.Json;
import krpc.common.OOMDetector;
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
import krpc.rpc.util.compress.Zlib;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.Order;

/**
 * 通用配置服务client端
 */
public class CfgService implements HealthPlugin, DumpPlugin, ApplicationContextAware, RunCmdPlugin {
    private static Logger log = LoggerFactory.getLogger(CfgService.class);

    /**
     * Appended to a salt shorter than 16 characters, so toAesPwd can cut a 16-character AES key
     * from any non-null salt.
     */
    private static final String PADDING_STR = "9900112233445566778899";
    /**
     * Initialization vector for the AES/CBC decryption in decryptAndUnzip; a payload decrypts
     * correctly only if it was encrypted with this same IV and the key from toAesPwd.
     */
    private static final String AES_IV = "8901234567890123";

    /**
     * Sent as "version" in each pull request; unlike the other request fields it is not added to
     * the Signer signature.
     */
    private static int DOWNLOAD_VERSION = 2;

    /**
     * Built by string concatenation when the class is loaded, so EnvGlobal.globalServiceId must
     * already be set by then; used as the alarm id by both healthCheck and dump.
     */
    private static String alarmId = EnvGlobal.globalServiceId + "010";

    /**
     * Substituted when an entry has no begin-time field or its value is empty or missing;
     * startSchedulerTimeBased never schedules a job for this value.
     */
    private static final String DEFAULT_START_TIME = "2010-01-01 00:00:00";
    /**
     * Substituted for a missing or empty end time; like the start default it is skipped when
     * time-based jobs are scheduled.
     */
    private static final String DEFAULT_END_TIME = "2050-01-01 00:00:00";

    /**
     * All time strings in this pattern have fixed-width fields, so comparing them as plain strings
     * gives chronological order; filterTimeBased and startSchedulerTimeBased rely on this.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Optional field read by denyCfgData; getObjValue does not log an error when a mapping class
     * lacks a field of this name.
     */
    private static final String CFG_DENY_FIELD = "ruleType";

    /**
     * Names the local cache directory /opt/data/<gitName>/biz_conf created in init.
     */
    @Value("${git.name}")
    private String gitName;

    /**
     * Used twice: as the Signer key for pull requests and, through toAesPwd, as the AES key for
     * payloads.
     */
    @Value("${envconfig.cfgservice.salt}")
    private String salt;

    @Value("${envconfig.cfgservice.url}")
    private String url;

    /**
     * Applied both to the pull POST and to every download GET.
     */
    @Value("${envconfig.cfgservice.timeout:15000}")
    private int timeout;

    /**
     * Passed to the HTTP client before its init call.
     */
    @Value("${envconfig.cfgservice.maxResponseContentLength:100000000}")
    private int maxResponseContentLength;

    /**
     * In seconds; needAlarm multiplies by 1000, so the default 150 means 150000 ms of continuous
     * failure before alarming.
     */
    @Value("${envconfig.cfgservice.errorTimeToAlarm:150}")
    private int errorTimeToAlarm = 150;

    /**
     * Shifts time-based switching earlier: jobs fire this many milliseconds before each boundary,
     * and loadFromTimeBasedScheduler evaluates "now" the same amount ahead. With 500 a job for
     * 12:00:00 fires at 11:59:59.500 and computes now as 12:00:00, so the entry beginning then is
     * already active.
     */
    @Value("${envconfig.cfgservice.advanceMillis:0}")
    private int advanceMillis = 0;

    @Value("${envconfig.cfgservice.notifyChangedOnly:false}")
    private boolean notifyChangedOnly = false;

    /**
     * Local address sent and signed with every pull; set in init before the first load.
     */
    private String clientIp;
    /**
     * 16-character AES key derived from salt in init.
     */
    private String aesPwd;
    private ApplicationContext ctx;
    /**
     * Comma-joined basenames collected by parseConfigsInternal; sent to the server, used to list
     * local files, and its element count is the number of files each full load must find.
     */
    private String baseNames;
    /**
     * Sorted ascending by ord after scanning; both passes of notifyListenerInternal walk it in
     * this order.
     */
    private List<ListenerInfo> listnerInfos;
    /**
     * Every notifyFinished method found; each is invoked without arguments after all Changed
     * methods of a successful notification.
     */
    private List<NotifyFinishInfo> notifyFinishedInfos;
    private DefaultHttpClient httpClient;
    private Zlib zlib;
    private ObjectMapper mapper;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // parseConfigsInternal reads listener beans from this context during init, so the context
        // must be set before init runs.
        this.ctx = applicationContext;
    }

    /**
     * Per-method registration of one Changed method: which bean and method to call, the file
     * basename it consumes, its declared parameter type (paramCls) and the element class the YAML
     * is read into (mappingCls).
     */
    static class ListenerInfo {
        Object configBean;
        Method method;
        String basename;
        Class paramCls;
        Class mappingCls;

        int ord;
        boolean timeBased;
        String beginTimeField;
        String endTimeField;
        /**
         * Comma-separated field names whose joined values group active time-based entries so that
         * one entry per group survives.
         */
        String timebasedUniqueFields;

        boolean appIdMapping;
        String appIdField;
        String appIdUniqueFields;
    }

    /**
     * A bean's notifyFinished method, matched by name only and invoked with no arguments.
     */
    static class NotifyFinishInfo {
        Object configBean;
        Method method;
    }

    /**
     * 初始化调用
     */
    public void init() {
        // The zlib codec, the YAML mapper and the AES key are set before parsing, since every
        // later load uses them.
        this.zlib = new Zlib();
        this.mapper = new ObjectMapper(new YAMLFactory());
        // Keys in the YAML that the mapping class lacks are ignored instead of failing the whole
        // file.
        this.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        this.aesPwd = toAesPwd(salt);

        /**
         * 先解析配置项, 初始化的时候快速失败
         */
        boolean ok = parseConfigs();
        // No listener methods means no basenames, so nothing is fetched and neither the HTTP
        // client nor a scheduler is created.
        if(!ok) {
            /**
             * 没有配置项, 直接返回
             */
            log.info("no config file found");
            return;
        }

        // Must be set before loadFirst because the pull request sends and signs it.
        this.clientIp = IpUtils.localIp();

        /**
         * 存放配置的路径为: /opt/data/[git_name]/biz_conf
         */
        String cfgDir = "/opt/data/" + gitName + "/biz_conf";
        // Failure to prepare the cache directory aborts init with an exception before any network
        // call.
        ok = CfgFileUtils.initCfgDir(cfgDir);
        if(!ok) {
            throw new RuntimeException("biz_conf dir init failed");
        }

        /**
         * 初始化http客户端
         */
        this.httpClient = new DefaultHttpClient();
        // Configured before init() so the limit applies to every later call.
        this.httpClient.setMaxResponseContentLength(maxResponseContentLength);
        this.httpClient.init();

        /**
         * 先尝试从远程加载, 失败再从本地加载
         */
        ok = loadFirst();
        // halt ends the JVM at once without running shutdown hooks, so a service never starts
        // without configuration; the return is reached only if halt returns.
        if(!ok) {
            /**
             * 远程拉取,本地加载都失败时, 直接exit
             */
            Runtime.getRuntime().halt(-1);
            return;
        }

        /**
         * 启动定时刷新任务
         */
        initScheduler();

        log.info("CfgService inited");
    }

    /**
     * 每分钟拉取配置的秒数, 以及拉取前的等待毫秒数
     */
    int secondsToReload = 51;
    int sleepMillisBeforeReload = 0;

    /**
     * 每1分钟拉取一次配置
     */
    void initScheduler() {
        /**
         * 根据serviceId计算每分钟拉取的秒数和等待毫秒数, 错开不同服务的拉取时间
         */
        this.secondsToReload = (int)Math.abs(MurmurHash.hash(String.valueOf(EnvGlobal.globalServiceId)) % 60L);
        this.sleepMillisBeforeReload = (int)Math.abs(MurmurHash.hash(String.valueOf(EnvGlobal.globalServiceId)) % 1000L);

        try {
            /**
             * 启动一个线程的调度器
             */
            Properties p = new Properties();
            p.put("org.quartz.threadPool.threadCount", "1");
            p.put("org.quartz.scheduler.instanceName", "envconfig_cfgservice_quartz");

            StdSchedulerFactory factory = new StdSchedulerFactory();
            factory.initialize(p);

            this.scheduler = factory.getScheduler();

            JobDataMap map = new JobDataMap();
            // Quartz creates job objects itself, so the service reaches the job through the
            // JobDataMap under the key "parent".
            map.put("parent", this);

            JobDetail job = JobBuilder.newJob(ReloadCfgJob.class).withIdentity("reloadJob")
                    .setJobData(map).build();

            // Quartz cron fields begin with seconds, so with secondsToReload 17 this reads "17 * *
            // * * ?" and fires at second 17 of every minute.
            String cronStr = secondsToReload + " * * * * ? ";
            CronTrigger cronTrigger = (CronTrigger) TriggerBuilder.newTrigger()
                    .withIdentity("reloadTrigger")
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronStr))
                    .build();
            scheduler .scheduleJob(job, cronTrigger);

            // Only local and dev profiles watch the local cache files for manual edits.
            if(isLocalOrDev()) {
                JobDataMap map1 = new JobDataMap();
                map1.put("parent", this);

                JobDetail job1 = JobBuilder.newJob(CheckLocalCfgJob.class).withIdentity("checklocalJob")
                        .setJobData(map1).build();

                // Fires every second; checkConfigLocalChanged is synchronized, so a slow check
                // cannot overlap the next one.
                String cronStr1 = "* * * * * ? ";
                CronTrigger cronTrigger1 = (CronTrigger) TriggerBuilder.newTrigger()
                        .withIdentity("checkLocalTrigger")
                        .withSchedule(CronScheduleBuilder.cronSchedule(cronStr1))
                        .build();
                scheduler .scheduleJob(job1, cronTrigger1);
            }

            scheduler.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * local和dev环境, 监测本地文件变化
     * @return
     */
    boolean isLocalOrDev() {
        // Exact, case-sensitive profile comparison; EnvGlobal.globalProfile must be non-null.
        return EnvGlobal.globalProfile.equals("local") || EnvGlobal.globalProfile.equals("dev");
    }

    /**
     * Public static with the default constructor so Quartz can instantiate it; it only forwards to
     * the parent's reload.
     */
    public static class ReloadCfgJob implements Job {

        @Override
        public void execute(JobExecutionContext ctx) {
            CfgService parent = (CfgService)ctx.getJobDetail().getJobDataMap().get("parent");
            parent.reload();
        }
    }

    /**
     * Same pattern as ReloadCfgJob, forwarding to checkConfigLocalChanged.
     */
    public static class CheckLocalCfgJob implements Job {

        @Override
        public void execute(JobExecutionContext ctx) {
            CfgService parent = (CfgService)ctx.getJobDetail().getJobDataMap().get("parent");
            parent.checkConfigLocalChanged();
        }
    }

    /**
     * Minute-level reload scheduler created by initScheduler.
     */
    Scheduler scheduler;
    /**
     * Separate scheduler for one-shot time-based jobs; it is replaced whenever
     * initSchedulerTimeBased runs.
     */
    Scheduler schedulerTimeBased;

    /**
     * Each shutdown failure is swallowed separately, so the HTTP client is still closed after a
     * scheduler error.
     */
    public void close() {
        try {
            scheduler.shutdown();
        } catch (Exception e) {
        }

        if(schedulerTimeBased != null) {
            try {
                schedulerTimeBased.shutdown();
            } catch (Exception e) {
            }
        }

        if(httpClient != null) {
            httpClient.close();
        }

        log.info("CfgService closed");
    }

    /**
     * Set during parseConfigsInternal when any listener is time based; it makes partial reloads
     * fall back to full reloads.
     */
    boolean hasTimeBasedConfig = false;

    /**
     * Every begin and end time that filterTimeBased has seen since the last
     * initSchedulerTimeBased; startSchedulerTimeBased turns each future one into a job.
     */
    volatile Set<String> triggerTimeTimeBased = new HashSet<>();

    /**
     * 先从远程拉取配置, 失败则使用本地配置缓存
     * @return
     */
    boolean loadFirst() {
        // firstTime=true makes loadFromRemote notify listeners even when the file names match the
        // cache; if the remote fails, every cached file is loaded with null as the changed list.
        boolean ok = loadFromRemote(true);
        if(!ok) {
            ok = loadFromLocal(null);
        }

        if(!ok) {
            /**
             * 配置文件，一个都没有加载上
             */
            log.error("config file cannot be loaded from both remote and local");
            return false;
        }

        return true;
    }

    /**
     * Zero means no ongoing failure; otherwise it holds the time of the first failure of the
     * current run of failures.
     */
    private volatile long lastErrorTime = 0;

    /**
     * 从上次加载错误开始，在指定时间内持续加载配置失败，则触发告警
     * @return
     */
    boolean needAlarm() {
        // No failure recorded means healthy.
        if(lastErrorTime == 0) {
            return false;
        }

        long now = System.currentTimeMillis();
        // True once failures have lasted errorTimeToAlarm seconds from the first one, e.g. first
        // failure at t and errorTimeToAlarm 150 gives an alarm from t+150000 ms.
        return now - lastErrorTime >= errorTimeToAlarm * 1000;
    }

    void updateLastErrorTime(long now) {
        // Only the first failure of a run is stored, so the alarm delay counts from the start of
        // the outage rather than from the latest error.
        if(lastErrorTime == 0) {
            lastErrorTime = now;
        }
    }

    /**
     * 定时调用
     */
    synchronized void reload() {
        // Captured before the staggering sleep, so a failure is dated from the start of this
        // attempt.
        long now = System.currentTimeMillis();

        try {
            // The hashed delay spreads pulls within the chosen second; an interrupt just cuts the
            // wait short.
            if(sleepMillisBeforeReload > 0) {
                try { Thread.sleep(sleepMillisBeforeReload); } catch(InterruptedException e) {}
            }

            boolean ok = loadFromRemote(false);
            if(ok) {
                // Any success clears the failure run and stops the alarm condition.
                lastErrorTime = 0;
            } else {
                updateLastErrorTime(now);
            }
        } catch (Exception e) {
            // Exceptions count as failures the same way a false result does.
            updateLastErrorTime(now);

            log.error("loadFromRemote exception", e);
        }
    }

    @Override
    public boolean supports(String cmd) {
        // Only the "loadcfg" command is handled by runCmd.
        return "loadcfg".equals(cmd);
    }

    @Override
    public synchronized RunCmdRes runCmd(RunCmdReq runCmdReq) {
        /**
         * 立即从远程刷新配置
         */
        long now = System.currentTimeMillis();
        try {
            boolean ok = loadFromRemote(false);
            if(ok) {
                lastErrorTime = 0;
            } else {
                updateLastErrorTime(now);
            }
            log.info("runCmd loadFromRemote reloaded, result=" + ok + ", ts=" + (System.currentTimeMillis() - now));
        } catch (Exception e) {
            updateLastErrorTime(now);

            log.error("loadFromRemote exception, ts=" + (System.currentTimeMillis() - now), e);
        }

        return RunCmdRes.ok();
    }

    /**
     * 从远程拉取配置
     * @return
     */
    boolean loadFromRemote(boolean firstTime) {
        // Comma-joined names of the cached files for the requested basenames; the server compares
        // them with its own list.
        String localFileNames = CfgFileUtils.getLocalConfigFiles(baseNames);

        Map<String, Object> params = new HashMap<>();
        params.put("serviceId", EnvGlobal.globalServiceId);
        params.put("baseNames", baseNames);
        params.put("localFileNames", localFileNames);
        params.put("clientIp", this.clientIp);
        params.put("version", DOWNLOAD_VERSION);

        // The signature covers serviceId, baseNames, localFileNames and clientIp; version and
        // signature are sent unsigned.
        Signer signer = new Signer(salt);
        signer.addInt("serviceId", EnvGlobal.globalServiceId);
        signer.addString("baseNames", baseNames);
        signer.addString("localFileNames", localFileNames);
        signer.addString("clientIp", this.clientIp);
        params.put("signature", signer.getShal());

        HttpClientReq req = new HttpClientReq("POST", url);
        req.setContent(Json.toJson(params));
        req.setTimeout(this.timeout);

        long t1 = System.currentTimeMillis();
        HttpClientRes res = httpClient.call(req);
        long ts = System.currentTimeMillis() - t1;
        // A slow pull is only logged; the response is still processed.
        if(ts >= 3000L) {
            log.warn("load config file too slow, ts={}ms", ts);
        }

        // A transport error (non-zero retCode) or any non-200 status fails the pull before headers
        // are read.
        if(res.getRetCode() != 0 || res.getHttpCode() != 200) {
            log.error("config file cannot be loaded from remote, retCode={},httpCode={},content={}", res.getRetCode(), res.getHttpCode(), res.getContent());
            return false;
        }

        /**
         * 返回json时, 检查其中的retCode
         */
        String contentType = res.getContentType();
        // A JSON body is an error or status reply rather than a file payload; anything except
        // retCode "0" fails, and retCode "0" goes on to the headers.
        if(contentType.equals("application/json")) {
            Map<String, Object> retMap = Json.toMap(res.getContent());
            if (retMap == null || !retMap.containsKey("retCode") || !retMap.get("retCode").toString().equals("0")) {
                log.error("config file cannot be loaded from remote, retCode={},httpCode={},content={}", res.getRetCode(), res.getHttpCode(), res.getContent());
                return false;
            }
        }

        // The server's full list of current file names; without it the cache cannot be reconciled,
        // so the pull fails.
        String s = res.getHeader("X-FILENAMES");
        if(s == null || s.isEmpty()) {
            log.error("X-FILENAMES not found, content={}", res.getContent());
            return false;
        }

        List<String> allFileNames = CfgFileUtils.toList(s.trim());

        boolean fileChanged = false;
        /**
         * 检查本地文件名和服务端文件名是否匹配
         */
        if(!matchFileNames(localFileNames, allFileNames)) {
            fileChanged = true;  //说明文件名有变化
        }

        List<CfgFile> changedFiles = null;
        // Number of files carried in the body; zero or below means the body is not decrypted and
        // only name reconciliation runs.
        int n = TypeSafe.anyToInt(res.getHeader("X-RETURN-FILES"));
        if(n > 0) {
            // The whole body is one encrypted, zipped blob that CfgFileUtils.parseContent splits
            // into files.
            String content = decryptAndUnzip(res.getRawContent());
            if(content == null) {
                log.error("content decrypt and unzip failed");
                return false;
            }

            changedFiles = CfgFileUtils.parseContent(content);
            if(changedFiles == null) {
                log.error("content cannot be parsed into config files");
                return false;
            }

            // Must match the header count exactly, so a truncated or extra payload fails before
            // anything is written.
            if(changedFiles.size() != n) {
                log.error("changed file size not match X-RETURN-FILES in header");
                return false;
            }

            // Runs before the lock is taken, so network time is never spent holding it; any failed
            // download aborts before files are saved.
            boolean downloadOk = downloadCfgFiles(changedFiles);
            if(!downloadOk) {
                log.error("download file failed");
                return false;
            }
        }

        /**
         * 先加锁
         */
        lock.lock();

        try {
            if (changedFiles != null) {
                // Writes the received contents into the cache directory before stale files are
                // removed.
                boolean ok = CfgFileUtils.saveToFile(changedFiles);
                if (!ok) {
                    log.error("save changed files failed");
                    return false;
                }
            }

            // Deletes cached files missing from the server's list; a failure aborts before
            // listeners are notified.
            boolean ok = CfgFileUtils.removeNotMatched(allFileNames);
            if (!ok) {
                log.error("remove not used config files failed");
                return false;
            }
        } finally {
            /**
             * 解锁
             */
            lock.unlock();
        }

        /**
         * 如果文件名没有变化, 则不需要通知config bean，
         * 但启动的时候，还是需要加载的
         */
        if(!firstTime && !fileChanged) {
            return true;
        }

        // At startup every file is loaded; later the changed list, possibly null when no files
        // were returned, lets loadFromLocal choose a partial or full notification.
        return loadFromLocal(firstTime ? null : changedFiles);
    }

    /**
     * 根据CfgFile的下载链接批量下载配置
     * @param changedFiles
     * @return
     */
    boolean downloadCfgFiles(List<CfgFile> changedFiles) {
        // Nothing to download counts as success.
        if(changedFiles == null || changedFiles.isEmpty()) {
            return true;
        }

        for(CfgFile f : changedFiles) {
            // Files without a download URL keep the content that came inline in the response body.
            String url = f.parseDownloadUrl();
            if(url == null) {
                /**
                 * 没有下载链接, 无需下载
                 */
                continue;
            }

            // Stops at the first failed file; loadFromRemote then returns before saving, so
            // earlier downloads are discarded.
            boolean ok = downloadCfgFile(f, url);
            if(!ok) {
                return false;
            }
        }

        return true;
    }

    /**
     * 根据CfgFile的下载链接下载配置
     * @param cfgFile
     * @param url
     * @return
     */
    boolean downloadCfgFile(CfgFile cfgFile, String url) {
        HttpClientReq req = new HttpClientReq("GET", url);
        req.setTimeout(this.timeout);

        long t1 = System.currentTimeMillis();
        // Uses the same client and timeout as the pull; slow downloads are only logged.
        HttpClientRes res = httpClient.call(req);
        long ts = System.currentTimeMillis() - t1;
        if(ts >= 3000L) {
            log.warn("download url too slow, url={}, ts={}ms", url, ts);
        }

        if(res.getRetCode() != 0 || res.getHttpCode() != 200) {
            log.error("download url failed, retCode={},httpCode={},content={}", res.getRetCode(), res.getHttpCode(), res.getContent());
            return false;
        }

        // Downloaded payloads use the same AES and zlib encoding as the pull body.
        String content = decryptAndUnzip(res.getRawContent());
        if(content == null) {
            log.error("content decrypt and unzip failed, url={}", url);
            return false;
        }

        // Replaces the file's content so saveToFile writes the downloaded version.
        cfgFile.content = content;
        return true;
    }

    /**
     * 解密并且解压缩
     * @param buff
     * @return
     */
    String decryptAndUnzip(byte[] buff) {
        try {
            // AES/CBC/PKCS5Padding with the salt-derived key and the fixed IV; the decrypted bytes
            // are then inflated with zlib and read as UTF-8.
            byte[] decBytes = SecUtils.decrypt("AES", "AES/CBC/PKCS5Padding", this.aesPwd.getBytes(),
                    AES_IV.getBytes(), buff);
            byte[] plainBytes = this.zlib.unzip(decBytes);
            String content = new String(plainBytes, StandardCharsets.UTF_8);
            return content;
        } catch (Throwable e) {
            // Throwable is caught so an OutOfMemoryError on a huge payload is handed to
            // OOMDetector and logged; null tells callers the content was unusable.
            OOMDetector.detectOomException(e);
            log.error("decryptAndUnzip exception", e);
            return null;
        }
    }

    /**
     * 最近一次通知的配置文件列表
     */
    volatile List<CfgFile> lastNotifiedFiles;

    /**
     * 检测本地配置文件是否有变化
     */
    public synchronized void checkConfigLocalChanged() {
        // Outside local and dev the baseline is never filled, so this returns early.
        if(!isLocalOrDev()) {
            return;
        }

        List<CfgFile> l = this.lastNotifiedFiles;
        // Null until the first successful local load has run.
        if(l == null) {
            return;
        }

        boolean changed = false;
        List<CfgFile> changedList = new ArrayList<>();

        for(CfgFile f : l) {
            // Each file is checked against its cached state; only the changed ones are collected.
            if(CfgFileUtils.checkChanged(f)) {
                changed = true;
                changedList.add(f);
            }
        }

        if(changed) {
            // With notifyChangedOnly only these files are re-notified; otherwise loadFromLocal
            // re-reads all basenames.
            loadFromLocal(changedList);
        }
    }

    /**
     * 从本地文件尝试加载
     * @return
     */
    boolean loadFromLocal(List<CfgFile> changedFiles) {
        /**
         * 如果只是推送变化的配置, 则只加载变化的部分
         */
        if(this.notifyChangedOnly && changedFiles != null) {
            // A null list (startup or local fallback) always takes the full path.
            return loadFromLocalChanged(changedFiles);
        }

        return loadFromLocalAll();
    }

    boolean loadFromLocalChanged(List<CfgFile> changedFiles) {
        // Time-based lists must be rebuilt with fresh trigger times, so any time-based listener
        // forces a full reload.
        if(hasTimeBasedConfig) {
            return loadFromLocalAll();
        }

        // E.g. changed files for dict and exps give "dict,exps", which selects just those two
        // cached files.
        String changedNames = changedFiles.stream().map(f -> f.basename).collect(Collectors.joining(","));

        /**
         * 先加锁, 避免文件在读的时候被修改
         */
        lock.lock();

        String now = formatter.format(LocalDateTime.now());

        try {
            List<CfgFile> allCfgFiles = CfgFileUtils.getLocalFiles(changedNames);
            // Each requested basename must yield exactly one local file; two names and one file
            // fails the load without notifying anyone.
            if(allCfgFiles.size() != changedNames.split(",").length) {
                /**
                 * 读到的配置文件数量与需要的不一致
                 */
                log.error("config file count cannot be empty");
                return false;
            }

            if(isLocalOrDev()) {
                List<CfgFile> newList = new ArrayList<>(allCfgFiles);

                // Merges the re-read files with baseline entries for basenames not re-read, so the
                // baseline still covers every file.
                for(CfgFile f : this.lastNotifiedFiles) {
                    if(!newList.stream().anyMatch(k -> k.basename.equals(f.basename))) {
                        newList.add(f);
                    }
                }

                this.lastNotifiedFiles = newList;
            }

            // Only the changed files are passed, so listeners for other basenames are not called.
            // genAppIdMapping then returns null unless new_trip_app is among them, and the
            // previous mapping is reused.
            boolean ok = notifyListener(allCfgFiles, now);

            if(hasTimeBasedConfig) {
                startSchedulerTimeBased(now);
            }

            return ok;
        } finally {
            /**
             * 解锁
             */
            lock.unlock();
        }
    }

    boolean loadFromLocalAll() {
        // Replaces the time-based scheduler and clears the stored trigger times before reading, so
        // filterTimeBased rebuilds them from current data.
        if(hasTimeBasedConfig) {
            initSchedulerTimeBased();
        }

        /**
         * 先加锁
         */
        lock.lock();

        // The evaluation time is taken once, so every time-based listener in this pass is filtered
        // against the same instant.
        String now = formatter.format(LocalDateTime.now());

        try {
            List<CfgFile> allCfgFiles = CfgFileUtils.getLocalFiles(baseNames);
            // E.g. baseNames "dict,exps" requires exactly two local files; fewer or more fails the
            // load.
            if(allCfgFiles.size() != baseNames.split(",").length) {
                /**
                 * 读到的配置文件数量与需要的不一致
                 */
                log.error("config file count cannot be empty");
                return false;
            }

            if(isLocalOrDev()) {
                this.lastNotifiedFiles = allCfgFiles;
            }

            boolean ok = notifyListener(allCfgFiles, now);

            // Runs after notification because the trigger times are gathered while filterTimeBased
            // processes each list.
            if(hasTimeBasedConfig) {
                startSchedulerTimeBased(now);
            }

            return ok;
        } finally {
            /**
             * 解锁
             */
            lock.unlock();
        }
    }

    /**
     * Called by TimeBasedJob at a boundary; it re-notifies from the cache without replacing the
     * scheduler, so jobs still pending keep their schedule.
     */
    boolean loadFromTimeBasedScheduler() {
        /**
         * 先加锁
         */
        lock.lock();

        // Adding advanceMillis cancels the early firing of the job, so the boundary being crossed
        // is already in effect.
        LocalDateTime ldt = (advanceMillis == 0 ? LocalDateTime.now() :
                LocalDateTime.ofInstant(Instant.now().plusMillis(advanceMillis), ZoneId.systemDefault()));

        String now = formatter.format(ldt);

        try {
            List<CfgFile> allCfgFiles = CfgFileUtils.getLocalFiles(baseNames);
            if(allCfgFiles.size() != baseNames.split(",").length) {
                /**
                 * 读到的配置文件数量与需要的不一致
                 */
                log.error("config file count cannot be empty");
                return false;
            }

            if(isLocalOrDev()) {
                this.lastNotifiedFiles = allCfgFiles;
            }

            // filterTimeBased adds times again here, but the set ignores duplicates and no new
            // jobs are scheduled in this path.
            boolean ok = notifyListener(allCfgFiles, now);

            return ok;
        } finally {
            /**
             * 解锁
             */
            lock.unlock();
        }
    }

    /**
     * 初始化解析配置change方法
     */
    boolean parseConfigs() {
        try {
            // Any exception during scanning, such as a mapping class that cannot be loaded, halts
            // the JVM, so a bad listener declaration stops startup.
            return parseConfigsInternal();
        } catch (Exception e) {
            log.error("parseConfigsInternal exception", e);
            Runtime.getRuntime().halt(-1);
            return false;
        }
    }

    /**
     * Each non-empty field name must be declared directly on mappingCls (getDeclaredField skips
     * inherited fields); empty names are not checked.
     */
    boolean checkTimeBasedFieldsExists(ListenerInfo info) {
        if(!info.beginTimeField.isEmpty()) {
            try {
                info.mappingCls.getDeclaredField(info.beginTimeField);
            } catch (Exception e) {
                return false;
            }
        }

        if(!info.endTimeField.isEmpty()) {
            try {
                info.mappingCls.getDeclaredField(info.endTimeField);
            } catch (Exception e) {
                return false;
            }
        }

        if(!info.timebasedUniqueFields.isEmpty()) {
            String[] ss = info.timebasedUniqueFields.split(",");
            for (String s : ss) {
                try {
                    info.mappingCls.getDeclaredField(s);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Stricter than the time-based check: both the appId field and at least one unique field are
     * required and must be declared on mappingCls.
     */
    boolean checkAppIdFieldsFieldsExists(ListenerInfo info) {
        if(info.appIdField.isEmpty()) {
            return false;
        }

        try {
            info.mappingCls.getDeclaredField(info.appIdField);
        } catch (Exception e) {
            return false;
        }

        if(info.appIdUniqueFields.isEmpty()) {
            return false;
        }

        String[] ss = info.appIdUniqueFields.split(",");
        for (String s : ss) {
            try {
                info.mappingCls.getDeclaredField(s);
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    boolean parseConfigsInternal() {
        // Every CfgListener bean in the context contributes its methods.
        Map<String, CfgListener> listeners = ctx.getBeansOfType(CfgListener.class);

        listnerInfos = new ArrayList<>();
        notifyFinishedInfos = new ArrayList<>();

        Set<String> nameSet = new HashSet<>();

        for(CfgListener l : listeners.values()) {
            // Only methods declared on the bean's own runtime class are scanned; inherited methods
            // are not.
            Method[] methods = l.getClass().getDeclaredMethods();
            for (Method m : methods) {

                // Matched by name alone, whatever its parameters; later it is invoked with no
                // arguments.
                if (m.getName().equals("notifyFinished")) {
                    m.setAccessible(true);

                    NotifyFinishInfo info = new NotifyFinishInfo();
                    info.configBean = l;
                    info.method = m;

                    notifyFinishedInfos.add(info);
                    continue;
                }

                // Candidates must end in "Changed" and take exactly one parameter; anything else
                // is ignored.
                if (!m.getName().endsWith("Changed") || m.getParameterTypes().length != 1) {
                    continue;
                }

                m.setAccessible(true);

                ListenerInfo info = new ListenerInfo();
                info.configBean = l;
                info.method = m;
                // setAccessible above lets private Changed methods be invoked later by reflection.
                info.ord = Integer.MAX_VALUE;

                Order order = m.getAnnotation(Order.class);
                if(order != null) {
                    info.ord = order.value();
                }

                /**
                 * 有固定格式的method
                 */
                if (m.getName().equals("dictChanged") && m.getParameterTypes()[0].equals(Dicts.class)) {
                    info.basename = "dict";
                    info.paramCls = Dicts.class;
                    info.mappingCls = Dict.class;

                    nameSet.add("dict");
                } else if (m.getName().equals("errorMsgChanged") && m.getParameterTypes()[0].equals(ErrorMsgs.class)) {
                    info.basename = "error_msg";
                    info.paramCls = ErrorMsgs.class;
                    info.mappingCls = ErrorMsg.class;

                    nameSet.add("error_msg");
                } else if (m.getName().equals("expsChanged") && m.getParameterTypes()[0].equals(ExpConfigs.class)) {
                    info.basename = "exps";
                    info.paramCls = ExpConfigs.class;
                    info.mappingCls = Layer.class;

                    nameSet.add("exps");
                } else if (m.getParameterTypes()[0].equals(List.class)) {
                    String typeName = m.getGenericParameterTypes()[0].getTypeName();

                    /**
                     * 去掉尾部的Changed
                     */
                    info.basename = normalizeBaseName(m.getName().substring(0, m.getName().length() - 7));
                    info.paramCls = List.class;
                    info.mappingCls = toCls(typeName);

                    nameSet.add(info.basename);
                } else {
                    // Other parameter types are not registered and request no file.
                    continue;
                }

                // Only uniqueFields with no begin or end field passes the check but leaves the
                // listener non-time-based.
                TimeBased tb = m.getAnnotation(TimeBased.class);
                if(tb != null) {
                    info.beginTimeField = tb.beginTimeField();
                    info.endTimeField = tb.endTimeField();
                    info.timebasedUniqueFields = tb.uniqueFields();

                    // A field named in @TimeBased that mappingCls lacks stops the process at
                    // startup.
                    if(!checkTimeBasedFieldsExists(info)) {
                        log.error("@TimeBased fields not found in class, cls=" + info.mappingCls.getName());
                        Runtime.getRuntime().halt(-1);
                        return false;
                    }

                    if(!(info.beginTimeField.isEmpty() && info.endTimeField.isEmpty())) {
                        hasTimeBasedConfig = true;

                        info.timeBased = true;
                    }
                }

                AppIdMapping aim = m.getAnnotation(AppIdMapping.class);
                if(aim != null) {
                    info.appIdField = aim.appIdField();
                    info.appIdUniqueFields = aim.uniqueFields();

                    // Missing @AppIdMapping fields also halt the process.
                    if(!checkAppIdFieldsFieldsExists(info)) {
                        log.error("@AppIdMapping fields not found in class, cls=" + info.mappingCls.getName());
                        Runtime.getRuntime().halt(-1);
                        return false;
                    }

                    info.appIdMapping = true;
                }

                listnerInfos.add(info);
            }
        }

        /**
         * 对配置bean按order升序排列
         */
        Collections.sort(listnerInfos, (x, y) -> {
            return x.ord > y.ord ? 1 : (x.ord == y.ord ? 0 : -1);
        });

        StringBuilder b = new StringBuilder();
        // HashSet order is arbitrary, so baseNames has no defined order; consumers treat it as a
        // set or count its items.
        for(String name : nameSet) {
            if(b.length() > 0) {
                b.append(",");
            }
            b.append(name);
        }

        /**
         * 所有需要的文件名, 发送给远程配置服务
         */
        this.baseNames = b.toString();

        // False when no listener method was found, which makes init skip loading entirely.
        return !nameSet.isEmpty();
    }

    boolean notifyListener(List<CfgFile> files, String now) {
        try {
            // Exceptions from parsing or from listener methods become a false result; halt calls
            // inside still end the process.
            return notifyListenerInternal(files, now);
        } catch (Exception e) {
            log.error("notifyListenerInternal exception", e);
            return false;
        }
    }

    /**
     * 将版本号写入对象的 cfgVersion 字段中
     * @param mappingCls
     * @param objs
     * @param cfgVersion
     */
    void updateCfgVersion(Class mappingCls, List objs, String cfgVersion) {
        try {
            // Only the class's own declared field is used; a mapping class without cfgVersion is
            // skipped silently.
            Field f = mappingCls.getDeclaredField("cfgVersion");
            f.setAccessible(true);

            for(Object o : objs) {
                // The field must accept a String; any other type throws and is logged, leaving
                // later objects unset.
                f.set(o, cfgVersion);
            }
        } catch (NoSuchFieldException e) {
        } catch (Exception e) {
            log.error("updateCfgVersion exception", e);
        }
    }

    /**
     * Returns "" for a null value or an unreadable field, so callers never see null; e.g. Integer
     * 1 gives "1".
     */
    String getObjValue(Class mappingCls, Object o, String field)  {
        try {
            Field f = mappingCls.getDeclaredField(field);
            f.setAccessible(true);

            Object v = f.get(o);
            if(v == null) {
                return "";
            }

            return String.valueOf(v);
        } catch (Exception e) {
            //CFG_DENY_FIELD为非必传字段,存在报错则不进行处理
            if( !field.equals(CFG_DENY_FIELD) ){
                log.error("getObjValue exception", e);
            }
        }

        return "";
    }

    /**
     * Joins the field values with "@": fields city,type with values "sh" and null give "sh@".
     */
    String getObjKey(Class mappingCls, Object o, String[] keys) {
        StringBuilder b = new StringBuilder();
        for(String key : keys) {
            if(b.length() > 0) {
                b.append("@");
            }
            b.append(getObjValue(mappingCls, o, key));
        }

        return b.toString();
    }

    /**
     * Pairs an entry with its "begin#end" period string used as the sort key.
     */
    static class ObjectWithTime {
        Object o;
        String time;

        ObjectWithTime(Object o, String time) {
            this.o = o;
            this.time = time;
        }
    }

    /**
     * 根据起止时间过滤TimeBased配置, 找到当前应该生效的配置项
     * @param now
     * @param objs
     * @param info
     * @return
     */
    List filterTimeBased(String now, List objs, ListenerInfo info) {
        List<ObjectWithTime> tmpList = new ArrayList<>();

        for(Object o : objs) {
            // Defaults make an entry without bounds active at all times.
            String beginTime = DEFAULT_START_TIME;
            String endTime = DEFAULT_END_TIME;

            if(!info.beginTimeField.isEmpty()) {
                beginTime = getObjValue(info.mappingCls, o, info.beginTimeField);
            }

            if(beginTime.isEmpty()) {
                beginTime = DEFAULT_START_TIME;
            }

            if(!info.endTimeField.isEmpty()) {
                endTime = getObjValue(info.mappingCls, o, info.endTimeField);
            }

            if(endTime.isEmpty()) {
                endTime = DEFAULT_END_TIME;
            }

            // Boundaries are recorded even for entries skipped below, so a future start still gets
            // a job; defaults are recorded too but never scheduled.
            triggerTimeTimeBased.add(beginTime);
            triggerTimeTimeBased.add(endTime);

            // An entry is active when begin <= now < end: begin is inclusive and end exclusive, so
            // at exactly 12:00:00 an entry ending then is dropped and one starting then is kept.
            if(now.compareTo(beginTime) < 0) {
                continue;
            }

            if(now.compareTo(endTime) >= 0) {
                continue;
            }

            /**
             * 记录当前生效项的时间段, 之后按时间段排序并通过uniqueFields分组
             */
            String time = beginTime + "#" + endTime;
            tmpList.add(new ObjectWithTime(o, time));
        }

        /**
         * 对时间段升序排列
         */
        List list = tmpList.stream().sorted((x, y) -> {
            return x.time.compareTo(y.time);
        }).map(t -> t.o).collect(Collectors.toList());

        if(!info.timebasedUniqueFields.isEmpty()) {
            /**
             * 根据timebasedUniqueFields分组
             */
            Map resultMap = new TreeMap<>();
            String[] keysArray = info.timebasedUniqueFields.split(",");

            for(Object o : list) {
                String key = getObjKey(info.mappingCls, o, keysArray);

                /**
                 * key相同时, 时间段排序靠后的覆盖靠前的
                 */
                resultMap.put(key, o);
            }

            return new ArrayList<>(resultMap.values());
        }

        // Without unique fields every active entry is returned, sorted by period.
        return list;
    }

    /**
     * 启动TimeBase调度器
     * @param now
     */
    void startSchedulerTimeBased(String now) {
        // Job and trigger names are numbered from 0 on every call; loadFromLocalAll creates a
        // fresh scheduler before each call, so names do not repeat within one scheduler.
        int index = 0;

        try {
            for (String time : triggerTimeTimeBased) {
                if (time.equals(DEFAULT_START_TIME)) {
                    continue;
                }

                if (time.equals(DEFAULT_END_TIME)) {
                    continue;
                }

                // Times earlier than now are skipped; a time equal to now is still scheduled and
                // fires at once.
                if (now.compareTo(time) > 0) {
                    continue;
                }

                LocalDateTime ldt = LocalDateTime.parse(time, formatter);
                // Converted in the system time zone and moved advanceMillis earlier to match
                // loadFromTimeBasedScheduler's shifted clock.
                Date dt = new Date(ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - advanceMillis);

                JobDataMap map = new JobDataMap();
                map.put("parent", this);

                JobDetail job = JobBuilder.newJob(TimeBasedJob.class).withIdentity("timeBasedJob" + index)
                        .setJobData(map).build();
                // A trigger with only a start time fires once.
                SimpleTrigger trigger = (SimpleTrigger) TriggerBuilder.newTrigger()
                        .withIdentity("timeBasedTrigger" + index)
                        .startAt(dt)
                        .build();
                schedulerTimeBased.scheduleJob(job, trigger);

                index++;
            }

            // The scheduler is started even when no job was added; an unparsable time aborts the
            // remaining scheduling and is only logged.
            schedulerTimeBased.start();
        } catch (Exception e) {
            log.error("cannot start timebased scheduler", e);
        }
    }

    /**
     * Public static for Quartz to instantiate; forwards each boundary to
     * loadFromTimeBasedScheduler.
     */
    public static class TimeBasedJob implements Job {
        @Override
        public void execute(JobExecutionContext ctx) {
            CfgService parent = (CfgService)ctx.getJobDetail().getJobDataMap().get("parent");
            parent.loadFromTimeBasedScheduler();
        }
    }

    void initSchedulerTimeBased() {
        try {
            if (schedulerTimeBased != null) {
                /**
                 * shutdown已有的scheduler
                 */
                try {
                    // Shutting down drops pending time-based jobs, since the next full load
                    // schedules them again.
                    schedulerTimeBased.shutdown();
                } catch (Exception e) {
                    log.error("schedulerTimeBased shutdown exception", e);
                }
                schedulerTimeBased = null;

                lock.lock();
                try {
                    // Cleared under the lock so it does not race with a time-based load filling
                    // the set.
                    triggerTimeTimeBased.clear();
                } finally {
                    lock.unlock();
                }
            }

            /**
             * 启动一个线程的调度器
             */
            Properties p = new Properties();
            p.put("org.quartz.threadPool.threadCount", "1");
            p.put("org.quartz.scheduler.instanceName", "envconfig_cfgservice_quartz_timebased");

            StdSchedulerFactory factory = new StdSchedulerFactory();
            factory.initialize(p);

            // Created without starting; startSchedulerTimeBased starts it after jobs are added.
            this.schedulerTimeBased = factory.getScheduler();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成appId映射表
     * @param mergedFiles
     * @return
     */
    Map<String, String> genAppIdMapping(List<MergedCfgFile> mergedFiles) throws Exception {
        // The mapping comes only from the new_trip_app file, and only if some listener consumes
        // that basename.
        for(ListenerInfo info : listnerInfos) {
            for(MergedCfgFile f : mergedFiles) {
                if(!info.basename.equals(f.basename)) {
                    continue;
                }

                if(!info.basename.equals("new_trip_app")) {
                    continue;
                }

                List objs = loadYaml(f.content, info.mappingCls);
                // An empty or missing list yields an empty mapping, which means no cloning rather
                // than "unknown".
                if(objs == null || objs.size() == 0) {
                    return new HashMap<>();
                }

                Map<String, String> appIdMapping = new LinkedHashMap<>();

                for(Object o : objs) {
                    String appId = TypeSafe.anyToString(getObjValue(info.mappingCls, o, "appId"));
                    // Entries lacking either the child appId or the parent appId are skipped; the
                    // rest map child to parent in file order.
                    String parentAppId = TypeSafe.anyToString(getObjValue(info.mappingCls, o, "parentAppId"),"");
                    if(appId.isEmpty()) {
                        continue;
                    }

                    if(parentAppId.isEmpty()) {
                        continue;
                    }

                    appIdMapping.put(appId, parentAppId);
                }

                return appIdMapping;
            }
        }

        // Null means the batch held no new_trip_app file, so the caller falls back to the previous
        // mapping.
        return null;
    }

    /**
     * 为增加了appId映射字段的数据表生成映射数据
     * @param objs
     * @param info
     * @param appIdMapping
     * @return
     */
    List cloneAppData(List objs, ListenerInfo info, Map<String, String> appIdMapping) {
        List tmpList = objs;

        // Applied one mapping at a time, each pass taking the previous output, so clones made for
        // an earlier child can be copied again by a later pair.
        for(Map.Entry<String, String> entry : appIdMapping.entrySet()) {
            tmpList = cloneAppData(tmpList, info, entry.getKey(), entry.getValue());
        }

        return tmpList;
    }

    /**
     * 为增加了appId映射字段的数据表生成映射数据
     * @param objs
     * @param info
     * @param appId
     * @param parentAppId
     * @return
     */
    List cloneAppData(List objs, ListenerInfo info, String appId, String parentAppId) {
        // Insertion-ordered, so clones are appended in the parent's original order.
        Map<String, Object> allData = new LinkedHashMap<>();
        String[] keysArray = info.appIdUniqueFields.split(",");

        /**
         * 初始填充父appId的所有数据
         */
        for(Object o : objs) {
            // Collects every parent item keyed by its unique fields; items with an empty app id
            // are ignored.
            String k = getObjValue(info.mappingCls, o, info.appIdField);
            if(k.isEmpty()) {
                continue;
            }

            if(!k.equals(parentAppId)) {
                continue;
            }

            String fullKey = getObjKey(info.mappingCls, o, keysArray);
            allData.put(fullKey, o);
        }

        /**
         * 删除子appId自己定义的数据
         */
        for(Object o : objs) {
            String k = getObjValue(info.mappingCls, o, info.appIdField);
            if(k.isEmpty()) {
                continue;
            }

            if(!k.equals(appId)) {
                continue;
            }

            // The child's key is built with the parent id in place of its own, so it equals the
            // parent key it overrides. With unique fields appId,code, child item x@k1 yields p@k1
            // and parent item p@k1 is not cloned.
            String fullKey = getObjKeyWithAppIdMapping(info.mappingCls, o, keysArray, info.appIdField, parentAppId);
            allData.remove(fullKey);
        }

        /**
         * 在原有的数据后面追加新数据
         */
        List tmpList = new ArrayList<>();
        // Originals are kept in full and clones are appended after them.
        tmpList.addAll(objs);

        try {
            // Only fields declared on mappingCls are copied; inherited fields stay at their
            // defaults in clones.
            Field[] fields = info.mappingCls.getDeclaredFields();
            for(Field field : fields) {
                field.setAccessible(true);
            }

            for(Object o : allData.values()) {
                // mappingCls needs an accessible no-arg constructor; failure to build a clone
                // halts the process.
                Object other = info.mappingCls.newInstance();
                copyData(o, other, fields, info.appIdField, appId);

                tmpList.add(other);
            }
        } catch (Exception e) {
            log.error("cannot create bean for class, cls=" + info.mappingCls, e);
            Runtime.getRuntime().halt(-1);
            return null;
        }

        /**
         * 过滤ruleType字段值为1的数据
         */
        tmpList = denyCfgData(tmpList,info);

        return tmpList;
    }

    /**
     * 为增加了appId映射字段的数据表生成映射数据
     * @param o
     * @param other
     * @param fields
     * @param appIdField
     * @param appId
     */
    void copyData(Object o, Object other, Field[] fields, String appIdField, String appId) throws Exception {
        // Shallow copy: field values are shared by reference between the parent item and its
        // clone.
        Field copyField = null;

        for(Field field : fields) {
            if((field.getModifiers() & Modifier.STATIC) == Modifier.STATIC) {
                continue;
            }

            // copyFlag is excluded from copying and afterwards set to "1", marking clones; the
            // field must hold a String.
            if(field.getName().equals("copyFlag")) {
                copyField = field;
                continue;
            }

            Object v = field.get(o);
            // The app id field gets the child's id so the clone belongs to the child app.
            if(field.getName().equals(appIdField)) {
                v = appId;
            }

            field.set(other, v);
        }

        if(copyField != null) {
            copyField.set(other, "1");
        }
    }

    /**
     * Same "@"-joined key as getObjKey, except the app id field is replaced by parentAppId.
     */
    String getObjKeyWithAppIdMapping(Class mappingCls, Object o, String[] keys, String appIdField, String parentAppId) {
        StringBuilder b = new StringBuilder();
        for(String key : keys) {
            if(b.length() > 0) {
                b.append("@");
            }

            String v = getObjValue(mappingCls, o, key);
            if(key.equals(appIdField)) {
                v = parentAppId;
            }

            b.append(v);
        }

        return b.toString();
    }

    /**
     * 保存上次的appId映射
     */
    private Map<String, String> lastAppIdMapping = null;

    /**
     * 通知监听器
     * @param files
     * @param now
     * @return
     */
    boolean notifyListenerInternal(List<CfgFile> files, String now) throws Exception {
        // Null only before parseConfigsInternal has run.
        if(listnerInfos == null) {
            return false;
        }

        // Files are grouped per basename and then matched to listeners by basename.
        List<MergedCfgFile> mergedFiles = CfgFileUtils.mergeCfgFile(files);

        Map<String, String> appIdMapping = genAppIdMapping(mergedFiles);
        if(appIdMapping == null) {
            appIdMapping = this.lastAppIdMapping;
        } else {
            this.lastAppIdMapping = appIdMapping;
        }

        // Every list is built before any listener is invoked, so a YAML error or missing mapping
        // stops the round before a single listener is called.
        List objsList = new ArrayList(listnerInfos.size());

        for(ListenerInfo info : listnerInfos) {
            for(MergedCfgFile f : mergedFiles) {
                if(!info.basename.equals(f.basename)) {
                    continue;
                }

                List objs = loadYaml(f.content, info.mappingCls);
                // A parse error returns false for the whole round, while empty content gives an
                // empty list that is delivered.
                if(objs == null) {
                    return false;
                }

                // The version is stamped before filtering and cloning, so clones copy the stamped
                // value.
                updateCfgVersion(info.mappingCls, objs, f.version);

                if(info.timeBased) {
                    objs = filterTimeBased(now, objs, info);
                }

                if(info.appIdMapping) {
                    // A listener using @AppIdMapping with no mapping ever loaded halts the
                    // process.
                    if(appIdMapping == null) {
                        log.error("appIdMapping config not found, need to define public void newTripAppChanged(...) to use AppIdMapping");
                        Runtime.getRuntime().halt(-1);
                        return false;
                    }

                    if(appIdMapping.size() > 0) {
                        objs = cloneAppData(objs, info, appIdMapping);
                    }
                }

                // Entries are stored in the order of the nested loops, which the second pass
                // repeats exactly, so idx pairs each list with its listener.
                objsList.add(objs);
            }
        }

        int idx = 0;

        for(ListenerInfo info : listnerInfos) {
            for(MergedCfgFile f : mergedFiles) {
                if(!info.basename.equals(f.basename)) {
                    continue;
                }

                List objs = (List)objsList.get(idx++);

                /**
                 * 有固定格式的method的处理逻辑
                 */
                if (info.method.getName().equals("dictChanged") && info.paramCls.equals(Dicts.class)) {
                    // Fixed-format listeners get their list wrapped in the matching container
                    // type.
                    info.method.invoke(info.configBean, new Dicts(objs));
                } else if (info.method.getName().equals("errorMsgChanged") && info.paramCls.equals(ErrorMsgs.class)) {
                    info.method.invoke(info.configBean, new ErrorMsgs(objs));
                } else if (info.method.getName().equals("expsChanged") && info.paramCls.equals(ExpConfigs.class)) {
                    info.method.invoke(info.configBean, new ExpConfigs(objs));
                } else {
                    info.method.invoke(info.configBean, objs);

                    log.info("cfgservice config[" + f.basename + "] refreshed, size=" + objs.size());
                }
            }
        }

        // Runs after every Changed method, even when no listener matched any file in this batch.
        for(NotifyFinishInfo info : notifyFinishedInfos) {
            info.method.invoke(info.configBean);
        }

        return true;
    }

    /**
     * 加载配置项列表
     * @param content
     * @param cls
     * @return
     */
    public List<Object> loadYaml(String content, Class cls) throws Exception {
        // Null or empty content counts as an empty list rather than a failure.
        if(content == null || content.isEmpty()) {
            return new ArrayList<>();
        }

        TypeReference tr = new YamlListTypeReference(cls);

        try {
            // YamlListTypeReference makes the mapper build a list of cls elements; null reports a
            // parse error to the caller.
            List<Object> list = (List<Object>) mapper.readValue(content, tr);
            return list;
        } catch (Exception e) {
            log.error("loadYaml exception", e);
            return null;
        }
    }

    /**
     * 检查从远程获取的配置文件名称和本地文件名称是否匹配, matchFileNames
     * @param localFileNames
     * @param allFileNames
     * @return
     */
    boolean matchFileNames(String localFileNames, List<String> allFileNames) {
        Set<String> s1 = new HashSet<>();

        // An empty string splits into one empty name, so an empty cache never matches a non-empty
        // server list and the first pull marks files as changed.
        String[] ss = localFileNames.split(",");
        for(String s : ss) {
            s1.add(s);
        }

        Set<String> s2 = new HashSet<>();
        s2.addAll(allFileNames);
        return s1.equals(s2);
    }

    /**
     * Shared by cache writes, cache reads and trigger-time clearing; it is reentrant, so code
     * holding it may acquire it again.
     */
    ReentrantLock lock = new ReentrantLock();

    String toAesPwd(String salt) {
        String s = salt;
        // A salt of 16 or more characters is cut to its first 16; a shorter one is padded first,
        // e.g. a 3-character salt gets padding and the first 16 characters are kept.
        if(s.length() < 16) {
            s = s + PADDING_STR;
        }
        return s.substring(0, 16);
    }

    /**
     * 把驼峰格式的名称改为xxx_yyy的方式
     * @param s
     * @return
     */
    String normalizeBaseName(String s) {
        StringBuilder b = new StringBuilder();

        for(int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            // Each capital after the first character gets an underscore before lowercasing:
            // "ErrorMsg" gives "error_msg" and "appID" gives "app_i_d".
            if(i > 0 && (ch >= 'A' && ch <= 'Z')) {
                b.append("_").append(ch);
            } else {
                b.append(ch);
            }
        }

        return b.toString().toLowerCase();
    }

    /**
     * 字符串转为类型
     * @param typeName
     * @return
     */
    Class<?> toCls(String typeName) {
        // Takes the text between the first "<" and the first ">": "java.util.List<com.a.Foo>"
        // loads com.a.Foo. A raw List throws, and a nested generic yields an incomplete name that
        // fails to load.
        int p1 = typeName.indexOf("<");
        int p2 = typeName.indexOf(">");
        if(p1 >= 0 && p2 >= 0 && p1 < p2) {
            String clsName = typeName.substring(p1 + 1, p2);
            try {
                return Class.forName(clsName);
            } catch (Exception e) {
                throw new RuntimeException("config class not loaded, clsName=" + clsName);
            }
        }

        throw new RuntimeException("config class not found, typeName=" + typeName);
    }

    /**
     * 健康检查
     * @param list
     */
    @Override
    public void healthCheck(List<HealthStatus> list) {
        // Reports an unhealthy status only while needAlarm holds; otherwise the list is left
        // untouched.
        if(!needAlarm()) {
            return;
        }

        HealthStatus healthStatus = new HealthStatus(alarmId, false, "cfgservice has error", "cfgservice", getTargetAddrs());
        list.add(healthStatus);
    }

    /**
     * 被动检查
     * @param map
     */
    @Override
    public void dump(Map<String, Object> map) {
        if(!needAlarm()) {
            return;
        }

        String alarmMsg = "cfgservice has error";
        // Sends an alarm on every dump while the failure condition lasts.
        AlarmUtils.alarm(alarmId, alarmMsg, "cfgservice", getTargetAddrs());
    }

    String getTargetAddrs() {
        int p1 = url.indexOf("//");
        if(p1 < 0) {
            return url;
        }

        p1 += 2;

        int p2 = url.indexOf("/", p1);
        if(p2 < 0) {
            return url;
        }

        return url.substring(p1, p2);
    }

    /**
     * 过滤ruleType字段值为1的数据
     * @param objs 数据集
     * @param info 数据集在yml文件中的信息(包含当前class中的各种属性)
     */
    List denyCfgData(List objs, ListenerInfo info) {
        List tmpList = new ArrayList<>();

        for(Object o : objs) {
            // A missing field yields "" and the item is kept; only the exact string "1" removes
            // it.
            String k = getObjValue(info.mappingCls, o, CFG_DENY_FIELD);
            /**
             * 存在ruleType字段且值为1时, 过滤该数据
             * 在getObjValue中无对应属性字段或发生异常时返回""
             */
            if( !k.isEmpty() && k.equals( "1" ) ){
                continue;
            }

            tmpList.add(o);
        }

        return tmpList;
    }
}
