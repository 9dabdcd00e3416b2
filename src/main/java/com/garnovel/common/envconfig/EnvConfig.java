package com.garnovel.common.envconfig;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import com.garnovel.common.db.DbInstrument;
import com.garnovel.common.kafka.KafkaInstrumentForStress;
import com.garnovel.common.mongo.MongoInstrument;
import com.garnovel.common.mq.RabbitMqInstrumentForStress;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import krpc.rpc.util.IpUtils;

import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Start-up of the process, run by Spring Boot once the service's properties are loaded and before
 * the classes that are instrumented here are loaded (META-INF/spring.factories).
 * EnvGlobal comes from spring.profiles.active, git.name, service.version, spring.application.name
 * (else git.name), krpc.server.port and the serviceId of krpc.service.interfaceName (or
 * krpc.services[0].interfaceName); dyeing from envconfig.dyeing and envconfig.dyeing.enabled;
 * grey from envconfig.grey.enabled.
 */
public class EnvConfig implements EnvironmentPostProcessor, Ordered {

	/** Instrumentation rewrites classes, which can be done once per JVM only. */
	private static boolean instrumented = false;

	@Override
	public int getOrder() {
		return Ordered.LOWEST_PRECEDENCE;
	}

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
		String[] profiles = env.getActiveProfiles();
		EnvGlobal.globalProfile = profiles.length > 0 ? profiles[0] : "";
		EnvGlobal.globalGitName = env.getProperty("git.name", "");
		EnvGlobal.serviceVersion = env.getProperty("service.version", "");
		EnvGlobal.globalServiceName = env.getProperty("spring.application.name", EnvGlobal.globalGitName);
		EnvGlobal.globalProcessId = IpUtils.localIp() + ":" + env.getProperty("krpc.server.port", "6999");
		String interfaceName = env.getProperty("krpc.service.interfaceName", env.getProperty("krpc.services[0].interfaceName"));
		if (interfaceName != null) {
			try {
				EnvGlobal.globalServiceId = Class.forName(interfaceName).getField("serviceId").getInt(null);
			} catch (Exception e) {
				LoggerFactory.getLogger(EnvConfig.class).error("cannot read serviceId of " + interfaceName, e);
			}
		}

		EnvGlobalException.init();
		EnvGrey.initGrey(env.getProperty("envconfig.grey.enabled", ""));
		VirtualServiceMapping.loadVsMappingFile();
		synchronized (EnvConfig.class) {
			if (instrumented) {
				return;
			}
			instrumented = true;
		}
		EnvDyeing.initDyeing(env.getProperty("envconfig.dyeing", ""), env.getProperty("envconfig.dyeing.enabled", ""));
		DbInstrument.prepareVsMapping();
		MongoInstrument.prepareDyeingAndVsMapping();
		KafkaInstrumentForStress.prepareStressDyeing();
		RabbitMqInstrumentForStress.prepareStressDyeing();
	}

	/**
	 * Detaches the console appenders of every logger, so that a started service logs to its files
	 * only.
	 */
	public static void removeAllStdoutAppenders() {
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		for (Logger logger : lc.getLoggerList()) {
			List<Appender<ILoggingEvent>> consoles = new ArrayList<>();
			for (Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders(); it.hasNext(); ) {
				Appender<ILoggingEvent> a = it.next();
				if (a instanceof ConsoleAppender) {
					consoles.add(a);
				}
			}
			for (Appender<ILoggingEvent> a : consoles) {
				logger.detachAppender(a);
				a.stop();
			}
		}
	}
}
