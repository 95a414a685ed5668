/*
 * Mutable holder for a trace id, a version string, a request route tag and a map of extra header
 * data, all read and written through plain accessors. The extra-data map starts as a concurrent
 * map.
 */
package com.calnevel.cloud.common;

import com.google.common.collect.Maps;

import java.util.Map;

public class DayuContext {
    /**
     * 应用全局追踪id
     */
    private String traceId;
    /**
     * 版本信息
     */
    private String version;
    /**
     * 路由标签
     */
    private String requestRouteTag;
    /**
     * 应用自定义数据
     */
    private Map<String, Object> extHeadData = Maps.newConcurrentMap();

    /**
     * Writes into whichever map is currently held; the default concurrent map throws
     * NullPointerException on a null key or value.
     */
    public void putExtHeadData(String key, String value) {
        this.extHeadData.put(key, value);
    }

    public String getTraceId() {
        return traceId;
    }

    public String getVersion() {
        return version;
    }

    public String getRequestRouteTag() {
        return requestRouteTag;
    }

    public Map<String, Object> getExtHeadData() {
        return extHeadData;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRequestRouteTag(String requestRouteTag) {
        this.requestRouteTag = requestRouteTag;
    }

    /**
     * Replaces the map wholesale, so later puts are only as thread-safe as the map passed in, and
     * a null argument makes putExtHeadData fail.
     */
    public void setExtHeadData(Map<String, Object> extHeadData) {
        this.extHeadData = extHeadData;
    }
}
