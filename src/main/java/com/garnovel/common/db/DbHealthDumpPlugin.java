/*
 * Reports database health and pool statistics for the Druid data sources registered through addDs.
 * After construction a task is queued on the health checker pool with the argument 25, and it
 * requeues itself after each run, so checks keep repeating. Each run opens a plain JDBC connection
 * and runs "select 1" per data source, storing only the failures. healthCheck hands the latest
 * stored list to the framework without doing I/O, while dump reads live pool counters on demand.
 */
package com.garnovel.common.db;

import com.alibaba.druid.pool.DruidDataSource;
import com.garnovel.common.auditlog.HealthCheckerPool;
import com.garnovel.common.envconfig.EnvGlobal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DbHealthDumpPlugin implements HealthPlugin, DumpPlugin {
    private static final Logger log = LoggerFactory.getLogger(DbHealthDumpPlugin.class);
    
    /**
     * One alarm id, the service id followed by 004, is shared by every data source's failure alarm
     * and status.
     */
    private String alarmId = EnvGlobal.globalServiceId + "004";
    /**
     * Copy-on-write lets addDs run while the checker or dump iterates, without locking.
     */
    private CopyOnWriteArrayList<DruidDataSource> dsList = new CopyOnWriteArrayList<>();
    
    /**
     * Replaced wholesale after each check, so readers see either the previous or the new complete
     * list, never a partial one.
     */
    private AtomicReference<List<HealthStatus>> checkResultList = new AtomicReference<>(new ArrayList<>());
    @Autowired
    private HealthCheckerPool healthCheckerPool;
    
    public void addDs(DruidDataSource ds) {
        dsList.add(ds);
    }
    
    private void schedule() {
        healthCheckerPool.addTask(() -> {
            // Runtime failures are logged and the task still reschedules itself, so one bad run
            // does not stop later checks.
            try {
                doCheck();
            } catch (RuntimeException e) {
                log.error("db health check exception, e=" + e.getMessage());
            }
            schedule();
        }, 25);
    }
    
    @PostConstruct
    public void init() {
        schedule();
    }
    
    public void dump(Map<String, Object> map) {
        for (DruidDataSource ds : dsList) {
            String name = ds.getName();
            String db = DbInstrument.parseDatabase(ds.getUrl());
            // Keys follow db.<database>[<pool name>].<metric>; allCount adds idle pooled
            // connections to active ones, e.g. 3 idle plus 2 active gives 5.
            map.put("db." + db + "[" + name + "].allCount", ds.getPoolingCount() + ds.getActiveCount());
            map.put("db." + db + "[" + name + "].activePeak", ds.getActivePeak());
            map.put("db." + db + "[" + name + "].activePeakTime", ds.getActivePeakTime());
            map.put("db." + db + "[" + name + "].minIdle", ds.getMinIdle());
            map.put("db." + db + "[" + name + "].maxActive", ds.getMaxActive());
            map.put("db." + db + "[" + name + "].filters", ds.getFilterClassNames());
        }
    }

    private void doCheck() {
        List<HealthStatus> retList = new ArrayList<>();
        int i = 1;
        for (DruidDataSource ds : dsList) {
            HealthStatus hs = testDataSource(ds);
            // A null status means the connection succeeded, so healthy sources add nothing to the
            // list.
            if (hs == null) continue;
            retList.add(hs);
        }
        checkResultList.set(retList);
    }
    
    private HealthStatus testDataSource(DruidDataSource ds) {
        Connection conn=null;
        Statement statement=null;
        ResultSet rs=null;
        try {
            // Connects through DriverManager with the pool's URL and credentials instead of
            // borrowing from the pool, so the check does not change pool state.
            conn = DriverManager.getConnection(ds.getUrl(), ds.getUsername(), ds.getPassword());
            statement=conn.createStatement();
            rs=statement.executeQuery("select 1");
        } catch (SQLException e) {
            // The query string is stripped from the URL before it is logged or placed in the
            // alarm.
            String db = DbInstrument.parseDatabase(ds.getUrl());
            String url = DbInstrument.parseUrl(ds.getUrl());
            log.error("db connect exception, url=" + url + ", e=" + e.getMessage());
            String alarmMsg = "db connection has error, url=" + url;
            AlarmUtils.alarm(alarmId, alarmMsg, "db", db);
            HealthStatus hs = new HealthStatus(alarmId, false, alarmMsg, "db", db);
            return hs;
        } finally {
            // Each resource is closed separately and close errors are ignored, so a failing close
            // neither hides the status nor skips the remaining closes.
            if(rs!=null) {
                try {
                    rs.close();
                } catch (Exception e) {}
            }
           
            if(statement!=null) {
                try {
                    statement.close();
                } catch (Exception e) {}
            }
           
            if(conn!=null) {
                try {
                    conn.close();
                } catch (Exception e) {}
            }
        }
        return null;
    }
    
    /**
     * Reads the stored snapshot only; before the first check completes it is empty.
     */
    public void healthCheck(List<HealthStatus> list) {
        List<HealthStatus> l = checkResultList.get();
        if (l == null) return;
        list.addAll(l);
    }
}
