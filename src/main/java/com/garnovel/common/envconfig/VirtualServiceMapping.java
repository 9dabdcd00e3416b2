/*
 * Maps calls made through common infrastructure (redis, db, mongo, rabbitmq, kafka, hbase, oss,
 * http client and servers) to krpc virtual-service closures that carry a service id, a message id
 * and a return code. Service ids are globalServiceId * 1000 plus a per-type number. Message ids
 * come from built-in and yaml-loaded name tables, with a hash fallback when a name is unknown.
 * Return codes come from exceptions or, for HTTP client responses, from rest mappings that read
 * the body by regex, a header or a custom function and translate the code through named code
 * tables. loadVsMappingFile publishes service names to the monitor and then fills the static local
 * tables, while loadRemoteRestMapping fills separate remote tables. Remote url mappings are tried
 * only after the local ones miss, but a remote code table takes precedence over a local one with
 * the same name.
 */
package com.garnovel.common.envconfig;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import krpc.common.RetCodes;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.monitor.DefaultMonitorService;
import krpc.rpc.util.TypeSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * 部分 KRPC 使用 VS 的地方 , 使用固定的 ID, 对应 VS 的 service/msg
 */
public class VirtualServiceMapping {

	private final static Logger log = LoggerFactory.getLogger(VirtualServiceMapping.class);

	/**
	 * Built-in type name to per-type number, which getServiceId adds to globalServiceId * 1000;
	 * the LinkedHashMap insertion order fixes the order in which initKrpcVsInfos publishes service
	 * names.
	 */
	static Map<String, Integer> serviceMap = new LinkedHashMap<>();
	/**
	 * Values only need to be unique within one type, so rabbitmq.send and kafka.send can both use
	 * 1 under different service ids; yaml sections and addMsgMappings add or overwrite entries
	 * here.
	 */
	static Map<String, Integer> msgMap = new LinkedHashMap<>();   // key = type.name ,  eg: rabbitmq.send,  redis.value_get
	/**
	 * Local rest mappings from vsmapping.yaml or addRestMapping. Lookups scan in list order and
	 * take the first entry whose path is contained in the request path, so the list is kept sorted
	 * by path in descending order.
	 */
	static List<RestMapping> restMappings = new ArrayList<>();

	/**
	 * Filled from every rest key that starts with code-mapping; a value that cannot be converted
	 * to an int is stored as defaultRetCode.
	 */
	static Map<String/*code-mapping-name*/, Map<String/*code*/, Integer>/*retCode*/> codeMappings = new HashMap<>();
	/**
	 * Fallback code meaning that no code was found, computed once at class initialization from
	 * EnvGlobal.globalServiceId; for example, service id 3 gives -(3000 + 999) = -3999.
	 * mappingHttp turns it into 0 for 2xx responses and -620 for other statuses.
	 */
	static int defaultRetCode = -1 * (EnvGlobal.globalServiceId * 1000 + 999);
	
	/**
	 * Built by getCodeMappings with safeNeeded true, so both the outer map and each inner table
	 * are ConcurrentHashMaps; mappingRetCode checks this map before codeMappings.
	 */
	static ConcurrentHashMap<String, Map<String/*code*/, Integer>/*retCode*/> remoteCodeMappings = new ConcurrentHashMap<>();
	/**
	 * Replaced as a whole list by loadRemoteUrlMapping; it is consulted only when the local list
	 * yields msgId 999.
	 */
	static CopyOnWriteArrayList<RestMapping> remoteRestMappings = new CopyOnWriteArrayList<>();

