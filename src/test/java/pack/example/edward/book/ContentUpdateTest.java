/*
 * Checks how the app replaces its bundled song books with newer copies from the backend, and how
 * it reports a newer app version. Each test starts from AppHost.backend() and
 * NewsPushTest.reset(). tearDown puts the server's advertised version back, so a test that raised
 * it does not carry over into the next. The static helpers read saved book versions, list titles,
 * and build bare Book values for the merge test to feed to BookSingleton.
 */
package pack.example.edward.book;

import android.app.*;
import android.content.*;
import android.view.*;

import com.example.edward.book.R;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import kotlin.*;
import pack.example.edward.book.Activities.Clasic.*;
import pack.example.edward.book.Activities.Social.Home.*;
import pack.example.edward.book.Models.*;
import standin.backend.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    /**
     * Handle to the backend, assigned in setUp before each test.
     */
    BackendServer server;

    @Before
    public void setUp() {
        server = AppHost.backend();
        NewsPushTest.reset();
    }

    @After
    public void tearDown() {
        // 6.95 with build 34 is the pair versionComparison expects not to raise the update notice.
        server.appVersion(6.95, 34);
        NewsPushTest.reset();
    }

    /**
     * Reads a book version the app saved in the MyPrefs preferences; -1 means the key was never
     * written.
     */
    static int version(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt(key, -1);
    }

    static List<String> titles(List<Book> books) {
        List<String> t = new ArrayList<>();
        for (Book b : books) t.add(b.getTitle());
        return t;
    }

    /**
     * Builds a Book in the colinde category with the given number, title and custom key, leaving
     * the other text fields empty.
     */
    static Book song(int number, String title, int customKey) {
        return new Book("", number, title, "", "", "", "", "colinde", 3, customKey);
    }

    /**
     * Opens the home screen and waits up to 20000 ms for the sync toast, so callers see the state
     * after the automatic update has finished.
     */
    static HomeVC homeAfterAutomaticUpdate() {
        HomeVC home = NewsPushTest.home();
        // String.valueOf turns a missing toast into the text "null", so the check stays false
        // instead of throwing.
        assertTrue(AppHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("S-a sincronizat"), 20000));
        return home;
    }

    @Test
    public void automaticUpdateAfterTheStartReplacesTheBundledBooks() {
        homeAfterAutomaticUpdate();
        // the server holds newer Alte Cantari and Colinde (version 1); the others stay as bundled
        assertEquals(List.of("Vine iarna peste sat", "Steaua mică"), titles(BookSingleton.Companion.getInstance().getColinde()));
        List<List<Book>> stored = new ArrayList<>();
        // Reads Colinde back from the stored copy; the callback collects the list into stored so
        // its size can be checked.
        SocialHandler.Companion.getInstance().getBookFromRealmSyncron(SelectedBookType.Colinde, l -> { stored.add(l); return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        assertEquals(2, stored.get(0).size());
        assertEquals(1, version("colindeKey"));
        assertEquals(1, version("alteKey"));
        assertEquals(6, BookSingleton.Companion.getInstance().getSaCantamDomnului().size());
    }

    @Test
    public void syncNowNamesOnlyWhatItBroughtAndKeepsCustomKeys() {
        HomeVC home = homeAfterAutomaticUpdate();
        // A custom key is set before the manual sync, so the check at the end shows the sync left
        // it alone.
        BookSingleton.Companion.getInstance().getColinde().get(0).setCustomTonality(7);

        home.findViewById(R.id.bookHomeAsctivityBar).findViewById(R.id.homeOpenSettingsBtn).performClick();
        Activity settings = AppHost.follow(home, 1000);
        assertTrue(settings instanceof GeneralSettings);
        settings.findViewById(R.id.settings_manual_sync_btn).performClick();
        View loader = settings.findViewById(R.id.settings_loader_id);
        assertEquals(View.VISIBLE, loader.getVisibility());
        // The loader going from VISIBLE to GONE marks the end of the manual sync.
        assertTrue(AppHost.until(() -> loader.getVisibility() == View.GONE, 20000));

        String said = ShadowToast.getTextOfLatestToast();
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // occurrence, even one at the very end. For example, "x Colinde" splits into "x " and "",
        // giving 2 - 1 = 1. Each book name must appear exactly once.
        assertEquals(said, 1, said.split("Colinde", -1).length - 1);
        assertEquals(said, 1, said.split("Alte Cântări", -1).length - 1);
        assertEquals(7, BookSingleton.Companion.getInstance().getColinde().get(0).getCustomTonality());
    }

    @Test
    public void serverBooksKeepTheCustomKeyOfTheSameSong() {
        BookSingleton books = BookSingleton.Companion.getInstance();
        books.setColinde(new ArrayList<>(List.of(song(1, "Vine iarna", 9), song(5, "Steaua", 4))));
        Book same = song(1, "Vine iarna", 0), moved = song(2, "Steaua", 0);
        // The $main suffix is how Kotlin names an internal member for Java callers.
        List<Book> merged = books.updateListWithBooks$main(new ArrayList<>(List.of(same, moved)), 3);
        assertEquals(2, merged.size());
        assertEquals(9, merged.get(0).getCustomTonality());   // same title and number: key kept
        assertEquals(0, merged.get(1).getCustomTonality());   // another number: a different song
        // Besides returning the merged list, the merge leaves the current Colinde list empty. A
        // call with 4 instead of 3 returns no books at all.
        assertTrue(books.getColinde().isEmpty());
        assertTrue(books.updateListWithBooks$main(new ArrayList<>(List.of(same)), 4).isEmpty());
    }

    @Test
    public void updateNoticeWhenTheServerHasANewerVersion() {
        // 7.0 is above the version the app reports, so the start must raise the notice dialog
        // within 5000 ms.
        server.appVersion(7.0, 1);
        HomeVC home = NewsPushTest.home();
        assertTrue(AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vă rugăm descărcați ultima versiune!", shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short idle lets the started activity be recorded before getNextStartedActivity reads
        // it.
        AppHost.idle(50);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
    }

    @Test
    public void versionComparison() {
        // Each row holds the server version, build, and whether the notice is expected. The
        // version is compared before the build: 6.95/35 and 7.1/1 count as newer, while 6.95/34
        // and 6.9/99 do not, despite the higher build in the last case.
        Object[][] cases = {{6.95, 35, true}, {7.1, 1, true}, {6.95, 34, false}, {6.9, 99, false}};
        for (Object[] c : cases) {
            server.appVersion((Double) c[0], (Integer) c[1]);
            HomeVM vm = new HomeVM();
            // Waits 5000 ms where the notice is expected and 1500 ms where it is not, since a
            // negative case always runs until its timeout.
            boolean shown = AppHost.until(() -> vm.getShowUpdateInfo().getValue(), (Boolean) c[2] ? 5000 : 1500);
            assertEquals(c[0] + "/" + c[1], c[2], shown);
        }
        // an equal version at the start shows no dialog at all
        NewsPushTest.home();
        AppHost.idle(1000);
        // Passes when no dialog was created or when the latest one is not showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
