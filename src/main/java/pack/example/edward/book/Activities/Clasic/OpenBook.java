/*
 * Android activity that shows the selected book's entries as swipeable pages and lets the reader
 * change text size, page transition and favorite status, with a bottom bar that hides itself after
 * a delay. BookSingleton supplies all shared state: settings, the entry list, the selected index
 * and favorite lookups. setView reads that state and styles the views, and setViewPager builds one
 * Page per entry. A favorite toggle changes only the local flag and is written to storage when the
 * page changes or Back is pressed. Each interaction cancels and re-arms a Timer whose task posts
 * the bar-hiding work to the main thread.
 */
package pack.example.edward.book.Activities.Clasic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crystalviewpager.widgets.CrystalViewPager;
import com.example.edward.book.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pack.example.edward.book.Adapters.Book.Page;
import pack.example.edward.book.Adapters.Book.PagerAdapter;
import pack.example.edward.book.Models.Alert.AlertDialogSubmenu;
import pack.example.edward.book.Models.Book;
import pack.example.edward.book.Models.BookSingleton;
import pack.example.edward.book.Models.SelectedBookType;
import pack.example.edward.book.Models.SettingsModel;
import pack.example.edward.book.Models.SocialHandler;
import pack.example.edward.book.Models.Utility;

public class OpenBook extends AppCompatActivity implements Page.OnTapClicked, AlertDialogSubmenu.SelectNewAnimation{
    /**
     * Shared source for settings, the entry list, the selected index and favorite checks; setView
     * and the page listener read from it, and size, animation and edit changes are written back to
     * it.
     */
    final BookSingleton singleton = BookSingleton.Companion.getInstance();
    final AlertDialogSubmenu submenu = new AlertDialogSubmenu(OpenBook.this);
    // VARIABILE PENTRU CONTINUT
    private CrystalViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Index of the visible page. It is loaded from the singleton in setView, updated on page
     * selection and reapplied whenever the adapter is reset.
     */
    private int currentIndex = 0;
    private Book curentBook;
    private SettingsModel settings;
    // Auto-hide of the bottom bar
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Replaced by each startTimer call, so callers cancel the old timer first to keep a single
     * pending hide task.
     */
    private Timer timer;
    private TimerTask timerTask;

    private Boolean hideBar = false;

    /**
     * Favorite state shown on screen, flipped by the favorite button.
     */
    private Boolean isFavoriteContent = false;
    /**
     * Favorite state as loaded for the current page; a difference from isFavoriteContent means a
     * toggle not yet saved.
     */
    private Boolean changeStatusFavorite = false;

    LinearLayout contentView;
    TextView contentTextView;
    LinearLayout sizeTextView;
    RelativeLayout backgroundView;
    RelativeLayout fullDisplay;

    private float curentSizeText;
    LinearLayout lineView;
    Button addSize;
    Button minusSize;
    Button saveToFavorite;
    Button editBtn;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Clears the singleton's open-content flag, then persists the favorite only when the user
        // toggled it on this page.
        BookSingleton.Companion.getInstance().updateisOpenContentFromJava(false);

        if(isFavoriteContent != changeStatusFavorite){
            saveInDatabaseFavorite();
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();

        // Reloads settings, the selected entry and the index from the singleton, because they may
        // have changed while the activity was stopped.
        setView();

        //If user save new Book
        if(singleton.getWasSavedNewBook()){
            // Set to the list size, for example 5 for a list of 5, and then applied by rebuilding
            // the pager; the flag is cleared so a later restart does not repeat this.
            currentIndex = singleton.getArrayBookSelected().size();
            setViewPager();
            singleton.setWasSavedNewBook(false);
        }
        // Shows the bar again and re-arms the hide timer; the timer already exists from onCreate.
        hideBar = false;
        hideBottomBar();
        timer.cancel();
        startTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_open_book);

