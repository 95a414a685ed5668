/*
 * Mutable bean holding three string settings: the namespace list, the startup route tag and the
 * debug tag.
 */
package com.calnevel.cloud.common;

public class DayuProperties {
    /**
     * 应用所在的环境空间，多个以逗号分隔
     */
    private String namespace;
    /**
     * 启动时配置的路由标签
     */
    private String route;
    /**
     * 调试标签
     */
    private String debug;

    public String getNamespace() {
        return namespace;
    }

    public String getRoute() {
        return route;
    }

    public String getDebug() {
        return debug;
    }

    /**
     * The value is kept as one comma-separated string, for example "dev,code"; nothing here splits
     * or checks it.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }
}
