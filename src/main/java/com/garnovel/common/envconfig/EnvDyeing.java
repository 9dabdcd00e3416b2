/*
 * Holds the process-wide dyeing marker and the set of component types it applies to, and appends
 * that marker to string values. initDyeing sets both static fields at startup and passes the
 * marker to the rpc, kafka and rabbitmq hooks. dyeing and isEnabled then read those fields. The
 * fields are plain statics with no synchronisation.
 */
package com.garnovel.common.envconfig;

import com.garnovel.common.kafka.KafkaInstrument;
import com.garnovel.common.mq.RabbitMqInstrument;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import krpc.common.Dyeing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 做全链路压测的染色标记
 * 
 * 通过配置项配置的来确定
 * 
 *
 */
public class EnvDyeing {
	private static final Logger log = LoggerFactory.getLogger(EnvDyeing.class);
	
	//检测全局的stress dyeing 标记，如果存在，则后续的相关信息都进行标记改写	
	private static String globalDyeing = "";
	private static Set<String> globalDyeingEnabled = new HashSet<>(); //目前可以是：rpc,db,redis,rabbitmq,kafka,mongo,hbase,http
	
	public static String getDyeing() { return globalDyeing; }
	public static String getDyeingEnabled() {	return globalDyeingEnabled.stream().collect(Collectors.joining(",")); }
	
	public static void initDyeing(String dyeing, String dyeingEnabled)
	{
		globalDyeing = dyeing;
		
		// For example, "" becomes "rpc,http". "none" becomes "", and "".split(",") gives one empty
		// string, so the set then holds only "".
		if (dyeingEnabled.equals("all"))			
			dyeingEnabled = "rpc,db,redis,rabbitmq,kafka,mongo,hbase,http";
		else if (dyeingEnabled.equals("none"))
			dyeingEnabled = "";
		else if (dyeingEnabled.equals(""))
			dyeingEnabled = "rpc,http";		//未配置时的缺省值
		
		String[] strs = dyeingEnabled.split(",");
		// Adds to the existing set, so calling this again accumulates types instead of replacing
		// them.
		Arrays.stream(strs).forEach(globalDyeingEnabled::add);
		
		if (isEnabled("rpc"))	
		{
			Dyeing.dyeingGlobal = globalDyeing;
		}
		if (isEnabled("kafka"))	
		{
			KafkaInstrument.prepareDyeing();
		}
		if (isEnabled("rabbitmq"))	
		{
			RabbitMqInstrument.prepareDyeing();
		}
	}
	
	public static void dyeingStringArray(String type, String[] values) 
	{        
	    for(int i = 0; i < values.length; i++) 
	    	values[i] = dyeingString(type, values[i]);
	}
	
	public static String dyeingString(String type, String value) 
	{
		return EnvDyeing.dyeing(type, value);
	}
	
	public static <T> T dyeing(String type, T value) 
	{
		if (!isEnabled(type)) return value;
		if (globalDyeing == null || globalDyeing.isEmpty()) return value;
		if (! (value instanceof String) ) return value;
		
		String strValue = (String)value;
		// With marker "st", "orders" becomes "orders_st", and "orders_st" is returned unchanged,
		// so values are never marked twice.
		if (strValue.endsWith("_" + globalDyeing)) return (T)strValue;

		return (T)(strValue + "_" + globalDyeing);
    }
	
	public static boolean isEnabled(String type) 
	{
		// An empty marker disables every type, whatever the set contains.
		if (globalDyeing.isEmpty()) return false;
		return globalDyeingEnabled.contains(type);
    }
}
