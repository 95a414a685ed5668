/*
 * Gives callers a request context private to each thread and one properties object shared by all
 * threads.
 */
package com.calnevel.cloud.common;

public class DayuContextHolder {
    /**
     * 请求上下文，每个请求线程各自持有，首次使用时创建
     */
    private static final ThreadLocal<DayuContext> CONTEXT = ThreadLocal.withInitial(DayuContext::new);
    /**
     * 应用配置，所有线程共享；未设置时为空配置，即不做namespace过滤
     */
    private static volatile DayuProperties properties = new DayuProperties();

    public static DayuContext getContext() {
        // Each thread sees only its own context; the first call on a thread creates an empty one.
        return CONTEXT.get();
    }

    public static DayuProperties getProperties() {
        return properties;
    }

    public static void setProperties(DayuProperties properties) {
        DayuContextHolder.properties = properties;
    }
}
