/*
 * Builds an HbaseTemplate from every property under apache.*, plus HBase audit aspects and a
 * health dump plugin, when the HBase client Table class is present. The apache.* tree is bound
 * into a nested map, flattened to dotted keys and copied into a Hadoop Configuration.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.hbase.auditlog.HbaseAuditLog4HbaseUtilAspect;
import com.garnovel.common.hbase.auditlog.HbaseAuditLogAspect;
import com.garnovel.common.hbase.auditlog.HbaseHealthDumpPlugin;
import com.garnovel.common.hbase.template.HbaseTemplate;

import java.util.LinkedHashMap;
import java.util.Map;

import krpc.rpc.util.TypeSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Table;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(Table.class)
public class HbaseAutoConfiguration {
	/**
	 * Holds the text "null" when the property is missing; the template bean below exists only when
	 * the property is set.
	 */
	@Value("${apache.hbase.zookeeper.quorum:null}")
	String quorum;
       
        @Value("${hbase.nodes:null}")
        String nodes; 
	/**
	 * Binding fills this map with the apache.* tree as nested maps, e.g.
	 * apache.hbase.zookeeper.quorum lands under hbase, then zookeeper, then quorum.
	 */
	@Bean
	@ConfigurationProperties(prefix = "apache")
	public LinkedHashMap hbaseConfiguration() {
		return new LinkedHashMap();
	}
	
        
        
	@Bean
        @ConditionalOnProperty(prefix = "apache.hbase.zookeeper", value = "quorum", matchIfMissing = false)
	public HbaseTemplate hbaseTemplate(LinkedHashMap hbaseConfiguration) {
		LinkedHashMap<String, String> map = toFlatMap(hbaseConfiguration);
		String hadoopHome = map.get("hadoop.home.dir");
		// Set before HBaseConfiguration.create so Hadoop code run from here on sees it.
		if (!StringUtils.isBlank(hadoopHome)) {
			System.setProperty("hadoop.home.dir", hadoopHome);
		}
		org.apache.hadoop.conf.Configuration conf = HBaseConfiguration.create();
		for (Map.Entry<String, String> entry : map.entrySet()) {
                        String key = entry.getKey();
			String value = entry.getValue();
			conf.set(key, value);
		}
		// Applied after the loop, so this value wins over the flattened copy of the same key.
		conf.set("hbase.zookeeper.quorum", quorum);

		return new HbaseTemplate(conf);
	}

        @Bean
        @ConditionalOnProperty(prefix = "apache.hbase.zookeeper", value = "quorum", matchIfMissing = false)
        HbaseAuditLogAspect hbaseAuditLogAspect() {
             return new HbaseAuditLogAspect();
        }

       @Bean
       HbaseAuditLog4HbaseUtilAspect hbaseAuditLog4HbaseUtilAspect() {
             // Receives hbase.nodes, or the text "null" when that property is unset.
             return new HbaseAuditLog4HbaseUtilAspect(nodes);
       }

       @Bean
       HbaseHealthDumpPlugin hbaseHealthDumpPlugin() {
             return new HbaseHealthDumpPlugin();
       }

	/**
	 * Recursively joins nested keys with dots, e.g. {hbase={zookeeper={quorum=h1}}} becomes
	 * hbase.zookeeper.quorum=h1; leaf values are converted with TypeSafe.anyToString.
	 */
	LinkedHashMap<String, String> toFlatMap(Map<String, Object> m) {
		LinkedHashMap<String, String> t = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : m.entrySet()) {
			String key = entry.getKey();
                        Object value = entry.getValue();
                                             
			if (value instanceof Map) {
                                LinkedHashMap<String, String> sub =  toFlatMap((Map)value);
				for (Map.Entry<String, String> subentry : sub.entrySet()) {
					t.put(key + "." + subentry.getKey(), subentry.getValue());
					
				}
			} else {		
		        	t.put(key, TypeSafe.anyToString(value));	
			}

		}
		return t;
	}
}
