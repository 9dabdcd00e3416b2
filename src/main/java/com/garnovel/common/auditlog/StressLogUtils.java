/*
 * Separates load-test log output from normal log output. At startup it finds the existing server,
 * client and catch-all rolling file appenders, adds a NoStressLogFilter to each, and attaches twin
 * appenders that copy the original encoder pattern, charset and history. The twins write to
 * renamed files and carry a StressLogFilter or a StressAtpLogFilter. The static predicates
 * classify the current event from the trace context, or from StressContext when running on the
 * audit-log threads.
 */
package com.garnovel.common.auditlog;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import javax.annotation.PostConstruct;

import krpc.common.StressContext;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class StressLogUtils {

    /**
     * The three filter fields are null until initStressLogger creates and starts them, so the copy
     * methods must run after that point because they attach these instances to appenders.
     */
    NoStressLogFilter noStressLogFilter;

    StressLogFilter stressLogFilter;

    StressAtpLogFilter stressAtpLogFilter;

    /**
     * On audit-log threads the answer comes from StressContext alone. Elsewhere the trace decides,
     * but any logger whose name contains "NettyHttpServer" always counts as non-stress. For
     * example, an event from "x.NettyHttpServer" inside a dyed trace gives isNoStress true while
     * isStress and isStressAtp are both false.
     */
    public static boolean isNoStress(ILoggingEvent event) {
        if (isAuditLog()) {
            return StressContext.isNoStress();
        }
        return isNoStress() || event.getLoggerName().contains("NettyHttpServer");
    }

    /**
     * This is the counterpart of isNoStress(event): on non-audit threads, events from
     * "NettyHttpServer" loggers are excluded even when the trace is dyed.
     */
    public static boolean isStress(ILoggingEvent event) {
        if (isAuditLog()) {
            return StressContext.isStress();
        }
        return isStress() && !event.getLoggerName().contains("NettyHttpServer");
    }

    /**
     * This matches isStress(event) but keys on the ATP variant of stress traffic.
     */
    public static boolean isStressAtp(ILoggingEvent event) {
        if (isAuditLog()) {
            return StressContext.isStressAtp();
        }
        return isStressAtp() && !event.getLoggerName().contains("NettyHttpServer");
    }

    /**
     * The thread names are matched by substring, so pool threads such as "krpc_asynclog-3" also
     * count as audit-log threads.
     */
    private static boolean isAuditLog() {
        String threadName = Thread.currentThread().getName();
        return threadName.contains("krpc_asynclog")
                || threadName.contains("envconfig_auditlog");
    }

    /**
     * With no trace context the event is treated as normal traffic. With a context, only an empty
     * stress-dyeing value counts as non-stress.
     */
    public static boolean isNoStress() {
        TraceContext tcx = Trace.currentContext();
        if (tcx == null) {
            return true;
        }
        return tcx.getTrace().getStressDyeing().isEmpty();
    }

    /**
     * This is true only when the trace is dyed and has no ATP id. Together with isNoStress and
     * isStressAtp it gives exactly one true answer for any trace context, including a missing one.
     */
    public static boolean isStress() {
        TraceContext tcx = Trace.currentContext();
        if (tcx == null) {
            return false;
        }
        return !tcx.getTrace().getStressDyeing().isEmpty()
                && tcx.getTrace().getAtpId().isEmpty();
    }

    /**
     * This is true only when both the stress dyeing and the ATP id are non-empty. A missing
     * context gives false.
     */
    public static boolean isStressAtp() {
        TraceContext tcx = Trace.currentContext();
        if (tcx == null) {
            return false;
        }
        return !tcx.getTrace().getStressDyeing().isEmpty()
                && !tcx.getTrace().getAtpId().isEmpty();
    }

    /**
     * The value defaults to true. Setting the property to false skips building the stress
     * appenders, but setNeverBlock still runs.
     */
    @Value("${envconfig.stresslog.enabled:true}")
    boolean enabled = true;

    @PostConstruct
    void init() {
        // This runs whether or not stress logging is enabled, so the main async appender never
        // blocks in either mode.
        setNeverBlock();
        if (enabled) {
            initStressLogger();
        }
    }

    void setNeverBlock() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        // 队列满时丢弃日志，不阻塞业务线程
        Logger allLogger = lc.getLogger("com.garnovel");
        // If "com.garnovel" has no appender named ASYNC_ALL, the method does nothing. The cast
        // assumes that any appender found under that name is an AsyncAppender.
        AsyncAppender asyncappender0 = (AsyncAppender) allLogger.getAppender("ASYNC_ALL");
        if (asyncappender0 == null) {
            return;
        }
        asyncappender0.setNeverBlock(true);
    }

    public void initStressLogger() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        // Each filter is bound to the logger context, named and started before any appender
        // receives it.
        noStressLogFilter = new NoStressLogFilter();
        noStressLogFilter.setContext(lc);
        noStressLogFilter.setName("NOSTRESS_FILTER");
        noStressLogFilter.start();

        stressLogFilter = new StressLogFilter();
        stressLogFilter.setContext(lc);
        stressLogFilter.setName("STRESS_FILTER");
        stressLogFilter.start();

        stressAtpLogFilter = new StressAtpLogFilter();
        stressAtpLogFilter.setContext(lc);
        stressAtpLogFilter.setName("STRESSATP_FILTER");
        stressAtpLogFilter.start();

        // The copies run in order inside one try block. An exception in one step, for example a
        // ClassCastException from an appender of another type, skips the later steps. Changes
        // already made stay in place, and the error is only logged.
        try {
            copyServerLogToStress();
            copyClientLogToStress();
            copyAllLogToStress();
        } catch (Exception e) {
            LoggerFactory.getLogger(StressLogUtils.class).error("initStressLogger exception", e);
        }
    }

    void copyServerLogToStress() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        // 拷贝日志Appender设置
        Logger serverLogger = lc.getLogger("krpc.serverlog");
        // If the logger has no SERVERLOG appender, the server log is left untouched and no stress
        // twins are built.
        RollingFileAppender appender0 = (RollingFileAppender) serverLogger.getAppender("SERVERLOG");
        if (null == appender0) {
            return;
        }

        // With this filter on the original appender, stress events are kept out of the normal
        // server log file.
        appender0.addFilter(noStressLogFilter);

        // The original encoder and rolling policy serve only as templates, so the twins write in
        // the same format and keep the same history.
        PatternLayoutEncoder encoder0 = (PatternLayoutEncoder) appender0.getEncoder();

        TimeBasedRollingPolicy policy0 = (TimeBasedRollingPolicy) appender0.getRollingPolicy();

        Logger webserverLogger = lc.getLogger("krpc.webserverlog");

        Logger auditserverLogger = lc.getLogger("auditlog.server");

        RollingFileAppender appender1 = new RollingFileAppender();
        appender1.setContext(lc);
        // For example, "/logs/server.log" becomes "/logs/stress.server.log". A path without
        // "server.log" is returned unchanged.
        appender1.setFile(replaceToStressFile4Server(appender0.getFile()));
        appender1.setAppend(true);
        appender1.setPrudent(false);
        appender1.setName("STRESS_SERVERLOG");

        PatternLayoutEncoder encoder1 = new PatternLayoutEncoder();
        encoder1.setContext(lc);
        encoder1.setCharset(encoder0.getCharset());
        encoder1.setPattern(encoder0.getPattern());
        encoder1.start();

        TimeBasedRollingPolicy policy1 = new TimeBasedRollingPolicy();
        policy1.setContext(lc);
        policy1.setMaxHistory(policy0.getMaxHistory());
        // The rolled-file pattern is renamed the same way, so "/logs/server.log.%d{yyyy-MM-dd}"
        // becomes "/logs/stress.server.log.%d{yyyy-MM-dd}".
        policy1.setFileNamePattern(replaceToStressFile4Server(policy0.getFileNamePattern()));
        // The policy is linked to its appender and started before that appender starts.
        policy1.setParent(appender1);
        policy1.start();

        appender1.setEncoder(encoder1);
        appender1.setRollingPolicy(policy1);
        // This twin accepts events through the stress filter, so it receives the events that the
        // original appender's filter is meant to keep out.
        appender1.addFilter(stressLogFilter);
        // The appender starts only after its encoder, rolling policy and filter are set.
        appender1.start();

        // A single appender instance is shared by three loggers, so server, web-server and server
        // audit events all go to one stress file.
        serverLogger.addAppender(appender1);
        webserverLogger.addAppender(appender1);
        auditserverLogger.addAppender(appender1);

        // This second twin follows the same steps for ATP-tagged stress traffic and writes to a
        // separate file.
        RollingFileAppender appender2 = new RollingFileAppender();
        appender2.setContext(lc);
        appender2.setFile(replaceToStressAtpFile4Server(appender0.getFile()));
        appender2.setAppend(true);
        appender2.setPrudent(false);
        appender2.setName("STRESSATP_SERVERLOG");

        PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
        encoder2.setContext(lc);
        encoder2.setCharset(encoder0.getCharset());
        encoder2.setPattern(encoder0.getPattern());
        encoder2.start();

        TimeBasedRollingPolicy policy2 = new TimeBasedRollingPolicy();
        policy2.setContext(lc);
        policy2.setMaxHistory(policy0.getMaxHistory());
        policy2.setFileNamePattern(replaceToStressAtpFile4Server(policy0.getFileNamePattern()));
        policy2.setParent(appender2);
        policy2.start();

        appender2.setEncoder(encoder2);
        appender2.setRollingPolicy(policy2);
        appender2.addFilter(stressAtpLogFilter);
        appender2.start();

        serverLogger.addAppender(appender2);
        webserverLogger.addAppender(appender2);
        auditserverLogger.addAppender(appender2);
    }

    /**
     * Every occurrence of "server.log" is replaced. For example, "a/server.log" becomes
     * "a/stress.server.log".
     */
    String replaceToStressFile4Server(final String file) {
        return file.replace("server.log", "stress.server.log");
    }

    /**
     * For example, "a/server.log" becomes "a/stressatp.server.log".
     */
    String replaceToStressAtpFile4Server(final String file) {
        return file.replace("server.log", "stressatp.server.log");
    }

    /**
     * The client log follows the same pattern as the server log, but the twins are attached to the
     * client logger and the client audit logger only.
     */
    void copyClientLogToStress() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        Logger clientLogger = lc.getLogger("krpc.clientlog");
        // If the logger has no CLIENTLOG appender, the client log is left unchanged.
        RollingFileAppender appender0 = (RollingFileAppender) clientLogger.getAppender("CLIENTLOG");
        if (null == appender0) {
            return;
        }

        // Stress events are kept out of the normal client log.
        appender0.addFilter(noStressLogFilter);

        PatternLayoutEncoder encoder0 = (PatternLayoutEncoder) appender0.getEncoder();

        TimeBasedRollingPolicy policy0 = (TimeBasedRollingPolicy) appender0.getRollingPolicy();

        Logger auditclientLogger = lc.getLogger("auditlog.client");

        RollingFileAppender appender1 = new RollingFileAppender();
        appender1.setContext(lc);
        appender1.setFile(replaceToStressFile4Client(appender0.getFile()));
        appender1.setAppend(true);
        appender1.setPrudent(false);
        appender1.setName("STRESS_CLIENTLOG");

        PatternLayoutEncoder encoder1 = new PatternLayoutEncoder();
        encoder1.setContext(lc);
        encoder1.setCharset(encoder0.getCharset());
        encoder1.setPattern(encoder0.getPattern());
        encoder1.start();

        TimeBasedRollingPolicy policy1 = new TimeBasedRollingPolicy();
        policy1.setContext(lc);
        policy1.setMaxHistory(policy0.getMaxHistory());
        policy1.setFileNamePattern(replaceToStressFile4Client(policy0.getFileNamePattern()));
        policy1.setParent(appender1);
        policy1.start();

        appender1.setEncoder(encoder1);
        appender1.setRollingPolicy(policy1);
        appender1.addFilter(stressLogFilter);
        appender1.start();

        clientLogger.addAppender(appender1);
        auditclientLogger.addAppender(appender1);

        RollingFileAppender appender2 = new RollingFileAppender();
        appender2.setContext(lc);
        appender2.setFile(replaceToStressAtpFile4Client(appender0.getFile()));
        appender2.setAppend(true);
        appender2.setPrudent(false);
        appender2.setName("STRESSATP_CLIENTLOG");

        PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
        encoder2.setContext(lc);
        encoder2.setCharset(encoder0.getCharset());
        encoder2.setPattern(encoder0.getPattern());
        encoder2.start();

        TimeBasedRollingPolicy policy2 = new TimeBasedRollingPolicy();
        policy2.setContext(lc);
        policy2.setMaxHistory(policy0.getMaxHistory());
        policy2.setFileNamePattern(replaceToStressAtpFile4Client(policy0.getFileNamePattern()));
        policy2.setParent(appender2);
        policy2.start();

        appender2.setEncoder(encoder2);
        appender2.setRollingPolicy(policy2);
        appender2.addFilter(stressAtpLogFilter);
        appender2.start();

        clientLogger.addAppender(appender2);
        auditclientLogger.addAppender(appender2);
    }

    /**
     * For example, "x/client.log" becomes "x/stress.client.log". A path without "client.log" is
     * returned unchanged.
     */
    String replaceToStressFile4Client(final String file) {
        return file.replace("client.log", "stress.client.log");
    }

    /**
     * For example, "x/client.log" becomes "x/stressatp.client.log".
     */
    String replaceToStressAtpFile4Client(final String file) {
        return file.replace("client.log", "stressatp.client.log");
    }

    /**
     * The catch-all log sits behind an async appender. The method therefore reaches through
     * ASYNC_ALL to its file appender ALL and builds async-wrapped twins to match.
     */
    void copyAllLogToStress() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        Logger allLogger = lc.getLogger("com.garnovel");
        AsyncAppender asyncappender0 = (AsyncAppender) allLogger.getAppender("ASYNC_ALL");
        if (asyncappender0 == null) {
            return;
        }
        // If either the async wrapper or the inner ALL appender is missing, nothing is changed.
        RollingFileAppender appender0 = (RollingFileAppender) asyncappender0.getAppender("ALL");
        if (appender0 == null) {
            return;
        }

        // The filter goes on the async wrapper rather than on the file appender, so stress events
        // are dropped before they are queued.
        asyncappender0.addFilter(noStressLogFilter);

        PatternLayoutEncoder encoder0 = (PatternLayoutEncoder) appender0.getEncoder();

        TimeBasedRollingPolicy policy0 = (TimeBasedRollingPolicy) appender0.getRollingPolicy();

        Logger commonLogger = lc.getLogger("com.garnovel.common");

        Logger krpcLogger = lc.getLogger("krpc");

        RollingFileAppender appender1 = new RollingFileAppender();
        appender1.setContext(lc);
        appender1.setFile(replaceToStressFile4All(appender0.getFile()));
        appender1.setAppend(true);
        appender1.setPrudent(false);
        appender1.setName("STRESS_ALLLOG");

        PatternLayoutEncoder encoder1 = new PatternLayoutEncoder();
        encoder1.setContext(lc);
        encoder1.setCharset(encoder0.getCharset());
        encoder1.setPattern(encoder0.getPattern());
        encoder1.start();

        TimeBasedRollingPolicy policy1 = new TimeBasedRollingPolicy();
        policy1.setContext(lc);
        policy1.setMaxHistory(policy0.getMaxHistory());
        policy1.setFileNamePattern(replaceToStressFile4All(policy0.getFileNamePattern()));
        policy1.setParent(appender1);
        policy1.start();

        appender1.setEncoder(encoder1);
        appender1.setRollingPolicy(policy1);
        // The file appender gets no filter of its own, because filtering happens on its async
        // wrapper.
        appender1.start();

        AsyncAppender asyncappender1 = new AsyncAppender();
        asyncappender1.setContext(lc);
        asyncappender1.setName("STRESS_ASYNC_ALL");
        // The discarding threshold and queue size are copied from ASYNC_ALL so that both queues
        // behave alike. The stress queue also never blocks the calling thread.
        asyncappender1.setDiscardingThreshold(asyncappender0.getDiscardingThreshold());
        asyncappender1.setQueueSize(asyncappender0.getQueueSize());
        asyncappender1.setNeverBlock(true);
        asyncappender1.addAppender(appender1);
        // Only events that pass the stress filter enter this queue.
        asyncappender1.addFilter(stressLogFilter);
        asyncappender1.start();

        // Attached to com.garnovel, com.garnovel.common and krpc, so events from all three
        // namespaces reach the stress all-log.
        allLogger.addAppender(asyncappender1);
        commonLogger.addAppender(asyncappender1);
        krpcLogger.addAppender(asyncappender1);

        RollingFileAppender appender2 = new RollingFileAppender();
        appender2.setContext(lc);
        appender2.setFile(replaceToStressAtpFile4All(appender0.getFile()));
        appender2.setAppend(true);
        appender2.setPrudent(false);
        appender2.setName("STRESSATP_ALLLOG");

        PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
        encoder2.setContext(lc);
        encoder2.setCharset(encoder0.getCharset());
        encoder2.setPattern(encoder0.getPattern());
        encoder2.start();

        TimeBasedRollingPolicy policy2 = new TimeBasedRollingPolicy();
        policy2.setContext(lc);
        policy2.setMaxHistory(policy0.getMaxHistory());
        policy2.setFileNamePattern(replaceToStressAtpFile4All(policy0.getFileNamePattern()));
        policy2.setParent(appender2);
        policy2.start();

        appender2.setEncoder(encoder2);
        appender2.setRollingPolicy(policy2);
        appender2.start();

        // This ATP twin mirrors the stress async chain, with its own file appender and the ATP
        // filter on the wrapper.
        AsyncAppender asyncappender2 = new AsyncAppender();
        asyncappender2.setContext(lc);
        asyncappender2.setName("STRESSATP_ASYNC_ALL");
        asyncappender2.setDiscardingThreshold(asyncappender0.getDiscardingThreshold());
        asyncappender2.setQueueSize(asyncappender0.getQueueSize());
        asyncappender2.setNeverBlock(true);
        asyncappender2.addAppender(appender2);
        asyncappender2.addFilter(stressAtpLogFilter);
        asyncappender2.start();

        // The ATP queue is attached to the same three loggers as the stress queue.
        allLogger.addAppender(asyncappender2);
        commonLogger.addAppender(asyncappender2);
        krpcLogger.addAppender(asyncappender2);
    }

    /**
     * For example, "/logs/app.all.log" becomes "/logs/app.stress.all.log".
     */
    String replaceToStressFile4All(final String file) {
        return file.replace("all.log", "stress.all.log");
    }

    /**
     * For example, "/logs/app.all.log" becomes "/logs/app.stressatp.all.log".
     */
    String replaceToStressAtpFile4All(final String file) {
        return file.replace("all.log", "stressatp.all.log");
    }

}