	static {
		// Entries loaded later from vsmapping.yaml under the same type.name key overwrite these
		// built-in values.
		serviceMap.put("hbase", 15);

		serviceMap.put("rabbitmq", 6);
		serviceMap.put("kafka",  8);
		
		serviceMap.put("redis", 5);
		serviceMap.put("mongo", 18);

		serviceMap.put("db", 4);

		serviceMap.put("http", 7);

		serviceMap.put("rabbitmqserver", 20);
		serviceMap.put("kafkaserver", 21);
		serviceMap.put("xxlserver", 22);
		serviceMap.put("httpserver", 23);

		serviceMap.put("oss", 24);

		msgMap.put("rabbitmq.send", 1);  //MsgId 是本 SrvId 内的 唯一命令ID
		msgMap.put("kafka.send", 1);  //MsgId 是本 SrvId 内的 唯一命令ID

		// Keys must stay lowercase, because every lookup lowercases both the type and the message
		// name before it builds the type.name key.
		msgMap.put("oss.uploadfile", 1 ) ;
		msgMap.put("oss.isobjectexist", 2 ) ;
		msgMap.put("oss.removefile", 3 ) ;
		msgMap.put("oss.downloadfiletobytes", 4 ) ;
		msgMap.put("oss.downloadfiletoinputstream", 5 ) ;
		msgMap.put("oss.downloadfile", 6) ;
		msgMap.put("oss.getfileurl",7) ;
		msgMap.put("oss.getfullurl",8) ;
		msgMap.put("oss.copycostoali",9) ;
		msgMap.put("oss.getfileurlbyhours",10) ;
		msgMap.put("oss.getfullurlbyhours",11) ;


		msgMap.put("redis.expire", 1);
		msgMap.put("redis.expireat", 2);
		msgMap.put("redis.getexpire", 3);
		msgMap.put("redis.persist", 4);
		msgMap.put("redis.rename", 5);
		msgMap.put("redis.haskey", 6);
		msgMap.put("redis.delete", 7);
		msgMap.put("redis.keys", 8);

		msgMap.put("redis.redis-pipelined", 9);
		msgMap.put("redis.value_get", 100);
		msgMap.put("redis.value_set", 101);
		msgMap.put("redis.value_setifabsent", 102);
		msgMap.put("redis.value_setifpresent", 103);
		msgMap.put("redis.value_increment", 104);
		msgMap.put("redis.value_decrement", 105);
		msgMap.put("redis.value_getandset", 106);
		msgMap.put("redis.value_multiget", 107);
		msgMap.put("redis.value_multiset", 108);
		msgMap.put("redis.value_multisetifabsent", 109);
		msgMap.put("redis.value_getbit", 110);
		msgMap.put("redis.value_setbit", 111);
		msgMap.put("redis.value_size", 112);
		msgMap.put("redis.value_append", 113);
		msgMap.put("redis.value_bitfield", 114);
		msgMap.put("redis.hash_get", 130);
		msgMap.put("redis.hash_put", 131);
		msgMap.put("redis.hash_delete", 132);
		msgMap.put("redis.hash_haskey", 133);
		msgMap.put("redis.hash_putifabsent", 134);
		msgMap.put("redis.hash_increment", 135);
		msgMap.put("redis.hash_keys", 136);
		msgMap.put("redis.hash_values", 137);
		msgMap.put("redis.hash_entries", 138);
		msgMap.put("redis.hash_multiget", 139);
		msgMap.put("redis.hash_putall", 140);
		msgMap.put("redis.hash_size", 141);
		msgMap.put("redis.hash_scan", 142);
		msgMap.put("redis.hash_lengthofvalue", 143);
		msgMap.put("redis.list_index", 160);
		msgMap.put("redis.list_leftpush", 161);
		msgMap.put("redis.list_leftpushall", 162);
		msgMap.put("redis.list_leftpushifpresent", 163);
		msgMap.put("redis.list_leftpop", 164);
		msgMap.put("redis.list_rightpush", 165);
		msgMap.put("redis.list_rightpushall", 166);
		msgMap.put("redis.list_rightpushifpresent", 167);
		msgMap.put("redis.list_rightpop", 168);
		msgMap.put("redis.list_rightpopandleftpush", 169);
		msgMap.put("redis.list_range", 170);
		msgMap.put("redis.list_remove", 171);
		msgMap.put("redis.list_set", 172);
		msgMap.put("redis.list_size", 173);
		msgMap.put("redis.list_trim", 174);
		msgMap.put("redis.list_lpoplist", 175);
		msgMap.put("redis.list_rpoplist", 176);
		msgMap.put("redis.set_add", 200);
		msgMap.put("redis.set_remove", 201);
		msgMap.put("redis.set_pop", 202);
		msgMap.put("redis.set_ismember", 203);
		msgMap.put("redis.set_members", 204);
		msgMap.put("redis.set_randommember", 205);
		msgMap.put("redis.set_randommembers", 206);
		msgMap.put("redis.set_move", 207);
		msgMap.put("redis.set_scan", 208);
		msgMap.put("redis.set_size", 209);
		msgMap.put("redis.set_distinctrandommembers", 210);

		msgMap.put("redis.set_difference", 211);
		msgMap.put("redis.set_differenceandstore", 212);
		msgMap.put("redis.set_intersect", 213);
		msgMap.put("redis.set_intersectandstore", 214);
		msgMap.put("redis.set_union", 215);
		msgMap.put("redis.set_unionandstore", 216);


		msgMap.put("redis.zset_add", 230);
		msgMap.put("redis.zset_remove", 231);
		msgMap.put("redis.zset_count", 232);
		msgMap.put("redis.zset_rank", 233);
		msgMap.put("redis.zset_reverserank", 234);
		msgMap.put("redis.zset_scan", 235);
		msgMap.put("redis.zset_score", 236);
		msgMap.put("redis.zset_size", 237);
		msgMap.put("redis.zset_zcard", 238);
		msgMap.put("redis.zset_incrementscore", 239);
		msgMap.put("redis.zset_unionandstore", 240);
		msgMap.put("redis.zset_intersectandstore", 241);
		msgMap.put("redis.zset_range", 242);
		msgMap.put("redis.zset_rangebylex", 243);
		msgMap.put("redis.zset_rangebyscore", 244);
		msgMap.put("redis.zset_rangebyscorewithscores", 245);
		msgMap.put("redis.zset_rangewithscores", 246);
		msgMap.put("redis.zset_removerange", 247);
		msgMap.put("redis.zset_removerangebyscore", 248);
		msgMap.put("redis.zset_reverserange", 249);
		msgMap.put("redis.zset_reverserangebyscore", 250);
		msgMap.put("redis.zset_reverserangebyscorewithscores", 251);
		msgMap.put("redis.zset_reverserangewithscores", 252);


		msgMap.put("redis.boundvalue_get", 300);
		msgMap.put("redis.boundvalue_set", 301);
		msgMap.put("redis.boundvalue_setifabsent", 302);
		msgMap.put("redis.boundvalue_setifpresent", 303);
		msgMap.put("redis.boundvalue_increment", 304);
		msgMap.put("redis.boundvalue_decrement", 305);
		msgMap.put("redis.boundvalue_getandset", 306);
		msgMap.put("redis.boundvalue_size", 312);
		msgMap.put("redis.boundvalue_append", 313);

		msgMap.put("redis.boundvalue_expire", 321);
		msgMap.put("redis.boundvalue_expireat", 322);
		msgMap.put("redis.boundvalue_getexpire", 323);
		msgMap.put("redis.boundvalue_persist", 324);



		msgMap.put("redis.boundhash_get", 330);
		msgMap.put("redis.boundhash_put", 331);
		msgMap.put("redis.boundhash_delete", 332);
		msgMap.put("redis.boundhash_haskey", 333);
		msgMap.put("redis.boundhash_putifabsent", 334);
		msgMap.put("redis.boundhash_increment", 335);
		msgMap.put("redis.boundhash_keys", 336);
		msgMap.put("redis.boundhash_values", 337);
		msgMap.put("redis.boundhash_entries", 338);
		msgMap.put("redis.boundhash_multiget", 339);
		msgMap.put("redis.boundhash_putall", 340);
		msgMap.put("redis.boundhash_size", 341);
		msgMap.put("redis.boundhash_scan", 342);
		msgMap.put("redis.boundhash_lengthofvalue", 343);

		msgMap.put("redis.boundhash_expire", 351);
		msgMap.put("redis.boundhash_expireat", 352);
		msgMap.put("redis.boundhash_getexpire", 353);
		msgMap.put("redis.boundhash_persist", 354);
		msgMap.put("redis.boundhash_rename", 355);


		msgMap.put("redis.boundlist_index", 360);
		msgMap.put("redis.boundlist_leftpush", 361);
		msgMap.put("redis.boundlist_leftpushall", 362);
		msgMap.put("redis.boundlist_leftpushifpresent", 363);
		msgMap.put("redis.boundlist_leftpop", 364);
		msgMap.put("redis.boundlist_rightpush", 365);
		msgMap.put("redis.boundlist_rightpushall", 366);
		msgMap.put("redis.boundlist_rightpushifpresent", 367);
		msgMap.put("redis.boundlist_rightpop", 368);
		msgMap.put("redis.boundlist_range", 370);
		msgMap.put("redis.boundlist_remove", 371);
		msgMap.put("redis.boundlist_set", 372);
		msgMap.put("redis.boundlist_size", 373);
		msgMap.put("redis.boundlist_trim", 374);

		msgMap.put("redis.boundlist_expire", 381);
		msgMap.put("redis.boundlist_expireat", 382);
		msgMap.put("redis.boundlist_getexpire", 383);
		msgMap.put("redis.boundlist_persist", 384);
		msgMap.put("redis.boundlist_rename", 385);

		msgMap.put("redis.boundset_add", 400);
		msgMap.put("redis.boundset_remove", 401);
		msgMap.put("redis.boundset_pop", 402);
		msgMap.put("redis.boundset_ismember", 403);
		msgMap.put("redis.boundset_members", 404);
		msgMap.put("redis.boundset_randommember", 405);
		msgMap.put("redis.boundset_randommembers", 406);
		msgMap.put("redis.boundset_move", 407);
		msgMap.put("redis.boundset_scan", 408);
		msgMap.put("redis.boundset_size", 409);
		msgMap.put("redis.boundset_distinctrandommembers", 410);

		msgMap.put("redis.boundset_diff", 411);
		msgMap.put("redis.boundset_diffandstore", 412);
		msgMap.put("redis.boundset_intersect",413);
		msgMap.put("redis.boundset_intersectandstore", 414);
		msgMap.put("redis.boundset_union", 415 );
		msgMap.put("redis.boundset_unionandstore", 416);

		msgMap.put("redis.boundset_expire", 421);
		msgMap.put("redis.boundset_expireat", 422);
		msgMap.put("redis.boundset_getexpire", 423);
		msgMap.put("redis.boundset_persist", 424);
		msgMap.put("redis.boundset_rename", 425);

		msgMap.put("redis.boundzset_add", 430);
		msgMap.put("redis.boundzset_remove", 431);
		msgMap.put("redis.boundzset_count", 432);
		msgMap.put("redis.boundzset_rank", 433);
		msgMap.put("redis.boundzset_reverserank", 434);
		msgMap.put("redis.boundzset_scan", 435);
		msgMap.put("redis.boundzset_score", 436);
		msgMap.put("redis.boundzset_size", 437);
		msgMap.put("redis.boundzset_zcard", 438);
		msgMap.put("redis.boundzset_incrementscore", 439);
		msgMap.put("redis.boundzset_unionandstore", 440);
		msgMap.put("redis.boundzset_intersectandstore", 441);
		msgMap.put("redis.boundzset_range", 442);
		msgMap.put("redis.boundzset_rangebylex", 443);
		msgMap.put("redis.boundzset_rangebyscore", 444);
		msgMap.put("redis.boundzset_rangebyscorewithscores", 445);
		msgMap.put("redis.boundzset_rangewithscores", 446);
		msgMap.put("redis.boundzset_removerange", 447);
		msgMap.put("redis.boundzset_removerangebyscore", 448);
		msgMap.put("redis.boundzset_reverserange", 449);
		msgMap.put("redis.boundzset_reverserangebyscore", 450);
		msgMap.put("redis.boundzset_reverserangebyscorewithscores", 451);
		msgMap.put("redis.boundzset_reverserangewithscores", 452);

		msgMap.put("redis.boundzset_expire", 461);
		msgMap.put("redis.boundzset_expireat", 462);
		msgMap.put("redis.boundzset_getexpire", 463);
		msgMap.put("redis.boundzset_persist", 464);
		msgMap.put("redis.boundzset_rename", 465);


		msgMap.put("redis.geo_add", 500);
		msgMap.put("redis.geo_distance", 501);
		msgMap.put("redis.geo_position", 502);
		msgMap.put("redis.geo_radius", 503);
		msgMap.put("redis.geo_remove", 504);
		msgMap.put("redis.geo_hash", 505);
	}

