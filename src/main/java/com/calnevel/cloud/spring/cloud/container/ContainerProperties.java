/*
 * Immutable pair of a published host and a forwarding port, fixed at construction and read through
 * getters.
 */
package com.calnevel.cloud.spring.cloud.container;

public class ContainerProperties {
    /**
     * 集群对外发布的主机地址
     */
    private final String clusterHost;
    /**
     * 转发端口
     */
    private final int fport;

    /**
     * Values are stored as given, with no check on the host or the port range.
     */
    public ContainerProperties(String clusterHost, int fport) {
        this.clusterHost = clusterHost;
        this.fport = fport;
    }

    public String getClusterHost() {
        return clusterHost;
    }

    public int getFport() {
        return fport;
    }
}
