package com.garnovel.common.autoconfig;

import com.alibaba.druid.pool.DruidDataSource;
import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.ds.ItemDataSource;
import com.garnovel.common.db.DbHealthDumpPlugin;

import java.lang.reflect.Field;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Hands every Druid pool behind each DynamicRoutingDataSource to the DB health plugin once the
 * context has been refreshed. Druid is a condition too: the pools it looks for are Druid's, and the
 * plugin bean comes from DruidAutoConfiguration, which needs Druid.
 */
@Configuration
@ConditionalOnClass({DynamicRoutingDataSource.class, DruidDataSource.class})
public class MybatisPlusDynamicDsAutoConfiguration implements ApplicationListener<ApplicationEvent> {

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Other events are ignored. On refresh all singletons exist, so the routing data sources
        // already hold their pools.
        if (event instanceof ContextRefreshedEvent) {
            addDs(((ContextRefreshedEvent) event).getApplicationContext());
        }
    }

    void addDs(ApplicationContext ctx) {
        // Requires a bean named "dbHealthDumpPlugin"; without it getBean throws.
        DbHealthDumpPlugin p = (DbHealthDumpPlugin) ctx.getBean("dbHealthDumpPlugin");

        Map<String, DynamicRoutingDataSource> map = ctx.getBeansOfType(DynamicRoutingDataSource.class);
        for (DynamicRoutingDataSource ds : map.values()) {
            Map<String, DataSource> map2 = getDataSourceMap(ds);
            // Null means the map could not be read, and that routing source is skipped.
            if (map2 != null) {
                for (DataSource ds2 : map2.values()) {
                    // dynamic-datasource keeps each pool it creates behind an ItemDataSource.
                    if (ds2 instanceof ItemDataSource) {
                        ds2 = ((ItemDataSource) ds2).getRealDataSource();
                    }
                    // Only Druid pools are registered; any other DataSource type is skipped.
                    if (ds2 instanceof DruidDataSource) {
                        DruidDataSource ds22 = (DruidDataSource) ds2;
                        p.addDs(ds22);

                    }
                }
            }
        }
    }

    // reads the private "dataSourceMap" field; null if it cannot be read
    private Map<String, DataSource> getDataSourceMap(DynamicRoutingDataSource dataSource) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a subclass that does not
            // declare the field yields null.
            Field f = dataSource.getClass().getDeclaredField("dataSourceMap");
            f.setAccessible(true);
            Map<String, DataSource> m = (Map<String, DataSource>) f.get(dataSource);
            return m;
        }
        catch (Exception e) {
            return null;
        }
    }

}
