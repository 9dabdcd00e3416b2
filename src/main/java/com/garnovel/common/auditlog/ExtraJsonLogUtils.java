/*
 * Builds two extra logback loggers that copy the setup of the existing server and client log
 * appenders but write to files in an extra subdirectory. init runs once after construction and
 * does nothing unless enabled. For each side, the copy borrows the source appender's file
 * directory, encoder pattern and charset, and an hourly rolling pattern. It then attaches the new
 * appender to a dedicated non-additive logger.
 */
package com.garnovel.common.auditlog;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import javax.annotation.PostConstruct;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * 复制server和client的log, 产生额外的json log
 */
public class ExtraJsonLogUtils  {

  /**
   * When Spring injects it, the property decides and defaults to false; the true initializer only
   * holds if no value is injected.
   */
  @Value("${krpc.monitor.enableExtraJsonLog:false}")
  boolean enabled = true;

  @PostConstruct
  void init(){
    if(!enabled)
      return;
    initLoggers();
  }

  public  void initLoggers() {
    try {
      copyExtraServerLog();
      copyExtraClientLog();
    } catch (Exception e) {
      LoggerFactory.getLogger(ExtraJsonLogUtils.class).error("initLoggers exception", e);
    }
  }

  String replaceToExtraServer(String file){
    // Keeps the directory and replaces the file name, so "/data/logs/server.log" becomes
    // "/data/logs/extra/extrajsonserver.log". A path with no "/" gives -1 here, and substring
    // throws, which initLoggers catches.
    int p = file.lastIndexOf("/");
    return file.substring(0, p) + "/extra/extrajsonserver.log";
  }

  String replaceToExtraServerWithPattern(String file){
    int p = file.lastIndexOf("/");
    // Rolls the file once an hour.
    return file.substring(0, p) + "/extra/extrajsonserver.log.%d{yyyy-MM-dd-HH}";
  }

  String replaceToExtraClient(String file){
    int p = file.lastIndexOf("/");
    return file.substring(0, p) + "/extra/extrajsonclient.log";
  }

  String replaceToExtraClientWithPattern(String file){
    int p = file.lastIndexOf("/");
    return file.substring(0, p) + "/extra/extrajsonclient.log.%d{yyyy-MM-dd-HH}";
  }

  void copyExtraServerLog(){
    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    Logger serverLogger = (Logger) lc.getLogger("krpc.serverlog");
    // Needs the logger krpc.serverlog to have an appender named SERVERLOG; otherwise no extra
    // logger is created.
    RollingFileAppender<ILoggingEvent> appender0 = (RollingFileAppender<ILoggingEvent>) serverLogger.getAppender("SERVERLOG");
    if (appender0 == null)
      return;

    RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
    appender.setContext(lc);
    appender.setFile(replaceToExtraServer(appender0.getFile()));
    appender.setAppend(true);
    appender.setPrudent(false);
    appender.setName("EXTRAJSONSERVERLOG");

    // Reuses the source pattern and charset so that the copied lines are formatted the same way.
    PatternLayoutEncoder encoder0 = (PatternLayoutEncoder) appender0.getEncoder();
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(lc);
    encoder.setCharset(encoder0.getCharset());
    encoder.setPattern(encoder0.getPattern());
    encoder.start();

    TimeBasedRollingPolicy policy0 = (TimeBasedRollingPolicy) appender0.getRollingPolicy();
    TimeBasedRollingPolicy policy = new TimeBasedRollingPolicy();
    policy.setContext(lc);
    // This copied value is overwritten by the fixed history below.
    policy.setMaxHistory(policy0.getMaxHistory());
    policy.setFileNamePattern(replaceToExtraServerWithPattern(policy0.getFileNamePattern()));
    // The policy is linked to its appender, and the encoder and policy are started before the
    // appender itself starts.
    policy.setParent(appender);
    policy.setMaxHistory(3); // 3小时
    policy.start();
    appender.setEncoder(encoder);
    appender.setRollingPolicy(policy);
    appender.start();

    Logger severLogger = lc.getLogger("krpc.extrajsonserverlog");
    severLogger.setLevel(Level.INFO);
    // Non-additive, so events go only to the extra file and not to the appenders of parent
    // loggers.
    severLogger.setAdditive(false);
    severLogger.addAppender(appender);
  }

  /**
   * Mirrors copyExtraServerLog for krpc.clientlog and its CLIENTLOG appender.
   */
  void copyExtraClientLog(){
    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    Logger serverLogger = (Logger) lc.getLogger("krpc.clientlog");
    RollingFileAppender<ILoggingEvent> appender0 = (RollingFileAppender<ILoggingEvent>) serverLogger.getAppender("CLIENTLOG");
    if (appender0 == null)
      return;

    RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
    appender.setContext(lc);
    appender.setFile(replaceToExtraClient(appender0.getFile()));
    appender.setAppend(true);
    appender.setPrudent(false);
    appender.setName("EXTRAJSONCLIENTLOG");

    PatternLayoutEncoder encoder0 = (PatternLayoutEncoder) appender0.getEncoder();
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(lc);
    encoder.setCharset(encoder0.getCharset());
    encoder.setPattern(encoder0.getPattern());
    encoder.start();

    TimeBasedRollingPolicy policy0 = (TimeBasedRollingPolicy) appender0.getRollingPolicy();
    TimeBasedRollingPolicy policy = new TimeBasedRollingPolicy();
    policy.setContext(lc);
    policy.setMaxHistory(policy0.getMaxHistory());
    policy.setFileNamePattern(replaceToExtraClientWithPattern(policy0.getFileNamePattern()));
    policy.setParent(appender);
    policy.setMaxHistory(3); // 3小时
    policy.start();
    appender.setEncoder(encoder);
    appender.setRollingPolicy(policy);
    appender.start();

    Logger clientLogger = lc.getLogger("krpc.extrajsonclientlog");
    clientLogger.setLevel(Level.INFO);
    clientLogger.setAdditive(false);
    clientLogger.addAppender(appender);
  }
}
