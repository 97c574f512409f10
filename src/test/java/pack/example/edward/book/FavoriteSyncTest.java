package pack.example.edward.book;

import android.support.v7.widget.*;
import android.widget.*;

import com.example.edward.book.R;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import java.util.*;

import kotlin.*;
import pack.example.edward.book.Activities.Social.Home.*;
import pack.example.edward.book.Models.*;
import standin.backend.*;

import static org.junit.Assert.*;
import static pack.example.edward.book.NewsPushTest.ADMIN;

@RunWith(RobolectricTestRunner.class)
public class FavoriteSyncTest {
    /**
     * Backend from AppHost; remote() reads the admin's stored favourites from it.
     */
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.backend();
        NewsPushTest.reset();
        // With no ids, onServer posts an empty list, so every test begins with nothing saved on
        // the account.
        onServer();
    }

    @After
    public void tearDown() {
        // Resetting again keeps singletons and Realm rows from leaking into the next test class.
        NewsPushTest.reset();
    }

    /**
     * Overwrites the account's saved list through the server API. A comma goes before every object
     * but the first, so ("a","b") gives {"list":[{"id":"a"},{"id":"b"}]} and no ids give
     * {"list":[]}. Each call first logs in for a new admin token.
     */
    void onServer(String... ids) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String id : ids) b.append(b.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\"}");
        NewsPushTest.post("content/saved/", "{\"list\":[" + b + "]}", NewsPushTest.adminToken());
    }

    /** Marks a bundled song as saved, as the reader's favourite button does. */
    static void save(String id) {
        // Only songs in the bundled saCantamDomnului list match, so an unknown id saves nothing.
        // ReaderRulesTest shows that a second false save of the same song removes it again.
        for (Book b : BookSingleton.Companion.getInstance().getSaCantamDomnului())
            if (b.getId().equals(id)) BookSingleton.Companion.getInstance().saveFavoriteToRealm(b, false);
    }

    /**
     * A TreeSet, so comparisons with set() ignore order and duplicates.
     */
    static TreeSet<String> local() {
        TreeSet<String> ids = new TreeSet<>();
        for (Book b : BookSingleton.Companion.getInstance().getAllFavorite()) ids.add(b.getId());
        return ids;
    }

    /** Logs in while the account holds one song and nothing is saved here, so the login only brings that song down. */
    static void loginHolding(FavoriteSyncTest t, String id) throws Exception {
        // The server is seeded before login so that the login download brings exactly this id.
        t.onServer(id);
        NewsPushTest.login();
        assertTrue(AppHost.until(() -> local().equals(set(id)), 5000));
        List<List<Book>> stored = new ArrayList<>();
        // Reads the favourites back from Realm through SocialHandler. The list callback appends
        // what it read, and size 1 checks that the download was stored, not only held in memory.
        SocialHandler.Companion.getInstance().getBookFromRealmSyncron(SelectedBookType.Favorite, l -> { stored.add(l); return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        assertEquals(1, stored.get(0).size());
    }

    /**
     * Empties both the in-memory list and the stored Realm favourites, so the next sync sees an
     * empty local side.
     */
    static void clearLocal() {
        BookSingleton.Companion.getInstance().setAllFavorite(new ArrayList<>());
        SocialHandler.Companion.getInstance().saveBookToRealm(new ArrayList<>(), SelectedBookType.Favorite);
    }

    static TreeSet<String> set(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    /**
     * Built anew on each call, so AppHost.until polls the current server state.
     */
    TreeSet<String> remote() {
        return new TreeSet<>(server.favourites(ADMIN));
    }

    @Test
    public void loginMergesTheSavedSongsWithTheAccount() throws Exception {
        onServer("scd-02");
        // Home is opened before save, because reset leaves no books and the splash reloads the
        // bundled list that save() searches.
        NewsPushTest.home();
        save("scd-01");
        NewsPushTest.login();
        // Account scd-02 plus device scd-01 must end as the union on both sides.
        assertTrue(AppHost.until(() -> remote().equals(set("scd-01", "scd-02")), 5000));
        assertEquals(set("scd-01", "scd-02"), local());
    }

    @Test
    public void loginBringsDownOnlyTheSongsWithTheSavedIds() throws Exception {
        NewsPushTest.home();
        // After waiting for scd-03, exact equality shows that "2" was dropped, not merely late.
        onServer("2", "scd-03"); // "2": a song this copy doesn't hold
        NewsPushTest.login();
        assertTrue(AppHost.until(() -> local().contains("scd-03"), 5000));
        assertEquals(set("scd-03"), local());
    }

    @Test
    public void salvateSyncButtonMergesAndUploads() throws Exception {
        HomeVC home = NewsPushTest.home();
        save("scd-01");
        NewsPushTest.login();
        // The first upload must finish before both sides are changed again.
        assertTrue(AppHost.until(() -> remote().equals(set("scd-01")), 5000));
        // Each side now holds a song the other lacks: scd-02 only locally, scd-03 only on the
        // server.
        save("scd-02");
        onServer("scd-01", "scd-03");

        // The sync button is pressed from the saved-songs view. Both sides, the list's 3 rows and
        // the success dialog text are then checked.
        home.findViewById(R.id.salvateBookBtn).performClick();
        home.findViewById(R.id.syncFavroriteBtnId).performClick();
        assertTrue(AppHost.until(() -> remote().equals(set("scd-01", "scd-02", "scd-03")), 5000));
        assertTrue(AppHost.until(() -> ((RecyclerView) home.findViewById(R.id.cuprinsTableView)).getAdapter().getItemCount() == 3, 2000));
        assertEquals(set("scd-01", "scd-02", "scd-03"), local());
        assertEquals("Cântările au fost sincronizate cu succes!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.socialServerAlertMsg)).getText().toString());
    }

    @Test
    public void aChangedFavouriteIsUploadedWhenHomeResumes() throws Exception {
        HomeVC home = NewsPushTest.home();
        loginHolding(this, "scd-06");
        save("scd-04");
        // Setting the need-sync flag makes onResume push the local change. onResume is reached
        // through ReflectionHelpers, and the looper idles 3100 ms so work scheduled from it can
        // run.
        SocialHandler.Companion.getInstance().saveNeedSyncFavoriteWithServer(true);
        ReflectionHelpers.callInstanceMethod(home, "onResume");
        AppHost.idle(3100);
        assertTrue(AppHost.until(() -> remote().equals(set("scd-04", "scd-06")), 5000));
    }

    @Test
    public void emptyLocalListAsksWhetherToDeleteOnServer() throws Exception {
        HomeVC home = NewsPushTest.home();
        loginHolding(this, "scd-05");
        // "Nu": the server's list comes back
        clearLocal();
        SocialHandler.Companion.getInstance().saveNeedSyncFavoriteWithServer(true);
        // With an empty local list and the flag set, checkIfMustSyncFavorite opens a dialog; its
        // cancel and accept buttons are pressed in the two rounds.
        home.getVm().checkIfMustSyncFavorite();
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertCancelBtn).performClick();
        assertTrue(AppHost.until(() -> local().equals(set("scd-05")), 5000));
        assertEquals(set("scd-05"), remote());
        // "Da": the server's list is emptied
        clearLocal();
        SocialHandler.Companion.getInstance().saveNeedSyncFavoriteWithServer(true);
        home.getVm().checkIfMustSyncFavorite();
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertAcceptBtn).performClick();
        assertTrue(AppHost.until(() -> remote().isEmpty(), 5000));
    }

    @Test
    public void mergeRules() throws Exception {
        NewsPushTest.home();
        loginHolding(this, "scd-06");
        // Each row holds the server ids, the local ids and the ids expected on both sides
        // afterwards.
        String[][][] cases = {
                // server, local, expected on both sides
                {{"scd-02"}, {}, {"scd-02"}},
                {{}, {"scd-01"}, {"scd-01"}},
                {{"scd-02", "scd-03"}, {"scd-01", "scd-02"}, {"scd-01", "scd-02", "scd-03"}},
                {{}, {}, {}},
        };
        for (String[][] c : cases) {
            onServer(c[0]);
            clearLocal();
            for (String id : c[1]) save(id);
            // A fresh HomeVM per case. Its response-error stream carries the outcome message even
            // on success, so the first message marks the end of the sync.
            HomeVM vm = new HomeVM();
            List<String> said = new ArrayList<>();
            vm.getResponseError().subscribe(said::add);
            vm.syncMyFavoriteOnServer(true);
            assertTrue(AppHost.until(() -> !said.isEmpty(), 5000));
            // Empty on both sides expects the "all synchronized" text; any songs expect the
            // success text.
            assertEquals(c[2].length == 0 ? "Toate cântările sunt sincronizate!" : "Cântările au fost sincronizate cu succes!", said.get(0));
            assertEquals(set(c[2]), local());
            assertEquals(set(c[2]), remote());
        }
    }
}
