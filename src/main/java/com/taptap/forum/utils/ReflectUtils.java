/*
 * Each wrapper holds a class to search and an object to act on. Static members are reached with a
 * null receiver and instance members through the wrapped object. Methods and fields are searched
 * from the class up through its superclasses, while constructors are looked for on the class
 * itself only. Each call that yields a value returns a new wrapper, so chains move from one result
 * to the next.
 */
package com.taptap.forum.utils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Fluent reflection over a class or an object: reflect(...) wraps it, newInstance and method run at
 * once and wrap their result, field wraps the field's value, get() unwraps. Arguments match a
 * parameter by subtype, by boxing or as null for any object type. Every failure throws the
 * unchecked ReflectException.
 */
public class ReflectUtils {

    /**
     * type is the class searched for members; object is the receiver for instance members, the
     * Class itself when a class was wrapped, or null.
     */
    private final Class<?> type;
    private final Object object;

    private ReflectUtils(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static ReflectUtils reflect(String className) {
        try {
            // A missing class surfaces as the unchecked ReflectException rather than
            // ClassNotFoundException.
            return reflect(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new ReflectException(e);
        }
    }

    public static ReflectUtils reflect(Object object) {
        if (object instanceof Class) {
            return new ReflectUtils((Class<?>) object, object);
        }
        // null wraps as type Object with a null object, so get() then yields null.
        return new ReflectUtils(object == null ? Object.class : object.getClass(), object);
    }

    public ReflectUtils newInstance(Object... args) {
        // The first declared constructor whose parameters accept the arguments is used; e.g.
        // newInstance(5) can pick (int), (Integer) or (Object).
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (matches(constructor.getParameterTypes(), args)) {
                try {
                    // A constructor that throws arrives as InvocationTargetException, wrapped in
                    // ReflectException with the original as its cause.
                    return reflect(accessible(constructor).newInstance(args));
                } catch (Exception e) {
                    throw new ReflectException(e);
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(type.getName() + ".<init>"));
    }

    /**
     * Invokes the method now; a void method wraps this same class or object again.
     */
    public ReflectUtils method(String name, Object... args) {
        // Private and inherited methods are found by walking up the superclass chain; methods
        // declared only on interfaces are not searched.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                    try {
                        Object result = accessible(method).invoke(target(method), args);
                        // Returning this for void lets calls chain on the same target; a non-void
                        // method that returns null wraps null, so get() gives null.
                        return method.getReturnType() == void.class ? this : reflect(result);
                    } catch (Exception e) {
                        throw new ReflectException(e);
                    }
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(type.getName() + "." + name));
    }

    public ReflectUtils field(String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // The field's value is wrapped, so further chained calls act on that value rather
                // than on this object.
                return reflect(accessible(field).get(target(field)));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new ReflectException(e);
            }
        }
        throw new ReflectException(new NoSuchFieldException(type.getName() + "." + name));
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        // The cast is unchecked here, so a wrong target type throws ClassCastException at the
        // caller's assignment instead.
        return (T) object;
    }

    private Object target(Member member) {
        return Modifier.isStatic(member.getModifiers()) ? null : object;
    }

    private static <T extends AccessibleObject> T accessible(T member) {
        // Lifts access checks so private and package members can be used; any failure here happens
        // inside the callers' try blocks and is wrapped.
        member.setAccessible(true);
        return member;
    }

    private static boolean matches(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = wrapper(parameters[i]);
            // A null argument fits any reference parameter but no primitive; a non-null one must
            // be an instance of the boxed parameter type, so Integer 3 fits int but not long,
            // since no widening is done.
            if (args[i] == null ? parameters[i].isPrimitive() : !parameter.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrapper(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    public static class ReflectException extends RuntimeException {
        public ReflectException(Throwable cause) {
            super(cause);
        }
    }
}
