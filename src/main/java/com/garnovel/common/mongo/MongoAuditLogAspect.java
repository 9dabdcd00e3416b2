/*
 * Wraps MongoOperations calls plus MongoTemplate createCollection and dropCollection: for method
 * names marked loggable it opens an async trace span, runs the call, then maps it to a virtual
 * service message, closes the span and writes an audit line. The collection name travels through
 * the CollectionNameHolder thread-local, which this aspect resets before each call and which
 * argument scanning or the rewritten MongoTemplate name methods fill in. When dyeing is active,
 * collectionName arguments are swapped for dyed names before the call proceeds.
 */
package com.garnovel.common.mongo;

import com.mongodb.DB;
import com.mongodb.MongoSocketException;
import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.lang.reflect.Method;

import krpc.rpc.core.VirtualServiceClosure;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.UncategorizedMongoDbException;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * 此 aspect 会拦截 mongoTemplate 调用记录日志
 *
 */
@Aspect
public class MongoAuditLogAspect {
    private static final Logger LOGGER = LoggerFactory.getLogger(MongoAuditLogAspect.class);

    private static final String LOG_TYPE = "MONGO";

    private ConverterContext converterContext = ConverterContextBuiilder.build();

    private MongoLogFormat mongoLogFormat = new MongoLogFormat(LOG_TYPE, converterContext);

    /**
     * Stores the undyed name for logging, then overwrites the array slot so that proceed(args)
     * passes the dyed name on.
     */
    void dyeingArgs(String[] names, Object[] args) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("collectionName")) {
                CollectionNameHolder.collectionName.set((String)args[i]);
                args[i] = MongoDyeing.dyeingCollectionName(args[i]);
            }
        }
    }

    /**
     * Records the name only; the arguments stay untouched because the call proceeds with its own
     * arguments.
     */
    void initCollectionName(String[] names, Object[] args) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("collectionName")) {
                CollectionNameHolder.collectionName.set((String) args[i]);
            }
        }
    }

    @Around("execution(* org.springframework.data.mongodb.core.MongoOperations.*(..))" +
            "||execution(* org.springframework.data.mongodb.core.MongoTemplate.createCollection(..))" +
            "||execution(* org.springframework.data.mongodb.core.MongoTemplate.dropCollection(..))")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // 取得函数属性
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();

        // 判断该函数是否需要审计
        boolean log = converterContext.isLoggable(method.getName());

        String[] paramNames = ((CodeSignature)joinPoint.getSignature()).getParameterNames();
        Object[] args = joinPoint.getArgs();

        String action = method.getName();
        TraceContext ctx = null;
        Span span = null;
        Throwable th0 = null;
        // Non-loggable methods get no span, and the finally block skips all bookkeeping for them.
        if (log) {
            span = Trace.startAsync(LOG_TYPE, action);
            ctx = Trace.currentContext();
        }

        // Cleared so that a name left by an earlier call on this thread is not logged; if nothing
        // sets it, the log shows unknown_collection.
        CollectionNameHolder.collectionName.set(null);
        Object res = null;
        try {
            if (MongoDyeing.isMongoDyeingEnabled()) {
                dyeingArgs(paramNames, args);
                res = joinPoint.proceed(args);
            } else {
                initCollectionName(paramNames, args);
                res = joinPoint.proceed();
            }
            return res;
        } catch (UncategorizedMongoDbException | MongoSocketException th) {
            th0 = th;
            throw th;
        } finally {
            if (log) {
                // 取得本次调用的 collection 名称和虚拟服务的消息名
                String collectionName = CollectionNameHolder.collectionName.get();
                if (collectionName == null) {
                    collectionName = "unknown_collection";
                }
                String msgName = MongoMsgNameHolder.msgName.get();
                if (msgName == null) {
                    // Fallback name; e.g. collection Users and action find give users.find.
                    msgName = collectionName.toLowerCase() + "." + action;
                }
                VirtualServiceClosure vc = VirtualServiceMapping.mapping("mongo", msgName, th0);

                span.changeAction(vc.getMsgName());
                span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
                if (th0 == null) {
                    span.stop(true);
                } else {
                    span.stop(false);
                    // Failures are tallied per key of the form database name @ connect point, and
                    // MongoHealthPlugin drains these counts on dump.
                    DB legacyDb = ((MongoTemplate)joinPoint.getTarget()).getMongoDbFactory().getLegacyDb();
                    String name = legacyDb.getName();
                    String add = legacyDb.getMongo().getConnectPoint();
                    MongoErrorCounter.addErrorCount(name + "@" + add);
                }

                // 记录/输出审计日志
                try {
                    // Formatting errors are logged and swallowed, so audit logging never replaces
                    // the call's result or exception.
                    String message = mongoLogFormat.format(vc,span, collectionName, ctx, joinPoint, res, th0);
                    if (message != null) {
                        AsyncAuditLog.logMongo(message);
                    }
                } catch (Exception th2) {
                    LOGGER.error("format mongo error, action:" + action, th2);
                }
            }
        }
    }
}
