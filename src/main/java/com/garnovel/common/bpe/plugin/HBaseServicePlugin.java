/*
 * Serves HBase get, put, delete and scan as flow services named after the bean, running each
 * request on a bounded thread pool and completing a future with the result. service hands the
 * request to the pool and fails it if the pool ran it in the caller thread or if it waited too
 * long in the queue. Otherwise it dispatches on the text after the first dot of the lookup name to
 * an operation method, which reads request parameters and calls the HbaseTemplate. Any non-zero
 * code that canRecover accepts, on a request carrying wait seconds, goes to the Retrier. A
 * queue-full counter shared by pool tasks, dump and healthCheck turns rejections into metrics, an
 * alarm and an unhealthy status.
 */
package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServicePlugin;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.hbase.template.HbaseTemplate;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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

import krpc.common.AlwaysCallerRunsPolicy;
import krpc.common.NamedThreadFactory;
import krpc.common.OOMDetector;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.util.IpUtils;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class HBaseServicePlugin implements ServicePlugin, BeanNameAware, ApplicationContextAware, HealthPlugin, DumpPlugin {
    private static final Logger log = LoggerFactory.getLogger(HBaseServicePlugin.class);
    private static final String METHOD_PUT = "put";
    private static final String METHOD_DELETE = "delete";
    private static final String METHOD_GET = "get";
    private static final String METHOD_SCAN = "scan";
    private static final String SYMBOL_DOT = ".";
    private static final String SYMBOL_UNDERLINE = "_";

    /**
     * Appends a fixed suffix to the global service id; the same id tags the alarm in dump and the
     * status in healthCheck.
     */
    String alarmId = EnvGlobal.globalServiceId + "915";
    //bean名称，作为lookup名称的前缀
    String beanName = "hbase";
    //线程
    int threads = 0;
    //最大线程
    int maxThreads = 0;
    //队列
    int queueSize = 10000;

    /**
     * Name of the HbaseTemplate bean looked up in init; null or empty falls back to hbaseTemplate.
     */
    String template;


    ApplicationContext ctx;
    NamedThreadFactory threadFactory;
    ThreadPoolExecutor pool;
    HbaseTemplate hbaseTemplate;
    String localIp = IpUtils.localIp();

    /**
     * Incremented by pool tasks rejected while the pool is open and drained to zero by each dump.
     */
    AtomicInteger queueFullErrorCount = new AtomicInteger();
    /**
     * Holds the count drained by the latest dump, so healthCheck reflects the last dump interval
     * rather than a running total.
     */
    AtomicInteger lastQueueFullErrorCount = new AtomicInteger();
    volatile long lastWaitMicros = 0;	// 最近一次任务在队列中的等待时间(微秒)

    @Autowired
    Retrier retrier;

    /**
     * Family used for any column name without a colon in get, put and scan.
     */
    @Value("${hbase.defaultFamily:d}")
    String defaultFamily;

    @Override
    public void setBeanName(String s) {
        this.beanName = s;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        ctx = applicationContext;
    }


    @PostConstruct
    public void init() {
        // Spring runs this after the setters and setApplicationContext, so pool settings and
        // template must be set before this point to take effect. With 4 processors and threads
        // left at 0, the pool gets 32 core threads, and maxThreads is raised to 32 if lower.
        int processors = Runtime.getRuntime().availableProcessors();
        if (threads <= 0) {
            threads = processors * 8;
        }
        if (maxThreads < threads) {
            maxThreads = threads;
        }
        threadFactory = new NamedThreadFactory("bpe_hbase_pool_" + beanName);
        // The queue holds queueSize tasks; threads above the core count end after 60 idle seconds.
        // A task the pool cannot take is run in the submitting thread, which service detects by
        // thread id.
        pool = new ThreadPoolExecutor(threads, maxThreads, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize), threadFactory, AlwaysCallerRunsPolicy.instance);


        if (template==null || template.isEmpty()) {
            template = "hbaseTemplate";
        }

        hbaseTemplate = (HbaseTemplate) ctx.getBean(template);

        log.info("bpe hbase inited, name="+beanName);
    }

    @PreDestroy
    @Override
    public void close() {
        if (pool != null) {
            pool.shutdown();
            boolean ok=false;
            try {
                // An interrupt or other exception is swallowed and leaves ok false, which is only
                // logged.
                ok = pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (Exception e) {
            }
            log.info("hbase pool stopped, stop result={}", ok);
        }
    }

    @Override
    public List<String> getLookupNames() {
        // serviceInPool reads the text after the first dot, so a bean named my.hbase yields
        // my.hbase.get, which dispatches as hbase.get and fails with -841.
        String name = beanName.toLowerCase();
        List<String> list = new ArrayList<>();
        list.add(name+".get");
        list.add(name+".put");
        list.add(name+".delete");
        list.add(name+".scan");
        return list;
    }

    /**
     * @Function: hbase读写服务，在线程池中执行
     */
    @Override
    public CompletableFuture<FlowRes> service(String lookupName, FlowReq req) {
        // Each path of the task below completes this future once, error paths included.
        CompletableFuture<FlowRes> future = new CompletableFuture<>();
        // Captured on the caller thread so the pool thread can restore it.
        TraceContext traceContext = Trace.currentContext();

        // Microseconds; the task subtracts t1 to get its queue wait.
        long t1 = System.nanoTime() / 1000;
        long callerThreadId = Thread.currentThread().getId();
        pool.execute(() -> {
            long threadId = Thread.currentThread().getId();
            // 在调用线程中执行说明任务被拒绝：队列已满或线程池已关闭
            if (threadId == callerThreadId) {
                int retCode;
                // A rejection before shutdown counts as queue full (-823) and feeds dump's alarm;
                // after shutdown it is -622 and is not counted.
                if (!pool.isShutdown()) {
                    queueFullErrorCount.incrementAndGet();
                    retCode = -823;
                } else {
                    retCode = -622;
                }
                FlowRes res = FlowRes.failed(retCode);
                submitRetry(lookupName,req,res.retCode());
                future.complete(res);
                return;
            }
            long ts = (System.nanoTime() / 1000 - t1);
            lastWaitMicros = ts;
            if (traceContext != null) {
                Trace.restoreContext(traceContext);
                Trace.appendSpan("HBASEQ", "WAIT", t1, "SUCCESS", ts);
            } else {
                // Drops any context left on this reused pool thread by an earlier task.
                Trace.clearContext();
            }
            // 等待时间超过超时时间的90%，视为超时
            if (ts >= req.getTimeout()*9L/10L * 1000L) {
                FlowRes res = FlowRes.failed(-828);
                submitRetry(lookupName,req,res.retCode());
                future.complete(res);
                return;
            }
            try {
                // Every outcome goes through submitRetry, which ignores code 0.
                FlowRes res = serviceInPool(lookupName, req);
                submitRetry(lookupName,req,res.retCode());
                future.complete(res);
            } catch (Throwable e) {
                // Any throwable becomes -820, so the future still completes.
                OOMDetector.detectOomException(e);
                log.error("exception in serviceInPool", e);
                FlowRes res = FlowRes.failed(-820);
                submitRetry(lookupName,req,res.retCode());
                future.complete(res);
            }
        });
        return future;
    }

    /**
     * 提交重试
     */
    private void submitRetry(String lookupName, FlowReq req,int retCode){
        if (retCode == 0) {
            return;
        }
        //判断是不是要重试
        if(!canRecover(retCode)){
            return ;
        }
        int[] waitSeconds = req.getWaitSeconds();
        int maxTimes = req.getMaxTimes();
        if(waitSeconds==null){
            return ;
        }
        // The task names this bean and its doRetry method with the lookup name and request; each
        // lookup name gets its own queue, hbase.put becoming hbase_put.
        RetryTask task = new RetryTask(beanName,"doRetry",lookupName,req);
        String queueName = lookupName.replace(SYMBOL_DOT,SYMBOL_UNDERLINE);
        task.setWaitSeconds(waitSeconds).setMaxTimes(maxTimes).setQueueName(queueName);
        retrier.submit(task);
    }

    /**
     * 是否可恢复
     */
    private boolean canRecover(int retCode){
        // -832 (missing table, row key or values) and -841 (unknown operation) would recur for the
        // same request; -848 is also treated as final.
        if (retCode == -832 || retCode == -841
                || retCode == -848) {
            return false;
        }
        return true;
    }


    /**
     * Runs the operation directly on the calling thread, with no queue or timeout check, and maps
     * an unrecoverable code to 0 like success, so only codes canRecover accepts come back
     * non-zero.
     */
    private int doRetry(String lookupName,FlowReq req){
        FlowRes res = serviceInPool(lookupName,req);
        if(res.retCode() == 0){
            return 0;
        }
        if(!canRecover(res.retCode())){
            return 0;
        }
        return res.retCode();
    }


    private FlowRes serviceInPool(String lookupName, FlowReq req) {
        // Without a dot p is -1 and the whole lookup name is matched.
        int p = lookupName.indexOf(SYMBOL_DOT);
        String msgName = lookupName.substring(p + 1);
        switch (msgName) {
            case METHOD_PUT:
                return put(req);
            case METHOD_DELETE:
                return delete(req);
            case METHOD_GET:
                return get(req);
            case METHOD_SCAN:
                return scan(req);
        }
        // Any other operation name yields -841, which canRecover rejects, so it is not retried.
        return FlowRes.failed(-841);
    }

    /**
     * 指定表名tableName，起始行startRowKey，结束行endRowKey（均包含），最大行数maxRows，
     * names为查询的列：不含冒号时为默认列族中的列名，"列族:列名"指定列，"列族:*"表示该列族的所有列
     * <p>
     * 返回：
     * <p>
     * { "rows":[
     * { "rowKey":"1001",
     * "values":{"ddo:a":"5"}
     * },
     * { "rowKey":"1002",
     * "values":{"ddo:a":"2"}
     * }
     * ]}
     * <p>
     * 表名为空时返回 {"retCode":-832}
     */
    private FlowRes scan(FlowReq req) {
        //表名
        String tableName = req.s("tableName");
        //判断表名是否为空
        if(StringUtils.isBlank(tableName)){
            return FlowRes.failed(-832);
        }
        //开始行
        String startRow = req.s("startRowKey");
        //结束行
        String endRow = req.s("endRowKey");
        //扫描的最大行数
        int pageSize = req.i("maxRows");
        //查询的列
        List<String> names = req.ls("names");

        // A blank start or end row leaves that side of the scan open.
        Scan scan = new Scan();
        //设置起始行，包含起始行
        if(!StringUtils.isBlank(startRow)){
            scan.withStartRow(Bytes.toBytes(startRow), true);
        }
        //设置结束行，包含结束行
        if(!StringUtils.isBlank(endRow)){
            scan.withStopRow(Bytes.toBytes(endRow), true);
        }
        //设置最大行数
        if(pageSize > 0){
            // PageFilter limits rows per region server, so the combined result can exceed pageSize
            // and is cut back below.
            Filter filter = new PageFilter(pageSize);
            scan.setFilter(filter);
        }
        //结果值集合，命名值e.g. "ddo:dwPoints"
        if(names != null && names.size() > 0){
            // A name without a colon is a column of defaultFamily, one containing :* adds its
            // whole family, and f:q adds column q of family f.
            for (String name:names) {
                if(!name.contains(":")){
                    scan.addColumn(Bytes.toBytes(defaultFamily), Bytes.toBytes(name));
                }else{
                    //跟“ddo:*”这样的类似的，即查询任何匹配该列族的列（包含列族与列限定符的值）
                    if(name.contains(":*")){
                        scan.addFamily(Bytes.toBytes(name.split(":")[0]));
                    }else{
                        String familyName = name.split(":")[0];
                        String qualifier = name.split(":")[1];
                        scan.addColumn(Bytes.toBytes(familyName),Bytes.toBytes(qualifier));
                    }
                }
            }

        }
        // Each Result is one row, so each mapped element is a one-entry map from row key to its
        // column values.
        List<Map<String, Map<String, String>>> res = hbaseTemplate.find(tableName,scan, (r, rowNum) -> processScanRow(r));
        if (pageSize > 0 && res != null && res.size() > pageSize) {
            res = res.subList(0, pageSize);
        }

        List<Map<String,Object>> rows = new ArrayList<>();
        // Each one-entry map becomes a rowKey and values pair; a row with no cells would add an
        // empty map.
        for (Map<String, Map<String, String>> tempMap : res) {
            Map<String,Object> map = new HashMap<>(2);
            for (Map.Entry<String,Map<String,String>> entry : tempMap.entrySet()) {
                map.put("rowKey",entry.getKey());
                map.put("values",entry.getValue());
            }
            rows.add(map);
        }

        return new FlowRes("rows",rows);
    }

    /**
     * 处理scan扫描的每一行
     */
    private Map<String, Map<String, String>> processScanRow(Result result){
        // Groups cells by row key into family:qualifier to value maps; when several cells share a
        // column, the last one listed wins.
        List<Cell> cellList = result.listCells();
        // k为行键，v为该行的键值对（列族:列名 -> 值）
        Map<String,Map<String,String>> rows = new HashMap<>(2);
        //每行格式为 cf1:a =1 cf1:b =2 cf1:c =3
        if(cellList != null && cellList.size() > 0){
            //t={rowKey=1,Map={cf1:a:1,cf1:b:2,cf1:c:3}}
            for (Cell cell : cellList) {
                //行健
                String rowKey = Bytes.toString(cell.getRowArray(), cell.getRowOffset(), cell.getRowLength());
                //列族名称
                String family = Bytes.toString(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength());
                //列名
                String qualifier = Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength());
                //值
                String value = Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength());
                //列值
                Map<String,String> rowLine = rows.get(rowKey);
                if(rowLine == null){
                    Map<String,String> columns = new HashMap<>();
                    //存入一行的值，key为列族:列名
                    columns.put(family+":"+qualifier, value);
                    //添加行
                    rows.put(rowKey, columns);
                }else{
                    rowLine.put(family+":"+qualifier,value);
                }
            }
        }
        return rows;
    }

    /**
     * 处理每行的值，key为列族:列名
     */
    private  Map<String,String> processRow(Result result){
        // Flattens one row's cells into family:qualifier keys without the row key.
        List<Cell> cellList = result.listCells();
        Map<String,String> valueMap = new HashMap<>(64);
        if(cellList != null && cellList.size() > 0){
            for (Cell cell : cellList) {
                valueMap.put(Bytes.toString(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength())+":"+
                                         Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength()),
                             Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength()));
            }
        }
        return valueMap;

    }

    /**
     * 指定表名tableName，行键rowKey和查询的列names（格式同scan）
     * <p>
     * 当查询表ddo，rowKey为1001，names为["ddo:a"]时，返回：
     * <p>
     * {"values": {"ddo:a":"300"}}
     * <p>
     * 表名或行键为空时返回 {"retCode":-832}
     */
    private FlowRes get(FlowReq req) {
        String tableName = req.s("tableName");
        String rowKey = req.s("rowKey");

        if (StringUtils.isBlank(tableName) || StringUtils.isBlank(rowKey)) {
            return FlowRes.failed(-832);
        }
        List<String> names = req.nls("names");
        // Maps each family to its requested qualifiers; a null set marks the whole family. Order
        // matters: f:* after f:q sets f to null, while f:q after f:* finds null and replaces it
        // with the set {q}.
        Map<String, Set<String>> columnFamily_qualifiers = new HashMap<>(32);
        if (names != null && names.size() > 0) {
            for (String name : names) {
                if(!name.contains(":")){
                    addQualifiers(columnFamily_qualifiers,name,defaultFamily);
                }else{
                    //指定列族，查询列族中的所有列：[“columnFamily:*”]
                    if(name.contains(":*")){
                        String columnFamily = name.split(":")[0];
                        columnFamily_qualifiers.put(columnFamily, null);
                    }else{
                        String family = name.split(":")[0];
                        String qualifier = name.split(":")[1];
                        addQualifiers(columnFamily_qualifiers, qualifier, family);
                    }
                }
            }
        }

        Map<String,String> values = hbaseTemplate.get(tableName,rowKey,columnFamily_qualifiers, (r, rowNum) -> processRow(r));
        return new FlowRes("values",values);
    }

    /**
     * Creates the family's set on first use; repeated qualifiers collapse in the HashSet.
     */
    private void addQualifiers(Map<String, Set<String>> columnFamily_qualifiers, String qualifier, String family) {
        Set<String> qualifierSet = columnFamily_qualifiers.get(family);
        if(qualifierSet == null){
            qualifierSet = new HashSet<>();
            qualifierSet.add(qualifier);
            columnFamily_qualifiers.put(family, qualifierSet);
        }else{
            qualifierSet.add(qualifier);
        }
    }

    /**
     * @Function: delete操作，根据行健删除值
     */
    private FlowRes delete(FlowReq req) {
        String tableName = req.s("tableName");
        String rowKey = req.s("rowKey");
        if(StringUtils.isBlank(tableName) || StringUtils.isBlank(rowKey)){
            return FlowRes.failed(-832);
        }
        // Passes only the table and row key, with no column selection.
        hbaseTemplate.delete(tableName,rowKey);

        return FlowRes.ok();
    }

    /**
     * @Function: put操作，向hbase写入数据
     */
    private FlowRes put(FlowReq req) {
        String tableName = req.s("tableName");
        String rowKey = req.s("rowKey");
        FlowMap values = req.m("values");
        // Table and row key are checked before values; both failures use -832, which is not
        // retried.
        if(StringUtils.isBlank(tableName) || StringUtils.isBlank(rowKey)){
            return FlowRes.failed(-832);
        }
        if(values == null || values.getValues().size() == 0){
            return FlowRes.failed(-832);
        }

        Map<String,String> strMap = new HashMap<>(16);
        // Keys without a colon get defaultFamily as prefix, so a with family d is stored as d:a; a
        // null value becomes the text null through String.valueOf.
        for (Map.Entry<String, Object> entry : values.values().entrySet()) {
            String name = entry.getKey();
            if(!name.contains(":")){
                strMap.put(defaultFamily+":"+name,String.valueOf(entry.getValue()));
            }else{
                strMap.put(entry.getKey(),String.valueOf(entry.getValue()));
            }
        }
        hbaseTemplate.put(tableName,rowKey,strMap);
        return FlowRes.ok();
    }

    /**
     * Shared by the log line, the alarm and the health status.
     */
    static String queueFullPrompt = "bpe hbase queue is full";

    /**
     * 系统指标
     */
    @Override
    public void dump(Map<String, Object> metrics) {
        //线程池
        metrics.put("bpe." + beanName + ".pool.poolSize", pool.getPoolSize());
        //工作线程
        metrics.put("bpe." + beanName + ".pool.activeCount", pool.getActiveCount());
        //队列
        metrics.put("bpe." + beanName + ".pool.waitingInQueue", pool.getQueue().size());
        metrics.put("bpe." + beanName + ".pool.queueSize", queueSize);
        // Written by pool threads and read here on another thread, hence volatile.
        metrics.put("bpe." + beanName + ".pool.lastWaitMicros", lastWaitMicros);

        // getAndSet drains atomically, so increments made during this call are kept for the next
        // dump; the drained count is copied for healthCheck.
        int n = queueFullErrorCount.getAndSet(0);
        lastQueueFullErrorCount.set(n);
        if (n > 0) {
            log.error(queueFullPrompt + ", messsages lost:" + n);
            metrics.put("bpe." + beanName + ".queueFullErrorCount", n);
            //报警
            AlarmUtils.alarm(alarmId, queueFullPrompt, "bpequeue", localIp);
        }
    }

    /**
     * 健康检查
     */
    @Override
    public void healthCheck(List<HealthStatus> list) {
        // Stays unhealthy until a later dump drains zero rejections.
        int n = lastQueueFullErrorCount.get();
        if (n > 0) {
            HealthStatus healthStatus = new HealthStatus(alarmId, false, queueFullPrompt, "bpequeue", localIp); //CHECKSTYLE IGNORE THIS LINE
            list.add(healthStatus);
        }
    }


    public int getThreads() {
        return threads;
    }

    /**
     * Takes effect only before init; 0 or less means 8 threads per processor.
     */
    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * init raises this to threads if it is smaller.
     */
    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Read in init to size the queue and reported by dump.
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * Read once in init to fetch the template bean.
     */
    public void setTemplate(String template) {
        this.template = template;
    }
}
