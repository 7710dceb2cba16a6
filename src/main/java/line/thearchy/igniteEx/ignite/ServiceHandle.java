/*
 * Resolves Ignite service proxies for calling another application in the cluster. A caller names
 * the target application (serverName) and a service. IgniteExClusterGroup.invoke narrows the
 * cluster to nodes whose appName attribute equals serverName and requires that target under the
 * configured servers. It then sorts the nodes by appVersion, newest first, settles on one version
 * and restricts the group to it. getBusinessServiceByNodeId can pin a single node, then requests a
 * non-sticky proxy for the service deployed as serviceName_serverName_version. Missing
 * configuration or providers raise BusinessException.
 */
package line.thearchy.igniteEx.ignite;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import line.thearchy.igniteEx.common.IginteConfigProperties;

import live.thearchy.stone.commmon.errorEnum.ErrorEnum;
import live.thearchy.stone.commmon.exception.BusinessException;
import live.thearchy.stone.commmon.util.ValueUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ServiceHandle {

    // 服务提供端过滤条件
    final IginteConfigProperties iginteConfigProperties;
    final Ignite ignite;
    /**
     * Stands in for a node without an appVersion attribute while sorting, and for an absent
     * configured server version.
     */
    String defaultVersion = "0.0.0";
    protected final Logger logger = LogManager.getLogger(getClass());

    public ServiceHandle(IginteConfigProperties iginteConfigProperties, Ignite ignite) {
        this.iginteConfigProperties = iginteConfigProperties;
        this.ignite = ignite;
    }

    /**
     * 获取服务 - 自动条件过滤提供者，
     * 按照服务名称和版本过滤
     */
    public <T> T getBusinessService(String serverName, String serviceName, Class<T> svcItf) {
        // An empty nodeId skips the single-node restriction.
        return getBusinessServiceByNodeId(serverName, serviceName, svcItf, "");
    }


    /**
     * 获取服务 - 自动条件过滤提供者，
     * 过滤规则：
     *    1、指定 nodeId 时只取该节点的提供者
     *    2、按照服务名称和版本过滤
     */
    public <T> T getBusinessServiceByNodeId(String serverName, String serviceName, Class<T> svcItf, String nodeId) {
        // invoke performs every lookup and check, so it may throw before any proxy is requested.
        IgniteExClusterGroup igniteExClusterGroup = new IgniteExClusterGroup(serverName).invoke();
        ClusterGroup clusterGroup = igniteExClusterGroup.getClusterGroup();
        IginteConfigProperties.ServerProvider serverInfo = igniteExClusterGroup.getServerInfo();
        String version = igniteExClusterGroup.getVersion();
        //按照 nodeId serviceName 分区
        if (StringUtils.isNotBlank(nodeId)) {
            // nodeId is compared with each node's consistent ID (room_appName_appVersion from
            // IgniteServer), not its UUID. The first match's UUID then pins the group.
            List<ClusterNode> nodes = clusterGroup.nodes().stream().filter(v -> v.consistentId().toString().equals(nodeId)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(nodes)) {
                logger.error("没有配置调用的服务");
                throw new BusinessException(ErrorEnum.NOSERVICE.getCode(), ErrorEnum.NOSERVICE.getMessage());
            }
            clusterGroup = clusterGroup.forNodeId(nodes.get(0).id());
        }
        // The proxy name must equal the deployed name: server name "order", version "1.2.0" and
        // service "userService" give "userService_order_1.2.0". Non-sticky lets Ignite pick any
        // provider in the group per call.
        return ignite.services(clusterGroup)
                .serviceProxy(serviceName + "_" + serverInfo.getServerName() + "_" + version, svcItf, false);
    }

    public IgniteExClusterGroup getClusterGroupByServerName(String serverName) {
        return new IgniteExClusterGroup(serverName).invoke();
    }

    /**
     * A non-static inner class, so it reads the handle's ignite, properties, defaultVersion and
     * logger. Its getters return null until invoke has run.
     */
    public class IgniteExClusterGroup {
        private String serverName;
        private ClusterGroup clusterGroup;
        private IginteConfigProperties.ServerProvider serverInfo;
        private String version;

        public IgniteExClusterGroup(String serverName) {
            this.serverName = serverName;
        }

        public ClusterGroup getClusterGroup() {
            return clusterGroup;
        }

        public IginteConfigProperties.ServerProvider getServerInfo() {
            return serverInfo;
        }

        public String getVersion() {
            return version;
        }

        public IgniteExClusterGroup invoke() {
            // Refine cluster environment  当前ignite环境过滤
            clusterGroup = ignite.cluster().forAttribute("appName", serverName);
            // 服务提供端过滤条件
            Map<String, IginteConfigProperties.ServerProvider> serverList = iginteConfigProperties.getServers();
            if (CollectionUtils.isEmpty(serverList)) {
                logger.error("没有配置调用的服务");
                throw new BusinessException(ErrorEnum.NOSERVICE.getCode(), ErrorEnum.NOSERVICE.getMessage());
            }
            // Only an exact key match counts, and map keys are unique, so the list holds at most
            // one entry.
            List<String> list = serverList.keySet().stream().filter(v -> v.equals(serverName)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(list)) {
                logger.error("没有配置调用的服务");
                throw new BusinessException(ErrorEnum.NOSERVICE.getCode(), ErrorEnum.NOSERVICE.getMessage());
            }
            serverInfo = serverList.get(list.get(0));
            /** 服务提供端版本过滤条件 ***/
            // 获取服务对应的所有提供者, 按版本从高到低排序
            List<ClusterNode> nodes = getCollect(clusterGroup);
            if (CollectionUtils.isEmpty(nodes)) {
                logger.error("没有配置调用的服务");
                throw new BusinessException(ErrorEnum.NOSERVICE.getCode(), ErrorEnum.NOSERVICE.getMessage());
            }
            // 找出应用对应的配置版本信息
            version = getVersion(clusterGroup, serverInfo, nodes);
            return this;
        }

        private List<ClusterNode> getCollect(ClusterGroup clusterGroup) {
            return clusterGroup.nodes().stream()
                    .sorted((o1, o2) -> {
                        // copyOf pads short versions such as "2.1" with null entries up to three
                        // parts. Parts go through isLongNull, and versions2 is compared with
                        // versions1 so larger versions sort first; for example, 2.0.1 precedes
                        // 1.9.9 because the first part decides.
                        String[] versions1 = Arrays.copyOf(ValueUtils.isStringNull(o1.attribute("appVersion"), defaultVersion).split("\\."), 3);
                        String[] versions2 = Arrays.copyOf(ValueUtils.isStringNull(o2.attribute("appVersion"), defaultVersion).split("\\."), 3);
                        //mainVersion
                        if (ValueUtils.isLongNull(versions2[0]).compareTo(ValueUtils.isLongNull(versions1[0])) != 0) {
                            return ValueUtils.isLongNull(versions2[0]).compareTo(ValueUtils.isLongNull(versions1[0]));
                        }
                        //toVersion
                        if (ValueUtils.isLongNull(versions2[1]).compareTo(ValueUtils.isLongNull(versions1[1])) != 0) {
                            return ValueUtils.isLongNull(versions2[1]).compareTo(ValueUtils.isLongNull(versions1[1]));
                        }
                        //fixVersion
                        if (ValueUtils.isLongNull(versions2[2]).compareTo(ValueUtils.isLongNull(versions1[2])) != 0) {
                            return ValueUtils.isLongNull(versions2[2]).compareTo(ValueUtils.isLongNull(versions1[2]));
                        }
                        return 0;
                    })
                    .collect(Collectors.toList());
        }

        @Nullable
        private String getVersion(ClusterGroup clusterGroup, IginteConfigProperties.ServerProvider serverInfo, List<ClusterNode> nodes) {
            String version = defaultVersion;
            // 如果没有配置版本信息
            if (ValueUtils.isNull(serverInfo.getServerVersion())) {
                // 最新版本
                version = ValueUtils.isStringNull(nodes.get(0).attribute("appVersion"));
                this.clusterGroup = clusterGroup.forAttribute("appVersion", version);
            } else {
                // 设置指定版本的提供者
                version = ValueUtils.isStringNull(serverInfo.getServerVersion(), defaultVersion);
                String[] versions = version.split("\\.");
                // 主要版本相同的提供者
                Supplier<List<ClusterNode>> mainVersion = () -> nodes.stream().filter(v -> {
                    String[] nodeVersions = ValueUtils.isStringNull(v.attribute("appVersion")).split("\\.");
                    if (versions[0].equals(nodeVersions[0])) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());
                // No provider shares the configured main version, so the caller gets status 426.
                if (CollectionUtils.isEmpty(mainVersion.get())) {
                    //426 Upgrade Required
                    throw new BusinessException(426, "Upgrade Required");
                }
                String finalVersion = version;
                List<ClusterNode> versionInfo = mainVersion.get().stream().filter(v ->
                        ValueUtils.isStringNull(v.attribute("appVersion")).equals(finalVersion)).collect(Collectors.toList());
                // An exact match is preferred. Otherwise the first same-main-version node is used,
                // which is the highest of that main version. Example: configured 2.1.0 with nodes
                // 3.0.0, 2.3.1, 2.0.5 selects 2.3.1.
                if (!CollectionUtils.isEmpty(versionInfo)) {
                    version = serverInfo.getServerVersion();
                    this.clusterGroup = clusterGroup.forAttribute("appVersion", version);
                } else {
                    version = ValueUtils.isStringNull(mainVersion.get().get(0).attribute("appVersion"));
                    this.clusterGroup = clusterGroup.forAttribute("appVersion", version);
                }
            }
            // getBusinessServiceByNodeId uses this version in the proxy name, so it must equal the
            // provider's appVersion.
            return version;
        }
    }
}
