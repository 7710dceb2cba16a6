/*
 * Starts a provider context and a caller context in one JVM, both in room e2e. It checks that a
 * Greeter call from the caller reaches GreeterService on the provider, and checks ServiceHandle's
 * version lookup and node-ID lookup against the live provider.
 */
package demo;

import demo.api.Greeter;
import demo.caller.CallerApp;
import line.thearchy.igniteEx.common.Application;
import line.thearchy.igniteEx.ignite.ServiceHandle;
import org.apache.ignite.Ignite;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A provider run as the program itself, and a caller outside line.thearchy that enables the
 * library with @EnableIgniteEx, in one cluster.
 */
class RemoteCallTest {

    @Test
    void callerReachesTheProvidersService() {
        // Try-with-resources closes the two contexts in reverse order, the caller first.
        try (ConfigurableApplicationContext provider = SpringApplication.run(new Class<?>[]{Application.class, GreeterService.class},
                new String[]{"--spring.ex-ignite.room=e2e", "--spring.ex-ignite.user-attributes.appName=order",
                        "--spring.ex-ignite.user-attributes.appVersion=1.2.0"});
             ConfigurableApplicationContext caller = SpringApplication.run(CallerApp.class, "--spring.ex-ignite.room=e2e",
                     "--spring.ex-ignite.user-attributes.appName=shop", "--spring.ex-ignite.servers.order.server-name=order",
                     "--spring.ex-ignite.servers.order.base-packages=demo.api")) {
            // The caller sets no appVersion, yet its ID ends in 1.0.0.
            assertEquals("e2e_shop_1.0.0", caller.getBean(Ignite.class).cluster().localNode().consistentId());
            // demo.api lies in the order server's basePackages, so the proxy calls the service
            // named greeter on order.
            assertEquals("hello ann", caller.getBean(Greeter.class).greet("ann"));

            ServiceHandle serviceHandle = caller.getBean(ServiceHandle.class);
            assertEquals("1.2.0", serviceHandle.getClusterGroupByServerName("order").getVersion());
            // The node ID here is the provider's consistent ID: room e2e, app order, version
            // 1.2.0.
            assertEquals("hello bob", serviceHandle.getBusinessServiceByNodeId("order", "greeter", Greeter.class, "e2e_order_1.2.0").greet("bob"));
        }
    }
}
