/*
 * Attaches a dedicated file appender to the logger named com.garnovel.common.bpe.flow when the
 * bpe.log.enabled property is true. addAppender reads that switch and the git.name property, which
 * sets the log directory. addBpeLog builds a daily rolling file appender inside a non-blocking
 * async appender. Setup errors are logged and not rethrown, and the inited message is logged
 * afterwards in either case.
 */
package com.garnovel.common.bpe;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.garnovel.common.bpe.autoconfig.AutoConfiguration;

import io.netty.util.CharsetUtil;

import krpc.rpc.util.TypeSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * bpe log工具类。
 */
public class BpeLogUtils {
    private static final Logger log = LoggerFactory.getLogger(AutoConfiguration.class);

    public static void addAppender(Environment environment) {
        boolean bpeLogEnabled = TypeSafe.anyToBool(environment.getProperty("bpe.log.enabled", "false"));
        String logPath = "/opt/logs/" + environment.getProperty("git.name");
        if (bpeLogEnabled) {
            try {
                addBpeLog(logPath);
            } catch(Exception e){
                log.error("add bpe log failed", e);
            }
            log.info("BpeLogUtils inited");
        }
    }
    static void addBpeLog(String logPath) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger bpeLogger = lc.getLogger("com.garnovel.common.bpe.flow");
        // If either appender name is already present the logger was set up earlier, so repeated
        // calls change nothing.
        if (bpeLogger.getAppender("BPELOG") != null) {
            return;
        }
        if (bpeLogger.getAppender("ASYNC_BPELOG") != null) {
            return;
        }
        bpeLogger.setLevel(Level.DEBUG);
        // Additivity off keeps flow lines out of the root appenders; STDOUT is added back
        // explicitly at the end.
        bpeLogger.setAdditive(false);

        RollingFileAppender appender = new RollingFileAppender();
        appender.setContext(lc);
        appender.setFile(logPath + "/log/bpe.log");
        appender.setAppend(true);
        appender.setPrudent(false);
        appender.setName("BPELOG");

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        encoder.setCharset(CharsetUtil.UTF_8);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        // The encoder and the rolling policy are started before appender.start, and the policy
        // gets its parent before it starts.
        encoder.start();

        TimeBasedRollingPolicy policy = new TimeBasedRollingPolicy();
        policy.setContext(lc);
        // Files roll daily by the date in the name pattern, and five old files are kept.
        policy.setMaxHistory(5);
        policy.setFileNamePattern(logPath + "/log/bpe.log.%d{yyyy-MM-dd}");
        policy.setParent(appender);
        policy.start();

        appender.setEncoder(encoder);
        appender.setRollingPolicy(policy);
        appender.start();

        AsyncAppender asyncAppender = new AsyncAppender();
        asyncAppender.setName("ASYNC_BPELOG");
        // A threshold of 0 keeps events of every level as the queue fills; with neverBlock, events
        // are dropped instead of blocking the logging thread once all 1000 slots are full.
        asyncAppender.setDiscardingThreshold(0);
        asyncAppender.setQueueSize(1000);
        asyncAppender.setNeverBlock(true);
        asyncAppender.setContext(lc);
        asyncAppender.addAppender(appender);
        asyncAppender.start();

        bpeLogger.addAppender(asyncAppender);
        // 添加标准输出
        ch.qos.logback.classic.Logger rootLog = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("root");
        Appender stdoutAppender = rootLog.getAppender("STDOUT");
        if (stdoutAppender != null) {
            bpeLogger.addAppender(stdoutAppender);
        }
    }
}
