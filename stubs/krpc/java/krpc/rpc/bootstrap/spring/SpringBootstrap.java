// Stand-in for krpc, written from the project's callers: holds the running RpcApp, and, as an
// auto-configuration (META-INF/spring.factories), creates it in a Spring Boot application.
package krpc.rpc.bootstrap.spring;

import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.RpcAppInitBean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpringBootstrap {

    public static final SpringBootstrap instance = new SpringBootstrap();

    volatile RpcApp rpcApp;

    public RpcApp getRpcApp() {
        return rpcApp;
    }

    public void setRpcApp(RpcApp rpcApp) {
        this.rpcApp = rpcApp;
    }

    @Bean
    public RpcAppInitBean rpcAppInitBean() {
        return new RpcAppInitBean();
    }

    @Bean
    public RpcApp rpcApp(RpcAppInitBean initBean) {
        return initBean.getRpcApp();
    }
}
