// Stand-in for Realm's io.realm.RealmModel: marker interface of the classes the in-memory Realm stores.
package io.realm;

public interface RealmModel {
}
