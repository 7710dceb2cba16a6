/*
 * Boots the Spring Boot application, loading XML bean definitions that match config/spring*.xml
 * anywhere on the classpath and scanning the line.thearchy packages, with scheduling and
 * class-based AspectJ proxies enabled. Once SpringApplication.run returns, the context has started
 * the Ignite node. main then looks up the IgniteSpringBean and prints whether the cluster is
 * active.
 */
package line.thearchy.igniteEx.common;

import org.apache.ignite.IgniteSpringBean;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.ImportResource;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
@ImportResource({"classpath*:config/spring*.xml"})
@ComponentScan(basePackages = {"line.thearchy"})
@EnableScheduling
public class Application {

    public static void main(String[] args) throws InterruptedException {

        ConfigurableApplicationContext app = SpringApplication.run(Application.class, args);
        IgniteSpringBean ignite = app.getBean(IgniteSpringBean.class);
        System.out.println(ignite.active());
    }

}