	/**
	 *
	 * @param type   redis,  db,  mongo,  rabbitmq, kafka, http , httpserver  等
	 */
	static int getServiceId(String type) {
		// A type that is not in the table gets 999 as its per-type number. For example, with
		// globalServiceId 3, redis gives 3 * 1000 + 5 = 3005 and an unlisted type gives 3999.
		return EnvGlobal.globalServiceId * 1000 + serviceMap.getOrDefault(type, 999);
	}

	static int getMsgIdForUrl(String type, String url) {
		// Tries the full URL first, then drops one trailing segment per round: /api/user/list
		// tries /api/user/list, then /api/user, then /api. It stops once the only slash left is at
		// index 0, so the root alone is never looked up, and it returns 999 when nothing matches.
		String s = url;
		while (true) {
			int msgId = msgMap.getOrDefault(type + "." + s, -1);
			if (msgId != -1) {
				return msgId;
			}
			int p = s.lastIndexOf("/");
			if (p > 0) {
				s = s.substring(0, p);
			} else {
				break;
			}
		}
		return 999;  //unknown
	}

	static int getMsgId(String type, String msgName) {
		return msgMap.getOrDefault(type + "." + msgName, 999);  // 999 即 unknown
	}

	public static void addMsgMappings(String type, Map<String, Integer> mappings) {
		// A null or empty map is a no-op. The type and keys are stored as given while lookups
		// lowercase both, so only lowercase entries can ever match.
		if (mappings == null || mappings.size() == 0) {
			return;
		}
		mappings.forEach( (k , v) -> {
			msgMap.put(type + "." + k, v );
		});
	}

	public static void sortRestMapping() {
		// Descending order puts a longer path before any shorter path it starts with, for example
		// /api/user before /api, so the first contains match is the more specific one.
		// addRestMapping only appends, so callers re-sort with this method afterwards.
		restMappings.sort( (a, b) -> {
			return -1 * a.path.compareTo(b.path);
		});
	}


	/**
	 *  根据 msgName 找到对应的 msgId, 找不到时按 hash 生成.
	 *  type 与 msgName 都会先转成小写.
	 *
	 * @param type     http， redis, db, ...
	 * @param msgName   url,  ,  long key,
	 */
	public static VirtualServiceClosure mappingServerMsgId(String type, String msgName) {
		// Both names are lowercased before any lookup, so mixed-case names resolve to the same
		// ids; a null type or msgName throws NullPointerException here.
		type = type.toLowerCase();
		msgName = msgName.toLowerCase();

		int serviceId = getServiceId(type);
		int msgId = getMsgId(type, msgName);
		// httpserver message names are URLs, so the prefix-walking lookup replaces the exact-match
		// result.
		if (type.equals("httpserver")) {
			msgId = getMsgIdForUrl(type, msgName);
		}

		// 999 from either lookup means unknown, and it is replaced by a hash-based id in [10000,
		// 10999].
		if (msgId == 999) {
			msgId = convertUnknownMsgToMsgId(msgName);
		}
		return VirtualServiceClosure.newServerClosure(serviceId, msgId, msgName);
	}

