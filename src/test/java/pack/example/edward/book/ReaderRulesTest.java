/*
 * Robolectric tests of the rules the reader and home list rely on: refrain repetition in opened
 * songs, text-size bounds, search folding, the genre filter, sorting, favourite numbering and the
 * splash screen's check of the stored animation index. Each test gets a new SettingsModel pushed
 * into BookSingleton's current settings. The OpenBook reader and the HomeVMs from vm() therefore
 * read the same object the tests change partway through. Songs are built in memory by book(), and
 * the reader is opened over a chosen page list by open().
 */
package pack.example.edward.book;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.example.edward.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import pack.example.edward.book.Activities.Clasic.OpenBook;
import pack.example.edward.book.Activities.Social.Home.HomeVM;
import pack.example.edward.book.Models.Book;
import pack.example.edward.book.Models.BookSingleton;
import pack.example.edward.book.Models.GenderType;
import pack.example.edward.book.Models.SelectedBookType;
import pack.example.edward.book.Models.SettingsModel;
import pack.example.edward.book.Models.VolumPoezii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules the reader jobs rest on, through the classes that carry them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    BookSingleton books;
    SettingsModel settings;

    @Before
    public void fresh() {
        // The backend is set up before ReaderTest.fresh() resets the app state. The instance is
        // read after that reset so the settings reach the current singleton.
        AppHost.backend();
        settings = new SettingsModel();
        new ReaderTest().fresh();
        books = BookSingleton.Companion.getInstance();
        books.getCurentSettings().onNext(settings);
    }

    /**
     * Every song is typed saCantamDomnului, whatever list it is later placed in.
     */
    static Book book(String id, int number, String title, String text, String gen) {
        Book b = new Book();
        b.setId(id);
        b.setNumber(number);
        b.setTitle(title);
        b.setText(text);
        b.setGen(gen);
        b.setTypeBook("saCantamDomnului");
        return b;
    }

    ActivityController<OpenBook> open(Book... pages) {
        // The reader opens on the selected list, starting at the first page with index 0. setup()
        // runs it through create, start and resume, then the looper idles 200 ms.
        books.setArrayBookSelected(new ArrayList<>(Arrays.asList(pages)));
        books.setSelectedBook(pages[0]);
        books.setIndexItemBookSelected(0);
        ActivityController<OpenBook> c = Robolectric.buildActivity(OpenBook.class).setup();
        AppHost.idle(200);
        return c;
    }

    static String pageText(OpenBook a, int index) {
        ((ViewPager) a.findViewById(R.id.activity_open_book_viewPager)).setCurrentItem(index);
        AppHost.idle(200);
        return ReaderTest.pageText(a, R.id.ContentPageId).trim();
    }

    @Test
    public void refrainFollowsEachStanzaButNotTheCredits() {
        // Expected output: a: the refrain after the first stanza follows every later stanza. b:
        // the leading Versuri/Melodie block gets none. c: a whitespace-only line still separates
        // stanzas. d: a second refrain replaces the first from then on. In all four the Refren
        // marker line is dropped.
        OpenBook a = open(
                book("a", 1, "A", "S1\n\nRefren\n\nR1\n\nS2\n\nS3", "x"),
                book("b", 2, "B", "Versuri: X\nMelodie: Y\n\nS1\n\nRefren\n\nR1\n\nS2", "x"),
                book("c", 3, "C", "S1\n   \nS2", "x"),
                book("d", 4, "D", "S1\n\nRefren\n\nR1\n\nS2\n\nRefren\n\nR2\n\nS3", "x")).get();
        assertEquals("S1\n\nR1\n\nS2\n\nR1\n\nS3\n\nR1", pageText(a, 0));
        assertEquals("Versuri: X\nMelodie: Y\n\nS1\n\nR1\n\nS2\n\nR1", pageText(a, 1));
        assertEquals("S1\n\nS2", pageText(a, 2));
        assertEquals("S1\n\nR1\n\nS2\n\nR2\n\nS3\n\nR2", pageText(a, 3));
    }

    @Test
    public void textSizeStaysWithin12And55() {
        // At 55 plus stays at 55, and at 12 minus stays at 12. From 12.03 plus lands on 13, not
        // 13.03.
        settings.setSizeText(55f);
        OpenBook a = open(book("a", 1, "A", "x", "x")).get();
        a.findViewById(R.id.settings_add_id).performClick();
        assertEquals(55f, settings.getSizeText(), 0);
        a.changeSettings(12f); // what a pinch below 12 sends
        a.findViewById(R.id.settings_minus_id).performClick();
        assertEquals(12f, settings.getSizeText(), 0);
        a.changeSettings(12.03f);
        a.findViewById(R.id.settings_add_id).performClick();
        assertEquals(13f, settings.getSizeText(), 0);
    }

    HomeVM vm() {
        HomeVM vm = new HomeVM();
        vm.setSettings(settings);
        return vm;
    }

    @Test
    public void searchFoldsCaseDiacriticsAndPunctuation() {
        HomeVM vm = vm();
        vm.setAllBookForSearch(new ArrayList<>(Arrays.asList(
                book("a", 12, "Isus, Domnul meu", "Eu sînt aici", "x"),
                book("b", 3, "Ţara ştiută", "munţi şi văi", "x"),
                book("c", 7, "Cerul", "Țara", "x"))));
        // Cedilla and comma-below letters both fold to plain letters. "sunt aici" finds song 12,
        // whose text has "sînt aici", only once content search is on; "tara" then adds song 7
        // through its text.
        assertEquals(Arrays.asList(12), search(vm, "12 isus"));
        assertEquals(Arrays.asList(12), search(vm, "ISUS DOMNUL-MEU"));
        assertEquals(Arrays.asList(3), search(vm, "tara stiuta"));
        assertEquals(Arrays.asList(3), search(vm, "Țara știută"));
        assertEquals(Arrays.asList(), search(vm, "sunt aici"));
        settings.setSearchInContent(true);
        assertEquals(Arrays.asList(12), search(vm, "sunt aici"));
        assertEquals(Arrays.asList(3, 7), search(vm, "tara"));
        assertEquals(Arrays.asList(3), search(vm, "munti si vai"));
    }

    static List<Integer> search(HomeVM vm, String text) {
        vm.setSearchTxt(text);
        vm.searchInBook();
        return numbers(vm.getBookSelectedList().getValue());
    }

    static List<Integer> numbers(List<Book> list) {
        List<Integer> out = new ArrayList<>();
        for (Book b : list) out.add(b.getNumber());
        return out;
    }

    @Test
    public void genreFilterKeepsTheChosenGenresOfCantariOnly() {
        List<Book> scd = Arrays.asList(book("a", 1, "A", "", GenderType.Slava.description()),
                book("b", 2, "B", "", GenderType.Psalmi.description()),
                book("c", 3, "C", "", GenderType.Rugaciune.description()));
        // saCantamDomnului is filtered to the chosen genres (1 and 3), and the filter-details
        // button shows. AlteCantari, holding the same songs, ignores the filter and hides the
        // button.
        books.setSaCantamDomnului(new ArrayList<>(scd));
        books.setAlteCantari(new ArrayList<>(scd));
        books.setAllGenderSelected(new ArrayList<>(Arrays.asList(GenderType.Slava, GenderType.Rugaciune)));
        HomeVM vm = vm();
        vm.resetContenWithDefaultValue();
        assertEquals(Arrays.asList(1, 3), numbers(vm.getBookSelectedList().getValue()));
        assertEquals(true, vm.getShowDetailsFilterBtn().getValue());
        vm.getCurrentBook().onNext(SelectedBookType.AlteCantari);
        vm.resetContenWithDefaultValue();
        assertEquals(Arrays.asList(1, 2, 3), numbers(vm.getBookSelectedList().getValue()));
        assertEquals(false, vm.getShowDetailsFilterBtn().getValue());
    }

    @Test
    public void sortByNumberOrByTitleForBooksAndVolumes() {
        // Colinde are given out of order. By number they are 1,2,10, also written back to
        // arrayBookSelected. Sorted by title they become Afară(10), Bucurie(2), Colind(1). Poems
        // from all volumes follow the same rule, and volumes move from given order (Zori) to name
        // order (Amurg).
        books.setColinde(new ArrayList<>(Arrays.asList(book("a", 2, "Bucurie", "", "x"),
                book("b", 10, "Afară ninge", "", "x"), book("c", 1, "Colind", "", "x"))));
        VolumPoezii v1 = new VolumPoezii();
        v1.setName("Zori");
        v1.getVolum().add(book("p1", 2, "Apa", "", "x"));
        VolumPoezii v2 = new VolumPoezii();
        v2.setName("Amurg");
        v2.getVolum().add(book("p2", 1, "Vânt", "", "x"));
        books.setAllVolumePoems(new ArrayList<>(Arrays.asList(v1, v2)));
        HomeVM vm = vm();
        vm.getCurrentBook().onNext(SelectedBookType.Colinde);
        vm.resetContenWithDefaultValue();
        assertEquals(Arrays.asList(1, 2, 10), numbers(vm.getBookSelectedList().getValue()));
        assertEquals(Arrays.asList(1, 2, 10), numbers(books.getArrayBookSelected()));
        vm.getCurrentBook().onNext(SelectedBookType.Poezii);
        vm.resetContenWithDefaultValue();
        assertEquals(Arrays.asList(1, 2), numbers(vm.getBookSelectedList().getValue()));
        assertEquals("Zori", vm.getVolumSelectedList().getValue().get(0).getName());
        settings.setSorted(true);
        vm.resetContenWithDefaultValue();
        assertEquals(Arrays.asList(2, 1), numbers(vm.getBookSelectedList().getValue()));
        assertEquals("Amurg", vm.getVolumSelectedList().getValue().get(0).getName());
        vm.getCurrentBook().onNext(SelectedBookType.Colinde);
        vm.resetContenWithDefaultValue();
        assertEquals(Arrays.asList(10, 2, 1), numbers(vm.getBookSelectedList().getValue()));
    }

    @Test
    public void favouritesAreRenumberedAndRegistersKeptApart() {
        // Favourites are renumbered 1..n in save order, and saving b again with false removes it,
        // moving c to 2. Saving with true replaces the entry with the same id, both in memory and
        // in the Realm rows typed "favorite".
        Book a = book("a", 7, "A", "a", "x");
        Book b = book("b", 9, "B", "b", "x");
        Book c = book("c", 4, "C", "c", "x");
        books.saveFavoriteToRealm(a, false);
        books.saveFavoriteToRealm(b, false);
        books.saveFavoriteToRealm(c, false);
        assertEquals(Arrays.asList(1, 2, 3), numbers(books.getAllFavorite()));
        books.saveFavoriteToRealm(b, false);
        assertEquals(Arrays.asList(1, 2), numbers(books.getAllFavorite()));
        assertEquals("C", books.getAllFavorite().get(1).getTitle());
        Book edited = book("c", 2, "C", "c nou", "x");
        books.saveFavoriteToRealm(edited, true);
        assertEquals(2, books.getAllFavorite().size());
        assertEquals("c nou", books.getAllFavorite().get(1).getText());
        Realm realm = Realm.getDefaultInstance();
        List<Book> stored = realm.where(Book.class).equalTo("typeBook", "favorite").findAll();
        assertEquals(Arrays.asList("a", "c nou"), Arrays.asList(stored.get(0).getText(), stored.get(1).getText()));
        realm.close();
    }

    @Test
    public void songsWithoutIdsAreFavouritesEachOnItsOwn() {
        // Two songs with empty ids are not taken for each other, so both stay saved.
        books.saveFavoriteToRealm(book("", 1, "A", "a", "x"), false);
        assertFalse(books.checkIfIsFavoritContent(book("", 2, "B", "b", "x")));
        books.saveFavoriteToRealm(book("", 2, "B", "b", "x"), false);
        assertEquals(Arrays.asList(1, 2), numbers(books.getAllFavorite()));
        assertEquals("B", books.getAllFavorite().get(1).getTitle());
    }

    @Test
    public void storedAnimationIndexIsKeptOnlyWhenInRange() {
        // An index of size-1 is the last valid one and is kept; size is out of range and falls
        // back to 0.
        int size = pack.example.edward.book.Models.Utility.INSTANCE.allTransition().size();
        assertEquals(size - 1, animationAfterStart(size - 1));
        assertEquals(0, animationAfterStart(size));
    }

    int animationAfterStart(int stored) {
        // Written before the splash starts, since the splash reads it while loading settings.
        ReaderTest.prefs().edit().putInt("animationIndexKey", stored).commit();
        Activity splash = AppHost.start(AppHost.launcherIntent());
        int index = BookSingleton.Companion.getInstance().getSettingsForJava().getAnimationIndex();
        splash.finish();
        return index;
    }
}
