/*
 * Decides whether a KafkaTemplate send should be mocked, given an AspectJ join point around the
 * send and a sendType label. It pulls the topic and payload out by parameter name, derives an
 * event code from the payload, and asks krpc's MockPlugin under two message names. On a hit it
 * either throws a "mock exception:" RuntimeException or returns an already completed fake
 * SendResult. A null result means no mock applies. Mocked records whether the plugin matched.
 */
package com.garnovel.common.kafka;

import com.garnovel.common.envconfig.Mocked;
import com.garnovel.common.eventbus.EventBusUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.MockPlugin;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.SendResult;
import org.springframework.messaging.Message;
import org.springframework.util.concurrent.CompletableToListenableFutureAdapter;
import org.springframework.util.concurrent.ListenableFuture;

public class KafkaMockUtils {
	private static final Logger log = LoggerFactory.getLogger(KafkaMockUtils.class);

	/**
	 * 延迟构造的mock参数：topic和eventCode
	 */
	static class DelayedMapImpl implements MockPlugin.DelayedMap {
		/**
		 * These are passed lazily, so the parameter map is only built if the plugin asks for it.
		 */
		String topic;
		String eventCode;
		Map<String, Object> params;

		DelayedMapImpl(String topic, String eventCode) {
			this.topic = topic;
			this.eventCode = eventCode;
		}

		@Override
		public Map<String, Object> getMap() {
			// The map is built once and cached; later calls return the same instance.
			if (params != null)
				return params;
			params = new HashMap<>();
			params.put("topic", topic);
			params.put("eventCode", eventCode);
			return params;
		}
	}

	/**
	 * 从发送方法的参数中取出topic
	 *
	 * @param names
	 * @param args
	 * @return
	 */
	static String getTopic(String[] names, Object[] args) {
		// The first parameter named topic, record or message decides the result; a record or
		// message argument is cast without a type check.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals("topic")) {
				return TypeSafe.anyToString(args[i]);
			} else if (names[i].equals("record")) {
				ProducerRecord r = (ProducerRecord) args[i];
				return r.topic();
			} else if (names[i].equals("message")) {
				Message r = (Message) args[i];
				// For a Spring Message, the topic is read from its "kafka_topic" header.
				return (String) r.getHeaders().get("kafka_topic");
			}
		}
		return "";
	}

	/**
	 * 从发送方法的参数中取出消息内容
	 *
	 * @param names
	 * @param args
	 * @return
	 */
	static Object getData(String[] names, Object[] args) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals("data")) {
				return args[i];
			} else if (names[i].equals("record")) {
				ProducerRecord r = (ProducerRecord) args[i];
				return r.value();
			} else if (names[i].equals("message")) {
				Message r = (Message) args[i];
				return r.getPayload();
			}
		}
		// "" is returned when no parameter named data, record or message exists.
		return "";
	}

	/**
	 * @param sendType
	 * @param joinPoint
	 * @return 命中mock时返回假的发送结果，否则返回null
	 */
	private static ListenableFuture<SendResult<String, String>> mockInternal(String sendType,
		ProceedingJoinPoint joinPoint) {
		// A missing app, mock plugin or trace context each yields null, meaning no mock.
		RpcApp app = SpringBootstrap.instance.getRpcApp();
		if (app == null)
			return null;
		MockPlugin mp = app.getMockPlugin();
		if (mp == null)
			return null;
		TraceContext ctx = Trace.currentContext();
		if (ctx == null)
			return null;

		String[] names = ((CodeSignature) joinPoint.getSignature()).getParameterNames();
		Object[] args = joinPoint.getArgs();

		String topic = getTopic(names, args);
		Object data = getData(names, args);

		String eventCode = EventBusUtils.parseEventCodeForObject(data);

		KafkaMockUtils.DelayedMapImpl dm = new KafkaMockUtils.DelayedMapImpl(topic, eventCode);
		// Example: sendType "Send" with event code "E1" gives "kafka.send" and "kafka.send.E1";
		// only the sendType part is lowercased.
		String msgName = ("kafka." + sendType).toLowerCase();
		String msgName2 = msgName + "." + eventCode;

		List<String> msgNames = Arrays.asList(msgName, msgName2);

		Map<String, Object> res = mp.mock(ctx.getTrace(), msgNames, dm);
		// Mocked is set before any throw, so a mocked exception also counts as mocked.
		Mocked.set(res != null);
		if (res != null) {
			// A "throw" entry in the mock result turns the send into an exception instead of a
			// fake success.
			String exception = TypeSafe.anyToString(res.get("throw"));
			if (exception != null) {
				throw new RuntimeException("mock exception: " + exception);
			}

			//创建一些假需要的数据
			ProducerRecord producerRecord = new ProducerRecord(topic, data);
			// The fake result uses partition 0, offset 2 (base offset 1 plus batch index 1) and sizes
			// of 1, wrapped in a future that is already completed.
			TopicPartition topicPartition = new TopicPartition(topic, 0);
			long timestamp = System.currentTimeMillis();
			RecordMetadata recordMetadata = new RecordMetadata(topicPartition,
				1L, 1L, timestamp, 1L, 1, 1);
			SendResult sr = new SendResult(producerRecord, recordMetadata);
			// The adapter exposes the completed CompletableFuture through Spring's
			// ListenableFuture type that send methods return.
			return new CompletableToListenableFutureAdapter(
				CompletableFuture.completedFuture(sr));
		}
		return null;
	}

	/**
	 * mock异常向上抛出，其他异常只记录日志并返回null
	 *
	 * @param sendType
	 * @param joinPoint
	 * @return
	 */
	static ListenableFuture<SendResult<String, String>> mock(String sendType,
		ProceedingJoinPoint joinPoint) {
		try {
			return mockInternal(sendType, joinPoint);
		} catch (Exception e) {
			String message = e.getMessage();
			// Mock exceptions are recognised by the same prefix that mockInternal puts on them.
			if (message != null && message.startsWith("mock exception:")) {
				throw e;
			}
			// Any other failure is logged and null is returned, so mocking never turns into an
			// error of its own.
			log.error("mock exception", e);
		}
		return null;
	}
}
