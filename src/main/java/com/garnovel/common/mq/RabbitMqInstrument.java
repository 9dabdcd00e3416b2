/*
 * Rewrites Spring AMQP classes at runtime with Javassist so that queue, exchange, binding and
 * listener names pass through the environment dyeing helpers when "rabbitmq" dyeing is enabled. It
 * also reads a connection factory's broker addresses by reflection. The static initializer
 * prepares a reflective handle on the factory's addresses field and, only when dyeing is enabled,
 * a class pool. prepareDyeing then patches each target class, using separate try blocks so that
 * one failure does not stop the others. getTargetAddrs formats addresses once per factory hash
 * code and caches the string.
 */
package com.garnovel.common.mq;

import com.rabbitmq.client.Address;
import com.garnovel.common.envconfig.EnvDyeing;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.AbstractConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class RabbitMqInstrument {
    private static final Logger log = LoggerFactory.getLogger(RabbitMqInstrument.class);

    /**
     * Accessible handle on AbstractConnectionFactory's private addresses field; it is null when
     * the lookup failed or Rabbit is absent, and then getAddresses returns null.
     */
    private static Field addressesField;

    /**
     * Formatted address strings keyed by factory hashCode, including the "unknown" fallback, so
     * later calls skip reflection.
     */
    private static ConcurrentHashMap<Integer, String> addrsMap = new ConcurrentHashMap<>();

    /**
     * Javassist pool over the context class loader; it is created only when Rabbit is present and
     * rabbitmq dyeing is enabled, and every doInstrumentInternal method reads it.
     */
    private static ClassPool pool;

    static {
        if (rabbitExisted()) {
            initFields();
            initPool();
        }
    }

    /**
     * Spring Rabbit counts as present when the RabbitListener annotation class can be loaded; any
     * exception while loading means absent.
     */
    static boolean rabbitExisted() {
        // check if rabbit exists
        try {
            Class.forName("org.springframework.amqp.rabbit.annotation.RabbitListener");
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    static void initPool() {
        if (EnvDyeing.isEnabled("rabbitmq")) {
            pool = new ClassPool(true);
            // Appending the context class loader lets the pool find Spring AMQP classes on the
            // application's classpath, not only the system path.
            pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
        }
    }

    static void initFields() {
        try {
            addressesField = AbstractConnectionFactory.class.getDeclaredField("addresses");
            addressesField.setAccessible(true);
        } catch (Throwable e) {
            log.error("cannot update AbstractConnectionFactory addresses field");
            addressesField = null;
        }
    }

    static Address[] getAddresses(AbstractConnectionFactory cf) {
        if (addressesField == null) {
            return null;
        }
        try {
            // a List<Address> since spring-rabbit 2.1, an array before
            Object s = addressesField.get(cf);
            // Both shapes come back as an Address array; any other value type fails the cast and
            // is caught, so the result is null.
            return s instanceof List ? ((List<?>) s).toArray(new Address[0]) : (Address[]) s;
        } catch (Exception e) {
            log.error("cannot get AbstractConnectionFactory addresses field");
            return null;
        }
    }

    private static String getTargetAddrsNoCache(AbstractConnectionFactory f) {
        Address[] addresses = getAddresses(f);
        if (addresses == null) {
            return null;
        }

        // Each address becomes host:port, with "#" between entries, so h1:5672 and h2:5673 give
        // "h1:5672#h2:5673"; an empty array gives "".
        StringBuilder b = new StringBuilder();
        for (Address a : addresses) {
            if (b.length() > 0) {
                b.append("#");
            }
            b.append(a.getHost() + ":" + a.getPort());
        }
        return b.toString();
    }

    public static String getTargetAddrs(AbstractConnectionFactory f) {
        // Lookup goes by hashCode only; a null from reflection is stored as "unknown", so a failed
        // read is not retried on later calls.
        int hashCode = f.hashCode();
        String addrs = addrsMap.get(hashCode);
        if (addrs != null) {
            return addrs;
        }

        addrs = getTargetAddrsNoCache(f);
        if (addrs == null) {
            addrs = "unknown";
        }
        addrsMap.put(hashCode, addrs);
        return addrs;
    }

    public static String getTargetAddrs(RabbitTemplate template) {
        // The cast requires the template's connection factory to extend AbstractConnectionFactory;
        // any other type throws ClassCastException.
        AbstractConnectionFactory f = (AbstractConnectionFactory) template.getConnectionFactory();
        return getTargetAddrs(f);
    }

    /**
     * Swaps the template's default exchange for its dyed name; a null or empty exchange is left
     * alone, and setExchange runs only when dyeingName returned a different value.
     */
    public static void dyeingExchange(RabbitTemplate cf) {
        String exchange = cf.getExchange();
        if (exchange == null || exchange.isEmpty()) {
            return;
        }

        String newExchange = (String) RabbitMqDyeing.dyeingName(exchange);
        if (exchange.equals(newExchange)) {
            // not dyed
            return;
        }

        cf.setExchange(newExchange);
    }

    public static void prepareDyeing() {
        if (!rabbitExisted()) {
            return;
        }
        // These checks mirror the static-initializer conditions under which pool is created.
        if (EnvDyeing.isEnabled("rabbitmq") == false) {
            return;
        }

        try {
            doInstrumentInternal1();
        } catch (Exception e) {
            log.error("cannot instrument RabbitListenerAnnotationBeanPostProcessor for rabbitmq dyeing", e);
        }
        try {
            doInstrumentInternal2("org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer");
        } catch (Exception e) {
            log.error("cannot instrument SimpleMessageListenerContainer for rabbitmq dyeing", e);
        }
        // Queue and AbstractExchange share one try block, so a failure on Queue skips
        // AbstractExchange.
        try {
            doInstrumentInternal3("org.springframework.amqp.core.Queue");
            doInstrumentInternal3("org.springframework.amqp.core.AbstractExchange");
        } catch (Exception e) {
            log.error("cannot instrument Queue or AbstractExchange for rabbitmq dyeing", e);
        }
        try {
            doInstrumentInternal4("org.springframework.amqp.core.Binding");
        } catch (Exception e) {
            log.error("cannot instrument Binding for rabbitmq dyeing", e);
        }
    }

    private static void doInstrumentInternal1() throws Exception {
        // Only one-argument resolveQueues overloads are wrapped, and the String[] they return gets
        // dyed.
        CtClass ctClass = pool.get("org.springframework.amqp.rabbit.annotation.RabbitListenerAnnotationBeanPostProcessor");

        CtMethod[] ms = ctClass.getDeclaredMethods();
        for (CtMethod m : ms) {
            if (m.getName().equals("resolveQueues") && m.getParameterTypes().length == 1) {
                instrumentMethod1(ctClass, m);
            }
        }

        // toClass defines the patched bytecode in a class loader, and detach then removes the
        // CtClass from the pool.
        ctClass.toClass();
        ctClass.detach();
    }

    /**
     * Keeps the original method as name$dyeing and adds a method with the original name and
     * signature. That method calls the renamed one with all arguments ($$), passes the String[]
     * result to EnvDyeing.dyeingStringArray and returns that same array, so any dyeing must happen
     * in place.
     */
    public static void instrumentMethod1(CtClass ctClass, CtMethod m) throws Exception {
        String methodName = m.getName();
        String oldMethodName = methodName + "$dyeing";
        StringBuilder buff = new StringBuilder();
        buff.append("{\n");

        buff.append("java.lang.String[] ss = " + oldMethodName + "($$); \n");

        buff.append("com.garnovel.common.envconfig.EnvDyeing.dyeingStringArray(\"rabbitmq\",ss);\n");

        buff.append("return ss;\n");

        buff.append("}\n");

        // Renaming first frees the original name; the copy keeps the parameter and return types,
        // and then setBody replaces its code.
        m.setName(oldMethodName);
        m = CtNewMethod.copy(m, methodName, ctClass, null);
        m.setBody(buff.toString());
        ctClass.addMethod(m);
    }

    private static void doInstrumentInternal2(String clsName) throws Exception {
        CtClass ctClass = pool.get(clsName);

        CtMethod[] ms = ctClass.getDeclaredMethods();
        for (CtMethod m : ms) {
            // setQueueNames and addQueueNames get a wrapper with no return, while removeQueueNames
            // gets one that returns the original's result, so the two kinds need different bodies.
            if (m.getName().equals("setQueueNames") || m.getName().equals("addQueueNames")) {
                instrumentMethod21(ctClass, m);
            }
            if (m.getName().equals("removeQueueNames")) {
                instrumentMethod22(ctClass, m);
            }
        }

        ctClass.toClass();
        ctClass.detach();
    }

    /**
     * Dyes the first argument, a String array, and forwards it as the sole argument to the renamed
     * original; the body has no return statement.
     */
    public static void instrumentMethod21(CtClass ctClass, CtMethod m) throws Exception {
        String methodName = m.getName();
        String oldMethodName = methodName + "$dyeing";
        StringBuilder buff = new StringBuilder();
        buff.append("{\n");

        buff.append("java.lang.String[] ss = $1; \n");

        buff.append("com.garnovel.common.envconfig.EnvDyeing.dyeingStringArray(\"rabbitmq\",ss);\n");

        buff.append(oldMethodName + "(ss); \n");

        buff.append("}\n");

        m.setName(oldMethodName);
        m = CtNewMethod.copy(m, methodName, ctClass, null);
        m.setBody(buff.toString());
        ctClass.addMethod(m);
    }

    /**
     * Like instrumentMethod21, except that the renamed original's result is returned.
     */
    public static void instrumentMethod22(CtClass ctClass, CtMethod m) throws Exception {
        String methodName = m.getName();
        String oldMethodName = methodName + "$dyeing";
        StringBuilder buff = new StringBuilder();
        buff.append("{\n");

        buff.append("java.lang.String[] ss = $1; \n");

        buff.append("com.garnovel.common.envconfig.EnvDyeing.dyeingStringArray(\"rabbitmq\",ss);\n");

        buff.append("return " + oldMethodName + "(ss); \n");

        buff.append("}\n");

        m.setName(oldMethodName);
        m = CtNewMethod.copy(m, methodName, ctClass, null);
        m.setBody(buff.toString());
        ctClass.addMethod(m);
    }

    private static void doInstrumentInternal3(String clsName) throws Exception {
        CtClass ctClass = pool.get(clsName);

        CtMethod[] ms = ctClass.getDeclaredMethods();
        for (CtMethod m : ms) {
            if (m.getName().equals("getName")) {
                instrumentMethod3(ctClass, m);
            }
            if (m.getName().equals("getActualName")) {
                instrumentMethod3(ctClass, m);
            }
        }

        ctClass.toClass();
        ctClass.detach();
    }

    /**
     * Replaces the body instead of wrapping it, so the getter returns the dyed value of the name
     * field; a field called name must be visible to the patched class.
     */
    public static void instrumentMethod3(CtClass ctClass, CtMethod m) throws Exception {
        StringBuilder buff = new StringBuilder();
        buff.append("{\n");

        buff.append("return com.garnovel.common.envconfig.EnvDyeing.dyeingString(\"rabbitmq\",this.name);\n");

        buff.append("}\n");
        m.setBody(buff.toString());
    }

    private static void doInstrumentInternal4(String clsName) throws Exception {
        CtClass ctClass = pool.get(clsName);

        CtMethod[] ms = ctClass.getDeclaredMethods();
        for (CtMethod m : ms) {
            // getExchange and getDestination go through the generic string dyeing, while
            // getRoutingKey uses RabbitMqDyeing.dyeingRoutingKey.
            if (m.getName().equals("getExchange")) {
                instrumentMethod4(ctClass, m, "exchange");
            }
            if (m.getName().equals("getDestination")) {
                instrumentMethod4(ctClass, m, "destination");
            }
            if (m.getName().equals("getRoutingKey")) {
                instrumentMethod5(ctClass, m, "routingKey");
            }
        }

        ctClass.toClass();
        ctClass.detach();
    }

    /**
     * fieldName is pasted into the generated source, so it must name a field the getter body can
     * access.
     */
    public static void instrumentMethod4(CtClass ctClass, CtMethod m, String fieldName) throws Exception {
        StringBuilder buff = new StringBuilder();
        buff.append("{\n");

        buff.append("return com.garnovel.common.envconfig.EnvDyeing.dyeingString(\"rabbitmq\",this." + fieldName + ");\n");

        buff.append("}\n");
        m.setBody(buff.toString());
    }

    public static void instrumentMethod5(CtClass ctClass, CtMethod m, String fieldName) throws Exception {
        StringBuilder buff = new StringBuilder();
        buff.append("{\n");

        // The result of dyeingRoutingKey is cast to String inside the generated code.
        buff.append("return (String)com.garnovel.common.mq.RabbitMqDyeing.dyeingRoutingKey(this." + fieldName + ");\n");

        buff.append("}\n");
        m.setBody(buff.toString());
    }

}
