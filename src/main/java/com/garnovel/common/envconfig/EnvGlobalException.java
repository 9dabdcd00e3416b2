/*
 * Installs a JVM-wide default handler for uncaught exceptions that checks for out-of-memory, logs
 * the error with the thread name, and raises an alarm. The handler only takes effect after init is
 * called, and it replaces any earlier default handler.
 */
package com.garnovel.common.envconfig;

import krpc.common.OOMDetector;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.util.IpUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 程序的非预期异常的通配处理
 * 
 *
 */
public class EnvGlobalException {
	public static void init()
	{
		Thread.setDefaultUncaughtExceptionHandler(EnvGlobalException::globalExceptionCatched);
	}
	
	//全程序所有未捕获的异常：检测OOM，记录日志并告警
	public static void globalExceptionCatched(Thread thread, Throwable e)
	{
		OOMDetector.detectOomException(e);		
		Logger log = LoggerFactory.getLogger(EnvGlobalException.class);
		log.error("exception caught, thread:" + thread.getName() + ", exception=" + e.getMessage(), e);		
		// The alarm code is the service id with "933" appended as text, so the default id 999
		// gives "999933".
		AlarmUtils.alarm(EnvGlobal.globalServiceId + "933", e.getMessage(), "UNKNOWN", IpUtils.localIp());
	}
}
