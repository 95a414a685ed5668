/*
 * JUnit tests that run the route-tag rule through the example's load balancer helpers and assert
 * which server, if any, it picks. Before each test a fresh properties object is installed and the
 * test thread's request tag is cleared, because both are static state that would otherwise carry
 * over between tests. The choose helper sets the namespace on the installed properties just before
 * it builds a balancer and picks once.
 */
package com.calnevel.cloud.spring.cloud.ribbon.loadbalancer;

import static com.calnevel.cloud.spring.cloud.ribbon.loadbalancer.RouteTagRoundRuleExample.consulServer;
import static com.calnevel.cloud.spring.cloud.ribbon.loadbalancer.RouteTagRoundRuleExample.loadBalancer;
import static com.calnevel.cloud.spring.cloud.ribbon.loadbalancer.RouteTagRoundRuleExample.nacosServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.common.DayuProperties;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

public class RouteTagRoundRuleTest {
    /**
     * JUnit 4 builds a new test instance for each method, so each test starts with an empty
     * properties object.
     */
    private final DayuProperties properties = new DayuProperties();

    @Before
    public void reset() {
        DayuContextHolder.setProperties(properties);
        // The context is thread-local and the test thread is reused, so a tag left by an earlier
        // test would leak in.
        DayuContextHolder.getContext().setRequestRouteTag(null);
    }

    /**
     * Each call builds a fresh balancer, and the tests read a null result as no server passing the
     * filters.
     */
    private static Server choose(String namespace, Server... servers) {
        DayuContextHolder.getProperties().setNamespace(namespace);
        return loadBalancer(servers).chooseServer(null);
    }

    @Test
    public void ruleLoadedByClassNameChoosesServerWithRequestRouteTag() {
        Server blue = nacosServer(8081, "dy.route", "blue");
        BaseLoadBalancer lb = loadBalancer(nacosServer(8080), blue, nacosServer(8082, "dy.route", "green"));
        DayuContextHolder.getContext().setRequestRouteTag("blue");
        assertTrue(lb.getRule() instanceof RouteTagRoundRule);
        assertSame(blue, lb.chooseServer(null));
    }

    @Test
    public void requestTagWinsOverStartupRouteWhichWinsOverDebug() {
        Server blue = nacosServer(8081, "dy.route", "blue");
        Server green = nacosServer(8082, "dy.route", "green");
        BaseLoadBalancer lb = loadBalancer(blue, green);
        // With only debug set to green, green is expected; then route blue overrides debug, and
        // the request tag green overrides route.
        properties.setDebug("green");
        assertSame(green, lb.chooseServer(null));
        properties.setRoute("blue");
        assertSame(blue, lb.chooseServer(null));
        DayuContextHolder.getContext().setRequestRouteTag("green");
        assertSame(green, lb.chooseServer(null));
    }

    @Test
    public void contextIsPerThread() throws InterruptedException {
        DayuContextHolder.getContext().setRequestRouteTag("blue");
        AtomicReference<String> seen = new AtomicReference<>("unset");
        // The new thread starts from the withInitial supplier, so it gets a fresh context with no
        // tag rather than the blue set here.
        Thread other = new Thread(() -> seen.set(DayuContextHolder.getContext().getRequestRouteTag()));
        other.start();
        other.join();
        assertNull(seen.get());
    }

    @Test
    public void chosenServerGetsContainerAddressFromMetadata() {
        // With both clusterHost and fport present, the chosen server reports the cluster address;
        // with fport alone, the second check expects the server to keep its own address.
        Server server = choose(null, nacosServer(8080, "dy.clusterHost", "cluster.localhost", "dy.fport", "30080"));
        assertEquals("cluster.localhost:30080", server.getHostPort());
        assertEquals("localhost:8081", choose(null, nacosServer(8081, "dy.fport", "30081")).getHostPort());
    }

    @Test
    public void namespaceWildcardsAndEmptyLetEveryServerThrough() {
        // "*", "${dayu.namespace}" and the empty string are each expected to disable matching,
        // whether set on the caller's side or on the server's.
        for (String self : new String[]{"*", "${dayu.namespace}", ""}) {
            assertNotNull(self, choose(self, nacosServer(8080, "dy.namespace", "test")));
        }
        for (String server : new String[]{"*", "${dayu.namespace}", ""}) {
            assertNotNull(server, choose("dev", nacosServer(8080, "dy.namespace", server)));
        }
    }

    @Test
    public void namespaceListMatchesWholeNamesIncludingConsulZone() {
        // Names must match whole items of the comma lists: "de" does not match dev, while
        // "test,code" shares code with "dev,code"; Consul servers are matched by their zone.
        assertNull(choose("dev,code", nacosServer(8080, "dy.namespace", "de")));
        assertNotNull(choose("dev,code", nacosServer(8080, "dy.namespace", "test,code")));
        assertNull(choose("dev", consulServer(8080, "zone=test")));
        assertNotNull(choose("dev", consulServer(8080, "zone=dev")));
    }

    @Test
    public void grayGroupServerKeptOnlyForOwnNamespaceOrRequestTag() {
        // A server in gray group g1 is expected only when the caller's namespace is g1 or the
        // request tag is g1.
        assertNull(choose("dev", nacosServer(8080, "grayGroup", "g1")));
        assertNotNull(choose("g1", nacosServer(8080, "grayGroup", "g1")));
        DayuContextHolder.getContext().setRequestRouteTag("g1");
        assertNotNull(choose("dev", nacosServer(8080, "grayGroup", "g1")));
    }

    @Test
    public void noNamespaceWithGrayGroupServerReturnsAnotherServer() {
        Server plain = nacosServer(8081);
        DayuContextHolder.getContext().setRequestRouteTag("blue");
        // With no namespace set, the blue-tagged server in gray group g1 is still skipped for
        // request tag blue, so the untagged server is chosen.
        assertSame(plain, choose(null, nacosServer(8080, "dy.route", "blue", "grayGroup", "g1"), plain));
    }
}
