/*
 * A provider-side Greeter bean named greeter, deployable by Ignite because it also implements
 * Service.
 */
package demo;

import demo.api.Greeter;
import org.apache.ignite.services.Service;
import org.springframework.stereotype.Component;

@Component("greeter")
public class GreeterService implements Greeter, Service {

    @Override
    public String greet(String name) {
        return "hello " + name;
    }
}
