package pack.example.edward.book.Models;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;

/**
 * The Application: keeps the application context for the whole app and sets up Realm.
 */
public class AppDelegate extends Application {

    public static Context appContext;
    public static boolean isStaging = false;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Realm.init(this);
    }
}
