/*
 * Keeps the current thread's Spring TransactionStatus in a ThreadLocal, so code running inside a
 * generated transactional wrapper can detect the transaction or mark it rollback-only.
 * commitOrRollback chooses between commit and rollback from the thrown exception, the
 * rollback-only flag and the method's return value, and then clears the thread's slot.
 */
package com.garnovel.common.bpe;

import krpc.common.OOMDetector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

public class TransactionContext {
  private static final Logger log = LoggerFactory.getLogger(TransactionContext.class);

  static ThreadLocal<TransactionStatus> ctx = new ThreadLocal<>();

  public static void set(TransactionStatus status) {
    ctx.set(status);
  }

  public static TransactionStatus get() {
    return ctx.get();
  }

  public static boolean inTransaction() {
    return ctx.get() != null;
  }

  public static void clear() {
    ctx.remove();
  }

  /**
   * Does nothing when no transaction is bound to this thread; otherwise it only sets
   * rollback-only, and the real rollback happens later in commitOrRollback.
   */
  public static void rollback() {
    TransactionStatus status = ctx.get();
    if (status == null) {
      return;
    }
    status.setRollbackOnly();
  }

  public static void commitOrRollback(TransactionSupport tx, TransactionStatus txStatus,
                                      Throwable e, Object retObj) {
    try {
      // Rollback wins if the method threw or rollback() was called; otherwise the return value
      // decides: null or an unrecognized type commits, while Integer and FlowRes commit only on 0,
      // e.g. retCode -702 rolls back.
      if (e != null || txStatus.isRollbackOnly()) {
        tx.rollback(txStatus);
      } else {
        if (retObj == null) {// void method
          tx.commit(txStatus);
        } else if (retObj instanceof Integer) { //int method
          Integer retCode = (Integer) retObj;
          if (retCode.intValue() == 0) {
            tx.commit(txStatus);
          } else {
            tx.rollback(txStatus);
          }
        } else if (retObj instanceof FlowRes) {// FlowRes method
          FlowRes res = (FlowRes) retObj;
          if (res.retCode() == 0) {
            tx.commit(txStatus);
          } else {
            tx.rollback(txStatus);
          }
        } else {
          tx.commit(txStatus);
        }
      }
    } catch (Throwable ex) {
      OOMDetector.detectOomException(ex);
      log.error("cannot commit or rollback transaction", ex);
    }
    // Runs even when commit or rollback threw, so a later call on the same thread does not see a
    // stale transaction.
    TransactionContext.clear();
  }

}
