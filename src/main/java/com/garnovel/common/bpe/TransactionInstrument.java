/*
 * Loads flow classes and uses Javassist to rewrite any class below SyncFlow whose declared methods
 * carry WithTransaction or Spring's Transactional. Each such method is renamed with a $tx suffix
 * and replaced by a generated wrapper under the original name. If a transaction is already bound
 * through TransactionContext, the wrapper reuses it. Otherwise it fetches the named
 * TransactionSupport bean from BpeEngine.instance, begins a transaction, calls the renamed body
 * and passes the outcome to TransactionContext.commitOrRollback. Other classes, and SyncFlow
 * subclasses without such methods, are loaded with Class.forName.
 */
package com.garnovel.common.bpe;

import com.garnovel.common.bpe.annotations.WithTransaction;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import org.springframework.transaction.annotation.Transactional;

public class TransactionInstrument {
  /**
   * ClassPool(true) includes the system class path; the static block adds the context class loader
   * of the thread that first initializes this class, so application classes resolve too.
   */
  private static ClassPool pool = new ClassPool(true);

  static {
    pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
  }

  private static String syncFlowClsName = SyncFlow.class.getName();
  private static String asyncFlowClsName = AsyncFlow.class.getName();

  public static Class loadCls(String clsName) {
    try {
      return loadClsInternal(clsName);
    } catch (Exception e) {
      throw new RuntimeException("cannot instrument SyncFlow, clsName=" + clsName, e);
    }
  }

  /**
   * Walks the superclasses from the direct parent upward: reaching SyncFlow gives true, and
   * reaching AsyncFlow or Object gives false.
   */
  private static boolean isSyncFlow(CtClass ctClass) throws Exception {
    while (true) {
      ctClass = ctClass.getSuperclass();
      String name = ctClass.getName();
      if (name.equals(syncFlowClsName)) {
        return true;
      }
      if (name.equals(asyncFlowClsName)) {
        return false;
      }
      if (name.equals("java.lang.Object")) {
        return false;
      }
    }
  }

  private static Class loadClsInternal(String clsName) throws Exception {
    CtClass ctClass = pool.get(clsName);
    boolean isSyncFlow = isSyncFlow(ctClass);
    if (!isSyncFlow) {
      return Class.forName(clsName);
    }
    CtMethod[] methods = ctClass.getDeclaredMethods();
    boolean changed = false;
    for (CtMethod method : methods) {
      Object[] annotations = method.getAnnotations();
      for (Object annotation : annotations) {
        if (annotation instanceof WithTransaction) {
          WithTransaction wt = (WithTransaction) annotation;
          String db = wt.value();
          // An annotation with no value uses the TransactionSupport bean named db.
          if (db == null || db.isEmpty()) {
            db = "db";
          }
          instrumentMethod(ctClass, method, db);
          changed = true;
        } else if (annotation instanceof org.springframework.transaction.annotation.Transactional) {
          Transactional wt = (Transactional) annotation;
          String db = wt.value();
          if (db == null || db.isEmpty()) {
            db = "db";
          }
          instrumentMethod(ctClass, method, db);
          changed = true;
        }
      }
    }
    Class cls = null;
    // Only a changed class is defined from the modified bytecode; detach then removes the CtClass
    // from the pool.
    if (changed) {
      cls = ctClass.toClass();
    } else {
      cls = Class.forName(clsName);
    }
    ctClass.detach();
    return cls;
  }

  public static void instrumentMethod(CtClass ctClass, CtMethod method, String db)
      throws Exception {
    String methodName = method.getName();
    CtClass returnType = method.getReturnType();
    String retTypeName = returnType.getName();
    // Only int and FlowRes results are captured for the commit decision; any other result reaches
    // commitOrRollback as null and commits unless an exception or the rollback-only flag says
    // otherwise.
    boolean needRetObj =
        retTypeName.equals("int") || retTypeName.equals("com.garnovel.common.bpe.FlowRes");
    String oldMethodName = methodName + "$tx";

    StringBuilder buff = new StringBuilder();
    buff.append("{\n");
    // When a transaction is already bound to this thread, the wrapper just calls the original
    // body, so nested transactional calls join the outer transaction and only the outermost
    // wrapper commits or rolls back.
    buff.append("if( com.garnovel.common.bpe.TransactionContext.inTransaction() ) {\n");
    if (retTypeName.equals("void")) {
      // $$ is Javassist's notation for all of the wrapper's arguments, which are forwarded
      // unchanged to the renamed method.
      buff.append("" + oldMethodName + "($$); \nreturn;\n");
    } else {
      buff.append("return " + oldMethodName + "($$); \n");
    }
    buff.append("}\n");
    // The bean name comes from the annotation, e.g. @WithTransaction("orderDb") looks up a bean
    // named orderDb.
    buff.append(
        "com.garnovel.common.bpe.TransactionSupport tx = (com.garnovel.common.bpe.TransactionSupport)com.garnovel.common.bpe.BpeEngine.instance.getBean(\""
                  +
                  db + "\");\n");
    buff.append(
        "org.springframework.transaction.TransactionStatus txStatus = tx.beginTransaction();\n");
    // The status is bound before the try, so code inside the method can call
    // TransactionContext.rollback().
    buff.append("com.garnovel.common.bpe.TransactionContext.set(txStatus);\n");
    buff.append("java.lang.Throwable exceptionInTrans = null;\n");
    buff.append("java.lang.Object retObjForTrans = null;\n");
    buff.append("try {\n");
    if (needRetObj) {
      if (retTypeName.equals("int")) {
        buff.append("int retCodeForTrans = " + oldMethodName + "($$); \n");
        // Boxing the int lets commitOrRollback tell an int result apart from void, where
        // retObjForTrans stays null.
        buff.append("retObjForTrans = new Integer(retCodeForTrans); \n");
        buff.append("return retCodeForTrans; \n");
      } else { //FlowRes
        buff.append("com.garnovel.common.bpe.FlowRes resForTrans = " + oldMethodName +
                        "($$); \n");
        buff.append("retObjForTrans = resForTrans; \n");
        buff.append("return resForTrans; \n");
      }

    } else {
      if (retTypeName.equals("void")) {
        buff.append("" + oldMethodName + "($$); \n");
      } else {
        buff.append("return " + oldMethodName + "($$); \n");
      }
    }
    // The exception is recorded so the finally block rolls back, and it is then rethrown unchanged
    // to the caller.
    buff.append("} catch(Throwable e) {\n");
    buff.append("exceptionInTrans = e;\n");
    buff.append("throw e;\n");
    buff.append("} finally {\n");
    buff.append(
        "com.garnovel.common.bpe.TransactionContext.commitOrRollback(tx,txStatus,exceptionInTrans,retObjForTrans);\n");
    buff.append("}\n");
    buff.append("}\n");
    // The order matters: the original is renamed first so the copy can take its name, and callers
    // of methodName then reach the wrapper.
    method.setName(oldMethodName);
    method = CtNewMethod.copy(method, methodName, ctClass, null);
    method.setBody(buff.toString());
    ctClass.addMethod(method);
  }
}
