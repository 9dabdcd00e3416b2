/*
 * Collects environment and build details once, when the bean is initialised, and copies them into
 * every map passed to dump. init reads static values from EnvGlobal and EnvDyeing, the app.id
 * system property, a property from the injected Spring Environment, and static versionString
 * fields found by reflection on optional classes. dumpTags then adds feature tags based on which
 * classes are on the classpath and on application.properties. Values that are null or empty are
 * skipped, so their keys never appear.
 */
package com.garnovel.common.envconfig;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import krpc.rpc.core.DumpPlugin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootVersion;
import org.springframework.core.env.Environment;

public class EnvDumpPlugin implements DumpPlugin 
{	
	@Autowired 
	Environment environment;
	
	/**
	 * Filled only by init and dumpTags. Because it is a LinkedHashMap, dumps list the keys in the
	 * order init adds them.
	 */
	Map<String, Object> dumpInfo = new LinkedHashMap<>();
		
	@PostConstruct
	public void init()
	{
		String springBootVersion = SpringBootVersion.getVersion();
		dumpInfo.put("springboot.version", springBootVersion);
		
		// Written without a check, unlike the other keys, because versionString is a non-empty
		// constant.
		dumpInfo.put("envconfig.version", EnvGlobal.versionString);
		if (!EnvGlobal.serviceVersion.isEmpty()) 
			dumpInfo.put("service.version",  EnvGlobal.serviceVersion);
		// Shows whatever EnvDyeing.initDyeing set before this runs. If initDyeing has not run, the
		// marker is "" and the enabled set is empty, so neither key is written.
		String dyeing = EnvDyeing.getDyeing();
		if (dyeing != null && !dyeing.isEmpty()) 
			dumpInfo.put("dyeing", dyeing);
		String dyeingEnabled = EnvDyeing.getDyeingEnabled();
		if (dyeingEnabled != null && !dyeingEnabled.isEmpty()) 
			dumpInfo.put("dyeing.enabled", dyeingEnabled);
		String profile = EnvGlobal.globalProfile;
		if (profile != null && !profile.isEmpty()) 
			dumpInfo.put("profile", profile);
		
		// Read from JVM system properties, not from the Spring Environment.
		String apolloAppId = System.getProperty("app.id");
		if (apolloAppId != null && !apolloAppId.isEmpty()) 
			dumpInfo.put("apolloAppId", apolloAppId);
		
		// Each optional library is probed reflectively. If its class or field is missing, the
		// result is null and the key is left out.
		String gtwpubVersion = parseVersionString("com.garnovel.common.gtwpub.GtwPubVersion", "versionString");
		if (gtwpubVersion != null && !gtwpubVersion.isEmpty()) 
			dumpInfo.put("gtwpub.version", gtwpubVersion);
		
		String tcpgtwpubVersion = parseVersionString("com.garnovel.common.tcpgtwpub.TcpGtwPubVersion", "versionString");
		if (tcpgtwpubVersion != null && !tcpgtwpubVersion.isEmpty()) 
			dumpInfo.put("tcpgtwpub.version",  tcpgtwpubVersion);
			
		String gpclVersion = parseVersionString("com.garnovel.common.gpcl.GpclVersion", "versionString");
		if (gpclVersion!= null && !gpclVersion.isEmpty()) 
			dumpInfo.put("gpcl.version", gpclVersion);
		
		String schedulerVersion = parseVersionString("com.garnovel.common.scheduler.impl.SchedulerClientImpl", "versionString");
		if (schedulerVersion != null && !schedulerVersion.isEmpty()) 
			dumpInfo.put("scheduler.version", schedulerVersion);
		
		String interfaceName = environment.getProperty("krpc.service.interfaceName");
		if (interfaceName != null && !interfaceName.isEmpty()) 
			dumpInfo.put("interface.name", interfaceName);
		
		dumpTags(dumpInfo);
	}

	@Override
	public void dump(Map<String, Object> map) {
		// Entries already in the caller's map under the same keys are overwritten.
		map.putAll(dumpInfo);		
	}
	
	/**
	 * Reads a static String field by reflection, including private fields via setAccessible. Any
	 * exception returns null: a missing class or field, a non-static field (get(null) fails), or a
	 * non-String value (the cast fails).
	 */
	public String parseVersionString(String clsName, String attrName)
	{
		try 
		{
			Class<?> cls = Class.forName(clsName);
			Field field = cls.getDeclaredField(attrName);
			field.setAccessible(true);
			String value = (String)field.get(null);
			return value;
		}
		catch ( Exception e)
		{
			return null;
		}
	}
	
	public void dumpTags(Map<String, Object> values)
	{
		//检测在maven中引入的JAR包，以此来确定当前服务的特征标签。
		InputStream in = null;
		try 
		{
			in = EnvDumpPlugin.class.getClassLoader().getResourceAsStream("application.properties");
			// Without application.properties on the classpath no tags are written at all, even
			// though the class checks do not need the file.
			if (in == null) return;

			Properties p = new Properties();
			p.load(in);
			
			Set<String> tags = new LinkedHashSet<>();
			if (testClsExists("com.xxl.job.core.handler.IJobHandler"))
				tags.add("job");
			
			if (testClsExists("org.apache.hadoop.hbase.client.Table"))
				tags.add("hbase");
			
			if (testClsExists("org.springframework.kafka.core.KafkaTemplate"))
				tags.add("kafka");
			
			if (testClsExists("org.springframework.data.mongodb.core.MongoTemplate"))
				tags.add("mongo");
			
			//RabbitTemplate
			if (testClsExists("org.springframework.amqp.rabbit.core.RabbitTemplate"))
				tags.add("mq");
			
			if (testClsExists("org.springframework.data.redis.core.RedisTemplate"))
				tags.add("redis");
			
			if (testClsExists("com.alibaba.druid.pool.DruidDataSource"))
				tags.add("db");
				
			if (testClsExists("com.garnovel.common.gpcl.GpclSdk"))
				tags.add("gpcl");
			
			if (testClsExists("com.aliyun.oss.OSS") || testClsExists("com.qcloud.cos.COSClient"))
				tags.add("oss");
			
			String bpe = p.getProperty("bpe.enabled");
			// Only the exact lowercase value "true" adds the tag.
			if (bpe != null && bpe.equals("true"))
				tags.add("bpe");
			
			// Tags are joined in check order. For example, with only kafka and redis present the
			// value is "kafka,redis".
			String tagsStr = tags.stream().collect(Collectors.joining(","));
			if (!tagsStr.isEmpty()) 
				values.put("service.tags.env", tagsStr);
		}
		catch (Exception ex) {;}
		finally
		{
			// Errors while closing the stream are ignored so they do not replace an earlier
			// outcome.
			if (in != null) {try {in.close();	} catch (Exception e) {	}	}
		}
	}
	
	/**
	 * True when Class.forName can load the class, which also initialises it. A thrown Exception
	 * means the class is treated as absent.
	 */
	boolean testClsExists(String clsName)
	{
		try 
		{
			Class.forName(clsName);
			return true;
		}
		catch (Exception ex) {}
		return false;
	}

}
