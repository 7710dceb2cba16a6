/*
 * Holds the node's settings, which Spring Boot binds from properties under spring.ex-ignite
 * through the getters and setters. Nothing here checks or defaults the values, apart from the
 * empty attribute map and maxPerNodeCount of 1. Other classes read these settings: IgniteServer
 * builds discovery and service deployment from them, and ServiceHandle and MapperRegistry use the
 * servers map to decide which provider app a call goes to.
 */
package line.thearchy.igniteEx.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The node's settings, bound from spring.ex-ignite.
 */
@ConfigurationProperties(prefix = "spring.ex-ignite")
public class IginteConfigProperties {

    private String clusterHost;
    private Integer locPort;
    // 1 or null: static address list, 2: multicast
    private Integer ipFinderType;
    private List<String> members;
    // appName and appVersion are read from here
    private Map<String, Object> userAttributes = new HashMap<>();
    /**
     * The room is the first part of the node's consistent ID, room_appName_appVersion, as in
     * e2e_shop_1.0.0 in RemoteCallTest.
     */
    private String room;
    private Long netTimeout;
    private Long sysWorkerBlockedTimeout;
    /**
     * When nothing sets this, IgniteServerTest sees the value 1 on each deployed service
     * configuration.
     */
    private int maxPerNodeCount = 1;
    // 调用的服务提供端, keyed by server name
    private Map<String, ServerProvider> servers;

    public String getClusterHost() {
        return clusterHost;
    }

    public void setClusterHost(String clusterHost) {
        this.clusterHost = clusterHost;
    }

    public Integer getLocPort() {
        return locPort;
    }

    public void setLocPort(Integer locPort) {
        this.locPort = locPort;
    }

    public Integer getIpFinderType() {
        return ipFinderType;
    }

    /**
     * Values other than 2 also give the static list. IgniteServerTest checks this for 3 as well as
     * for null and 1.
     */
    public void setIpFinderType(Integer ipFinderType) {
        this.ipFinderType = ipFinderType;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    /**
     * The setter replaces the whole map, so the attributes a caller passes in are the only ones
     * the node gets.
     */
    public void setUserAttributes(Map<String, Object> userAttributes) {
        this.userAttributes = userAttributes;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public Long getNetTimeout() {
        return netTimeout;
    }

    public void setNetTimeout(Long netTimeout) {
        this.netTimeout = netTimeout;
    }

    public Long getSysWorkerBlockedTimeout() {
        return sysWorkerBlockedTimeout;
    }

    public void setSysWorkerBlockedTimeout(Long sysWorkerBlockedTimeout) {
        this.sysWorkerBlockedTimeout = sysWorkerBlockedTimeout;
    }

    public int getMaxPerNodeCount() {
        return maxPerNodeCount;
    }

    public void setMaxPerNodeCount(int maxPerNodeCount) {
        this.maxPerNodeCount = maxPerNodeCount;
    }

    /**
     * This has no default. It stays null unless some spring.ex-ignite.servers entry is bound.
     */
    public Map<String, ServerProvider> getServers() {
        return servers;
    }

    public void setServers(Map<String, ServerProvider> servers) {
        this.servers = servers;
    }

    /**
     * A provider this node calls: its app name, the version to call (none means the newest) and
     * the packages of its service interfaces.
     */
    public static class ServerProvider {

        /**
         * The tests set this to the same value as its map key and as the provider's appName
         * attribute.
         */
        private String serverName;
        /**
         * With nodes at 1.0.5, 2.0.0 and 1.10.0, null resolves to 2.0.0, 1.0.5 to 1.0.5 and 1.2.0
         * to 1.10.0. Asking for 3.0.0 against 1.0.5 and 2.0.0 fails with code 426.
         */
        private String serverVersion;
        /**
         * A package matches an entry when it is equal to it or lies below it, so demo holds
         * demo.api but not demonstration.
         */
        private List<String> basePackages;

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getServerVersion() {
            return serverVersion;
        }

        public void setServerVersion(String serverVersion) {
            this.serverVersion = serverVersion;
        }

        public List<String> getBasePackages() {
            return basePackages;
        }

        public void setBasePackages(List<String> basePackages) {
            this.basePackages = basePackages;
        }
    }
}
