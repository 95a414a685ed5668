package com.calnevel.cloud.spring.cloud.container;

import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang.StringUtils;

/**
 * 按实例元数据解析容器对外地址
 */
public class MetadataContainerTagResolver<T> {

    /**
     * When the metadata carries both dy.clusterHost and dy.fport, hands the same server and that
     * address to the consumer; otherwise the server is returned untouched.
     */
    public T resolver(Map<String, String> metadata, T server, BiConsumer<T, ContainerProperties> consumer) {
        String clusterHost = metadata.get("dy.clusterHost");
        String fport = metadata.get("dy.fport");
        // Both keys are required. With only dy.fport the server keeps its own address, as the test
        // on port 8081 expects.
        if (StringUtils.isBlank(clusterHost) || StringUtils.isBlank(fport)) {
            return server;
        }
        // fport is trimmed first, so " 30080 " gives 30080. A non-numeric value throws
        // NumberFormatException.
        consumer.accept(server, new ContainerProperties(clusterHost, Integer.parseInt(fport.trim())));
        return server;
    }
}
