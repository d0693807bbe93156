// Replacement of the Firebase Realtime Database client's DataSnapshot, written for this project:
// an unchanging copy of a location (or of a query's children, in the query's order).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    /**
     * The path is not checked here; the real client throws DatabaseException when a key holds '.',
     * '#', '$', '[' or ']'.
     */
    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.nodeAt(value, path));
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.nodeAt(value, path) != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                list.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return list;
    }

    /** String, Long, Double, Boolean, a Map of the children, or null. */
    public Object getValue() {
        // Objects with array-index keys stay a Map here, whereas the real client can give them
        // back as a List.
        return FirebaseDatabase.publicForm(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    /** As the real client maps: numbers widen or narrow when they fit, other type mismatches throw. */
    @SuppressWarnings("unchecked")
    private static <T> T convert(Object v, Class<T> c) {
        if (v == null) return null;
        if (c.isAssignableFrom(HashMap.class)) return (T) FirebaseDatabase.publicForm(v);
        if (c == String.class && v instanceof String || (c == Boolean.class || c == boolean.class) && v instanceof Boolean)
            return (T) v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if ((c == Long.class || c == long.class) && v instanceof Long) return (T) v;
            // Only a Long within int range becomes an Integer here; a Double such as 3.5 falls
            // through to the throw, whereas the real client truncates a Double within int range,
            // giving 3.
            if ((c == Integer.class || c == int.class) && v instanceof Long && n.longValue() == n.intValue())
                return (T) Integer.valueOf(n.intValue());
            if (c == Double.class || c == double.class) return (T) Double.valueOf(n.doubleValue());
        }
        if (v instanceof Map && !c.isPrimitive() && !c.getName().startsWith("java.")) return bean((Map<?, ?>) v, c);
        throw new DatabaseException("Failed to convert a value of type " + v.getClass().getName() + " to " + c.getName());
    }

    /** A model built by its no-arg constructor, then its setters or public fields; unknown keys are ignored. */
    private static <T> T bean(Map<?, ?> map, Class<T> c) {
        try {
            Constructor<T> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            T o = k.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Method setter = null;
                for (Method m : c.getMethods())
                    if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
                            && !Modifier.isStatic(m.getModifiers()) && FirebaseDatabase.property(m.getName().substring(3)).equals(e.getKey()))
                        setter = m;
                if (setter != null) {
                    setter.invoke(o, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                for (Field f : c.getFields())
                    if (f.getName().equals(e.getKey()) && !Modifier.isStatic(f.getModifiers()))
                        f.set(o, convert(e.getValue(), f.getType()));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not build " + c.getName() + ": " + e);
        }
    }
}