	public static VirtualServiceClosure mappingServer(String type, String msgName, Throwable e) {
		VirtualServiceClosure closure = mappingServerMsgId(type, msgName);
		// Success is retCode 0; a throwable is translated by RetCodes.getExceptionRetCode.
		int retCode = 0;
		if (e != null) {
			retCode = RetCodes.getExceptionRetCode(e);
		}
		return closure.setRetCode(retCode);
	}
	
    public static VirtualServiceClosure mapping(String type, String msgName, Throwable e) {
    	// Client-side counterpart of mappingServer: exact type.name lookup only with no URL prefix
    	// walking, then the hash fallback, then retCode 0 or the exception's code.
    	type = type.toLowerCase();
    	msgName = msgName.toLowerCase();
        
    	int serviceId = getServiceId(type);
    	int msgId = getMsgId(type, msgName);

        if (msgId == 999) {
        	msgId = convertUnknownMsgToMsgId(msgName);
        }
        
        int retCode = 0;
        if (e != null) {
        	retCode = RetCodes.getExceptionRetCode(e);
        }
        return VirtualServiceClosure.newClientClosure(serviceId, msgId, msgName).setRetCode(retCode);
    }
    

    
    /**
     * msgId 本身就是 event code 的报文
     */
    public static VirtualServiceClosure mappingEventCode(String type, String msgName, Throwable e) {
    	// Same flow as mapping, with an extra event-code step before the hash fallback.
    	type = type.toLowerCase();
    	msgName = msgName.toLowerCase();

    	int serviceId = getServiceId(type);
    	int msgId = getMsgId(type, msgName);

        if (msgId == 999) {
        	// When the name is not in msgMap, the text after the last dot is tried as the id. A
        	// name ending in .1203 yields msgId 1203 when that suffix converts to a nonzero
        	// integer. A zero result, or a name whose only dot is at index 0 or that has no dot,
        	// leaves 999 for the hash fallback.
        	int p = msgName.lastIndexOf(".");
        	if (p > 0) {
        		String eventCode = msgName.substring(p + 1);
        		int n = TypeSafe.anyToInt(eventCode);
        		if (n != 0) {
        			msgId = n;
        		}
        	}
        }
        
    	if (msgId == 999) {
        	msgId = convertUnknownMsgToMsgId(msgName);
        }
        
        int retCode = 0;
        if (e != null) {
        	retCode = RetCodes.getExceptionRetCode(e);
        }
        return VirtualServiceClosure.newClientClosure(serviceId, msgId, msgName).setRetCode(retCode);
    }
    
    /**
     * 当前未知的 msgName 采用简单的 Hash 策略
     * @param msgName
     */
    public static int convertUnknownMsgToMsgId(String msgName) {
    	// The hash is widened to long before it is negated, so Integer.MIN_VALUE becomes positive
    	// instead of overflowing. For example, abc hashes to 96354, and 96354 % 1000 = 354 gives
    	// 10354. Results therefore always fall in [10000, 10999], and distinct names can collide.
    	long code = msgName.hashCode();
    	if (code < 0) {
    		code *= -1;  // 转成正数
    	}
    	int v = 10000 + (int)(code % 1000);  // 固定落在 [10000, 11000) 这个区间
    	return v;
    }
    
    
    /**
     * ----------------------------------------  http 日志映射  --------------------------------------
     */
    
    static boolean isHttpEnabled() {
    	// True when local or remote rest mappings exist; when false, getHttpParseInfo returns null
    	// without looking at the path.
    	return restMappings.size() > 0 || remoteRestMappings.size() > 0;
    }

    static boolean isRemoteHttpEnabled() {
    	return remoteRestMappings.size() > 0;
    }

    /**
     * 用于 HttpClient 返回时获取解析信息
     */
    public static class HttpParseInfo {
    	
    	//四种状态:   1-默认正则解析模式,  2 - 自定义函数解析  3-本接口 http client 不解析  4-读取返回头
    	public int parserType;
    	public String headerName;  //parser type = 4 时
    	/**
    	 * Set when a raw byte parse function is registered for the matched mapping's msgId (see
    	 * addRawParseFunction).
    	 */
    	public boolean rawContent;
    }
    

    /**
     * Returns null when no rest mappings exist or when no mapping path is contained in the
     * lowercased URI path; a local match wins over a remote one.
     */
    public static HttpParseInfo getHttpParseInfo(URI uri) {
    	//没有任何自定义配置, 马上快速退出 
    	if (!isHttpEnabled()) {
    		return null;
    	}
    	

    	// Paths are compared in lowercase, matching the lowercased path keys loaded from yaml.
    	String path = uri.getPath().toLowerCase();
    	HttpParseInfo hpi = getHttpParseInfo(path, restMappings);
    	if (hpi == null && isRemoteHttpEnabled()) {
    		hpi = getHttpParseInfo(path, remoteRestMappings);
    	}
    	return hpi;
    }

    static HttpParseInfo getHttpParseInfo(String path, List<RestMapping> restMappings) {
    	for (RestMapping r : restMappings) {
    		// This is a substring test, not a prefix test: /v1/api/user also matches a mapping for
    		// /api/user, and the first hit in list order decides.
    		if (path.contains(r.path)) {
    			HttpParseInfo hpi = new HttpParseInfo();
    			hpi.parserType = r.parserType;  
    			hpi.headerName = r.headerName;
    			// parseFunctions2 is created lazily, so it is null until addRawParseFunction is
    			// first called.
    			if (parseFunctions2 != null && parseFunctions2.containsKey(r.msgId)) {
    				hpi.rawContent = true;
    			}
    			return hpi;
    		}
    	} 
    	return null;

    }

