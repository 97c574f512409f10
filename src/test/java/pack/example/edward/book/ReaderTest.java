/*
 * Drives the app end to end under Robolectric: each test starts from the launcher intent, follows
 * the splash screen to HomeVC, then clicks tabs, rows, buttons and dialog buttons and checks what
 * the list, the book pages, preferences, Realm records and the Firebase tree show. The helpers all
 * read the shared `home` controller that startHome fills, so startHome has to run first in each
 * test. rows forces a layout so every adapter position has a view holder, and openRow and started
 * turn the activity the last click launched into a set-up controller.
 */
package pack.example.edward.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.example.edward.book.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import pack.example.edward.book.Activities.Clasic.AddNewRegister;
import pack.example.edward.book.Activities.Clasic.GeneralSettings;
import pack.example.edward.book.Activities.Clasic.OpenBook;
import pack.example.edward.book.Activities.Social.Home.HomeVC;
import pack.example.edward.book.Adapters.Book.PagerAdapter;
import pack.example.edward.book.Models.Book;
import pack.example.edward.book.Models.BookSingleton;
import pack.example.edward.book.Models.SocialHandler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test per reader job, from the launcher intent through the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Controller of the home screen; null until startHome sets it, and every helper calling
     * home.get() depends on it.
     */
    ActivityController<HomeVC> home;

    /**
     * Runs before each test: fresh BookSingleton and SocialHandler instances replace the previous
     * test's, and every Realm book whose typeBook is "favorite" is deleted in one transaction, so
     * the saved tab starts empty (bookTabsShowTheirLists expects 0 rows there).
     */
    @Before
    public void fresh() {
        BookSingleton.Companion.setInstance(new BookSingleton());
        SocialHandler.Companion.setInstance(new SocialHandler());
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.where(Book.class).equalTo("typeBook", "favorite").findAll().deleteAllFromRealm());
        realm.close();
    }

    static BookSingleton singleton() {
        return BookSingleton.Companion.getInstance();
    }

    /**
     * The app's "MyPrefs" store, where tests read keys such as textSizeKey, animationIndexKey and
     * sortKey after acting only through the UI.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Starts the app as the launcher would, polls the splash activity for the activity it
     * launches, builds that intent through setup into home, then waits up to 5000 for the six rows
     * of the bundled first book.
     */
    HomeVC startHome() {
        AppHost.backend();
        Activity splash = AppHost.start(AppHost.launcherIntent());
        Intent next = null;
        // The loop ends as soon as an intent appears; at most 200 rounds of AppHost.idle(50) are
        // tried.
        for (int i = 0; i < 200 && next == null; i++) {
            AppHost.idle(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        home = Robolectric.buildActivity(HomeVC.class, next).setup();
        AppHost.until(() -> rows().size() == 6, 5000);
        return home.get();
    }

    RecyclerView list() {
        return home.get().findViewById(R.id.cuprinsTableView);
    }

    /** The rows the list shows, as "N. title" texts. */
    List<String> rows() {
        RecyclerView list = list();
        List<String> out = new ArrayList<>();
        // With no adapter yet the result is empty, which startHome's wait keeps polling against.
        if (list.getAdapter() == null) return out;
        // Measuring and laying out at 1080 by 8000 pixels makes RecyclerView bind a holder for the
        // items; positions that are not laid out give a null holder, and h.itemView would then
        // throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // Song rows carry a number view and volume rows only a volume title, so the number's
            // presence picks both the title id and the text format; a song row joins number and
            // title with one space, giving texts such as "14. Lumina dimineții ".
            TextView number = h.itemView.findViewById(R.id.sumary_number_id);
            TextView title = h.itemView.findViewById(number != null ? R.id.sumary_title_id : R.id.volume_title_id);
            out.add(number != null ? number.getText() + " " + title.getText() : title.getText().toString());
        }
        return out;
    }

    void click(int id) {
        home.get().findViewById(id).performClick();
        AppHost.idle(100);
    }

    /**
     * rows() is called only for its layout side effect, so a following openRow or
     * findViewHolderForAdapterPosition sees holders for the new tab.
     */
    void tab(int id) {
        click(id);
        rows();
    }

    <T extends Activity> ActivityController<T> openRow(int row, Class<T> cls) {
        // Lays out first so the row's holder exists, then clicks the song row view or, when
        // absent, the volume row view, and hands whatever home launched to started.
        rows();
        RecyclerView.ViewHolder h = list().findViewHolderForAdapterPosition(row);
        View clickable = h.itemView.findViewById(R.id.sumary_row_id);
        (clickable != null ? clickable : h.itemView.findViewById(R.id.volume_row_id)).performClick();
        AppHost.idle(100);
        return started(home.get(), cls);
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each launch can be turned
     * into a controller once; the assertion fails if the click launched a different activity.
     */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        AppHost.idle(300);
        return c;
    }

    /**
     * Reads the view of the fragment that the pager's PagerAdapter returns from getItem for the
     * current item.
     */
    static View page(OpenBook book) {
        ViewPager pager = book.findViewById(R.id.activity_open_book_viewPager);
        Fragment f = ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return f.getView();
    }

    static String pageText(OpenBook book, int id) {
        return ((TextView) page(book).findViewById(id)).getText().toString();
    }

    /**
     * Acts on the dialog ShadowDialog saw last, so chained calls such as those in saveLocally each
     * hit the dialog the previous click opened.
     */
    static void dialogButton(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        AppHost.idle(100);
    }

    /**
     * Robolectric does not move an activity through its lifecycle when it finishes, so the
     * controller is pushed through pause, stop and destroy here.
     */
    static void back(ActivityController<?> c) {
        c.get().onBackPressed();
        c.pause().stop().destroy();
        AppHost.idle(100);
    }

    @Test
    public void startOpensHomeOnTheBookScreenWithNoNotice() {
        HomeVC vc = startHome();
        assertEquals(View.VISIBLE, vc.findViewById(R.id.bookHomeContentId).getVisibility());
        assertEquals("1. Pași pe cărare ", rows().get(0));
        assertNull("no update notice while the app is current", ShadowDialog.getLatestDialog());
    }

    /**
     * Expected counts per tab: five, four, zero saved (emptied by fresh) with the sync button
     * visible, and six again on the first book.
     */
    @Test
    public void bookTabsShowTheirLists() {
        startHome();
        tab(R.id.alteCantariBookBtn);
        assertEquals(5, rows().size());
        tab(R.id.colindeBookBtn);
        assertEquals(4, rows().size());
        tab(R.id.salvateBookBtn);
        assertEquals(0, rows().size());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.syncFavroriteBtnId).getVisibility());
        tab(R.id.scdBookBtn);
        assertEquals(6, rows().size());
    }

    /**
     * Tapping a volume row shows its title in the nav bar and lists its poems; a poem page hides
     * the key spinner.
     */
    @Test
    public void poemVolumeOpensItsPoems() {
        startHome();
        tab(R.id.poeziiBookBtn);
        List<String> volumes = rows();
        assertEquals(4, volumes.size());
        // Volume rows have volume_row_id rather than sumary_row_id, so the click goes to it
        // directly instead of through openRow.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.volume_row_id).performClick();
        AppHost.idle(100);
        TextView bar = home.get().findViewById(R.id.bookHomeAsctivityBar).findViewById(R.id.bookTitleNavBar);
        assertEquals(volumes.get(0), bar.getText().toString());
        assertFalse(rows().isEmpty());
        ActivityController<OpenBook> book = openRow(0, OpenBook.class);
        assertEquals(View.GONE, page(book.get()).findViewById(R.id.sipnner_tonality_for_hide).getVisibility());
    }

    @Test
    public void songOpensAndPagesThroughTheBook() {
        startHome();
        ActivityController<OpenBook> book = openRow(4, OpenBook.class); // 14. Lumina dimineții
        assertEquals("14. Lumina dimineții", pageText(book.get(), R.id.TopPageId));
        String text = pageText(book.get(), R.id.ContentPageId);
        // Counts occurrences of the refrain line: split with limit -1 keeps trailing empty pieces,
        // so pieces minus one is the count even when the text ends with the line; three
        // occurrences give four pieces.
        assertEquals(3, text.split("Cântăm în zori, cântăm mereu,", -1).length - 1);
        ViewPager pager = book.get().findViewById(R.id.activity_open_book_viewPager);
        // Item 5 is the sixth song; the header and the singleton's selected index must follow the
        // page.
        pager.setCurrentItem(5);
        AppHost.idle(300);
        assertEquals("27. Anii trec ca apa", pageText(book.get(), R.id.TopPageId));
        assertEquals(5, singleton().getIndexItemBookSelected());
        back(book);
        // Leaving the book must clear the singleton's open-content flag.
        assertFalse(singleton().isOpenContent());
    }

    @Test
    public void textSizeByButtonsAndByPinch() {
        startHome();
        ActivityController<OpenBook> first = openRow(0, OpenBook.class);
        back(first);
        ActivityController<OpenBook> book = openRow(1, OpenBook.class);
        click(book.get(), R.id.settings_add_id);
        click(book.get(), R.id.settings_add_id);
        click(book.get(), R.id.settings_minus_id);
        // Two increases and one decrease must leave 17 stored; dividing getTextSize pixels by
        // scaledDensity turns them back into sp for comparison.
        assertEquals(17f, prefs().getFloat("textSizeKey", 0), 0.01);
        TextView content = page(book.get()).findViewById(R.id.ContentPageId);
        float density = content.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(17f, content.getTextSize() / density, 0.01);
        pinch(content, 100, 400);
        float pinched = prefs().getFloat("textSizeKey", 0);
        // A pinch from a 100 to a 400 pixel span must raise the size above 17 but not past 55, and
        // the shown size must match what was stored.
        assertTrue(pinched > 17f && pinched <= 55f);
        assertEquals(pinched, content.getTextSize() / density, 0.01);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.idle(50);
    }

    /** Two fingers moving apart, from a span of {@code from} to {@code to} pixels. */
    static void pinch(View v, int from, int to) {
        // One finger goes down at (300, 300), then a second pointer with index 1 shifted into the
        // action bits.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        // Ten moves widen the gap in equal integer steps; from 100 to 400 the spans are 130, 160,
        // up to 400.
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(two(t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10));
        AppHost.idle(50);
    }

    /**
     * Both pointers sit at x 300, pointer 0 at y 300 and pointer 1 at y 300 plus span, so span is
     * the distance a scale detector measures.
     */
    static MotionEvent two(long time, int action, float span) {
        PointerProperties[] p = {new PointerProperties(), new PointerProperties()};
        PointerCoords[] c = {new PointerCoords(), new PointerCoords()};
        for (int i = 0; i < 2; i++) {
            p[i].id = i;
            c[i].x = 300;
            c[i].y = 300 + i * span;
            c[i].pressure = 1;
        }
        return MotionEvent.obtain(time, time, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The first tap on the page text hides the bottom bar and the second shows it again.
     */
    @Test
    public void tapShowsAndHidesTheReadingControls() {
        startHome();
        ActivityController<OpenBook> book = openRow(0, OpenBook.class);
        View bar = book.get().findViewById(R.id.bottomSizeViewId);
        page(book.get()).findViewById(R.id.ContentPageId).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        page(book.get()).findViewById(R.id.ContentPageId).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /**
     * Saving song 14 makes it the only saved row, numbered from 1 in that tab; unsaving from the
     * saved tab empties it and sets syncFavoriteOnServer in "SocialPrefs".
     */
    @Test
    public void favouriteOnAndOffAndTheSavedTab() {
        startHome();
        ActivityController<OpenBook> book = openRow(4, OpenBook.class);
        click(book.get(), R.id.save_favorite_id);
        back(book);
        tab(R.id.salvateBookBtn);
        assertEquals(List.of("1. Lumina dimineții "), rows());
        book = openRow(0, OpenBook.class);
        click(book.get(), R.id.save_favorite_id);
        back(book);
        tab(R.id.salvateBookBtn);
        assertEquals(0, rows().size());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("SocialPrefs", Context.MODE_PRIVATE).getBoolean("syncFavoriteOnServer", false));
    }

    /**
     * A key chosen for the first alteCantari song must still be selected after leaving and going
     * through another tab, and the Realm record with that title must hold the same nonzero
     * customTonality as the book in memory.
     */
    @Test
    public void keyChosenInAlteCantariStaysWithItsSong() {
        startHome();
        tab(R.id.alteCantariBookBtn);
        String title = rows().get(0);
        ActivityController<OpenBook> book = openRow(0, OpenBook.class);
        Spinner keys = page(book.get()).findViewById(R.id.planets_spinner_tonalitate);
        keys.setSelection(7);
        AppHost.idle(200);
        back(book);
        tab(R.id.colindeBookBtn);
        tab(R.id.alteCantariBookBtn);
        assertEquals(title, rows().get(0));
        book = openRow(0, OpenBook.class);
        Spinner again = page(book.get()).findViewById(R.id.planets_spinner_tonalitate);
        assertEquals(7, again.getSelectedItemPosition());
        Book shown = singleton().getArrayBookSelected().get(0);
        Book stored = Realm.getDefaultInstance().where(Book.class).equalTo("typeBook", "alteCantari").equalTo("title", shown.getTitle()).findFirst();
        assertTrue(stored.getCustomTonality() != 0 && stored.getCustomTonality() == shown.getCustomTonality());
    }

    /**
     * Choosing animation 3 in the menu dialog must be stored in the prefs and in the singleton's
     * settings while the pager stays on item 2, the row that was opened.
     */
    @Test
    public void pageTurnAnimationFromTheMenu() {
        startHome();
        ActivityController<OpenBook> book = openRow(2, OpenBook.class);
        click(book.get(), R.id.edit_register_btn_id);
        Spinner animations = ShadowDialog.getLatestDialog().findViewById(R.id.planets_spinner_animation);
        animations.setSelection(3);
        AppHost.idle(500);
        assertEquals(3, prefs().getInt("animationIndexKey", -1));
        assertEquals(3, singleton().getSettingsForJava().getAnimationIndex());
        ViewPager pager = book.get().findViewById(R.id.activity_open_book_viewPager);
        assertEquals(2, pager.getCurrentItem());
    }

    /**
     * Two registers saved locally appear in order in the saved tab; editing the second through the
     * dialog's edit button opens AddNewRegister prefilled, and saving keeps the order while the
     * favourite at index 1 gets the new text.
     */
    @Test
    public void addTwoRegistersLocallyAndEditOne() {
        startHome();
        addRegister("Cântec unu", "prima strofă");
        assertEquals(6, singleton().getArrayBookSelected().size()); // the open tab's songs again
        addRegister("Cântec doi", "a doua strofă");
        tab(R.id.salvateBookBtn);
        assertEquals(List.of("1. Cântec unu ", "2. Cântec doi "), rows());
        ActivityController<OpenBook> book = openRow(1, OpenBook.class);
        click(book.get(), R.id.edit_register_btn_id);
        dialogButton(R.id.dialogDocFinal_button_edit);
        ActivityController<AddNewRegister> edit = started(book.get(), AddNewRegister.class);
        EditText text = edit.get().findViewById(R.id.createRegisterContentTxt);
        assertEquals("a doua strofă", text.getText().toString());
        text.setText("strofă nouă");
        saveLocally(edit);
        back(book);
        tab(R.id.salvateBookBtn);
        assertEquals(List.of("1. Cântec unu ", "2. Cântec doi "), rows());
        assertEquals("strofă nouă", singleton().getAllFavorite().get(1).getText());
    }

    /**
     * Goes from home's add button through the first dialog's accept button to AddNewRegister,
     * fills title and text, and saves locally.
     */
    void addRegister(String title, String text) {
        click(R.id.homeBottomBarAddBtn);
        dialogButton(R.id.socialAlertAcceptBtn); // "Inserați text"
        ActivityController<AddNewRegister> add = started(home.get(), AddNewRegister.class);
        ((EditText) add.get().findViewById(R.id.createRegisterTitleTxt)).setText(title);
        ((EditText) add.get().findViewById(R.id.createRegisterContentTxt)).setText(text);
        saveLocally(add);
        // Pausing and resuming home runs its onPause and onResume as a return from the editor
        // would before the test checks the selected book.
        home.pause().resume();
        AppHost.idle(100);
    }

    /**
     * Three clicks in order: the save button, the first dialog's accept button, then
     * socialServerAlertBtn in the next dialog; the editor must be finishing afterwards.
     */
    static void saveLocally(ActivityController<AddNewRegister> add) {
        click(add.get(), R.id.createRegisterBtn);
        dialogButton(R.id.socialAlertAcceptBtn); // "Salvați doar local"
        dialogButton(R.id.socialServerAlertBtn);
        assertTrue(add.get().isFinishing());
        add.pause().stop().destroy();
    }

    /**
     * Registers an activity answering ACTION_IMAGE_CAPTURE so the app finds a camera, returns a 40
     * by 30 bitmap in the "data" extra, enters an author name and confirms, then reads the
     * Firebase "Users/cantariPropuse/foto" node.
     */
    @Test
    public void songSuggestedByCameraPhoto() {
        startHome();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(R.id.homeBottomBarAddBtn);
        dialogButton(R.id.socialAlertCancelBtn); // "Fotografie"
        dialogButton(R.id.socialAlertCancelBtn); // "CAMERĂ"
        Intent asked = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(home.get()).receiveResult(asked, Activity.RESULT_OK, result);
        AppHost.idle(100);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialogDocFinalnt_enter_text)).setText("Ion");
        dialogButton(R.id.dialogDocFinal_button_ok);
        AppHost.idle(300);
        DataSnapshot foto = FirebaseDatabase.getInstance().getReference().child("Users/cantariPropuse/foto").get().getResult();
        DataSnapshot last = null;
        // Keeps the last child in iteration order.
        for (DataSnapshot s : foto.getChildren()) last = s;
        assertEquals("Poza", last.child("title").getValue());
        String author = (String) last.child("typeBook").getValue();
        // The author field joins the name, manufacturer and model with single spaces and ends with
        // two spaces.
        assertEquals("Ion " + Build.MANUFACTURER + " " + Build.MODEL + "  ", author);
        // content holds a URI whose file must be non-empty.
        assertTrue(new File(Uri.parse((String) last.child("content").getValue()).getPath()).length() > 0);
    }

    /**
     * Title search ignores diacritics, so "diminetii" finds "dimineții", and tags each result with
     * its book; clearing restores six rows; with search in content on, "cozonacul" finds one
     * Colinde row.
     */
    @Test
    public void searchByTitleAndByContent() {
        startHome();
        EditText search = home.get().findViewById(R.id.bookHomeSearchTxt);
        search.setText("lumina diminetii");
        AppHost.idle(500);
        assertEquals(List.of("14. Lumina dimineții (Cântări) "), rows());
        search.setText("");
        AppHost.idle(500);
        assertEquals(6, rows().size());
        // Both flags are set and home paused and resumed so the new setting is in place before the
        // next query.
        singleton().getSettingsForJava().setSearchInContent(true);
        singleton().setResetCurrentSettingsForSearchInContent(true);
        home.pause().resume();
        search.setText("cozonacul");
        AppHost.idle(2300);
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).startsWith("1. "));
        assertTrue(rows().get(0).contains("(Colinde)"));
    }

    /**
     * The first click focuses the search field and swaps the icon to the close drawable; the
     * second clears the text, drops focus, restores black_search and the full list.
     */
    @Test
    public void magnifierOpensAndClosesTheSearch() {
        startHome();
        EditText search = home.get().findViewById(R.id.bookHomeSearchTxt);
        Button magnifier = home.get().findViewById(R.id.bookHomeTopSearchBtn);
        click(R.id.bookHomeTopSearchBtn);
        assertTrue(search.isFocused());
        assertEquals(R.drawable.social_close_search_bar, shadowOf(magnifier.getBackground()).getCreatedFromResId());
        search.setText("lumina diminetii");
        AppHost.idle(500);
        assertEquals(1, rows().size());
        click(R.id.bookHomeTopSearchBtn);
        assertFalse(search.isFocused());
        assertEquals("", search.getText().toString());
        assertEquals(R.drawable.black_search, shadowOf(magnifier.getBackground()).getCreatedFromResId());
        assertEquals(6, rows().size());
    }

    /**
     * Waits up to 20000 for a toast starting "S-a sincronizat", then after a song is opened and
     * closed and home paused and resumed, the Colinde tab must show the two new rows.
     */
    @Test
    public void automaticUpdateOfTheOpenTabShowsOnReturn() {
        startHome();
        tab(R.id.colindeBookBtn);
        assertEquals(4, rows().size());
        assertTrue(AppHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("S-a sincronizat"), 20000));
        back(openRow(0, OpenBook.class));
        home.pause().resume();
        assertEquals(List.of("1. Vine iarna peste sat ", "2. Steaua mică "), rows());
    }

    /**
     * Turns on sorting, content search, day theme and manual sync, ticks the "Cântări de Slavă"
     * genre, leaves by the bar's back button, and expects only two songs, the sort info button,
     * the stored flags and day-theme colour on a page.
     */
    @Test
    public void settingsAreSavedAndApplied() {
        startHome();
        home.get().findViewById(R.id.bookHomeAsctivityBar).findViewById(R.id.homeOpenSettingsBtn).performClick();
        // Home is paused while the settings screen is in front and resumed at 456.
        home.pause();
        ActivityController<GeneralSettings> settings = started(home.get(), GeneralSettings.class);
        GeneralSettings s = settings.get();
        click(s, R.id.settings_alfabetic_sort_radio_view);
        click(s, R.id.settings_content_search_radio_view);
        click(s, R.id.settings_day_theme_radio_view);
        click(s, R.id.settings_manual_sync_radio_view);
        LinearLayout genres = s.findViewById(R.id.settingsSortByGenderView);
        for (int i = 0; i < genres.getChildCount(); i++) {
            CheckBox box = (CheckBox) genres.getChildAt(i);
            if (box.getText().toString().equals("Cântări de Slavă")) box.setChecked(true);
        }
        s.findViewById(R.id.settingsActivityBar).findViewById(R.id.backSimpleBtn).performClick();
        assertTrue(s.isFinishing());
        settings.pause().stop().destroy();
        home.resume();
        AppHost.idle(200);
        assertEquals(List.of("5. Cântec de slavă nouă ", "14. Lumina dimineții "), rows());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.bookHomeSortInfoBtnId).getVisibility());
        SharedPreferences p = prefs();
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails.
        assertEquals(List.of(true, true, false, false), List.of(p.getBoolean("sortKey", false), p.getBoolean("searchInContentKey", false),
                p.getBoolean("ThemeAppKey", true), p.getBoolean("autoUpdateKey", true)));
        ActivityController<OpenBook> book = openRow(0, OpenBook.class);
        TextView title = page(book.get()).findViewById(R.id.TopPageId);
        assertEquals(book.get().getColor(R.color.textDayTheme), title.getCurrentTextColor());
    }

    /**
     * Back on the book screen shows an exit question; "Nu" closes the dialog and home keeps
     * running.
     */
    @Test
    public void backOnTheBookScreenAsksBeforeExiting() {
        HomeVC vc = startHome();
        vc.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Doriți să ieșiți din aplicație?", ((TextView) d.findViewById(R.id.socialAlertTitle)).getText().toString());
        assertEquals("Da", ((TextView) d.findViewById(R.id.socialAlertAcceptBtn)).getText().toString());
        dialogButton(R.id.socialAlertCancelBtn); // "Nu"
        assertFalse(vc.isFinishing());
        assertFalse(d.isShowing());
    }
}
