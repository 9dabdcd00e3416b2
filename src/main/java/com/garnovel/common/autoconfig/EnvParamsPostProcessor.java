/*
 * Rewrites environment properties before any ordinary bean is created. It sets krpc defaults
 * outside the local profile and applies grey-profile substitutions. MySQL JDBC URLs gain timeouts,
 * batch rewriting, connection attributes and the dbauditlog filter. All changes are collected in
 * one map, added as the first property source, so they override application files without editing
 * them. It then fails startup on duplicate krpc referer interface names and passes table prefixes
 * to DbDyeing.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.db.DbDyeing;
import com.garnovel.common.db.DbInstrument;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.envconfig.EnvGrey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import krpc.rpc.util.IpUtils;
import krpc.rpc.util.TypeSafe;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

public class EnvParamsPostProcessor implements BeanFactoryPostProcessor {
  static final String virtualHostKey = "spring.rabbitmq.virtualHost";
  static final String cfgServiceUrlKey = "envconfig.cfgservice.url";
  static final String krpcRegistryKey = "krpc.registry.type";
  static final String dynamicRouteKey = "krpc.application.dynamicRoutePlugin";
  static final String serviceConsoleEnabledKey = "krpc.application.serviceConsoleEnabled";
  static final String enableExtraJsonLogKey = "krpc.monitor.enableExtraJsonLog";
  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    ConfigurableEnvironment environment = (ConfigurableEnvironment)beanFactory.getBean("environment");
    
    Map<String,Object> newCfgMap = new HashMap<String,Object>();
    adjustKrpcParams(newCfgMap, environment);
    processGrey(newCfgMap, environment);
    processDbUrl(newCfgMap, environment);
    // No source is added for an empty map; addFirst gives the new values precedence over every
    // existing source, so later placeholders and @Value fields see the rewritten values.
    if(newCfgMap.size()>0) {
      PropertySource source = new MapPropertySource("envconfigParams", newCfgMap);
      environment.getPropertySources().addFirst(source);      
    }
    
    checkRefererDup(environment);
    initDbDyeing(environment);
  }

  
  void findDbUrlKeys(Set<String> dbUrlKeys, PropertySource source) {
    if(!(source instanceof EnumerablePropertySource)) {
      return;
    }
    EnumerablePropertySource en = (EnumerablePropertySource)source;
    String[] keys = en.getPropertyNames();
    for(String key: keys) {
      if(key.endsWith(".url")==false) {
        continue;
      }
      Object v = source.getProperty(key);
      if(v instanceof String) {
        String vs = (String)v;
        if(vs.startsWith("jdbc:mysql")) {
          dbUrlKeys.add(key);
        }
      }
    }
    
    
  }
  
  void processDbUrl(Map<String,Object> map, ConfigurableEnvironment environment) {
    
    Set<String> dbUrlKeys = new HashSet<>();
    // Keys come from every source, but each value is read back through the environment, so the
    // highest-priority source wins; a key whose winning value is not MySQL is skipped in the loop.
    environment.getPropertySources().forEach(v->findDbUrlKeys(dbUrlKeys, v));
    

    String connectTimeout = environment.getProperty("envconfig.jdbc.connectTimeout", "15000");
    String socketTimeout = environment.getProperty("envconfig.jdbc.socketTimeout", "300000");
    String connectionAttributes = "serviceId:"+EnvGlobal.globalServiceId+",serviceIp:"+IpUtils.localIp();
    
    for(String key:dbUrlKeys) {
      String vs = environment.getProperty(key);
      if(vs==null || vs.startsWith("jdbc:mysql")==false) {
        continue;
      }
      
      if(vs.contains("?")==false) {
        vs += "?";
      }
      
      // A timeout already present anywhere in the URL, found by substring test, is kept; only a
      // missing one is appended.
      boolean b1 = vs.contains("socketTimeout=");
      boolean b2 = vs.contains("connectTimeout=");
      String nvs;
      
      if(b1==false && b2==false) {
        nvs = vs + "&socketTimeout=" + socketTimeout + "&connectTimeout=" + connectTimeout;
      }
      else if(b1==false) {
        nvs = vs + "&socketTimeout=" + socketTimeout;
      }
      else if(b2==false) {
        nvs = vs + "&connectTimeout=" + connectTimeout;        
      }
      else {
        nvs = vs;
      }
      
      
      if(nvs.contains("rewriteBatchedStatements=") == false) {
        nvs += "&rewriteBatchedStatements=true";
      }
      
      // GMT%2B8 is GMT+8 percent-encoded, added only when DbInstrument.isMySql8() is true and no
      // serverTimezone is given.
      if(DbInstrument.isMySql8() && nvs.contains("serverTimezone=") == false) {
        nvs += "&serverTimezone=GMT%2B8";
      }
      
      nvs += "&connectionAttributes="+connectionAttributes;
      
      map.put(key, nvs);
      
      // The audit filter is added to both <prefix>.filters and <prefix>.druid.filters unless
      // already listed, keeping other filters: "stat" becomes "stat,dbauditlog", and an unset key
      // becomes "dbauditlog".
      String fk1 = getFilter1Key(key);
      String fk1v = TypeSafe.anyToString(environment.getProperty(fk1), "");
      if(contains(fk1v, "dbauditlog") ==false) {
        fk1v = fk1v.isEmpty()?"dbauditlog":(fk1v+",dbauditlog");
        map.put(fk1, fk1v);
      }
      
      String fk2 = getFilter2Key(key);
      String fk2v = TypeSafe.anyToString(environment.getProperty(fk2), "");
      if(contains(fk2v, "dbauditlog") ==false) {
        fk2v = fk2v.isEmpty()?"dbauditlog":(fk2v+",dbauditlog");
        map.put(fk2, fk2v);
      }      
      
    }
    
  }
  
  /**
   * Dropping four characters removes ".url", which findDbUrlKeys guarantees;
   * "spring.datasource.url" gives "spring.datasource.filters".
   */
  String getFilter1Key(String url) {
    return url.substring(0,url.length()-4) + ".filters";
  }

  String getFilter2Key(String url) {
    return url.substring(0,url.length()-4) + ".druid.filters";
  }
  
  /**
   * Wrapping both sides in commas matches whole list items only: "a,dbauditlog" matches,
   * "dbauditlog2" does not.
   */
  boolean contains(String ss, String s) {
    return ("," + ss + ",").contains("," + s + ",");
  }
  
  void processGrey(Map<String, Object> map, ConfigurableEnvironment environment) {
    if(EnvGlobal.globalProfile.equals("grey")==false) {
      return;
    }
    map.put("spring.profiles.active", "grey");
    System.setProperty("spring.profiles.active", "grey");

    String virtualHost = TypeSafe.anyToString(environment.getProperty(virtualHostKey));     
    if(virtualHost!=null && virtualHost.isEmpty() == false && EnvGrey.isEnabled("rabbitmq")) {
      // "prd" is replaced first, then "prod": "/prd" gives "/grey", "/prod-x" gives "/grey-x", and
      // the root "/" has neither, so it is mapped to "/grey".
      String nv = virtualHost.replace("prd", "grey").replace("prod", "grey");
      if(nv.equals("/")) {
        nv = "/grey";
      }
      map.put(virtualHostKey, nv);
    }
    
    String cfgServiceUrl = TypeSafe.anyToString(environment.getProperty(cfgServiceUrlKey));    
    if(cfgServiceUrl!=null && cfgServiceUrl.isEmpty() == false && EnvGrey.isEnabled("cfgservice")) {
      String nv = cfgServiceUrl.replace("prd", "grey").replace("prod", "grey");
      map.put(cfgServiceUrlKey, nv);
    }
  }
  

  /**
   * Outside the local profile, extra JSON logging and the service console are forced on, and a
   * consul registry selects the consul dynamic route plugin; through the first-position source
   * these override configured values.
   */
  void adjustKrpcParams(Map<String, Object> map, ConfigurableEnvironment environment) {
    if(EnvGlobal.globalProfile.equals("local")) {
      return;
    }
    String registryType = TypeSafe.anyToString(environment.getProperty(krpcRegistryKey));    
    if(registryType!=null && registryType.equals("consul")) {
      map.put(dynamicRouteKey, "consul");
    }
    
    map.put(enableExtraJsonLogKey, "true");
    map.put(serviceConsoleEnabledKey, "true");
  }


  /**
   * Each source is checked on its own, so one name in two different sources is not reported.
   * Indexes are read from 0 up to the first gap or 100, and a repeated name throws and aborts
   * startup.
   */
  void checkRefererDup(ConfigurableEnvironment environment) {
    String referKey = "krpc.referers[0].interfaceName";

    for(PropertySource  source: environment.getPropertySources()) {
      if(source instanceof EnumerablePropertySource == false) {
        continue;
      }
      if(source.getProperty(referKey)==null) {
        continue;
      }
      Set<String> set = new HashSet<>();
      for(int i=0; i<100; i++) {
        String key = "krpc.referers["+i+"].interfaceName";
        String value = (String)source.getProperty(key);
        if(value == null) {
          break;
        }
        if(set.contains(value)) {
          throw new  RuntimeException("krpc interfaceName duplicated, key=" + key);
        }
        set.add(value);
      }
    }
  }
  
  
  /**
   * The default "t_,v_" splits into {"t_", "v_"}; items are not trimmed.
   */
  void initDbDyeing(ConfigurableEnvironment environment) {
    String tablePrefix = environment.getProperty("envconfig.db.prefix", "t_,v_"); 
    String[] ss = tablePrefix.split(",");
    DbDyeing.init(ss);
  }
  
  
  

}
