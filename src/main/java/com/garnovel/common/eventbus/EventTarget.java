/*
 * Describes where an event goes: the broker kind, plus either RabbitMQ settings (exchange type,
 * exchange, queue, routing key, auto-bind) or Kafka settings (topic, partition, key). The
 * constructor is private, so instances come only from the static factories. Each factory sets
 * mqType, which has no setter, while the fluent setters return this so calls can be chained.
 * Fields for the broker not in use keep their defaults or stay null.
 */
package com.garnovel.common.eventbus;

public class EventTarget {

	// 消息类型
	// 目前支持 rabbitmq / kafka
	String mqType = "rabbitmq"; 
	
	// rabbitmq
	String exchangeType = "topic";
	String exchange     = "defaultExchange";
	String queue;
	String routingKey;
	boolean autoBind    = true;
	
	// kafka
	String topic;
	/**
	 * Partition number held as text; the Kafka producer parses it at send time and sends without a
	 * partition when it is empty or not an integer.
	 */
	String partition;
	/**
	 * Kafka record key; the Kafka producer replaces null with empty and then sends an empty key as
	 * null.
	 */
	String key;
	
	
	private EventTarget() {
		
	}
	
	// 使用默认的 exchange，只指定队列名称
	public static EventTarget newRabbitMqTarget(String queue) {
		EventTarget mt = new EventTarget();
		mt.mqType = "rabbitmq";
		// The exchange type and exchange keep their defaults of topic and defaultExchange, and the
		// routing key stays null.
		mt.queue = queue;
		return mt;
	}
	
	// 新使用定义的routingkey
	public static EventTarget newRabbitMqTarget(String type, String exchange, String queue, String routingKey) {
		EventTarget mt = new EventTarget();
		mt.mqType = "rabbitmq";
		mt.exchangeType = type;
		mt.exchange = exchange;
		mt.queue = queue;
		mt.routingKey = routingKey;
		return mt;
	}
	
	public static EventTarget newKafkaTarget(String topic) {
		EventTarget mt = new EventTarget();
		mt.mqType = "kafka";
		mt.topic = topic;
		return mt;
	}
	
	public static EventTarget newKafkaTarget(String topic, String key) {
		EventTarget mt = new EventTarget();
		mt.mqType = "kafka";
		mt.topic = topic;
		mt.key = key;
		return mt;
	}
	
	/**
	 * partitionNo is not validated here; a value that does not parse as an integer is dropped at
	 * send time.
	 */
	public static EventTarget newKafkaTarget(String topic, String partitionNo, String key) {
		EventTarget mt = new EventTarget();
		mt.mqType = "kafka";
		mt.topic = topic;
		mt.partition = partitionNo;
		mt.key = key;
		return mt;
	}

	public String getMqType() {
		return mqType;
	}

	public String getExchangeType() {
		return exchangeType;
	}

	public EventTarget setExchangeType(String exchangeType) {
		this.exchangeType = exchangeType;
		return this;
	}

	public String getExchange() {
		return exchange;
	}

	public EventTarget setExchange(String exchange) {
		this.exchange = exchange;
		return this;
	}

	public String getQueue() {
		return queue;
	}

	public EventTarget setQueue(String queue) {
		this.queue = queue;
		return this;
	}

	public String getRoutingKey() {
		return routingKey;
	}

	public EventTarget setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
		return this;
	}

	public String getTopic() {
		return topic;
	}

	public EventTarget setTopic(String topic) {
		this.topic = topic;
		return this;
	}

	public String getPartition() {
		return partition;
	}

	public EventTarget setPartition(String partition) {
		this.partition = partition;
		return this;
	}

	public String getKey() {
		return key;
	}

	public EventTarget setKey(String key) {
		this.key = key;
		return this;
	}

	public boolean isAutoBind() {
		return autoBind;
	}

	public EventTarget setAutoBind(boolean autoBind) {
		this.autoBind = autoBind;
		return this;
	}
	
}
