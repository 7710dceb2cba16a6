/*
 * Builds an Ignite server node from IginteConfigProperties and hands it to Spring as an
 * IgniteSpringBean. igniteConfiguration puts the pieces together: TCP discovery (a multicast or
 * static-address finder over the configured members), node identity, timeouts, logging, and one
 * Ignite service deployment for each Spring bean of type Service. The consistent ID, instance
 * name, service names and node filter are all built from room, appName and appVersion.
 * ServiceHandle depends on those same names and attributes when it looks up providers. On
 * ApplicationReadyEvent a JVM shutdown hook stops the node by that same instance name.
 */
package line.thearchy.igniteEx.ignite;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import line.thearchy.igniteEx.common.IginteConfigProperties;

import live.thearchy.stone.commmon.util.ValueUtils;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.IgniteSpringBean;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.failure.NoOpFailureHandler;
import org.apache.ignite.logger.log4j2.Log4J2Logger;
import org.apache.ignite.services.Service;
import org.apache.ignite.services.ServiceConfiguration;
import org.apache.ignite.spi.discovery.DiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.TcpDiscoveryIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class IgniteServer {

    @Autowired
    private IginteConfigProperties iginteConfigProperties;
    //ignite 实例名称前缀
    private static final String LINE_NODE_PREFIX = "line.ignite.node.";

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Exposes the configured cluster host as a String bean. igniteConfiguration only applies it
     * when a host is set.
     */
    @Bean
    public String localHost() {
        return iginteConfigProperties.getClusterHost();
    }

    @Bean
    public DiscoverySpi discoverySpi() {
        TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
        discoverySpi.setIpFinder(ipFinder());
        // Without a configured port, TcpDiscoverySpi keeps its own default local port.
        if (ValueUtils.isNotNull(iginteConfigProperties.getLocPort())) {
            discoverySpi.setLocalPort(iginteConfigProperties.getLocPort());
        }
        discoverySpi.setClientReconnectDisabled(true);
        return discoverySpi;
    }

    @Bean
    public TcpDiscoveryIpFinder ipFinder() {
        // Type 2 selects multicast discovery; every other value, including the default 1, uses the
        // static address list. Both finders receive the same member list from addresses().
        switch (ValueUtils.isIntegerNull(iginteConfigProperties.getIpFinderType(), 1)) {
            case 2:
                return getTcpDiscoveryMulticastIpFinder();
            //default if null mod-1
            default:
                return getTcpDiscoveryVmIpFinder();
        }
    }

    @NotNull
    private TcpDiscoveryMulticastIpFinder getTcpDiscoveryMulticastIpFinder() {
        TcpDiscoveryMulticastIpFinder ipFinder = new TcpDiscoveryMulticastIpFinder();
        ipFinder.setAddresses(addresses());
        return ipFinder;
    }

    @NotNull
    private TcpDiscoveryVmIpFinder getTcpDiscoveryVmIpFinder() {
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
        ipFinder.setAddresses(addresses());
        return ipFinder;
    }

    @Bean
    public List<String> addresses() {
        return iginteConfigProperties.getMembers();
    }

    //node ignite config
    @Bean
    public IgniteConfiguration igniteConfiguration() throws IgniteCheckedException, IOException {
        // appName and appVersion come straight from the user attributes map. If either attribute
        // is missing, string concatenation writes the text "null" into the consistent ID, instance
        // name and service names below.
        String appName = (String) iginteConfigProperties.getUserAttributes().get("appName");
        String appVersion = (String) iginteConfigProperties.getUserAttributes().get("appVersion");

        IgniteConfiguration cfg = new IgniteConfiguration();
        // Always a server node, so it can host the service deployments built below.
        cfg.setClientMode(false);
        if (ValueUtils.isNotNull(iginteConfigProperties.getClusterHost())) {
            cfg.setLocalHost(localHost());
        }

        cfg.setDiscoverySpi(discoverySpi());
        // Example: room "A", appName "order" and appVersion "1.2.0" give consistent ID
        // "A_order_1.2.0" and instance name "line.ignite.node.A_order_1.2.0". ServiceHandle
        // matches its nodeId argument against this consistent ID.
        cfg.setConsistentId(iginteConfigProperties.getRoom() + "_" + appName + "_" + appVersion);
        cfg.setIgniteInstanceName(LINE_NODE_PREFIX + iginteConfigProperties.getRoom() + "_" + appName + "_" + appVersion);
        // Published attributes are what ServiceHandle filters on (appName, appVersion) when
        // choosing providers.
        if (!iginteConfigProperties.getUserAttributes().isEmpty()) {
            cfg.setUserAttributes(iginteConfigProperties.getUserAttributes());
        }
        // 0 turns off periodic metrics logging.
        cfg.setMetricsLogFrequency(0);
        // Falls back to Ignite's default network timeout (5000 ms) when none is configured.
        cfg.setNetworkTimeout(ValueUtils.isLongNull(iginteConfigProperties.getNetTimeout(), IgniteConfiguration.DFLT_NETWORK_TIMEOUT));
        // The blocked-worker timeout falls back to Ignite's failure detection timeout default.
        // With NoOpFailureHandler, a detected failure does not stop the node.
        cfg.setSystemWorkerBlockedTimeout(ValueUtils.isLongNull(iginteConfigProperties.getSysWorkerBlockedTimeout(), IgniteConfiguration.DFLT_FAILURE_DETECTION_TIMEOUT));
        cfg.setFailureHandler(new NoOpFailureHandler());
        // getURL throws IOException if log4j2.xml cannot be resolved on the classpath, which fails
        // creation of this bean.
        cfg.setGridLogger(new Log4J2Logger(new ClassPathResource("./log4j2.xml").getURL()));
        //设置privider
        Map<String, Service> map = applicationContext.getBeansOfType(Service.class);
        ServiceConfiguration[] serviceConfigurations = map.keySet().parallelStream()
                .map(v -> {
                    ServiceConfiguration configuration = new ServiceConfiguration();
                    configuration.setService(map.get(v));
                    // Example: bean "userService" deploys as "userService_order_1.2.0", the same
                    // name ServiceHandle rebuilds from serviceName, server name and version.
                    configuration.setName(v + "_" + appName + "_" + appVersion);
                    configuration.setMaxPerNodeCount(iginteConfigProperties.getMaxPerNodeCount());
                    // only deploy on nodes of the same app name and version
                    configuration.setNodeFilter(clusterNode -> {
                            return clusterNode.attributes().containsValue(appName) && clusterNode.attributes().containsValue(appVersion);
                    });

                    return configuration;
                }).collect(Collectors.toList()).toArray(new ServiceConfiguration[map.keySet().size()]);
        cfg.setServiceConfiguration(serviceConfigurations);
        return cfg;
    }

    @Bean
    public IgniteSpringBean igniteSpringBean(IgniteConfiguration configuration) {
        IgniteSpringBean igniteSpringBean = new IgniteSpringBean();
        igniteSpringBean.setConfiguration(configuration);
        return igniteSpringBean;
    }

    @EventListener
    public void shutdownHook(ApplicationReadyEvent event) {
        String appName = (String) iginteConfigProperties.getUserAttributes().get("appName");
        String appVersion = (String) iginteConfigProperties.getUserAttributes().get("appVersion");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The name must match the one built in igniteConfiguration, or Ignition.stop finds no
            // node. false lets running jobs finish instead of cancelling them, and the 10-second
            // sleep then holds the JVM open after the stop.
            Ignition.stop(LINE_NODE_PREFIX + iginteConfigProperties.getRoom() + "_" + appName + "_" + appVersion, false);
            try {
                //wait after stopping the node
                TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }));

    }
}
