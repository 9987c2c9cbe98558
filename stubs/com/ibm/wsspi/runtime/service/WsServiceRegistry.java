/* Stand-in for the host server's service registry: the services that the start registers, by their type. */
package com.ibm.wsspi.runtime.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WsServiceRegistry {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    public static void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public static Object getService(Object caller, Class<?> type) {
        return services.get(type);
    }
}
