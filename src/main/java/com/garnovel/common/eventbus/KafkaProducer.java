/*
 * Sends events to Kafka asynchronously through a small thread pool, handing any event that is not
 * sent promptly to a Retrier. Each publish checks eventCode and topic, fills in seq and ts when
 * they are missing, serializes the event to JSON and submits a task. That task sends synchronously
 * through KafkaTemplate and waits for the result. Tasks that end up on the caller's thread, waited
 * past the timeout, run after close or fail are queued for retry instead. Each retry carries this
 * bean's name, the method name "send" and the same arguments.
 */
package com.garnovel.common.eventbus;

import com.google.protobuf.Message;
import com.garnovel.common.kafka.KafkaSendTypeHolder;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.common.AlwaysCallerRunsPolicy;
import krpc.common.Json;
import krpc.common.NamedThreadFactory;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.util.MessageUtils;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;

public class KafkaProducer implements AbstractProducer, BeanNameAware, DumpPlugin {

	private static final Logger log = LoggerFactory.getLogger(KafkaProducer.class);

	/**
	 * Retry limit and waits are copied into each retry task; waitSeconds is split on commas in
	 * init, so "1,5,10,30" becomes [1,5,10,30], and an entry with spaces or non-digits makes init
	 * throw NumberFormatException.
	 */
	@Value("${eventbus.retry.maxTimes:0}")
	private int maxTimes;
	
	@Value("${eventbus.retry.waitSeconds:1,5,10,30}")
	private String waitSeconds;
	
	@Value("${eventbus.threads:1}")
	private int threads = 1;

	@Value("${eventbus.maxThreads:8}")
	private int maxThreads = 8;

	/**
	 * Longest time in milliseconds a task may wait in the pool before sending; it is compared with
	 * the wait in microseconds, so 1000 means 1,000,000 microseconds.
	 */
	private int timeout = 1000; 

	@Autowired
	private Retrier retrier;

	@Autowired
	KafkaTemplate kafkaTemplate;
	
	private int[] waitSecondsArray;
	
    private ThreadPoolExecutor threadPoolExecutor;
    
    /**
     * Counter behind generated seq values, shared by every publish on this bean.
     */
    private AtomicInteger seq = new AtomicInteger(0);
    
    String beanName;
    
    volatile boolean shutdownFlag = false;
    /**
     * Microseconds the most recent pool-run task waited before it started; written by tasks and
     * read only by dump.
     */
    volatile long poolLastWaitMicros = 0; 
    int queueSize = 4;
    
    
	@Override
	public void setBeanName(String name) {
		this.beanName = name;
	}

    @PostConstruct
	public void init() {
    	waitSecondsArray = Arrays.stream(waitSeconds.split(","))
    			.mapToInt(s->Integer.valueOf(s)).toArray();

    	// The queue holds as many tasks as maxThreads. With the defaults (1 core thread, 8 max,
    	// queue of 8), a second thread starts only once 8 tasks are queued. With 8 busy threads
    	// and 8 queued tasks, the next task runs on the caller. The keep-alive of
    	// Integer.MAX_VALUE milliseconds means extra threads are practically never reclaimed.
    	this.queueSize = maxThreads;
    	this.threadPoolExecutor = new ThreadPoolExecutor(threads,
        		maxThreads,
        		Integer.MAX_VALUE,
        		TimeUnit.MILLISECONDS,
        		new LinkedBlockingQueue<Runnable>(queueSize),
        		new NamedThreadFactory("async_eventbus_kafka"),
        		AlwaysCallerRunsPolicy.instance);
	}
    
