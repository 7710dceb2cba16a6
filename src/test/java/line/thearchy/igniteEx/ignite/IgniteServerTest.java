/*
 * Tests IgniteServer without starting a node: its two injected fields are set by reflection, and
 * the ApplicationContext is a mock. The tests check that ipFinder picks multicast for type 2 and
 * the static list for any other type, with the members present in both. They also check that
 * igniteConfiguration turns the one Service bean into a ServiceConfiguration named
 * bean_appName_appVersion, with one instance per node. Its node filter must accept only nodes
 * whose appName and appVersion both match, and it must survive Java serialization.
 */
package line.thearchy.igniteEx.ignite;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import demo.GreeterService;
import line.thearchy.igniteEx.common.IginteConfigProperties;

import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.lang.IgnitePredicate;
import org.apache.ignite.services.Service;
import org.apache.ignite.services.ServiceConfiguration;
import org.apache.ignite.spi.discovery.tcp.ipfinder.TcpDiscoveryIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class IgniteServerTest {

    private final IginteConfigProperties properties = new IginteConfigProperties();
    private final ApplicationContext applicationContext = mock(ApplicationContext.class);
    private final IgniteServer igniteServer = new IgniteServer();

    IgniteServerTest() {
        // The address range is kept as the single string it is given, not expanded.
        properties.setMembers(List.of("127.0.0.1:47500..47501"));
        properties.setRoom("a");
        properties.setUserAttributes(Map.of("appName", "order", "appVersion", "1.2.0"));
        // Reflection sets these fields the way Spring injection would.
        ReflectionTestUtils.setField(igniteServer, "iginteConfigProperties", properties);
        ReflectionTestUtils.setField(igniteServer, "applicationContext", applicationContext);
    }

    @Test
    void ipFinderTypeTwoIsMulticastAndAnyOtherStatic() {
        properties.setIpFinderType(2);
        assertMembers(assertInstanceOf(TcpDiscoveryMulticastIpFinder.class, igniteServer.ipFinder()));
        // The exact class is compared, not instanceof, because Ignite's multicast finder is a
        // subclass of the static one.
        for (Integer type : new Integer[]{null, 1, 3}) {
            properties.setIpFinderType(type);
            TcpDiscoveryIpFinder ipFinder = igniteServer.ipFinder();
            assertEquals(TcpDiscoveryVmIpFinder.class, ipFinder.getClass());
            assertMembers(ipFinder);
        }
    }

    private void assertMembers(TcpDiscoveryIpFinder ipFinder) {
        // the configured addresses, read without asking the finder to discover anything
        Collection<?> addresses = (Collection<?>) ReflectionTestUtils.getField(ipFinder, "addrs");
        assertEquals(properties.getMembers(), List.copyOf(addresses));
    }

    @Test
    void deploysEachServiceOnlyOnNodesOfTheSameApp() throws Exception {
        // The bean name greeter becomes the first part of the service name.
        when(applicationContext.getBeansOfType(Service.class)).thenReturn(Map.of("greeter", new GreeterService()));
        ServiceConfiguration[] services = igniteServer.igniteConfiguration().getServiceConfiguration();
        assertEquals(1, services.length);
        // The name is built as greeter, then the appName order, then the appVersion 1.2.0, joined
        // by underscores.
        assertEquals("greeter_order_1.2.0", services[0].getName());
        // This is the default from the properties, since the test never sets maxPerNodeCount.
        assertEquals(1, services[0].getMaxPerNodeCount());

        // The serialization further down makes the test fail with an exception if the filter holds
        // anything that cannot be serialized.
        IgnitePredicate<ClusterNode> nodeFilter = services[0].getNodeFilter();
        assertTrue(nodeFilter.apply(node(Map.of("appName", "order", "appVersion", "1.2.0"))));
        assertFalse(nodeFilter.apply(node(Map.of("appName", "order", "appVersion", "1.0.5"))));
        assertFalse(nodeFilter.apply(node(Map.of("appName", "shop", "appVersion", "1.2.0"))));
        // Ignite sends the filter to every node
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(nodeFilter);
    }

    private static ClusterNode node(Map<String, Object> attributes) {
        // Only attributes() is stubbed. The true result for the matching node shows that the
        // filter reads this map.
        ClusterNode node = mock(ClusterNode.class);
        when(node.attributes()).thenReturn(attributes);
        return node;
    }
}
