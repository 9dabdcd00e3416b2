/*
 * Holds a send-type string per thread; each thread sees only its own value.
 */
package com.garnovel.common.kafka;

public class KafkaSendTypeHolder {
	final public static ThreadLocal<String> sendType = new ThreadLocal<>();
}
