/*
 * Replacement for the hosted Firebase realtime database (see FirebaseDatabase): what was stored
 * at one place when an event was worked out.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference reference;
    private final Object value;

    DataSnapshot(DatabaseReference reference, Object value) {
        this.reference = reference;
        this.value = value;
    }

    /**
     * null where nothing is stored; a Map for a node.
     */
    public Object getValue() {
        return value;
    }

    /**
     * An instance made with the class's no-argument constructor, filled through its setters, or
     * through the field of the same name where there is no setter; names with neither are skipped.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        try {
            // Unlike Firebase, a stored value of another type is not rejected here. It comes back
            // uncast, so the caller meets a ClassCastException instead, and a number too large for
            // an int is cut short rather than refused.
            return (T) convert(value, valueType);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't make a " + valueType.getName(), e);
        }
    }

    public String getKey() {
        return reference.getKey();
    }

    public DatabaseReference getRef() {
        return reference;
    }

    /**
     * Children come in the stored map's own order; Firebase puts keys that are whole numbers
     * first, in numeric order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(reference.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(value, FirebaseDatabase.segments(path)) != null;
    }

    private static Object convert(Object value, Class<?> type) throws ReflectiveOperationException {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        if (!(value instanceof Map) || Map.class.isAssignableFrom(type) || type == Object.class) {
            return value;
        }
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object bean = constructor.newInstance();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            String name = (String) entry.getKey();
            Method setter = setter(type, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            if (setter != null) {
                setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                continue;
            }
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getType()));
                    break;
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        }
        return bean;
    }

    private static Method setter(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }
}
