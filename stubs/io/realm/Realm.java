// Stand-in for Realm's io.realm.Realm: one in-memory store for the process that keeps deep copies of what is inserted.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Realm implements java.io.Closeable {
    static final Object LOCK = new Object();
    private static final Map<Class<?>, List<RealmModel>> TABLES = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    /**
     * Does nothing; Realm needs init before getDefaultInstance, but this stub does not.
     */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** Runs the transaction under the store lock; if it throws, every table goes back to its state before. */
    public void executeTransaction(Transaction transaction) {
        // The lock is reentrant, so a transaction started inside another one runs; Realm throws
        // when a transaction begins while one is open.
        synchronized (LOCK) {
            Map<Class<?>, List<RealmModel>> before = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmModel>> e : TABLES.entrySet()) before.put(e.getKey(), new ArrayList<>(e.getValue()));
            try {
                transaction.execute(this);
            } catch (Throwable t) {
                for (Map.Entry<Class<?>, List<RealmModel>> e : TABLES.entrySet()) {
                    e.getValue().clear();
                    if (before.containsKey(e.getKey())) e.getValue().addAll(before.get(e.getKey()));
                }
                throw t;
            }
        }
    }

    /** Runs at once on the calling thread, so transactions apply in the order they are issued. */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(table(clazz));
    }

    /**
     * Appends a copy without checking primary keys or needing a transaction; Realm rejects both a
     * duplicate primary key and an insert outside a write transaction.
     */
    public void insert(RealmModel object) {
        synchronized (LOCK) {
            table(object.getClass()).add((RealmModel) copy(object));
        }
    }

    public void insert(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) insert(object);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        synchronized (LOCK) {
            return (E) copy(object);
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyFromRealm(object));
        return copies;
    }

    /**
     * Does nothing, while a real Realm instance is released by close and can't be used after it.
     */
    @Override
    public void close() {
    }

    private static List<RealmModel> table(Class<?> clazz) {
        synchronized (LOCK) {
            return TABLES.computeIfAbsent(clazz, k -> new ArrayList<>());
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> k = clazz; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    /** Model objects are copied field by field and lists element by element; dates are copied, other values kept. */
    private static Object copy(Object value) {
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object o : (List<?>) value) list.add(copy(o));
            return list;
        }
        if (!(value instanceof RealmModel)) return value;
        try {
            Object copy = newInstance(value.getClass());
            for (Class<?> k = value.getClass(); k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(copy, copy(f.get(value)));
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> clazz) throws ReflectiveOperationException {
        try {
            Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            // No no-argument constructor: allocate without one; every field is then copied over.
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, clazz);
        }
    }
}
