// Stand-in for Realm's io.realm.RealmQuery: chained equality conditions on fields, matched by property name.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {
    private final List<RealmModel> table;
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(List<RealmModel> table) {
        this.table = table;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        names.add(fieldName);
        values.add(value);
        return this;
    }

    /** The stored objects themselves, so a change made to them inside a transaction stays. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        synchronized (Realm.LOCK) {
            // The list is a snapshot filled once here, unlike Realm, whose findAll results are
            // live and follow later data changes.
            RealmResults<E> results = new RealmResults<>(table);
            for (RealmModel object : table) if (matches(object)) results.add((E) object);
            return results;
        }
    }

    public E findFirst() {
        List<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private boolean matches(RealmModel object) {
        try {
            for (int i = 0; i < names.size(); i++) {
                if (!Objects.equals(Realm.field(object.getClass(), names.get(i)).get(object), values.get(i))) return false;
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
