// Stand-in for TDS common's ISC (in-process service calls): register(Class) reads the class's
// @IscService name and its static @IscMethod methods; service(name).method(name).call(args)
// invokes the registered method.
package com.tds.common.isc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IscServiceManager {

    private static final Map<String, Map<String, List<Method>>> SERVICES = new ConcurrentHashMap<>();

    public static void register(Class<?> serviceClass) {
        IscService service = serviceClass.getAnnotation(IscService.class);
        if (service == null) {
            throw new IllegalArgumentException(serviceClass.getName() + " has no @IscService");
        }
        Map<String, List<Method>> methods = new ConcurrentHashMap<>();
        for (Method method : serviceClass.getDeclaredMethods()) {
            IscMethod iscMethod = method.getAnnotation(IscMethod.class);
            if (iscMethod != null && Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                methods.computeIfAbsent(iscMethod.value(), k -> new ArrayList<>()).add(method);
            }
        }
        SERVICES.put(service.value(), methods);
    }

    public static boolean hasMethod(String service, String method) {
        Map<String, List<Method>> methods = SERVICES.get(service);
        return methods != null && methods.containsKey(method);
    }

    public static ServiceCall service(String service) {
        return new ServiceCall(service);
    }

    public static class ServiceCall {
        private final String service;

        ServiceCall(String service) {
            this.service = service;
        }

        public MethodCall method(String method) {
            return new MethodCall(service, method);
        }
    }

    public static class MethodCall {
        private final String service;
        private final String method;

        MethodCall(String service, String method) {
            this.service = service;
            this.method = method;
        }

        public Object call(Object... args) throws IscException {
            Map<String, List<Method>> methods = SERVICES.get(service);
            List<Method> candidates = methods == null ? null : methods.get(method);
            if (candidates == null) {
                throw new IscException("no ISC method " + service + "." + method);
            }
            Object[] actual = args == null ? new Object[0] : args;
            for (Method candidate : candidates) {
                if (accepts(candidate.getParameterTypes(), actual)) {
                    try {
                        return candidate.invoke(null, actual);
                    } catch (InvocationTargetException e) {
                        throw new IscException(service + "." + method + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IscException(service + "." + method + " failed", e);
                    }
                }
            }
            throw new IscException("no ISC method " + service + "." + method + " for these arguments");
        }

        private static boolean accepts(Class<?>[] types, Object[] args) {
            if (types.length != args.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i].isPrimitive() ? box(types[i]) : types[i];
                if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                    return false;
                }
            }
            return true;
        }

        private static Class<?> box(Class<?> primitive) {
            if (primitive == boolean.class) return Boolean.class;
            if (primitive == int.class) return Integer.class;
            if (primitive == long.class) return Long.class;
            if (primitive == double.class) return Double.class;
            if (primitive == float.class) return Float.class;
            if (primitive == short.class) return Short.class;
            if (primitive == byte.class) return Byte.class;
            return Character.class;
        }
    }
}
