/*
 * Checks that getMapper refuses a type that was never added, and that the proxy answers equals and
 * hashCode without touching ServiceHandle. It also checks that a Greeter call goes to server
 * order, whose basePackages demo hold demo.api, using service name greeter, and that an exception
 * thrown by the service comes out unwrapped.
 */
package line.thearchy.igniteEx.spring.binding;

import java.util.List;
import java.util.Map;

import demo.api.Greeter;
import line.thearchy.igniteEx.common.IginteConfigProperties;
import line.thearchy.igniteEx.ignite.ServiceHandle;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class MapperRegistryTest {

    @Test
    void proxiesRegisteredInterfacesOntoTheServerThatHoldsTheirPackage() {
        IginteConfigProperties.ServerProvider order = new IginteConfigProperties.ServerProvider();
        order.setBasePackages(List.of("demo"));
        IginteConfigProperties properties = new IginteConfigProperties();
        // stock has null basePackages and is skipped, so only order can match, whatever order
        // Map.of iterates in.
        properties.setServers(Map.of("stock", new IginteConfigProperties.ServerProvider(), "order", order));
        ServiceHandle serviceHandle = mock(ServiceHandle.class);
        MapperRegistry mapperRegistry = new MapperRegistry();
        assertThrows(IllegalArgumentException.class, () -> mapperRegistry.getMapper(Greeter.class, serviceHandle, properties));

        mapperRegistry.addMapper(Greeter.class);
        Greeter greeter = mapperRegistry.getMapper(Greeter.class, serviceHandle, properties);
        assertTrue(greeter.equals(greeter));
        assertEquals(greeter.hashCode(), greeter.hashCode());
        // Making the proxy and calling Object methods makes no calls on ServiceHandle, because the
        // service is looked up only on a real call.
        verifyNoInteractions(serviceHandle);

        // The lambda is the Greeter service, since greet is its one method.
        when(serviceHandle.getBusinessService("order", "greeter", Greeter.class)).thenReturn(name -> {
            throw new IllegalStateException(name);
        });
        // The message ann shows the service's own IllegalStateException arrives, not a reflection
        // wrapper.
        assertEquals("ann", assertThrows(IllegalStateException.class, () -> greeter.greet("ann")).getMessage());
    }
}