	/**
	 * 主要用于 HttpClient 请求返回时
	 *
	 * @param uri
	 * @param httpCode
	 * @param e
	 * @param content
	 * @param rawContent
	 * @param headerErrorCode
	 */
	public static VirtualServiceClosure mappingHttp(URI uri, int httpCode, Throwable e, String content, byte[] rawContent, String headerErrorCode) {
		// The status decides how the return code is found. A throwable uses its exception code and
		// a path-only msgId. A 2xx response parses the body and maps an unknown code to 0. A 3xx
		// response never parses and gives 0. Any other status parses and maps an unknown code to
		// -620.
		int serviceId = getServiceId("http");
		int msgId;
		int retCode = 0;
		String path = uri.getPath().toLowerCase();
		if (e != null) {
			msgId = mappingMsgIdForPath(path);
			retCode = RetCodes.getExceptionRetCode(e);
		} else if (is2xx(httpCode)) {
			RestMappingResult r = mappingMsgIdRetCode(path, httpCode, content, rawContent , headerErrorCode );
			msgId = r.msgId;
			retCode = (r.retCode == defaultRetCode) ? 0 : r.retCode;   //  2xx 默认 0
			// The closure is named after the matched mapping path rather than the full request
			// path, so /api/user/1 and /api/user/2 share one name; with no match, r.path is the
			// request path itself.
			path = r.path;

		} else if (is3xx(httpCode)) {
			msgId = mappingMsgIdForPath(path);
			retCode = 0; //3xx 默认0

		} else {
			RestMappingResult r = mappingMsgIdRetCode(path, httpCode, content, rawContent, headerErrorCode);
			msgId = r.msgId;
			retCode = (r.retCode == defaultRetCode) ? -620 : r.retCode;   //  其余返回码默认为 -620
			path = r.path;
		}

		// 999 means that no rest mapping matched, so the hashed path becomes the msgId.
		if (msgId == 999) {
			msgId = convertUnknownMsgToMsgId(path);
		}
		return VirtualServiceClosure.newClientClosure(serviceId, msgId, path).setRetCode(retCode);
	}



	static class CodeMapping {
		String code;
		int retCode;

		CodeMapping(String code, int retCode) {
			this.code = code;
			this.retCode = retCode;
		}
	}


	/**
	 * One url-mapping entry. path is matched as a substring of the lowercased request path,
	 * patterns are used only for PARSER_TYPE_CONTENT, and headerName only for PARSER_TYPE_HEADER.
	 * codeMappingName is krpc or names a table in codeMappings or remoteCodeMappings. Ignored
	 * mappings are built with the short constructor, so their patterns and codeMappingName stay
	 * null.
	 */
	static class RestMapping {
		String path;
		int msgId;
		int parserType = PARSER_TYPE_CONTENT;
		List<Pattern> patterns;
		String headerName; //parserType=4 用
		String codeMappingName;

		RestMapping(String path, int msgId, List<Pattern> patterns,String codeMappingName,int parserType) {
			this.path = path;
			this.msgId = msgId;
			this.parserType = parserType; 
			this.patterns = patterns;
			this.codeMappingName = codeMappingName;
		}


		RestMapping(String path, int msgId, int parserType) {
			this.path = path;
			this.msgId = msgId;
			this.parserType = parserType; 
		}

	}
	
	/**
	 * Outcome of parsing a response. retCode is defaultRetCode when no code could be determined.
	 * path is the matched mapping path, or the request path together with msgId 999 when nothing
	 * matched.
	 */
	static class RestMappingResult {
		int msgId;
		int retCode;
		String path;
		int parserType = PARSER_TYPE_CONTENT;

		RestMappingResult(int msgId, int retCode, String path, int parserType) {
			this.msgId = msgId;
			this.retCode = retCode;
			this.path = path;
			this.parserType = parserType; 
		}
	}
	
	
	public static int mappingMsgIdForPath(String path) {
		// The local list is searched first; the remote list is searched only when remote mappings
		// exist and the local search gave 999.
		int msgId = mappingMsgIdForPath(path, restMappings);
		if(isRemoteHttpEnabled() && msgId == 999) {
			msgId = mappingMsgIdForPath(path, remoteRestMappings);
		}
		
		return msgId;
	}
	
	
	public static int mappingMsgIdForPath(String path, List<RestMapping> restMappings) {
		for (RestMapping r : restMappings) {
			if (path.contains(r.path)) {
				return r.msgId;
			}
		}
    	return 999;  //unknown
    }


	/**
	 *  具备四种解析方式:  1-根据正则解析 ,  2-根据自定义函数解析,   3-忽略, 4-读取返回头retCode
	 */
	//默认的解析方式
	public static final int PARSER_TYPE_CONTENT = 1; //解析Http返回值
	public static final int PARSER_TYPE_CUSTOM = 2;  //自定义函数解析
	public static final int PARSER_TYPE_IGNORED = 3; //忽略
	public static final int PARSER_TYPE_HEADER = 4; //读取返回头

	/**
	 * Returns false until addParseFunction has created the map.
	 */
	private static boolean hasCustomParseFunction(int msgId) {
		if (parseFunctions1 == null) {
			return false;
		}
		return parseFunctions1.containsKey(msgId);
	}
	
	/**
	 * Text parse functions keyed by mapping msgId. They are used only for PARSER_TYPE_CUSTOM
	 * mappings on a 2xx status, and only when no raw function exists for the same msgId. This
	 * plain HashMap is created on the first add.
	 */
	private static Map<Integer, Function<String, String>> parseFunctions1;

	/**
	 * A later call for the same msgId replaces the earlier function.
	 */
	public static void addParseFunction(int msgId, Function<String, String> f) {
		if (parseFunctions1 == null) {
			parseFunctions1 = new HashMap<>();
		}
		parseFunctions1.put(msgId, f);
	}

	private static boolean hasRawCustomParseFunction(int msgId) {
		if (parseFunctions2 == null) {
			return false;
		}
		return parseFunctions2.containsKey(msgId);
	}

	/**
	 * Takes precedence over parseFunctions1 for the same msgId, and it also sets
	 * HttpParseInfo.rawContent.
	 */
	private static Map<Integer, Function<byte[], String>> parseFunctions2;  //用于原始报文的方式

	public static void addRawParseFunction(int msgId, Function<byte[], String> f) {
		if (parseFunctions2 == null) {
			parseFunctions2 = new HashMap<>();
		}
		parseFunctions2.put(msgId, f);
	}



	static boolean is2xx(int httpCode) {
    	return httpCode >= 200 && httpCode < 300;
    }
    

    static boolean is3xx(int httpCode) {
    	return httpCode >= 300 && httpCode < 400;
    }


	public static RestMappingResult mappingMsgIdRetCode(String path, int httpCode, String content, byte[] rawContent, String headerErrorCode) {
    	// The remote list is tried only when no local mapping matched (msgId 999), so a local
    	// match with an unknown code is not retried remotely.
    	RestMappingResult result = mappingMsgIdRetCode(path, httpCode, content, rawContent, headerErrorCode, restMappings);
    	if (isRemoteHttpEnabled() && result.msgId == 999) {
    		result = mappingMsgIdRetCode(path, httpCode, content, rawContent, headerErrorCode, remoteRestMappings);
    	}
    	return result;
	}

