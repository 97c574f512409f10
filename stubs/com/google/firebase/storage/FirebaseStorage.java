// Stand-in for Firebase's com.google.firebase.storage.FirebaseStorage: a bucket kept in the app's files dir (files/firebase-storage).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
