/*
 * Wraps RabbitTemplate's six-parameter doSend with Javassist so that
 * RabbitMqDyeing.addStressHeader receives the fourth argument before the original send runs. The
 * class pool is built in the static initializer under the same conditions that prepareStressDyeing
 * checks, so the pool exists whenever instrumentation runs. After patching, the class is defined
 * through toClass and dropped from the pool.
 */
package com.garnovel.common.mq;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMqInstrumentForStress {
    private static final Logger log = LoggerFactory.getLogger(RabbitMqInstrumentForStress.class);

    private static ClassPool pool;

    static {
        if (rabbitExisted() && !inUnitTest()) {
            initPool();
        }
    }

    /**
     * Returns true when any frame on the current stack is a method named premain; an exception
     * while reading the stack counts as false.
     */
    static boolean inUnitTest() {
        // check if we are in unit test or not
        try {
            StackTraceElement[] stackTrace = new RuntimeException().getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                if ("premain".equals(stackTraceElement.getMethodName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    static void initPool() {
        pool = new ClassPool(true);
        pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
    }

    static boolean rabbitExisted() {
        // check if rabbit exists
        try {
            Class.forName("org.springframework.amqp.rabbit.annotation.RabbitListener");
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static void prepareStressDyeing() {
        if (!rabbitExisted() || inUnitTest()) {
            return;
        }

        try {
            doInstrumentInternal();
        } catch (Exception e) {
            log.error("cannot instrument RabbitTemplate", e);
        }
    }

    private static void doInstrumentInternal() throws Exception {
        CtClass ctClass = pool.get("org.springframework.amqp.rabbit.core.RabbitTemplate");

        CtMethod[] ms = ctClass.getDeclaredMethods();
        for (CtMethod m : ms) {
            // Only the overload with exactly six parameters is wrapped.
            if (m.getName().equals("doSend") && m.getParameterTypes().length == 6) {
                instrumentMethod(ctClass, m);
            }
        }

        ctClass.toClass();
        ctClass.detach();
    }

    /**
     * The original stays as doSend$stressdyeing, and a same-signature doSend is added. It passes
     * the fourth argument ($4) to addStressHeader, then calls the renamed method with all
     * arguments ($$). Its body has no return statement, so the wrapped method must be void.
     */
    public static void instrumentMethod(CtClass ctClass, CtMethod m) throws Exception {
        String methodName = m.getName();
        String oldMethodName = methodName + "$stressdyeing";
        StringBuilder buff = new StringBuilder();
        buff.append("{\n");

        buff.append("com.garnovel.common.mq.RabbitMqDyeing.addStressHeader($4);\n");

        buff.append(oldMethodName + "($$); \n");

        buff.append("}\n");

        m.setName(oldMethodName);
        m = CtNewMethod.copy(m, methodName, ctClass, null);
        m.setBody(buff.toString());
        ctClass.addMethod(m);
    }
}
