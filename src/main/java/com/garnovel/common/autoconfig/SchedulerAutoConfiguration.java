/*
 * Registers an XXL-JOB listener aspect as a bean, only when XXL-JOB's IJobHandler is on the
 * classpath, so applications without the job library get no such bean.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.xxljob.XxlAuditLogListenerAspect;
import com.xxl.job.core.handler.IJobHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(IJobHandler.class)
public class SchedulerAutoConfiguration {

    private Logger log = LoggerFactory.getLogger(SchedulerAutoConfiguration.class);

    @Bean
    XxlAuditLogListenerAspect xxlAuditLogListenerAspect() {
        return new XxlAuditLogListenerAspect();
    }

}
