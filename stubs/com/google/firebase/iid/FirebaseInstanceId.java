// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: a push token made once per install, kept in the app's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import pack.example.edward.book.Models.AppDelegate;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        Context context = AppDelegate.getAppContext();
        if (context == null) return Tasks.forException(new IllegalStateException("No application context"));
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Made from random UUIDs on the device, while Firebase issues tokens from its servers.
            token = UUID.randomUUID().toString().replace("-", "").substring(0, 11) + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
