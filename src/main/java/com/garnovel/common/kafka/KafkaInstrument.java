package com.garnovel.common.kafka;

import com.garnovel.common.envconfig.EnvDyeing;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.LoaderClassPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 这个类用来装备kafka的染色功能
 *
 * Rewrites Kafka classes with Javassist so that topic names pass through the "kafka" dyeing rule
 * (KafkaDyeing.dyeingTopicName), both when a record is sent and when a listener subscribes.
 * KafkaTemplate itself is left alone: KafkaInstrumentForStress rewrites it later at start-up, and
 * a class can be defined only once.
 */
public class KafkaInstrument {
	private static final Logger log = LoggerFactory.getLogger(KafkaInstrument.class);

	static private ClassPool pool;

	/** Classes can be rewritten once per JVM only, so a second call does nothing. */
	static private boolean prepared = false;

	static boolean kafkaExisted() {
		try {
			Class.forName("org.springframework.kafka.annotation.KafkaListener");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void initPool() {
		pool = new ClassPool(true);
		pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
	}

	/**
	 * 给Dyeing装备上代码，需在kafka的类加载前调用
	 */
	public static synchronized void prepareDyeing() {
		if (prepared) {
			return;
		}
		if (!kafkaExisted()) {
			return;
		}
		if (EnvDyeing.isEnabled("kafka") == false) {
			return;
		}
		prepared = true;
		initPool();

		// Each class is patched in its own try block, so one failure does not stop the other.
		// On failure the class is left as it is and topics are not dyed on that side.
		try {
			doInstrumentProducerRecord();
		} catch (Throwable e) {
			log.error("cannot instrument ProducerRecord for kafka dyeing", e);
		}
		try {
			doInstrumentConsumerProperties();
		} catch (Throwable e) {
			log.error("cannot instrument ConsumerProperties for kafka dyeing", e);
		}
	}

	/**
	 * 发送端：改写ProducerRecord的全参数构造方法
	 *
	 * Every send builds a ProducerRecord (KafkaTemplate.send with a topic, sendDefault, send of a
	 * Message, or a record made by the caller), and all of its constructors delegate to the one
	 * with 6 parameters, so the topic is dyed there once and the record keeps the dyed name.
	 */
	private static void doInstrumentProducerRecord() throws Exception {
		CtClass ctClass = pool.get("org.apache.kafka.clients.producer.ProducerRecord");
		for (CtConstructor c: ctClass.getDeclaredConstructors()) {
			if (c.getParameterTypes().length == 6) {
				// $1 is the topic. A null topic stays null and the constructor rejects it as before.
				c.insertBefore("$1 = (java.lang.String)com.garnovel.common.kafka.KafkaDyeing.dyeingTopicName($1);");
			}
		}

		// toClass defines the changed class in the context class loader, so this has to run
		// before anything else loads ProducerRecord.
		ctClass.toClass();
		ctClass.detach();
	}

	/**
	 * 消费端：改写ConsumerProperties的topics构造方法
	 *
	 * Every listener container keeps its topics in ConsumerProperties (ContainerProperties
	 * extends it): @KafkaListener topics reach it through the container factory, and containers
	 * built by hand pass them to ContainerProperties. The stored copy of the array is dyed after
	 * the constructor, so the caller's array is not changed. Topic patterns and explicit
	 * partitions are not dyed.
	 */
	private static void doInstrumentConsumerProperties() throws Exception {
		CtClass ctClass = pool.get("org.springframework.kafka.listener.ConsumerProperties");
		for (CtConstructor c: ctClass.getDeclaredConstructors()) {
			if (c.getSignature().equals("([Ljava/lang/String;)V")) {
				StringBuilder buff = new StringBuilder();
				buff.append("{\n");
				buff.append("for (int i = 0; i < this.topics.length; i++) {\n");
				buff.append("this.topics[i] = (java.lang.String)com.garnovel.common.kafka.KafkaDyeing.dyeingTopicName(this.topics[i]);\n");
				buff.append("}\n");
				buff.append("}\n");
				c.insertAfter(buff.toString());
			}
		}

		ctClass.toClass();
		ctClass.detach();
	}
}
