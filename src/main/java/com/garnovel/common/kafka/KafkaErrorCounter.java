/*
 * Counts Kafka errors per address under one lock. getErrorCount swaps in a fresh map, so each
 * error is handed to exactly one reader, and the returned map is no longer touched by writers.
 */
package com.garnovel.common.kafka;

import java.util.HashMap;

/**
 * 按地址统计kafka错误次数
 */
public class KafkaErrorCounter {
	private static Object lock = new Object();
	private static HashMap<String, Integer> errorCount = new HashMap<>();

	public static void addErrorCount(String addr) {
		synchronized (lock) {
			int n = errorCount.getOrDefault(addr, 0);
			n++;
			errorCount.put(addr, n);
		}
	}

	/**
	 * 取出当前统计并清零
	 */
	public static HashMap<String, Integer> getErrorCount() {
		synchronized (lock) {
			HashMap<String, Integer> t = errorCount;
			errorCount = new HashMap<>();
			return t;
		}
	}
}
