/*
 * Reports Mongo health and statistics to the RPC framework. dump drains the error counters, raises
 * one alarm per failing address and caches matching unhealthy statuses, which healthCheck later
 * returns; it then adds per-database stats for every MongoTemplate bean. Health therefore reflects
 * errors counted up to the latest dump, and it is empty before the first dump.
 */
package com.garnovel.common.mongo;

import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.ServerAddress;
import com.garnovel.common.envconfig.EnvGlobal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongoHealthPlugin implements HealthPlugin, DumpPlugin {
  private String alarmId = EnvGlobal.globalServiceId + "014";
  @Autowired
  private ObjectProvider<List<MongoTemplate>> mongoTemplates;
  private AtomicReference<List<HealthStatus>> lastCheckResultList = new AtomicReference<>();
  @Override
  public void healthCheck(List<HealthStatus> list) {
    List<HealthStatus> checkList = lastCheckResultList.get();
    if (checkList != null) {
      list.addAll(checkList);
    }
  }

  @Override
  public void dump(Map<String, Object> map) {
    {
      List<HealthStatus> checkList = new ArrayList<>();
      HashMap<String, Integer> errorCounts =
          MongoErrorCounter.getErrorCounts();
      for (Map.Entry<String, Integer> en : errorCounts.entrySet()) {
        String adds = en.getKey();
        int n = en.getValue();
        String msg = "mongo has error";
        AlarmUtils.alarm(alarmId, msg, "mongo", adds);
        HealthStatus healthStatus = new HealthStatus(alarmId, false,  msg, "mongo", adds);

        checkList.add(healthStatus);
      }
      // Replaced even when empty, so the statuses clear once a dump finds no new errors.
      lastCheckResultList.set(checkList);
    }

    // none when the service has Spring Data MongoDB on its classpath but declares no template
    List<MongoTemplate> templates = mongoTemplates.getIfAvailable(Collections::emptyList);
    for (MongoTemplate template : templates) {
      List<ServerAddress> allAddress =
          template.getMongoDbFactory().getLegacyDb().getMongo().getAllAddress();
      Map<String, Object> dump = dump(template);
      // One entry per template, keyed by mongo. plus its server address list; templates with the
      // same address list overwrite each other.
      map.put("mongo." + allAddress.toString(), dump);
    }
  }

  private Map<String, Object> dump(MongoTemplate template) {
    Map<String, Object> dump = new HashMap<>();
    Collection<DB> usedDatabases =
        template.getMongoDbFactory().getLegacyDb().getMongo().getUsedDatabases();
    for (DB db : usedDatabases) {
      try {
        // A database whose stats call fails is reported as ok 0 instead of aborting the whole
        // dump.
        CommandResult stats = db.getStats();
        dump.put(db.getName(), stats);
      } catch (Exception th) {
        dump.put(db.getName(), notOk());
      }
    }
    return dump;
  }

  private Map<String, Object> notOk() {
    Map<String, Object> map = new HashMap<>();
    map.put("ok", 0);
    return map;
  }
}
