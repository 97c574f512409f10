/*
 * Checks that the launcher intent leads through the splash screen to HomeVC and that its list ends
 * up holding the six bundled songs.
 */
package pack.example.edward.book;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.example.edward.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pack.example.edward.book.Activities.Social.Home.HomeVC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentReachesHomeWithTheBundledSongs() {
        AppHost.backend();
        Activity splash = AppHost.start(AppHost.launcherIntent());
        Activity home = AppHost.follow(splash, 5000);
        assertTrue(home instanceof HomeVC);
        RecyclerView list = home.findViewById(R.id.cuprinsTableView);
        // saCantamDomnului.json holds six songs
        AppHost.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 5000);
        // The wait's result is not checked, so this assertion is what fails when six items never
        // arrive.
        assertEquals(6, list.getAdapter().getItemCount());
    }
}
