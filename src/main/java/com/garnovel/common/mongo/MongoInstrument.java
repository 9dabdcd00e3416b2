/*
 * Uses Javassist to rewrite MongoTemplate so that its single-Class overloads of
 * determineCollectionName and getCollectionName record the resolved name in CollectionNameHolder
 * and return a dyed name. Each matched method is renamed with a $vsmapping suffix and replaced by
 * a copy under the original name that calls it.
 */
package com.garnovel.common.mongo;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * instrument MongoTemplate 为 determineCollectionName/getCollectionName 函数
 * 的返回值进行染色, 并把 collectionName 放入 ThreadLocal 里面
 *
 */
public class MongoInstrument {
  private static final Logger log = LoggerFactory.getLogger(MongoInstrument.class);

  private static ClassPool pool;

  static boolean mongoExisted() {
    try {
      Class.forName("org.springframework.data.mongodb.util.BsonUtils");
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public static void prepareDyeingAndVsMapping() {
    if (!mongoExisted()) return;
    pool = new ClassPool(true);
    // Adds the context class loader so that classes on the application classpath can be found, not
    // only those on the system classpath.
    pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
    try {
      // Any failure leaves MongoTemplate unmodified and is logged.
      doInstrumentInternal();
    } catch (Exception th) {
      log.error("Failed to instrument MongoTemplate, collection dyeing is disabled", th);
    }
  }

  /**
   * 改写 MongoTemplate 中参数为 Class 的 determineCollectionName/getCollectionName 函数
   */
  private static void doInstrumentInternal() throws Exception {
    CtClass ctClass = pool.get("org.springframework.data.mongodb.core.MongoTemplate");
    CtMethod[] ms = ctClass.getDeclaredMethods();
    for (CtMethod m : ms) {
      if (m.getName().equals("determineCollectionName") && m.getParameterTypes().length == 1) {
        String clsName = m.getParameterTypes()[0].getName();
        // Only the overload taking a Class is changed; the other overloads keep their behaviour.
        if (clsName.equals("java.lang.Class")) {
          instrumentMethod(ctClass, m);
        }
      }
      if (m.getName().equals("getCollectionName") && m.getParameterTypes().length == 1) {
        String clsName = m.getParameterTypes()[0].getName();
        if (clsName.equals("java.lang.Class")) {
          instrumentMethod(ctClass, m);
        }
      }
    }
    // Defines the rewritten class, which must happen before MongoTemplate is first loaded;
    // otherwise Javassist cannot redefine it and the caller logs the failure. detach then drops
    // the class from the pool.
    ctClass.toClass();
    ctClass.detach();
  }

  public static void instrumentMethod(CtClass ctClass, CtMethod m) throws Exception {
    String methodName = m.getName();
    String oldMethodName = methodName + "$vsmapping";

    StringBuilder buff = new StringBuilder();
    buff.append("{\n");
    // $$ forwards all the original arguments to the renamed method.
    buff.append("java.lang.String s = " + oldMethodName + "($$); \n");
    buff.append("com.garnovel.common.mongo.CollectionNameHolder.collectionName.set(s); \n");
    buff.append("return com.garnovel.common.mongo.MongoDyeing.dyeingString(s);\n");
    buff.append("}\n");

    // Renaming first lets the copy take the original name and signature, so existing callers reach
    // the new body.
    m.setName(oldMethodName);
    m = CtNewMethod.copy(m, methodName, ctClass, null);
    m.setBody(buff.toString());

    ctClass.addMethod(m);
  }

}
