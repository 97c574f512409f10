// Stand-in for Realm's io.realm.RealmResults: the stored objects a query matched.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Accepts add and remove, unlike Realm's RealmResults, which throws UnsupportedOperationException.
 */
public class RealmResults<E> extends ArrayList<E> {
    private final List<RealmModel> table;

    RealmResults(List<RealmModel> table) {
        this.table = table;
    }

    public boolean deleteAllFromRealm() {
        synchronized (Realm.LOCK) {
            Set<Object> matched = Collections.newSetFromMap(new IdentityHashMap<>());
            matched.addAll(this);
            clear();
            return table.removeIf(matched::contains);
        }
    }
}
