/*
 * Runnable demo that sets the shared namespace to dev, builds a Ribbon load balancer whose rule is
 * named by class, and prints the server chosen for three request route tags. The static helpers
 * build Nacos servers from key/value metadata pairs and Consul servers from tags, and the test
 * class reuses them. Every choice runs on the main thread, so the rule sees the tag set just
 * before each chooseServer call.
 */
package com.calnevel.cloud.spring.cloud.ribbon.loadbalancer;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.common.DayuProperties;
import com.ecwid.consul.v1.health.model.HealthService;
import com.netflix.client.config.CommonClientConfigKey;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.springframework.cloud.consul.discovery.ConsulServer;

/**
 * 示例：以Ribbon宿主的方式按类名加载RouteTagRoundRule，并按请求路由标签选择服务
 */
public class RouteTagRoundRuleExample {

    public static void main(String[] args) {
        DayuProperties properties = new DayuProperties();
        properties.setNamespace("dev");
        DayuContextHolder.setProperties(properties);
        // Four candidates: two dev servers tagged blue and green, one server in namespace test
        // that the dev filter is expected to drop, and a Consul server whose dev zone is matched
        // like a namespace.
        BaseLoadBalancer lb = loadBalancer(
                nacosServer(8081, "dy.route", "blue", "dy.namespace", "dev"),
                nacosServer(8082, "dy.route", "green", "dy.namespace", "dev"),
                nacosServer(8083, "dy.namespace", "test"),
                consulServer(8084, "zone=dev"));
        // A null tag means no request tag, and purple matches no server's route.
        for (String tag : new String[]{"blue", null, "purple"}) {
            DayuContextHolder.getContext().setRequestRouteTag(tag);
            System.out.println("route tag " + tag + " -> " + lb.chooseServer(null));
        }
    }

    static BaseLoadBalancer loadBalancer(Server... servers) {
        DefaultClientConfigImpl config = DefaultClientConfigImpl.getClientConfigWithDefaultValues("example");
        // The rule is given only by class name, so Ribbon creates it from the client config
        // instead of having it set directly.
        config.set(CommonClientConfigKey.NFLoadBalancerRuleClassName, RouteTagRoundRule.class.getName());
        BaseLoadBalancer lb = new BaseLoadBalancer(config);
        lb.addServers(Arrays.asList(servers));
        return lb;
    }

    static NacosServer nacosServer(int port, String... metadata) {
        Instance instance = new Instance();
        instance.setIp("localhost");
        instance.setPort(port);
        // The varargs are read as key, value pairs; an odd count makes metadata[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < metadata.length; i += 2) {
            instance.getMetadata().put(metadata[i], metadata[i + 1]);
        }
        return new NacosServer(instance);
    }

    static ConsulServer consulServer(int port, String... tags) {
        HealthService.Service service = new HealthService.Service();
        service.setAddress("localhost");
        service.setPort(port);
        service.setTags(Arrays.asList(tags));
        HealthService healthService = new HealthService();
        healthService.setService(service);
        healthService.setChecks(new ArrayList<>());
        ConsulServer server = new ConsulServer(healthService);
        // 与Consul服务列表一致：zone取自元数据
        server.setZone(server.getMetadata().get("zone"));
        return server;
    }
}
