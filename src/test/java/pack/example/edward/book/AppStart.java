/*
 * Runs the app from its launcher intent against the backend from AppHost.backend() and reports
 * what it ends up showing, without asserting anything. The start method walks from screen to
 * screen through AppHost.follow. It then hands the last screen's decor view to printTexts and
 * draws the same view into a PNG file.
 */
package pack.example.edward.book;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the host's part only, asserting nothing. Starts the stand-in backend,
 * launches the app from its launcher intent, follows it to the screen it settles on, prints that
 * screen's visible texts and saves a screenshot to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Backend: " + AppHost.backend().baseUrl());
        Activity screen = AppHost.start(AppHost.launcherIntent());
        // Each pass records the activity follow just returned, then asks follow for the one after
        // it. The loop ends when follow returns null within 5000 ms, leaving screen as the last
        // activity reached.
        for (Activity next = screen; next != null; next = AppHost.follow(screen, 5000)) {
            screen = next;
            System.out.println("Screen: " + screen.getClass().getName());
        }
        // The last screen idles for 2000 ms before its views are read, so late loads can fill them
        // first.
        AppHost.idle(2000);
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels. A width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot open.
        File file = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Prints the non-empty text of each visible TextView in depth-first order. A view that is not
     * VISIBLE stops the walk for its whole subtree, so texts inside invisible or gone containers
     * are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
