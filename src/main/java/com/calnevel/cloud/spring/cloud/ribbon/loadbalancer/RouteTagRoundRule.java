/*
 * Picks a server for each Ribbon call in two passes: first only servers whose metadata route tag
 * equals the request's tag, then, if that yields nothing, servers regardless of tag. The tag comes
 * from DayuContextHolder's context, else from its configured route or debug properties. Both
 * passes share one scan that starts at a random index, visits each server once and drops those
 * failing the optional tag check, the namespace filter, the gray-group filter or the
 * alive-and-ready test. The chosen server is then passed to the container tag resolver. The
 * holder's properties must be non-null whenever a scan runs, since the filters read them directly.
 */
package com.calnevel.cloud.spring.cloud.ribbon.loadbalancer;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.spring.cloud.container.MetadataContainerTagResolver;
import com.google.common.collect.Maps;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;

/**
 * 支持指定路由分组的负载均衡器
 */
public class RouteTagRoundRule extends RoundRobinRule {
    private static final Logger log = LoggerFactory.getLogger(RouteTagRoundRule.class);
    /**
     * Rewrites a chosen server's host and port from container properties; used only by
     * serverDockerResolve.
     */
    private MetadataContainerTagResolver<Server> metadataContainerTagResolver = new MetadataContainerTagResolver<>();

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        super.initWithNiwsConfig(clientConfig);
    }

    /**
     * Separate generators for the fallback pass and the route-tag pass, so each pass draws its own
     * start offsets.
     */
    private Random random = new Random();
    private Random routeRandom = new Random();

    /**
     * Returns the route-tag match when there is one, otherwise a server from the pass without a
     * tag check, or null when both passes find nothing.
     */
    public Server choose(ILoadBalancer lb, Object key) {
        Server server = chooseRouteTagServer(lb, key);
        if (server == null) {
            server = getServerWithNamespaceFilter(lb);
        }
        if (server == null) {
            log.warn("server is null,choose target server fail,");
            return null;
        }
        this.serverDockerResolve(server);
        if (log.isDebugEnabled()) {
            log.debug("choose server is " + server.toString());
        }
        return server;
    }

    /**
     * Tag precedence: a non-blank tag in the request context wins, otherwise the configured route,
     * then the configured debug value; e.g. context blank, route blank, debug "t1" gives "t1".
     */
    private Server chooseRouteTagServer(ILoadBalancer lb, Object key) {
        // 获取请求路由标签
        String requestRouteTag = DayuContextHolder.getContext().getRequestRouteTag();
        if (StringUtils.isBlank(requestRouteTag) && DayuContextHolder.getProperties() != null) {
            //如果应用服务启动时配置了route路由标签或者debug标签
            requestRouteTag = DayuContextHolder.getProperties().getRoute();
            if (StringUtils.isBlank(requestRouteTag)) {
                requestRouteTag = DayuContextHolder.getProperties().getDebug();
            }
        }
        // A null tag, missing balancer or empty server list yields null, which sends choose to the
        // fallback pass.
        if (requestRouteTag != null && lb != null && !lb.getAllServers().isEmpty()) {
            return getServerWithRequestRouteTag(lb, requestRouteTag);
        }
        return null;
    }

    /**
     * Returns the first server, scanning from a random index, that passes extFilter (if given),
     * the namespace and gray-group filters and the alive-and-ready check; null when none does or
     * no server is reachable.
     */
    private Server getServerWithBaseFilterAndExtFilter(ILoadBalancer lb, Random random, Function<Server, Boolean> extFilter) {
        if (lb == null) {
            log.warn("no load balancer");
            return null;
        }
        Server server = null;
        int count = 0;
        // Read only for the log messages below.
        String namespace = DayuContextHolder.getProperties().getNamespace();
        //获取可到达的server
        List<Server> reachableServers = lb.getReachableServers();
        //获取全部的server
        List<Server> allServers = lb.getAllServers();
        int serverCount = allServers.size();
        //先检查忙否healthServer数量，如果service下服务全部都宕机，就不需要继续查询请求服务了
        if (!isHaveUpServer(lb, reachableServers, allServers)) {
            return null;
        }
        // Example with 3 servers and a random start of 1: getModulo yields indices 2, 0, 1, so
        // each server is tried once in turn.
        int serverIndex = random.nextInt(serverCount);
        while (count++ < serverCount) {
            server = allServers.get(getModulo(serverIndex, serverCount));
            //重新指定下一次请求的服务索引
            serverIndex++;
            // Null entries are skipped but still use up one of the serverCount tries.
            if (server == null) {
                Thread.yield();
                continue;
            }
            //服务扩展过滤检查
            if (extFilter != null && !extFilter.apply(server)) {
                // A server rejected by the tag check is skipped before any metadata filter runs.
                continue;
            }
            //服务元数据提取
            Map<String, String> metadata = getServerMetadata(server);
            // For Consul servers this key was filled from the zone by getServerMetadata.
            String serverNamespace = metadata.get("dy.namespace");
            //环境隔离过滤检查
            if (namespaceFilter(serverNamespace)) {
                if (log.isDebugEnabled()) {
                    log.debug("server filter by namespace:" + server.toString() + " namespace is:" + serverNamespace + " self namespace is " + namespace);
                }
                continue;
            }
            String serverGrayGroup = metadata.get("grayGroup");
            //灰度分组过滤检查
            if (grayGroupFilter(serverGrayGroup)) {
                if (log.isDebugEnabled()) {
                    log.debug("server filter by gray group:" + server.toString() + " gray group is:" + serverGrayGroup + " self namespace(serverGrayGroup) is " + namespace);
                }
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("server pass namespace filter:" + server.toString() + " alive is:" + server.isAlive() + " ready to server is:" + server.isReadyToServe());
            }
            //检查服务是否可用
            if (isServerReadyToWork(server)) {
                return server;
            }
        }
        if (count >= serverCount) {
            log.warn("No available alive servers after " + serverCount + " tries from load balancer: " + lb + " self current namespace:" + namespace);
        }
        return null;
    }

    private Server getServerWithRequestRouteTag(ILoadBalancer lb, String requestRouteTag) {
        // requestRouteTag is non-null here because chooseRouteTagServer checks it; a server
        // matches when its first non-blank tag among dy.route, dy.debug and grayGroup equals it
        // exactly.
        return getServerWithBaseFilterAndExtFilter(lb, routeRandom, server -> {
            //获取请求服务分组
            Map<String, String> metadata = getServerMetadata(server);
            String serverRouteTag = getRouteTagByServerMetadata(metadata);
            if (requestRouteTag.equals(serverRouteTag)) {
                if (log.isDebugEnabled()) {
                    String hostWithPortInfo = server.getHostPort();
                    String selfNamespace = DayuContextHolder.getProperties().getNamespace();
                    String serverNamespace = metadata.get("dy.namespace");
                    log.debug(String.format("request choose server " +
                                    " host:%s namespace:%s (self namespace:%s) server-route-tag:%s",
                            hostWithPortInfo, serverNamespace, selfNamespace, serverRouteTag));
                }
                return true;
            }
            return false;
        });
    }

    private Server getServerWithNamespaceFilter(ILoadBalancer lb) {
        // No tag check, but the namespace, gray-group and readiness filters still apply.
        return getServerWithBaseFilterAndExtFilter(lb, random, null);
    }

    private boolean isHaveUpServer(ILoadBalancer lb, List<Server> reachableServers, List<Server> allServers) {
        // Only list sizes are compared; which servers count as reachable is decided by the
        // balancer.
        int upCount = reachableServers.size();
        int serverCount = allServers.size();
        if (upCount == 0 || serverCount == 0) {
            log.warn("No up servers available from load balancer: " + lb);
            return false;
        }
        return true;
    }

    private boolean isServerReadyToWork(Server server) {
        if (server.isAlive() && server.isReadyToServe()) {
            return true;
        }
        return false;
    }


    private Server serverDockerResolve(Server server) {
        Map<String, String> metadata = getServerMetadata(server);
        // The resolver gets the server's metadata and a callback that sets the host to clusterHost
        // and the port to fport.
        server = metadataContainerTagResolver.resolver(metadata, server, (newServer, properties) -> {
            newServer.setHost(properties.getClusterHost());
            newServer.setPort(properties.getFport());
        });
        return server;
    }

    /**
     * Consul zones are written into the metadata under dy.namespace so namespaceFilter can read
     * them; servers from other registries get an empty map, so they pass both metadata filters but
     * never match a route tag.
     */
    private Map<String, String> getServerMetadata(Server server) {
        Map<String, String> metadata;
        if (server instanceof ConsulServer) {
            ConsulServer consulServer = (ConsulServer) server;
            metadata = consulServer.getMetadata();
            metadata.put("dy.namespace", consulServer.getZone());
        } else if (server instanceof NacosServer) {
            NacosServer nacosServer = (NacosServer) server;
            metadata = nacosServer.getMetadata();
        } else {
            //其他注册中心实现初始化空tag
            metadata = Maps.newLinkedHashMap();
        }
        return metadata;
    }

    /**
     * Example: dy.route blank and dy.debug "x" gives "x"; if both are blank, the grayGroup value
     * is returned as is, possibly null.
     */
    private String getRouteTagByServerMetadata(Map<String, String> metadata) {
        //优先获取路由标签信息
        String routeTag = metadata.get("dy.route");
        //如果没有获取到路由标签，获取调试标签信息
        if (StringUtils.isBlank(routeTag)) {
            routeTag = metadata.get("dy.debug");
        }
        //如果没有获取到调试标签信息，获取灰度标签信息
        if (StringUtils.isBlank(routeTag)) {
            routeTag = metadata.get("grayGroup");
        }
        return routeTag;
    }

    /**
     * Offsets by one: current 2 with modulo 3 gives 0, and current 0 gives 1.
     */
    private int getModulo(int current, int modulo) {
        return (current + 1) % modulo;
    }


    /**
     * 环境空间过滤检查
     */
    private boolean namespaceFilter(String serverNamespace) {
        // Returns true to exclude the server; an empty self namespace, the unresolved placeholder
        // or "*" on either side disables the filter.
        String selfNamespace = DayuContextHolder.getProperties().getNamespace();
        if (StringUtils.isEmpty(selfNamespace) || "${dayu.namespace}".equals(selfNamespace) || "*".equals(selfNamespace)) {
            //请求方没有namespace标签或为*，不做过滤
            return false;
        } else if (StringUtils.isEmpty(serverNamespace) || "${dayu.namespace}".equals(serverNamespace) || "*".equals(serverNamespace)) {
            //如果服务端使用的是默认namespace或者*,可以被请求
            return false;
        }

        // Excluded unless a server tag matches; e.g. self "dev,test" with server "prod,test" keeps
        // the server because ",test," is found, but tags are not trimmed, so "prod, test" gives "
        // test" and no match.
        boolean result = true;
        // A comma on both sides stops partial matches: with self "dev,code", server tag "de" is
        // checked as ",de," and does not match, while "code" matches ",code,".
        String checkNamespace = "," + selfNamespace + ",";//补加首尾分隔符
        String[] serverNamespaceTagStrArray = serverNamespace.split(",");
        for (String namespaceTag : serverNamespaceTagStrArray) {
            //服务端任一namespace标签出现在请求方namespace中时不过滤
            if (checkNamespace.contains("," + namespaceTag + ",")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 按灰度组过滤
     */
    private boolean grayGroupFilter(String serverGrayGroup) {
        // Returns true to exclude; servers without a gray group are kept, and one with a gray
        // group is kept only if it equals the own namespace or the request context's route tag.
        String selfNamespace = DayuContextHolder.getProperties().getNamespace();
        String requestRouteTag = DayuContextHolder.getContext().getRequestRouteTag();
        // Only the context tag is used, not the configured route or debug fallback; e.g. group
        // "beta", namespace "dev", tag "beta" is kept, while an empty tag excludes it.
        if (StringUtils.isEmpty(requestRouteTag)) {
            requestRouteTag = "";
        }
        if (!StringUtils.isEmpty(serverGrayGroup)) {
            if (serverGrayGroup.equals(selfNamespace)) {
                //请求方的隔离空间与服务端的隔离空间一致
                return false;
            } else if (requestRouteTag.equals(serverGrayGroup)) {
                //存在路由标签并且与服务端匹配
                return false;
            }
            return true;
        }
        return false;
    }


}