	/**
	 * 主要用于 HTTP 客户端获取 http 返回时
	 *
	 * @param path
	 * @param httpCode
	 * @param content
	 * @param rawContent
	 * @param headerErrorCode
	 * @param restMappings
	 */
	public static RestMappingResult mappingMsgIdRetCode(String path, int httpCode, String content, byte[] rawContent, String headerErrorCode, List<RestMapping> restMappings) {
		// A null body is treated as empty so the regex match below cannot throw; raw functions
		// still receive rawContent unchanged, null included.
		if (content == null) {
			content = "";
		}
		for (RestMapping r : restMappings) {
			if (path.contains(r.path)) {
				// use code from response header
				if (r.parserType == VirtualServiceMapping.PARSER_TYPE_HEADER) {
					 // Header mappings return on any HTTP status, not only 2xx, and a missing
					 // header is looked up as an empty code.
					 String code = headerErrorCode == null ? "" : headerErrorCode;
					   int retCode = mappingRetCode(code, r.codeMappingName);
					   return new RestMappingResult(r.msgId, retCode, r.path, PARSER_TYPE_HEADER);
				}

				// use custom function
				if (r.parserType == VirtualServiceMapping.PARSER_TYPE_CUSTOM && is2xx(httpCode)) {
					// Custom parsing only runs on 2xx, and a raw byte function beats a text
					// function. A function that throws is logged and treated as giving no code. A
					// null or empty code falls through to the unknown result with defaultRetCode.
					String code = null;
					if (VirtualServiceMapping.hasRawCustomParseFunction(r.msgId)) {
						Function<byte[], String> f = parseFunctions2.get(r.msgId);
						try {
							code = f.apply(rawContent);
						} catch (Throwable e) {
							log.error("cannot parse http ret code", e);
							code = null;
						}
					} else if (VirtualServiceMapping.hasCustomParseFunction(r.msgId)) {
						Function<String, String> f = parseFunctions1.get(r.msgId);
						try {
							code = f.apply(content);
						} catch (Throwable e) {
							log.error("cannot parse http ret code", e);
							code = null;
						}
					}
					if(code != null && !code.isEmpty()){
					 int retCode = mappingRetCode(code, r.codeMappingName);
					 return new RestMappingResult(r.msgId, retCode, r.path, PARSER_TYPE_CUSTOM);
					}
				}

				// parse code from content by regex
				if (r.parserType == VirtualServiceMapping.PARSER_TYPE_CONTENT) {
					// Patterns were anchored with ^.* and .*$ and compiled with DOTALL at load
					// time, so matches() covers the whole multi-line body. The first pattern that
					// matches and has a capture group supplies group 1 as the code.
					for (Pattern p : r.patterns) {
						Matcher m = p.matcher(content);
						if ( m.matches() && m.groupCount() > 0) {
							String code = m.group(1);
							int retCode = mappingRetCode(code, r.codeMappingName);
							return new RestMappingResult(r.msgId, retCode, r.path, PARSER_TYPE_CONTENT);
						}
					}
				}
				// ignore, msgId found, but retCode unknown
				return new RestMappingResult(r.msgId, defaultRetCode, r.path, r.parserType);
			}
		}
		// No mapping path is contained in the request path, so both msgId and code are unknown and
		// the request path is kept as the name.
		return new RestMappingResult(999, defaultRetCode, path, PARSER_TYPE_CONTENT);
	}

	
	
	/**
	 * Uses the table loaded from the rest key named exactly code-mapping.
	 */
	public static int mappingRetCode(String outsideCode) {
		return mappingRetCode(outsideCode, "code-mapping");
	}
    
	
	public static int mappingRetCode(String outsideCode, String codeMappingName) {
		// krpc means the outside code is already a numeric return code, so it is converted
		// directly with defaultRetCode as the fallback; unlike table lookups, a positive value is
		// not replaced here.
		if(codeMappingName.equals("krpc")) {
			return  TypeSafe.anyToInt(outsideCode, defaultRetCode);
		}
		
		Map<String, Integer> map = null;
		// A remote table shadows a local table with the same name; a name found in neither yields
		// defaultRetCode.
		if(!remoteCodeMappings.isEmpty()) {
			map = remoteCodeMappings.get(codeMappingName);
		}
		
		if(map == null) {
			map = codeMappings.get(codeMappingName);
			if(map == null) {
				return defaultRetCode;
			}
		}
		
		int retCode  = map.getOrDefault(outsideCode, defaultRetCode);
		// Translated codes above zero are replaced by defaultRetCode. For example, a table {E100:
		// -5, OK: 3} maps E100 to -5 but OK to defaultRetCode, while a translated 0 passes through
		// unchanged.
		if (retCode > 0) {
			//不允许 >0
			retCode = defaultRetCode;
		}
		return retCode;
	}
	

    
    
    
    

	/**
	 * ------  解析 Yaml 格式 vsmapping.yaml -------------------------------
	 */

	static void loadVsMappingFile() {
		// Service names are published to the monitor before the file is read, so they are set even
		// when the file is missing or invalid; any load error is rethrown as a RuntimeException
		// naming the file.
		initKrpcVsInfos();

		try {
			loadVsMappingFileInternal("vsmapping.yaml");
		} catch (Exception e) {
			throw new RuntimeException("vsmapping.yaml is not valid", e);
		}
	}

	static void loadVsMappingFileInternal(String mappingFile) {
		// A missing classpath resource is not an error: nothing is loaded and the built-in tables
		// stay as they are.
		InputStream is = getResource(mappingFile );
		if (is == null) {
			return;
		}
		Yaml yaml = new Yaml();
		Object yamlCfg;
		try {
			yamlCfg = yaml.load(is);
		} finally {
			// The stream is closed whether or not parsing fails, and any error from close is
			// ignored.
			try {
				is.close();
			} catch (Exception e) {}
		}
    	
		if(!(yamlCfg instanceof Map)) {
			throw new RuntimeException("invalid " + mappingFile + ", yaml not a map");
		}
		
    	Map yamlCfgMap = (Map)yamlCfg;
    	// rest is optional, but when it is present it must be a map that contains a url-mapping
    	// map.
    	Object restObj = yamlCfgMap.get("rest");
    	if(restObj != null) {
    		if(!(restObj instanceof Map)) {
    			throw new RuntimeException("invalid " + mappingFile + ", rest node not a map");
    		}
    		// Code mappings are loaded before url mappings, because getRestMapping rejects a
    		// code-mapping name that is not already in codeMappings or remoteCodeMappings.
    		Map restMap = (Map)restObj;
    		
    		//load code mapping
    		loadCodeMappings(restMap);
    		
    		//load url
    		Object urlMappingObj = restMap.get("url-mapping");
    		if(urlMappingObj == null) {
    			throw new RuntimeException("invalid " + mappingFile + ", url-mapping not found");
    		}

    		if(!(urlMappingObj instanceof Map)) {
    			throw new RuntimeException("invalid " + mappingFile + ", url-mapping not a map");
    		}
    	
    		Map urlMappingMap = (Map)urlMappingObj;
    		loadUrlMapping(urlMappingMap);
    		// Restores the descending path order after the appends, as sortRestMapping does.
    		restMappings.sort( (a, b) -> {
    			return -1 * a.path.compareTo(b.path);
    		});
    	}
    	
    	// Only these nine top-level sections are read into msgMap; a redis, http or oss section in
    	// the file is not read.
    	String[] types = new String[] {"db", "mongo", "hbase", "xxlserver", "kafkaserver","rabbitmqserver","rabbitmq","kafka","httpserver"};
    	for(String type : types) {
        	Object obj = yamlCfgMap.get(type);
    	    if(obj != null) {
    	    	if(!(obj instanceof Map)) {
    	    		throw new RuntimeException("invalid " + mappingFile + ", " + type + " node not a map");
    	    	}
    	    	Map map = (Map)obj;
    	    	//load db, mongo, hbase, kafka
    	   		loadMappingByType(type, map);
    	    };
    	}
    };

