package pack.example.edward.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import pack.example.edward.book.Network.EndpointsKt;
import standin.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone would do it: starts the stand-in backend on 127.0.0.1 and points the
 * app at it, launches activities from their intents and follows the screens the app opens.
 */
public final class AppHost {

    private static BackendServer server;

    public static synchronized BackendServer backend() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        EndpointsKt.setApiBase(server.baseUrl());
        return server;
    }

    public static Intent launcherIntent() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static <T extends Activity> T start(Intent intent) {
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) cls, intent);
        return controller.setup().get();
    }

    /** Runs the main looper, in steps of the clock, until the activity starts another one; that one is started and returned. */
    public static <T extends Activity> T follow(Activity from, long maxMillis) {
        for (long waited = 0; waited <= maxMillis; waited += 50) {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return start(next);
            }
            idle(50);
        }
        return null;
    }

    /** Runs the main looper until the condition holds, giving background work (network, Rx io) real time. */
    public static boolean until(java.util.function.BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(20);
        }
        return true;
    }

    /** Lets the main looper run for the given time, and background work (network, Rx io) finish. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(5);
        } catch (InterruptedException ignored) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppHost() {
    }
}
