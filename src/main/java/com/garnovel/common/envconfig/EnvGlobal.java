/*
 * Process-wide mutable identity values (profile, service and process id), each with a default,
 * plus constant delimiters and placeholder address strings.
 */
package com.garnovel.common.envconfig;

public class EnvGlobal {
	public static final String versionString = "envconfig version 1.6.40 build @ 20220208"; 
	
	//本进程（或者说Pod）的状态标识
	public static String globalProfile = "";	//环境标识，可能为空
	public static String globalGitName = "";
	public static String serviceVersion = "";
	
	//服务的名字
	public static int globalServiceId = 999;
	public static String globalServiceName = "";
	
	//本进程的唯一标识符：ip:port，应该是K8S里面的pod
	public static String globalProcessId = "127.0.0.1:6999";
	
	//一些公用的统一的缺省字符串的值
	public static final String CONTENT_DELIMITER = ",   ";
	public static final String ITEM_DELIMITER = "^";
	public static final String KV_DELIMITER = ":";
	
	/**
	 * Placeholders used where an address or connection id is unknown or mocked.
	 */
	public static final String unknownAddress = "0.0.0.0:0";
	public static final String unknownConnId = "0.0.0.0:0:0";
	public static final String mockConnId = "mock_conn:0:0";
}
