/*
 * The service interface shared by the provider and the caller in the tests.
 */
package demo.api;

public interface Greeter {

    String greet(String name);
}
