package com.garnovel.common.xxljob;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnovel.common.auditlog.AsyncAuditLogPool;
import com.garnovel.common.autoconfig.SchedulerAutoConfiguration;
import com.garnovel.common.cfgservice.CfgApps;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.executor.XxlJobExecutor;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import krpc.rpc.core.ServerContext;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Job I12: a @JobHandler bean run as the xxl-job executor runs it gets its audit line. */
class XxlAuditLogListenerAspectTest {

    @JobHandler("demo")
    public static class DemoJobHandler extends IJobHandler {
        @Override
        public ReturnT<String> execute(String param) {
            if ("fail".equals(param)) {
                throw new IllegalStateException("bad param");
            }
            return new ReturnT<>("done-" + param);
        }
    }

    @Configuration
    static class JobConfig {
        @Bean(destroyMethod = "close")
        AsyncAuditLogPool asyncLogPool() {
            return new AsyncAuditLogPool();
        }

        @Bean
        DemoJobHandler demoJobHandler() {
            return new DemoJobHandler();
        }

        /** No admin address: the executor registers the handlers and serves on a free port. */
        @Bean
        XxlJobSpringExecutor xxlJobExecutor() throws Exception {
            XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
            executor.setAppName("xxl-test");
            executor.setPort(CfgApps.freePort());
            executor.setLogPath(Files.createTempDirectory("xxl-log").toString());
            return executor;
        }
    }

    @Test
    void eachHandlerRunWritesAnAuditLine() throws Exception {
        Logger server = (Logger) LoggerFactory.getLogger("auditlog.server");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        server.addAppender(appender);
        try {
            new ApplicationContextRunner()
                    .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class, SchedulerAutoConfiguration.class))
                    .withUserConfiguration(JobConfig.class)
                    .run(ctx -> {
                        IJobHandler handler = XxlJobExecutor.loadJobHandler("demo");
                        assertThat(handler.execute("p1").getContent()).isEqualTo("done-p1");
                        assertThrows(IllegalStateException.class, () -> handler.execute("fail"));
                        assertThat(ServerContext.get()).isNull();
                        List<String> lines = waitForLines(appender, 2);
                        assertThat(lines.get(0)).contains("XXLSERVER.demojobhandler.execute,   0,   ", "param:p1", "done-p1");
                        assertThat(lines.get(1)).containsPattern("execute,   -\\d+,   ").contains("param:fail", "exception:bad param");
                    });
        } finally {
            server.detachAppender(appender);
        }
    }

    static List<String> waitForLines(ListAppender<ILoggingEvent> appender, int n) throws InterruptedException {
        for (int i = 0; i < 100 && appender.list.size() < n; i++) {
            Thread.sleep(50);
        }
        assertThat(appender.list).hasSize(n);
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }
}
