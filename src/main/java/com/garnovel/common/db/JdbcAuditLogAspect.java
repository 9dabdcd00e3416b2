package com.garnovel.common.db;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * The JdbcTemplate side of the message name that DruidAuditLogFilter logs: while a public method
 * of a JdbcTemplate bean runs, the thread's name is "jdbc_" + the method, e.g. "jdbc_update", so
 * the filter names the statement after its SQL ("t_order.select_id_from_t_order...") instead of
 * reusing a mapper name that an earlier MyBatis or BPE call left on the thread. The previous name
 * is put back afterwards. Only the outermost call is seen: JdbcTemplate calls itself directly.
 */
@Aspect
public class JdbcAuditLogAspect {

    @Around("execution(public * org.springframework.jdbc.core.JdbcTemplate.*(..))")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        String old = DbMsgNameHolder.msgName.get();
        DbMsgNameHolder.msgName.set("jdbc_" + joinPoint.getSignature().getName().toLowerCase());
        try {
            return joinPoint.proceed();
        } finally {
            if (old == null) {
                DbMsgNameHolder.msgName.remove();
            } else {
                DbMsgNameHolder.msgName.set(old);
            }
        }
    }
}