    /**
     * 远程配置加载时,只加载rest部分
     * @param remoteRest
     */
    public static void loadRemoteRestMapping(Object remoteRest){
    	// Null input changes nothing. Remote code tables are merged, so a name missing from a
    	// later load keeps its old table, while the url mappings replace the whole remote list.
    	if(remoteRest != null) {
    		if(!(remoteRest instanceof Map)) {
    			throw new RuntimeException("invalid remote file content, rest node not a map");
    		}
    		Map remoteRestMap = (Map)remoteRest;
    		
    		//load code mapping
    		loadRemoteCodeMappings(remoteRestMap);
    		
    		//load url
    		Object urlMappingObj = remoteRestMap.get("url-mapping");
    		if(urlMappingObj == null) {
    			throw new RuntimeException("invalid remote file content, url-mapping not found");
    		}

    		if(!(urlMappingObj instanceof Map)) {
    			throw new RuntimeException("invalid remote file content, url-mapping not a map");
    		}
    	
    		// Code mappings are loaded first so that url entries can name them.
    		loadRemoteUrlMapping((Map)urlMappingObj);
    		remoteRestMappings.sort((a, b) -> { 
    			return -1 * a.path.compareTo(b.path);
    		});
    	}
    };

    
    private static void loadMappingByType(String type, Map map) {
 	   for(Object key : map.keySet()) {
  		    // Names are lowercased to match the lowercased lookups, and values must be YAML
  		    // integers, so a quoted number is rejected.
  		    String name = TypeSafe.anyToString(key, "").toLowerCase();    		   
 		    Object msgIdObj = map.get(key);
 		    if(!(msgIdObj instanceof Integer)) {
 		    	throw new RuntimeException("invalid vs mapping file, " + type + " mapping msgId not an integer");
 		    }

			// Overwrites any built-in entry with the same type.name.
			msgMap.put(type + "." + name, TypeSafe.anyToInt(msgIdObj));
 	   }
    }
    
    private static void loadCodeMappings(Map restMap) {
    	// putAll replaces any table of the same name loaded earlier.
    	codeMappings.putAll(getCodeMappings(restMap));
    }
    
    private static void loadRemoteCodeMappings(Map restMap) {
    	remoteCodeMappings.putAll(getCodeMappings(restMap, true));
    }
    
    private static Map<String, Map<String, Integer>> getCodeMappings(Map restMap){
    	return getCodeMappings(restMap, false);
    }
    
    private static Map<String, Map<String, Integer>> getCodeMappings(Map restMap, boolean safeNeeded){
    	Map<String, Map<String, Integer>> mappings = newMap(safeNeeded);
    	for(Object key : restMap.keySet()) {
		  String name = TypeSafe.anyToString(key, "");
		  // Every rest key starting with code-mapping becomes a table under its full key, for
		  // example code-mapping or code-mapping-pay; url-mapping and other keys are skipped.
		  if(!name.startsWith("code-mapping")) {
			  continue;
		  }
		  Object codeMappingObj = restMap.get(key);
		  if(!(codeMappingObj instanceof Map)) {
			  throw new RuntimeException("invalid vs mapping file, code-mapping not a map");
		  }
		  Map codeMappingMap = (Map)codeMappingObj;
		  Map<String, Integer> valueMap = newMap(safeNeeded);
		  codeMappingMap.forEach((k,v) -> {
              // Keys are converted to strings because outside codes are looked up as strings; a
              // value that cannot be converted falls back to defaultRetCode.
              valueMap.put(TypeSafe.anyToString(k), TypeSafe.anyToInt(v, defaultRetCode));
          });
		  
		  mappings.put(name, valueMap);
	   }
    	
    	return mappings;
    }
    
    /**
     * true gives a ConcurrentHashMap for the remote tables; false gives a HashMap for the local
     * ones.
     */
    private static <K, V> Map<K, V> newMap(boolean saleNeeded){
    	return saleNeeded ? new ConcurrentHashMap<K, V>(): new HashMap<K, V>();
    }
    
    private static void loadUrlMapping(Map urlMappingMap) {
    	for(Object key : urlMappingMap.keySet()) {
    		String path = TypeSafe.anyToString(key, "").toLowerCase(); 
     		Object pathObj = urlMappingMap.get(key);
     		if(!(pathObj instanceof Map)) {
    			throw new RuntimeException("invalid vs mapping file, rest mapping not a map");
    		}
     		Map pathMap = (Map)pathObj;
     		
     		// msg-id is required and must convert to a nonzero integer.
     		int msgId = TypeSafe.anyToInt(pathMap.get("msg-id"), 0);
     		if(msgId == 0) {
    			throw new RuntimeException("invalid vs mapping file, msgId not valid");
     		}
     		
     		// A missing patterns key is treated as an empty string, which makes getRestMapping
     		// choose the default krpc parsing.
     		Object patternsObj = pathMap.get("patterns");
     		if(patternsObj == null) {
     		    patternsObj = "";
     		}
     		String codeMappingName = TypeSafe.anyToString(pathMap.get("code-mapping"), "");
     		addRestMapping(path, msgId, patternsObj, codeMappingName);
    	}
    }
    
