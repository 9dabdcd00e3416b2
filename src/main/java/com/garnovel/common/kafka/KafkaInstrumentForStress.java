/*
 * Rewrites Spring Kafka's KafkaTemplate at runtime with javassist, so that every single-argument
 * doSend first passes its argument to KafkaDyeing.addStressHeader. The class pool is built in the
 * static initializer only when KafkaListener is on the classpath and no "premain" frame is on the
 * stack. prepareStressDyeing repeats that check before instrumenting. Because toClass defines the
 * altered class, instrumenting has to happen before KafkaTemplate is otherwise loaded by that
 * class loader.
 */
package com.garnovel.common.kafka;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 这个类用来装备kafka的压力染色功能
 */
public class KafkaInstrumentForStress {
	private static final Logger log = LoggerFactory.getLogger(KafkaInstrumentForStress.class);

	static private ClassPool pool;

	static {
		if (kafkaExisted() && !inUnitTest()) {
			initPool();
		}
	}

	static boolean inUnitTest() {
		try {
			// Returns true if any frame on the current stack is a method named premain.
			StackTraceElement[] stackTrace = new RuntimeException().getStackTrace();
			for (StackTraceElement stackTraceElement: stackTrace) {
				if ("premain".equals(stackTraceElement.getMethodName())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	static void initPool() {
		pool = new ClassPool(true);
		// Adding the context class loader lets the pool find application jars, such as Spring
		// Kafka, that the system class path alone would miss.
		pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
	}

	static boolean kafkaExisted() {
		try {
			Class.forName("org.springframework.kafka.annotation.KafkaListener");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 给StressDyeing装备上代码
	 */
	public static void prepareStressDyeing() {
		if (kafkaExisted() && !inUnitTest()) {

			try {
				// Any failure is logged, and sending then goes on without dyeing headers.
				doInstrumentInternal();
			} catch (Exception e) {
				log.error("cannot instrument KafkaTemplate for kafka stress dyeing", e);
			}
		}
	}

	/**
	 * 改写KafkaTemplate的单参数doSend方法
	 *
	 * @throws Exception
	 */
	private static void doInstrumentInternal() throws Exception {
		CtClass ctClass = pool.get("org.springframework.kafka.core.KafkaTemplate");
		CtMethod[] ms = ctClass.getDeclaredMethods();
		for (CtMethod m: ms) {
			// Only doSend overloads with exactly one parameter are rewritten; all other methods
			// are left unchanged.
			if (m.getName().equals("doSend") && m.getParameterTypes().length == 1) {

				instrumentMethod(ctClass, m);
			}
		}

		// toClass loads the modified bytecode; detach then removes the CtClass from the pool.
		ctClass.toClass();
		ctClass.detach();
	}

	/**
	 * 原方法改名后，生成同名方法：先加染色header，再调用原方法
	 *
	 * @param m
	 */
	public static void instrumentMethod(CtClass ctClass, CtMethod m) throws Exception {
		String methodName = m.getName();
		// The original method is kept under this suffixed name, and the new method calls it.
		String oldMethodName = methodName + "$stressdyeing";

		StringBuilder buff = new StringBuilder();
		buff.append("{\n");
		// In javassist, $1 is the first argument (the record) and $$ forwards all arguments
		// unchanged.
		buff.append("com.garnovel.common.kafka.KafkaDyeing.addStressHeader($1);\n");
		buff.append("return " + oldMethodName + "($$); \n");
		buff.append("}\n");

		m.setName(oldMethodName);
		// The copy is taken after the rename, so it gets back the original name and signature
		// before its body is replaced with the wrapper.
		m = CtNewMethod.copy(m, methodName, ctClass, null);
		m.setBody(buff.toString());
		ctClass.addMethod(m);
	}
}
