/*
 * Tests ServiceHandle against a mocked Ignite whose cluster narrows to orderNodes for appName
 * order. Any appVersion filter returns that same group, so the choice of version rests on the node
 * list alone. Each provide call replaces both the servers config and that node list, so one test
 * can walk through several cases in turn. The tests cover version resolution, including the 426
 * for a version above every running one, and NOSERVICE for missing servers, nodes and node IDs.
 */
package line.thearchy.igniteEx.ignite;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import line.thearchy.igniteEx.common.IginteConfigProperties;

import live.thearchy.stone.commmon.errorEnum.ErrorEnum;
import live.thearchy.stone.commmon.exception.BusinessException;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class ServiceHandleTest {

    private final IginteConfigProperties properties = new IginteConfigProperties();
    private final ClusterGroup orderNodes = mock(ClusterGroup.class);
    private final ServiceHandle serviceHandle;

    ServiceHandleTest() {
        Ignite ignite = mock(Ignite.class);
        IgniteCluster cluster = mock(IgniteCluster.class);
        when(ignite.cluster()).thenReturn(cluster);
        when(cluster.forAttribute("appName", "order")).thenReturn(orderNodes);
        // Whatever version is asked for, the group stays the same, so the nodes list decides the
        // result.
        when(orderNodes.forAttribute(eq("appVersion"), any())).thenReturn(orderNodes);
        serviceHandle = new ServiceHandle(properties, ignite);
    }

    /**
     * The servers map is replaced whole on each call. Passing no node versions leaves an empty
     * node list.
     */
    private void provide(String serverVersion, String... nodeVersions) {
        IginteConfigProperties.ServerProvider server = new IginteConfigProperties.ServerProvider();
        server.setServerName("order");
        server.setServerVersion(serverVersion);
        properties.setServers(Map.of("order", server));
        List<ClusterNode> nodes = Arrays.stream(nodeVersions).map(version -> {
            ClusterNode node = mock(ClusterNode.class);
            when(node.<String>attribute("appVersion")).thenReturn(version);
            // Consistent IDs follow room_app_version with room a, for example a_order_1.0.5.
            when(node.consistentId()).thenReturn("a_order_" + version);
            // Random IDs keep the mocked nodes distinct.
            when(node.id()).thenReturn(UUID.randomUUID());
            return node;
        }).collect(Collectors.toList());
        when(orderNodes.nodes()).thenReturn(nodes);
    }

    private String version() {
        return serviceHandle.getClusterGroupByServerName("order").getVersion();
    }

    @Test
    void resolvesTheVersionToCall() {
        provide(null, "1.0.5", "2.0.0", "1.10.0");
        // With no version asked for, the newest running version, 2.0.0, is picked.
        assertEquals("2.0.0", version());
        provide("1.0.5", "1.0.5", "2.0.0", "1.10.0");
        assertEquals("1.0.5", version());
        provide("1.2.0", "1.0.5", "2.0.0", "1.10.0");
        // No node runs 1.2.0, and 1.10.0 is picked rather than 1.0.5 or 2.0.0.
        assertEquals("1.10.0", version());

        provide("3.0.0", "1.0.5", "2.0.0");
        BusinessException upgrade = assertThrows(BusinessException.class, this::version);
        // 3.0.0 is above every running version, which gives code 426 rather than NOSERVICE's code.
        assertEquals(426, upgrade.getCode());
    }

    @Test
    void refusesWhatIsNotThere() {
        // Before any provide call the servers map is null, and the lookup fails with NOSERVICE.
        assertNoService(this::version);
        provide(null, "1.0.5");
        // stock is not a key of the servers map.
        assertNoService(() -> serviceHandle.getClusterGroupByServerName("stock"));
        // No node has the consistent ID a_order_9.9.9.
        assertNoService(() -> serviceHandle.getBusinessServiceByNodeId("order", "greeter", Runnable.class, "a_order_9.9.9"));
        // The order server is configured here, but no node runs it.
        provide(null);
        assertNoService(this::version);
    }

    private static void assertNoService(Runnable call) {
        // call::run adapts the Runnable to the Executable that assertThrows takes.
        BusinessException e = assertThrows(BusinessException.class, call::run);
        assertEquals(ErrorEnum.NOSERVICE.getCode(), e.getCode());
    }
}
