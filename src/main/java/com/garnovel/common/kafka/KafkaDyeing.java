/*
 * Carries stress-test dyeing marks across Kafka. On the producer side, addStressHeader copies
 * stressDyeing, atpId and mockSource from the current trace into record headers. On the consumer
 * side, the getters read those headers back and updateStressContext writes them into the trace,
 * rebuilding the traceId prefix. Topic names are passed to EnvDyeing under the "kafka" key. Each
 * getter returns "" when the record, its headers or the header value is absent, so callers test
 * isEmpty rather than null.
 */
package com.garnovel.common.kafka;

import com.garnovel.common.envconfig.EnvDyeing;

import krpc.rpc.core.ReflectionUtils;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;

/**
 * 染色流量Kafka核心实现
 */
public class KafkaDyeing {

	/**
	 * 按当前环境对topic名做染色
	 *
	 * @param topicName
	 * @return
	 */
	public static Object dyeingTopicName(Object topicName) {
		return EnvDyeing.dyeing("kafka", topicName);
	}

	/**
	 * 设置染色header， 最后会传递到下一个服务的消费端
	 *
	 * @param producerRecord
	 */
	public static void addStressHeader(ProducerRecord producerRecord) {
		TraceContext tcx = Trace.currentContext();
		// With no trace context on this thread, the record is sent without any dyeing headers.
		if (tcx == null)
			return;
		String stressDyeing = tcx.getTrace().getStressDyeing();
		if (!stressDyeing.isEmpty()) {
			// getBytes uses the platform default charset, and the consumer getters decode with new
			// String(bytes), which also uses it, so both sides must run with the same default.
			producerRecord.headers().add("stressDyeing", stressDyeing.getBytes());
		}
		String atpId = tcx.getTrace().getAtpId();
		// Only a non-empty atpId is sent; a null one adds no header.
		if (atpId != null && !atpId.isEmpty()) {
			producerRecord.headers().add("atpId", atpId.getBytes());
		}
		String mockSource = tcx.getTrace().getMockSource();
		if (!mockSource.isEmpty()) {
			producerRecord.headers().add("mockSource", mockSource.getBytes());
		}
	}

	/**
	 * 拿出stressDyeing
	 * @param m
	 * @return
	 */
	public static String getStressDyeing(ConsumerRecord m) {
		if (m == null)
			return "";
		if (m.headers() == null)
			return "";
		// lastHeader returns the most recently added header with this key, so if a record carries
		// duplicates the last one wins.
		org.apache.kafka.common.header.Header h = m.headers().lastHeader("stressDyeing");
		if (h != null && h.value() != null) {
			return new String(h.value());
		}
		return "";
	}

	/**
	 * 拿出atpId
	 * @param m
	 * @return
	 */
	public static String getAtpId(ConsumerRecord m) {
		if (m == null)
			return "";
		if (m.headers() == null)
			return "";
		org.apache.kafka.common.header.Header h = m.headers().lastHeader("atpId");
		if (h != null && h.value() != null) {
			return new String(h.value());
		}
		return "";
	}

	/**
	 * 拿出mockSource
	 * @param m
	 * @return
	 */
	public static String getMockSource(ConsumerRecord m) {
		if (m == null)
			return "";
		if (m.headers() == null)
			return "";
		org.apache.kafka.common.header.Header h = m.headers().lastHeader("mockSource");
		if (h != null && h.value() != null) {
			return new String(h.value());
		}
		return "";
	}

	/**
	 * consumer端的update
	 */
	public static void updateStressContext(ConsumerRecord m) {
		TraceContext ctx = Trace.currentContext();
		RpcMeta.Trace trace = ctx.getTrace();
		updateStressContext(trace, m);

		String atpId = getAtpId(m);
		if (!atpId.isEmpty()) {
			// Besides being written into the trace, a non-empty atpId is also tagged on the
			// context for outgoing RPC calls.
			ctx.tagForRpc("atpId", atpId);
		}
	}

	/**
	 * consumer端的update
	 *
	 * @param trace
	 * @param m
	 */
	public static void updateStressContext(RpcMeta.Trace trace, ConsumerRecord m) {
		String traceId = trace.getTraceId();
		String stressDyeing = getStressDyeing(m);
		String atpId = getAtpId(m);
		String mockSource = getMockSource(m);

		// 去掉traceId中已有的#前缀
		int p = traceId.indexOf("#");
		// Only text up to the first '#' is dropped: "stress#abc" becomes "abc", and "a#b#c"
		// becomes "b#c".
		if (p >= 0) {
			traceId = traceId.substring(p + 1);
		}

		// stressDyeing如果非空，则要么是stress，要么是stressatp，规则如下：
		if (!stressDyeing.isEmpty()) {
			// Example: with stressDyeing set and atpId empty, "abc" becomes "stress#abc"; with
			// both set, it becomes "stressatp#abc"; with stressDyeing empty, it stays "abc".
			if (atpId.isEmpty()) {
				traceId = "stress#" + traceId;
			} else {
				traceId = "stressatp#" + traceId;
			}
		}

		// 写入trace的traceId
		ReflectionUtils.updateTraceId(trace, traceId);

		// These fields are written even when empty, so the trace takes this record's values
		// whether or not the headers were present.
		ReflectionUtils.updateStressDyeing(trace, stressDyeing);
		ReflectionUtils.updateMockSource(trace, mockSource);
		ReflectionUtils.updateAtpId(trace, atpId);
	}
}