    private static void loadRemoteUrlMapping(Map urlMappingMap) {
    	// Entries are built into a local list and the field is swapped once at the end, so an
    	// invalid entry throws before the current remote list is touched.
    	List<RestMapping> tempLocal = new ArrayList<>();
    	for(Object key : urlMappingMap.keySet()) {
    		String path = TypeSafe.anyToString(key, "").toLowerCase(); 
     		Object pathObj = urlMappingMap.get(key);
     		if(!(pathObj instanceof Map)) {
    			throw new RuntimeException("invalid vs mapping file, rest mapping not a map");
    		}
     		Map pathMap = (Map)pathObj;
     		
     		int msgId = TypeSafe.anyToInt(pathMap.get("msg-id"), 0);
     		if(msgId == 0) {
    			throw new RuntimeException("invalid vs mapping file, msgId not valid");
     		}
     		
     		Object patternsObj = pathMap.get("patterns");
     		if(patternsObj == null) {
     		    patternsObj = "";
     		}
     		String codeMappingName = TypeSafe.anyToString(pathMap.get("code-mapping"), "");
     		tempLocal.add(getRestMapping(path, msgId, patternsObj, codeMappingName));
    	}
    	remoteRestMappings = new CopyOnWriteArrayList<>(tempLocal);
    }
    
    /**
     * Appends without re-sorting; call sortRestMapping afterwards to keep the first-match order.
     */
    public static void addRestMapping(String path, int msgId, Object patternsObj, String codeMappingName) {
    	restMappings.add(getRestMapping(path, msgId, patternsObj, codeMappingName));
    }
    
    private static RestMapping getRestMapping(String path, int msgId, Object patternsObj, String codeMappingName) {
    	// Turns the patterns value into a parser type. A YAML list gives regex parsing with one or
    	// more patterns. A scalar selects default krpc parsing when empty, or custom, disabled,
    	// header:<name>, or a single regex.
    	int parserType = PARSER_TYPE_CONTENT;
    	String headerName = null;
    	List<Pattern> patternList = new ArrayList<Pattern>();
 		if(patternsObj instanceof List) {
 			for(Object one : ((List)patternsObj)) {
     		    String patternsStr = one.toString().trim();
     		    if (patternsStr.isEmpty()) {
     		    	continue;
     		    }
     		    // Unanchored patterns are wrapped so they can match anywhere in the body, for
     		    // example code=(\d+) becomes ^.*code=(\d+).*$; DOTALL lets .* cross line breaks.
     		    if(!patternsStr.startsWith("^")) {
     		    	patternsStr = "^.*" + patternsStr;
     		    }
     		    if(!patternsStr.endsWith("$")) {
     		    	patternsStr = patternsStr + ".*$";
     		    }
     		    patternList.add(Pattern.compile(patternsStr, Pattern.DOTALL));
 			}
 			
 			// A list whose items are all blank is rejected.
 			if(patternList.size() == 0) {
 				throw new RuntimeException("invalid vs mapping file, pattern not found");
 			}
 		} else {
 		    String patternsStr = patternsObj.toString().trim();
     		if(patternsStr.isEmpty()) {
 				// An empty patterns value overrides any configured code-mapping name with krpc and
 				// extracts a numeric retCode field, for example a body containing "retCode": -100
 				// yields -100.
 				codeMappingName = "krpc";  //setting to default krpc
 				patternsStr = "^.*\"retCode\": *([0-9-]+).*$";
 				patternList.add(Pattern.compile(patternsStr, Pattern.DOTALL));
 			} else if (patternsStr.equalsIgnoreCase("custom")) {
 				  parserType = PARSER_TYPE_CUSTOM;
 			} else if (patternsStr.equalsIgnoreCase("disabled")) {
 				parserType = PARSER_TYPE_IGNORED;
 			} else if(patternsStr.startsWith("header:")){
 				parserType = PARSER_TYPE_HEADER;
 				// Drops the 7 characters of header: and keeps the rest as the header name; unlike
 				// custom and disabled, this prefix is matched case-sensitively.
 				headerName = patternsStr.substring(7);
 			} else {
     		    if(!patternsStr.startsWith("^")) {
         		    patternsStr = "^.*" + patternsStr;
         		}
         		if(!patternsStr.endsWith("$")) {
         		    patternsStr = patternsStr + ".*$";
         		}
         		patternList.add(Pattern.compile(patternsStr, Pattern.DOTALL));
     		}
 		}
 		
 		// Every mapping that is not ignored needs a resolvable code table: an empty name becomes
 		// code-mapping, a short name such as pay becomes code-mapping-pay, and krpc is kept as it
 		// is.
 		if(parserType != PARSER_TYPE_IGNORED) {
 			if(codeMappingName.isEmpty()) {
 				codeMappingName = "code-mapping";
 			} else if(!codeMappingName.startsWith("code-mapping-") && !codeMappingName.equals("krpc")) {
 				codeMappingName = "code-mapping-" + codeMappingName;
 			}
 			// The name is checked only against tables already loaded, which is why code mappings
 			// must be loaded before url mappings; krpc needs no table.
 			if (!codeMappingName.equals("krpc") && !codeMappings.containsKey(codeMappingName) && !remoteCodeMappings.containsKey(codeMappingName)){
 				throw new RuntimeException("invalid vs mapping file, code-mapping not found"
 						+ ", name=" + codeMappingName);
 			}
 			RestMapping rm = new RestMapping(path, msgId, patternList, codeMappingName, parserType);
 			// Only header mappings carry a header name; the long constructor leaves headerName
 			// null for every other parser type.
 			if (parserType == PARSER_TYPE_HEADER) rm.headerName = headerName;
 			return rm;
 		}else {
 			// Ignored mappings carry only path and msgId, and mappingMsgIdRetCode returns them
 			// with defaultRetCode.
 			return new RestMapping(path, msgId, PARSER_TYPE_IGNORED );
 		}
 		
    }


    
    static InputStream getResource(String file) {
        // Resolved through this class's class loader; returns null when the resource is absent.
        return VirtualServiceMapping.class.getClassLoader().getResourceAsStream(file);
    }


    //指定 KRPC 模块的名称, 名称统一转成小写
	static void initKrpcVsInfos( ) {
		// Only the built-in serviceMap types are published, keyed by full service id; yaml-added
		// message names do not affect this map.
		LinkedHashMap<Integer,String> vsServiceMap = new LinkedHashMap<>();
		//获取内置的
		serviceMap.keySet().forEach( k -> {
			int serviceId = getServiceId(k);
			// For example, globalServiceName Order and globalServiceId 3 give 3005 mapped to
			// order_redis.
			String name = (EnvGlobal.globalServiceName + "_" + k).toLowerCase();
			vsServiceMap.put(serviceId, name);
		});
		// The new map replaces DefaultMonitorService.vsServiceNames as a whole rather than being
		// merged into it.
		DefaultMonitorService.vsServiceNames = vsServiceMap;
	}


}