        // Order matters: initVariables finds the views and loads settings, implementBtn needs the
        // buttons, and setViewPager needs settings and currentIndex.
        initVariables();
        implementBtn();
        startTimer();
        setViewPager();
    }

    @Override
    public void onTapClicked() {
        hideBar();
    }

    @Override
    public void changeSettings(Float text){
        // The timer is cancelled before the size check, so a change under 0.05 restarts it
        // before returning.
        timer.cancel();
        // Example: at size 18, an incoming 18.03 differs by 0.03 and only restarts the timer,
        // while 19 differs by 1 and is stored and broadcast.
        Float diference = Math.abs(curentSizeText - text);
        Log.d("SIZE",diference.toString());
        if(diference < 0.05){
            startTimer();
            return;
        }
        curentSizeText = text;
        settings.setSizeText(curentSizeText);
        singleton.updateSettingsFromJava(settings);
        updateSizeTextOffline();
    }

    @Override
    public void selectNewAnimation(int index) {
        setNewAnimation(index);
    }

    private void setView(){
        settings = singleton.getSettingsForJava();

        // Placeholder entry so later calls on curentBook, such as the favorite check, always have
        // an object.
        if(singleton.getSelectedBook() == null){
             curentBook = new Book("", 1, "EROARE", "", "Fara continut", "", "", "", 0, 0);
        }else{
            curentBook = singleton.getSelectedBook();
        }

        // Theme choice selects the background, bar colors and icon set; setFavoriteImgBtn applies
        // the same split to the favorite icon.
        if(settings.isNightTheme()){
            backgroundView.setBackgroundResource(R.drawable.background_night);
            int colorSpinner = ContextCompat.getColor(this, R.color.spinnerNightTheme);
            sizeTextView.setBackgroundColor(colorSpinner);
            colorSpinner = ContextCompat.getColor(this, R.color.textNightTheme);
            lineView.setBackgroundColor(colorSpinner);
            addSize.setBackgroundResource(R.drawable.add_size);
            minusSize.setBackgroundResource(R.drawable.minus_size);
            editBtn.setBackgroundResource(R.drawable.submenu);
        }else{
            int colorSpinner = ContextCompat.getColor(this, R.color.spinnerDayTheme);
            sizeTextView.setBackgroundColor(colorSpinner);
            backgroundView.setBackgroundResource(R.drawable.background_day);
            colorSpinner = ContextCompat.getColor(this, R.color.textDayTheme);
            lineView.setBackgroundColor(colorSpinner);
            addSize.setBackgroundResource(R.drawable.black_add);
            minusSize.setBackgroundResource(R.drawable.black_minus);
            editBtn.setBackgroundResource(R.drawable.black_submenu);
        }

        curentSizeText = settings.getSizeText();

        currentIndex = singleton.getIndexItemBookSelected();
        isFavoriteContent = singleton.checkIfIsFavoritContent(curentBook);
        // Both flags start equal, so a freshly loaded page has no pending favorite save.
        changeStatusFavorite = isFavoriteContent;
        setFavoriteImgBtn();
    }

    private void setViewPager(){
        List<Book> toataCartea = singleton.getArrayBookSelected();
        List<Page> pageList = new ArrayList<>();
        // One Page per entry, created with its list position; three entries give pages 0, 1 and 2.
        for(int i=0;i < toataCartea.size();i++){
            Page page = Page.Companion.getInstance(i);
            pageList.add(page);
        }

        pagerAdapter = new pack.example.edward.book.Adapters.Book.PagerAdapter(getSupportFragmentManager(), pageList);
        viewPager.setAdapter(pagerAdapter);
        // Transition is taken from Utility.allTransition() at the stored animation index.
        viewPager.setTransition(Utility.INSTANCE.allTransition().get(settings.getAnimationIndex()).getTransitionId());
        viewPager.setCurrentItem(currentIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // The pending toggle is saved before reinitViewWithNewDate replaces curentBook,
                // because saveInDatabaseFavorite acts on curentBook.
                if(isFavoriteContent != changeStatusFavorite){
                    if(settings.getSelectedBook() == SelectedBookType.Favorite.getInteger()){
                        saveInDatabaseFavorite();
                        reinitViewWithNewDate(position);
                    }else{
                        saveInDatabaseFavorite();
                        reinitViewWithNewDate(position);
                    }
                }else{
                    reinitViewWithNewDate(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Registers this activity as the tap callback used by the pages, so a tap on any page
        // toggles the bar.
        Page.Companion.setOnTapClicked(this);
    }

    private void reinitViewWithNewDate(int newIndex){
        curentBook = singleton.getArrayBookSelected().get(newIndex);
        // Stores the new index in the singleton so setView restores this page after a restart.
        singleton.setIndexItemBookSelected(newIndex);

        currentIndex = newIndex;
        isFavoriteContent = singleton.checkIfIsFavoritContent(curentBook);
        changeStatusFavorite = isFavoriteContent;
        setFavoriteImgBtn();
    }

    private void initVariables(){
        // variabile pentru continut
        viewPager = (CrystalViewPager)findViewById(R.id.activity_open_book_viewPager);

        addSize = (Button)findViewById(R.id.settings_add_id);
        minusSize = (Button)findViewById(R.id.settings_minus_id);
        saveToFavorite = (Button)findViewById(R.id.save_favorite_id);
        editBtn = (Button)findViewById(R.id.edit_register_btn_id);

        contentView = (LinearLayout)findViewById(R.id.content_id);
        contentTextView = (TextView)findViewById(pack.content.edward.bookCantari.R.id.ContentPageId);

        //bottom
        sizeTextView = (LinearLayout)findViewById(R.id.bottomSizeViewId);
        lineView = (LinearLayout)findViewById(R.id.bottomSizeViewIdLine);
        backgroundView = (RelativeLayout) findViewById(R.id.open_book_background_view_id);

        fullDisplay = (RelativeLayout)findViewById(R.id.gesture_id);

        // Runs last because it styles the views found above.
        setView();
    }

    private void implementBtn(){

        addSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timer.cancel();

                // Size is kept between 12 and 55: at 55 a press leaves it at 55, and at 54 it
                // becomes 55.
                if(curentSizeText >= 55){
                    curentSizeText = 55;
                }else{
                    curentSizeText = curentSizeText + 1;
                }

                settings.setSizeText(curentSizeText);
                singleton.updateSettingsFromJava(settings);
                updateSizeTextOffline();
            }
        });

        saveToFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle only flips the local flag and the icon; the storage write waits for a
                // page change or Back.
                saveToFavorite.setEnabled(false);
                timer.cancel();

                isFavoriteContent = !isFavoriteContent;
                setFavoriteImgBtn();
                startTimer();

                saveToFavorite.setEnabled(true);
            }
        });

        minusSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timer.cancel();

                if(curentSizeText <= 12){
                    curentSizeText = 12;
                }else{
                    curentSizeText = curentSizeText - 1;
                }
                settings.setSizeText(curentSizeText);
                singleton.updateSettingsFromJava(settings);
                updateSizeTextOffline();
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timer.cancel();
                // Opens the submenu with animation set to true; the hide timer restarts while the
                // dialog is showing.
                openSubmenu(true);
                startTimer();
            }
        });

    }

    private void saveOfflineSettings(){
        // Removes the key and commits, then writes the current size and commits again, so the
        // preference holds settings.getSizeText().
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(Utility.INSTANCE.getMyPREFERENCES(), Context.MODE_PRIVATE).edit();
        editor.remove(Utility.INSTANCE.getTextSize());
        editor.commit();
        editor.putFloat(Utility.INSTANCE.getTextSize(),settings.getSizeText());
        editor.commit();
    }

    private void updateSizeTextOffline(){
        // Re-arms the timer that the size handlers cancelled, then saves the size to preferences.
        startTimer();
        saveOfflineSettings();

        // Broadcasts the new size under the "text_size" extra so receivers registered for this
        // action can apply it.
        sendBroadcast(new Intent("android.intent.action.size_text").putExtra("text_size", settings.getSizeText()));
    }

    private void updateAnimationIndextOffline(){
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(Utility.INSTANCE.getMyPREFERENCES(), Context.MODE_PRIVATE).edit();
        editor.remove(Utility.INSTANCE.getAnimationIndex());
        editor.commit();
        editor.putInt(Utility.INSTANCE.getAnimationIndex(),settings.getAnimationIndex());
        editor.commit();
    }

    private void saveInDatabaseFavorite(){
        singleton.saveFavoriteToRealm(curentBook, false);
        // After the singleton saves the current entry, favorites are flagged as needing sync with
        // the server.
        SocialHandler.Companion.getInstance().saveNeedSyncFavoriteWithServer(true);
    }

    private void setFavoriteImgBtn(){
        // Night theme uses the save and unsave icons; day theme replaces them with the black
        // variants.
        if(isFavoriteContent){
            saveToFavorite.setBackgroundResource(R.drawable.save);
            if(!settings.isNightTheme()){
                saveToFavorite.setBackgroundResource(R.drawable.black_favorite_on);
            }
        }else{
            saveToFavorite.setBackgroundResource(R.drawable.unsave);
            if(!settings.isNightTheme()){
                saveToFavorite.setBackgroundResource(R.drawable.black_favorite_of);
            }
        }
    }

    // GESTOR BARA FOR OPEN PAGE
    private void hideBottomBar(){
        if (hideBar) {
            sizeTextView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            editBtn.setVisibility(View.GONE);
        }else{
            sizeTextView.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.VISIBLE);
        }
    }

    private void hideBar(){
        timer.cancel();
        // Each tap flips visibility, and the restarted timer will hide the bar again later.
        hideBar = !hideBar;
        hideBottomBar();
        startTimer();
    }

    private void setNewAnimation(int index){
        // Sets the adapter again with the new transition and returns to currentIndex; the index is
        // then stored in the singleton and in preferences.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setTransition(Utility.INSTANCE.allTransition().get(index).getTransitionId());
        viewPager.setCurrentItem(currentIndex);
        pagerAdapter.notifyDataSetChanged();
        settings.setAnimationIndex(index);
        singleton.updateSettingsFromJava(settings);
        updateAnimationIndextOffline();
    }

    // Timer that hides the bottom bar after a delay
    private void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        // First run after 5000 ms. The 10000 ms period has no effect because the task cancels the
        // timer on its first run.
        timer.schedule(timerTask, 5000, 10000);
    }

    private void stoptimertask(View v) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread is not the UI thread, so view changes are posted through the
                // handler. Inside the task, timer refers to whatever Timer the field holds when it
                // runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideBar = true;
                        hideBottomBar();
                        timer.cancel();
                    }
                });
            }
        };
    }

    // SUBMENU
    private void openSubmenu(Boolean animation){
        // The edit button is hidden for books that are not of the Favorite type.
        Boolean hideEdit = !curentBook.getTypeBook().equals(SelectedBookType.Favorite.getString());
        // Static callback through which the dialog's animation choice reaches selectNewAnimation
        // and then setNewAnimation.
        AlertDialogSubmenu.selectNewAnimation = this;
        submenu.init(settings.getAnimationIndex(),hideEdit,animation,settings.isNightTheme());
        submenu.showCheckInPopup();

        submenu.setPressEditBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submenu.dismissDialog();
                // Hands the current entry to the singleton for editing and clears wasSavedNewBook;
                // onRestart checks that flag on return.
                singleton.setBookForEdit(curentBook);
                singleton.setWasSavedNewBook(false);
                Utility.INSTANCE.openActivity(OpenBook.this,AddNewRegister.class);
            }
        });

        submenu.setPressCancelBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submenu.dismissDialog();
            }
        });
    }
}