    @PreDestroy
	public void close() {
		shutdownFlag = true;
        this.threadPoolExecutor.shutdown();
        boolean ok = false;
        try {
            // Queued tasks still run after shutdown, but they see shutdownFlag and go to the
            // retrier instead of sending; ok is false when tasks are still running after five
            // seconds.
            ok = this.threadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
        log.info("kafka producer threadPoolExecutor stopped, stop result={}", ok);
	}
    
	@Override
	public void publish(NewEvent event, EventTarget mt) {
		if(isEmpty(event.eventCode)) {
			throw new RuntimeException("eventCode can not be null"); 
		}
		if(isEmpty(mt.topic)) {
			throw new RuntimeException("topic can not be null"); 
		}
		// A seq of "0" is treated as unset, the same as null or empty.
		if(isEmpty(event.seq) || event.seq.equals("0")) {
			event.seq = generateSeq();
		}
		
		// NewEvent sets ts at construction, so this only fills it when a caller has reset it to
		// zero.
		if(event.ts == 0) {
			event.ts = System.currentTimeMillis();
		}
		
		// kafka 使用ts属性作为消息时间戳
		final String fts = String.valueOf(event.ts);
		final String eventStr = Json.toJson(event);
		
		// The empty defaults are written back into the caller's target, so publishing changes that
		// EventTarget object.
		if(mt.partition == null) {
			mt.partition = "";
		}
		if(mt.key==null){
			mt.key="";
		}
		final String ftopic = mt.topic;
		final String fpartition = mt.partition;
		final String fkey = mt.key;
		
		// 记下 trace context
		final TraceContext traceContext = Trace.currentContext();
		
		// The trace context was captured on the calling thread so the pool thread can restore it;
		// when it is null, the pool thread clears any context left by an earlier task.
		final long t1 = System.nanoTime()/1000;
		final long callerThreadId = Thread.currentThread().getId();
		this.threadPoolExecutor.execute(()->{
			// A thread id equal to the caller's means the task is running on the publishing thread
			// rather than in the pool; the event is then retried rather than sent, so the caller
			// never waits on Kafka.
			long threadId = Thread.currentThread().getId();
			
			// 线程池已满、由调用线程执行时，不发送，直接放入 retry manager
			if(threadId == callerThreadId) {
				doRetry(ftopic, fpartition, fts, fkey, eventStr);
				return;
			}
				
			long tt = (System.nanoTime()/1000 - t1);
			this.poolLastWaitMicros = tt;
			if(traceContext != null) {
				Trace.restoreDetachedContext(traceContext);
			}else {
				Trace.clearContext();
			}

			// For example, a task that waited 1,200,000 microseconds exceeds 1000*1000 and goes to
			// retry without any send attempt.
			if(tt < this.timeout*1000 && !this.shutdownFlag) {
				int retCode = send(ftopic, fpartition, fts, fkey, eventStr);
				if(retCode != 0) {
					doRetry(ftopic, fpartition, fts, fkey, eventStr);
				}
				return;
			}
			
			// 如果发送时已经延误超过设定的超时控制，就认为可能阻塞了，直接把事件放入 retry manager
			doRetry(ftopic, fpartition, fts, fkey, eventStr);
		});
	}


	@Override
	public void publish(Message msg, EventTarget mt) {
		// Protobuf messages are immutable, so the message is turned into a map in which seq and ts
		// can be filled before the map is serialized the same way as an event.
		Map<String, Object> map = MessageUtils.messageToMap(msg);
		String eventCode = TypeSafe.anyToString(map.get("eventCode"));
		String seq = TypeSafe.anyToString(map.get("seq"));
		long ts = TypeSafe.anyToLong(map.get("ts"));
		
		if(isEmpty(eventCode)) {
			throw new RuntimeException("eventCode can not be null"); 
		}
		if(isEmpty(mt.topic)) {
			throw new RuntimeException("topic can not be null"); 
		}
		if(isEmpty(seq) || seq.equals("0")) {
			map.put("seq", generateSeq());
		}
		
		if(ts == 0) {
			ts = System.currentTimeMillis();
			map.put("ts", ts);
		}
		
		// kafka 使用ts属性作为消息时间戳
		final String fts = String.valueOf(ts);
		final String eventStr = Json.toJson(map);
		
		if(mt.partition == null) {
			mt.partition = "";
		}
		if(mt.key==null){
			mt.key="";
		}
		final String ftopic = mt.topic;
		final String fpartition = mt.partition;
		final String fkey = mt.key;
		
		// 记下 trace context
		final TraceContext traceContext = Trace.currentContext();
		
		final long t1 = System.nanoTime()/1000;
		final long callerThreadId = Thread.currentThread().getId();
		this.threadPoolExecutor.execute(()->{
			long threadId = Thread.currentThread().getId();
			
			// 线程池已满、由调用线程执行时，不发送，直接放入 retry manager
			if(threadId == callerThreadId) {
				doRetry(ftopic, fpartition, fts, fkey, eventStr);
				return;
			}
				
			long tt = (System.nanoTime()/1000 - t1);
			this.poolLastWaitMicros = tt;
			if(traceContext != null) {
				Trace.restoreDetachedContext(traceContext);
			}else {
				Trace.clearContext();
			}

			if(tt < this.timeout*1000 && !this.shutdownFlag) {
				int retCode = send(ftopic, fpartition, fts, fkey, eventStr);
				if(retCode != 0) {
					doRetry(ftopic, fpartition, fts, fkey, eventStr);
				}
				return;
			}
			
			// 如果发送时已经延误超过设定的超时控制，就认为可能阻塞了，直接把事件放入 retry manager
			doRetry(ftopic, fpartition, fts, fkey, eventStr);
		});
	}

	private void doRetry(String topic, String partition, String timestamp, String key, String eventStr) {
		RetryTask task = new RetryTask(this.beanName,
				"send",
				topic,
				partition,
				timestamp,
				key,
				eventStr);
		String queueName = topic;
		// publish always replaces a null partition with empty, so the queue name is the topic plus
		// an underscore, e.g. orders_ without a partition and orders_3 for partition 3.
		if(partition != null) {
			queueName += "_" + partition;
		}
		task.setQueueName(queueName);
		task.setMaxTimes(this.maxTimes).setWaitSeconds(this.waitSecondsArray);
		this.retrier.submit(task);
	}

	private int send(String topic, String partition, String timestamp, String key, String eventStr) {
		try {
			//设置类型监控
			//sendbyeventbus.eventcode
			String msgName = "sendbyeventbus." + EventBusUtils.parseEventCode(eventStr);
			// The label is sendbyeventbus followed by the parsed code, e.g. sendbyeventbus.12, or
			// sendbyeventbus.0 when no code is found.
			KafkaSendTypeHolder.sendType.set(msgName);

			// 处理 key，null or ""
			SendResult<String,String> result = (SendResult<String,String>)this.kafkaTemplate.send(topic,
					getPartition(partition),
					Long.valueOf(timestamp), 
					key.isEmpty()?null:key,
					eventStr).get();
			
			// get() blocks until the send completes or fails; any exception, including one from an
			// unparsable timestamp, returns -1 and leads the caller to retry.
			return 0;
		}catch(Exception e) {
			return -1;
		}
	}
	
	private Integer getPartition(String s) {
		if(s == null || s.isEmpty()) {
			return null;
		}
		try {
			return Integer.parseInt(s);
		}catch(Exception e) {
			return null;
		}
	}
	
	private String generateSeq() {
		int sequence = this.seq.incrementAndGet();
		// Once the counter reaches ten million it is reset to 0, so values normally run from 1 to
		// 10,000,000 and then repeat; compareAndSet resets only if no other thread has incremented
		// the counter since.
		if(sequence >= 10000000) { //1000w
			this.seq.compareAndSet(sequence, 0);
		}
		return String.valueOf(sequence);
	}
	
	private boolean isEmpty(String s) {
		return s==null || s.isEmpty();
	}

	@Override
	public void dump(Map<String, Object> map) {
		 // queueSize reports the configured capacity, while waitingInQueue reports the current
		 // backlog.
		 map.put("eventbus_kafka_pool.poolSize", this.threadPoolExecutor.getPoolSize());
		 map.put("eventbus_kafka_pool.activeCount", this.threadPoolExecutor.getActiveCount());
		 map.put("eventbus_kafka_pool.queueSize", this.queueSize);
		 map.put("eventbus_kafka_pool.waitingInQueue", this.threadPoolExecutor.getQueue().size());
		 map.put("eventbus_kafka_pool.lastWaitMicros", this.poolLastWaitMicros);
	}
}
