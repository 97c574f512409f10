// Stand-in for the io.realm.EventRealmProxyInterface that Realm's annotation processor generates; only imported.
package io.realm;

public interface EventRealmProxyInterface {
}
