/*
 * Runs the app's main screen, which switches between an events feed (new events or the user's own
 * events) and a song-book browser, with RxJava subjects carrying every change between them. Button
 * presses, dialogs and adapter cells push values into the view model's subjects (currentScreen,
 * currentBook, events, bookSelectedList and others) or into this activity's own PublishSubjects.
 * The subscribers registered in createCompositeDisposable react by swapping the visible layout,
 * refilling a RecyclerView adapter or starting another activity. State shared with other screens
 * lives in the SocialHandler and BookSingleton singletons, which the activity both reads and
 * resets. onCreate must build the loader and the subjects before the subscribers that use them are
 * attached, and onDestroy clears every subscription.
 */
package pack.example.edward.book.Activities.Social.Home

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.crystal.interfaces.OnPermissionResult
import com.example.edward.book.R

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.social_home.*

import pack.example.edward.book.Activities.Clasic.AddNewRegister
import pack.example.edward.book.Activities.Clasic.GeneralSettings
import pack.example.edward.book.Activities.Clasic.PushNotificationVM
import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.BtnType
import pack.example.edward.book.Activities.Social.Event.CreateEvent.CreateEventVC
import pack.example.edward.book.Activities.Social.Event.EditEvents.EditEventsVC
import pack.example.edward.book.Activities.Social.Event.EventDetails.EventDetailsVC
import pack.example.edward.book.Activities.Social.Event.Filter.FilterVC
import pack.example.edward.book.Activities.Social.Info.AboutVC
import pack.example.edward.book.Activities.Social.Info.HelpVC
import pack.example.edward.book.Activities.Social.LocalEvents.LocalEventsVC
import pack.example.edward.book.Activities.Social.Login.LoginVC
import pack.example.edward.book.Activities.Social.News.NewsVC
import pack.example.edward.book.Activities.Social.PushNotifications.CreatePushNotificationVC
import pack.example.edward.book.Activities.Social.PushNotifications.PushNotificationVC
import pack.example.edward.book.Activities.Social.Register.RegisterVC
import pack.example.edward.book.Activities.Social.SocialAvertVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Activities.Social.User.EditProfile.EditProfileVC
import pack.example.edward.book.Activities.Social.User.EditUsers.EditUsersVC
import pack.example.edward.book.Adapters.Book.BookAdapter
import pack.example.edward.book.Adapters.Book.VolumAdapter
import pack.example.edward.book.Models.Alert.AlertDialogTwoBtnEnterText
import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.BookSingleton
import pack.example.edward.book.Models.SelectedBookType
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Social.Filter
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.Social.UserType
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.hideMyKeyboard
import pack.example.edward.book.Models.Util.presentActivity
import pack.example.edward.book.Models.Utility
import pack.example.edward.book.Models.VolumPoezii

class HomeVC : AppCompatActivity(), OnPermissionResult {


    //MARK: - Properties

    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Kept apart so the in-book search subscription can be thrown away and rebuilt on its own in
     * onResume, since its debounce delay is fixed from the settings at the moment it is created.
     */
    private lateinit var compositeDisposableForSearch: CompositeDisposable

    /**
     * Created once in setupRecyclerView and reused: later event lists only replace its events,
     * screen and page instead of building a new adapter.
     */
    private lateinit var homeAdapter: HomeAdapter
    /**
     * Null until the first volume list arrives; a new VolumAdapter replaces it each time
     * setVolumDataOnTableView runs.
     */
    private var volumeAdapter: VolumAdapter? = null
    /**
     * Null until a song list is first shown; rebuilt on every list so it picks up the current text
     * size and night theme. The event search close button filters it directly when the Favorite
     * book is selected.
     */
    private var bookAdapter: BookAdapter? = null

    /**
     * Its context is set at the very start of onCreate, before setView starts autologin and the
     * subscribers attach to its subjects.
     */
    val vm = HomeVM()

    /**
     * Created in setView; the subscribers show it before server calls and hide it when events,
     * book lists or errors arrive.
     */
    lateinit var loader: LoaderVC

    /**
     * Receives every keystroke of the event search field, plus the cleared text from the close
     * button; searchSubscriber debounces it by 800 ms before acting.
     */
    private lateinit var searchSubject: PublishSubject<String>
    /**
     * Receives every keystroke of the book search field; searchInBookSubscriber debounces it by
     * 400 or 1800 ms depending on the search-in-content setting.
     */
    private lateinit var searchInBookSubject: PublishSubject<String>
    /**
     * Chooses where the event search bar's close button sends its cleared text;
     * setBookDataOnTableView sets it back to false whenever a new song list is shown.
     */
    var searchInContentIsActive = false

    /**
     * Each subject in this group is handed to a dialog, the filter screen or an adapter, and
     * carries the user's answer back to one matching subscriber. This one carries the logout
     * confirmation to alertSubscriber.
     */
    private var alertSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Carries the camera or gallery choice to chooseInsertModeSubscriber: true opens the gallery,
     * false the camera.
     */
    private var chooseInsertModeSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Carries the answer of the add dialog on the book screen (photo or typed text) to
     * createEventSubscriber.
     */
    private var createSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Shared by the add-event and the favorites-sync prompts shown to a logged-out user; true
     * opens LoginVC, false opens RegisterVC.
     */
    private var loginRegisterSubject: PublishSubject<Boolean> = PublishSubject.create()
    private var newFilterSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Handed to each new VolumAdapter; emits the volume the user tapped so its songs replace the
     * volume list.
     */
    private var selectVolumFromCell: PublishSubject<VolumPoezii> = PublishSubject.create()
    /**
     * Handed to HomeAdapter; each emission names an event action chosen in a cell (details, edit,
     * next page, deactivate, reactivate).
     */
    private var selectNewStateEventFromCell: PublishSubject<EventSetNewStateObj> = PublishSubject.create()
    /**
     * Carries the yes/no answer to the deactivate or reactivate prompt; the event it applies to is
     * read from optionAlertFromCell.
     */
    private var alertMsg: PublishSubject<Boolean> = PublishSubject.create()
    private var confirmExitApp: PublishSubject<Boolean> = PublishSubject.create()

    private var settingsWasChanged = false

    /**
     * Keeps repeated resumes within the 3 s delay from queuing more than one favorites sync check;
     * cleared when the delayed check has run.
     */
    private var checkSyncActive = false

    //MARK: - System Functions
    private lateinit var optionAlertFromCell: EventSetNewStateObj


    /**
     * Order matters: setView creates the loader and wires the buttons, bindView creates the search
     * subjects and attaches all subscribers, and setupRecyclerView then attaches the events
     * adapter. Day mode is forced before the layout is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.context = this
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.social_home)

        setView()
        bindView()
        setupRecyclerView()

        // Constructed with the push token SocialHandler kept from the splash screen; the instance
        // is not stored here.
        PushNotificationVM(SocialHandler.instance.pushTokenFromSpalsh)
    }

    override fun onResume() {
        super.onResume()

        // Re-emits the singleton's current list of the user's own events, so the table is redrawn
        // from it each time this screen comes back to the front.
        if (vm.currentScreen.value == HomeScreen.MyEvent) {
            vm.events.onNext(SocialHandler.instance.myEvents)
        }

        // The Favorite list is reset on every resume, and any book after a register was saved
        // (it left the favourites as the reader's list). Others reset only when
        // resetCurrentSettingsForSearchInContent has been set, or a content update brought a newer
        // version of the open book (reloadCuprinsFromNewDataFromServer).
        if (vm.currentScreen.value == HomeScreen.Book &&
                (vm.currentBook.value == SelectedBookType.Favorite || BookSingleton.instance.wasSavedNewBook)) {
            // Each flag is cleared before the reset runs, so the reset happens once per setting of
            // the flag and not on every later resume.
            BookSingleton.instance.wasSavedNewBook = false
            vm.resetContenWithDefaultValue()
        } else if (BookSingleton.instance.resetCurrentSettingsForSearchInContent) {
            BookSingleton.instance.resetCurrentSettingsForSearchInContent = false
            // Rebuilding the subscription makes its debounce delay follow the current
            // searchInContent setting, since searchInBookSubscriber reads that setting only when
            // it is created.
            compositeDisposableForSearch.clear()
            compositeDisposableForSearch.add(searchInBookSubscriber())
            vm.resetContenWithDefaultValue()
        } else if (BookSingleton.instance.reloadCuprinsFromNewDataFromServer) {
            BookSingleton.instance.reloadCuprinsFromNewDataFromServer = false
            vm.resetContenWithDefaultValue()
        }

        // The drawer is rebuilt from SocialHandler.thisUser on every resume, so logging in or out
        // in another activity is reflected here.
        setSideMenu()

        if (!checkSyncActive) {
            checkSyncActive = true
            // Runs the favorites sync check on the main thread 3 s after the resume;
            // checkSyncActive stays true until it has run.
            Handler().postDelayed({
                vm.checkIfMustSyncFavorite()
                checkSyncActive = false
            }, 3000)

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the view model's and both local composites; the subjects themselves are kept,
        // only the subscriptions to them end.
        vm.disposeComposite.clear()
        compositeDisposable.clear()
        compositeDisposableForSearch.clear()
    }

    override fun onBackPressed() {
        // On the events screens back returns to the book screen instead of leaving; only on the
        // book screen does it ask for confirmation, whose true answer reaches
        // confirmExitAppSubscriber.
        if (vm.currentScreen.value != HomeScreen.Book) {
            vm.currentScreen.onNext(HomeScreen.Book)
        } else {
            SocialAvertVC(this, confirmExitApp, "Doriți să ieșiți din aplicație?", "Nu", "Da", BtnType.emptyRed, BtnType.fillRed)
        }

    }

    //MARK: - View functions
    private fun initSearchEventBar() {

        // Runs on the close button before searchTxt is cleared, so the icon reflects the text as
        // it was when the button was pressed: non-blank shows the close icon, blank shows the
        // search icon and drops focus and the keyboard.
        val setEditTxtVisible = {
            val editTxt = findViewById<EditText>(R.id.searchHomeEditText)
            if (!vm.searchTxt.isBlank()) {
                findViewById<Button>(R.id.topSearchHomeBtn).setBackgroundResource(R.drawable.social_close_search_bar)
            } else {
                findViewById<Button>(R.id.topSearchHomeBtn).setBackgroundResource(R.drawable.black_search)
                if (editTxt.isFocused) {
                    editTxt.clearFocus()

                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(editTxt.windowToken, 0)

                }

            }

        }
        findViewById<Button>(R.id.topSearchHomeBtn).setOnClickListener {

            setEditTxtVisible()

            vm.searchTxt = ""

            // The cleared text goes one of three ways: back into searchSubject when content search
            // is active, into the local Favorite adapter's filter, or as a fresh server request
            // for events with no search text.
            if (searchInContentIsActive) {
                searchSubject.onNext(vm.searchTxt)
            } else if (vm.currentBook.value == SelectedBookType.Favorite) {
                bookAdapter?.search(vm.searchTxt)
            } else {
                vm.getEventFromServerBySelection()
            }

        }


        searchHomeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke is pushed as is; debouncing, the length check and the server call
                // all happen in searchSubscriber.
                searchSubject.onNext(s.toString())
            }
        })

        searchHomeEditText.clearFocus()

        // Gaining focus while the field already holds text puts the bar back into search mode
        // (close icon, keyboard, page 1).
        searchHomeEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (!findViewById<EditText>(R.id.searchHomeEditText).text.toString().isBlank()) {
                    startSearch()
                }
            }
        }

    }

    private fun initSearchInBookBar() {


        findViewById<Button>(R.id.bookHomeTopSearchBtn).setOnClickListener {
            // vm.searchActive makes this button a toggle: it opens the search when inactive and
            // closes and clears it when active.
            if (!vm.searchActive) {
                startBookSearch()
            } else {
                endBookSearch()
            }

        }

        bookHomeSearchTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchInBookSubject.onNext(s.toString())
            }
        })

        bookHomeSearchTxt.clearFocus()

        // Focus behaves like the button: gaining focus while a search is active ends it, and
        // endBookSearch then clears the focus again.
        bookHomeSearchTxt.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (!vm.searchActive) {
                    startBookSearch()
                } else {
                    endBookSearch()
                }
            }
        }

    }

    private fun setButtonsAction() {
        // The events bar and the book bar each have their own menu button, and both open the same
        // drawer.
        findViewById<View>(R.id.homeActivityBar).findViewById<ImageView>(R.id.sideMenuBtn).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(side_menu_nav_view, true)
        }

        findViewById<View>(R.id.bookHomeAsctivityBar).findViewById<ImageView>(R.id.homeOpenSideMenuBtn).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(side_menu_nav_view, true)
        }

        findViewById<View>(R.id.bookHomeAsctivityBar).findViewById<ImageView>(R.id.homeOpenSettingsBtn).setOnClickListener {
            presentActivity(GeneralSettings::class.java)
        }

        bookHomeSortInfoBtnId.setOnClickListener {
            showSortInfo()
        }

        syncFavroriteBtnId.setOnClickListener {
            prepareToSyncMyFavorite()
        }

        initSearchEventBar()
        initSearchInBookBar()

        // Tapping the book tab only changes the screen; which book and list appear is kept in
        // vm.currentBook.
        homeBottomBarOpenBookBtn.setOnClickListener {
            vm.currentScreen.onNext(HomeScreen.Book)
        }
        scdBookBtn.setOnClickListener {
            // Each book tab pushes its SelectedBookType into vm.currentBook; currenBookSubscriber
            // stores it in the settings and redraws the tabs.
            vm.currentBook.onNext(SelectedBookType.SaCantamDomnului)
        }
        alteCantariBookBtn.setOnClickListener {
            vm.currentBook.onNext(SelectedBookType.AlteCantari)
        }
        poeziiBookBtn.setOnClickListener {
            vm.currentBook.onNext(SelectedBookType.Poezii)
        }
        colindeBookBtn.setOnClickListener {
            vm.currentBook.onNext(SelectedBookType.Colinde)
        }
        salvateBookBtn.setOnClickListener {
            vm.currentBook.onNext(SelectedBookType.Favorite)
        }

        homeBottomBarOpenEventBtn.setOnClickListener {
            vm.currentScreen.onNext(HomeScreen.NewEvent)
        }

        homeBottomBarAddBtn.setOnClickListener {
            pressAddBtnFromBottomBar()
        }

        findViewById<View>(R.id.homeActivityBar).findViewById<ImageView>(R.id.homeOpenFilterBtn).setOnClickListener {

            // Opens the filter dialog with the filter already kept in SocialHandler, or a new
            // empty Filter when none is kept; the result comes back through newFilterSubject.
            var filter = Filter()
            if (SocialHandler.instance.filter != null) {
                filter = SocialHandler.instance.filter!!
            }
            FilterVC(this, newFilterSubject, filter)
        }

        // Every item either opens an activity or changes vm.currentScreen; the drawer is closed
        // after any item, and returning true marks the selection as handled.
        side_menu_nav_view.setNavigationItemSelectedListener {

            when (it.itemId) {
                R.id.aboutSideMenuBtn -> {
                    presentActivity(AboutVC::class.java)
                }
                R.id.addPushNotificationSideMenuBtn -> {
                    presentActivity(CreatePushNotificationVC::class.java)
                }
                R.id.loginSideMenuBtn -> {
                    presentActivity(LoginVC::class.java)
                }
                R.id.newsSideMenuBtn -> {
                    presentActivity(NewsVC::class.java)
                }
                R.id.pushNotificationSideMenuBtn -> {
                    presentActivity(PushNotificationVC::class.java)
                }
                R.id.registerSideMenuBtn -> {
                    presentActivity(RegisterVC::class.java)
                }
                R.id.helpSideMenuBtn -> {
                    presentActivity(HelpVC::class.java)
                }
                R.id.sideMenuItemAddEvent -> {
                    // A new Event() is placed in SocialHandler.eventForOpen before CreateEventVC
                    // opens, the same hand-off the bottom bar add button uses; the Edit cell
                    // action puts an existing event there instead.
                    SocialHandler.instance.eventForOpen = Event()
                    presentActivity(CreateEventVC::class.java)
                }
                R.id.sideMenuItemNewEvents -> {
                    vm.currentScreen.onNext(HomeScreen.NewEvent)
                }
                R.id.sideMenuItemMyEvents -> {
                    vm.currentScreen.onNext(HomeScreen.MyEvent)
                }
                R.id.sideMenuItemEditEvents -> {
                    presentActivity(EditEventsVC::class.java)
                }
                R.id.sideMenuItemUsers -> {
                    presentActivity(EditUsersVC::class.java)
                }
                R.id.sideMenuItemEditProfile -> {
                    presentActivity(EditProfileVC::class.java)
                }
                R.id.sideMenuItemLogout -> {
                    val msg = "Doriti să vă delogați?"
                    val firtTitle = "ANULARE"
                    val firstBtnType = BtnType.emptyRed
                    val secondTitle = "DELOGARE"
                    val secondBtnType = BtnType.fillRed
                    // The answer goes to alertSubject, and alertSubscriber logs out only when it
                    // is true.
                    SocialAvertVC(this, alertSubject, msg, firtTitle, secondTitle, firstBtnType, secondBtnType)

                }
                R.id.localEventSideMenuBtn -> {
                    presentActivity(LocalEventsVC::class.java)
                }
            }
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            true

        }

    }

    /**
     * Rebuilds the drawer when the options menu is created, so its items match the login state
     * from the first frame.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        setSideMenu()
        return super.onCreateOptionsMenu(menu)
    }


    private fun setView() {
        // The loader must exist before bindView attaches subscribers that show and hide it.
        loader = LoaderVC(this)
        // After the autologin attempt, events are fetched again only when an events screen is
        // showing; the book screen needs no server data here.
        vm.autologin {
            if (vm.currentScreen.value == HomeScreen.MyEvent || vm.currentScreen.value == HomeScreen.NewEvent) {
                loader.show()
                vm.getEventFromServerBySelection()

            }

        }

        setButtonsAction()

        findViewById<View>(R.id.homeActivityBar).findViewById<TextView>(R.id.titleNavBar).text = vm.currentScreen.value?.title

    }


    private fun setSideMenu() {
        // The menu is cleared first because inflateMenu adds items, so rebuilding without clearing
        // would leave duplicate entries.
        side_menu_nav_view.getMenu().clear()
        val indexhead = side_menu_nav_view.getHeaderView(0)
        // Logged out shows the logged-out header and menu. Logged in shows the user header and
        // either the admin menu or the other menu, depending on the type built from user.typeId.
        // The hidden header is set to INVISIBLE, so it still keeps its space.
        if (SocialHandler.instance.thisUser == null) {
            indexhead.findViewById<LinearLayout>(R.id.headerSideMenuDelogedView).visibility = View.VISIBLE
            indexhead.findViewById<LinearLayout>(R.id.headerSideMenuLogedView).visibility = View.INVISIBLE
            side_menu_nav_view.inflateMenu(R.menu.side_menu_delogged_item)
        } else {
            var user = SocialHandler.instance.thisUser!!

            indexhead.findViewById<LinearLayout>(R.id.headerSideMenuLogedView).visibility = View.VISIBLE
            indexhead.findViewById<LinearLayout>(R.id.headerSideMenuDelogedView).visibility = View.INVISIBLE
            if (UserType.representant.build(user.typeId) != UserType.admin) {
                side_menu_nav_view.inflateMenu(R.menu.side_menu_logged_other_item)

            } else {
                side_menu_nav_view.inflateMenu(R.menu.side_menu_logged_admin_item)
            }

            // populateView is posted to the main thread's queue instead of being called inline, so
            // the header is filled after the current work finishes.
            Handler().postDelayed({
                populateView(indexhead, user)
            }, 0)
        }


    }

    private fun pressAddBtnFromBottomBar() {
        // On the book screen the add button offers a new song (photo or typed text) through
        // createSubject. On an events screen it needs a logged-in user before CreateEventVC opens.
        if (vm.currentScreen.value == HomeScreen.Book) {
            val msg = "Puteți propune o cântare nouă, selectând o fotografie sau inserând direct textul acesteia sau puteți salva textul doar local în aplicație. "
            val firtTitle = "Fotografie"
            val firstBtnType = BtnType.emptyGreen
            val secondTitle = "Inserați text"
            val secondBtnType = BtnType.fillGreen
            val title = "Selectați metoda de inserare!"
            SocialAvertVC(this, createSubject, msg, firtTitle, secondTitle, firstBtnType, secondBtnType, title)
            return
        }
        if (SocialHandler.instance.thisUser == null) {
            val msg = "Pentru a putea să adăugați un eveniment trebuie să vă autentificați. Dacă nu aveți cont vă puteți crea unul."
            val firtTitle = "CREEAZĂ"
            val firstBtnType = BtnType.emptyGreen
            val secondTitle = "LOGARE"
            val secondBtnType = BtnType.fillGreen
            val title = "Nu sunteți logat!"
            SocialAvertVC(this, loginRegisterSubject, msg, firtTitle, secondTitle, firstBtnType, secondBtnType, title)

        } else {
            SocialHandler.instance.eventForOpen = Event()
            presentActivity(CreateEventVC::class.java)
        }

    }

    private fun showSortInfo() {
        var msg = "\n"
        // Builds a message with one selected genre description per line, after a leading blank
        // line; an empty selection gives a message of just that blank line.
        for (gen in BookSingleton.instance.allGenderSelected) {
            msg += gen.description() + "\n"
        }

        AlertDialog.Builder(this).setTitle("Genuri selectate").setMessage(msg)
                .setPositiveButton("Ok") { dialog, _ ->
                    dialog.dismiss()
                }
                .setNegativeButton("Resetare") { dialog, _ ->
                    BookSingleton.instance.allGenderSelected = arrayListOf()
                    vm.resetContenWithDefaultValue()
                    dialog.dismiss()
                }.show()
    }

    private fun showSyncFavorite() {
        AlertDialog.Builder(this).setTitle("Sincronizare cântări")
                .setMessage("Cântările vor fi salvate pe contul dumneavoastră. \n")
                .setPositiveButton("Pornire sincronizare") { dialog, _ ->
                    prepareToSyncMyFavorite()
                    dialog.dismiss()
                }
                .setNegativeButton("Renunță") { dialog, _ ->
                    dialog.dismiss()
                }.show()
    }

    /**
     * A logged-out user gets the login or register prompt; otherwise the loader shows a sync text
     * and the view model uploads the favorites with showMessage set, so the result is reported to
     * the user.
     */
    private fun prepareToSyncMyFavorite() {
        if (SocialHandler.instance.thisUser == null) {
            val msg = "Pentru a putea să vă salvați cântările pe cont trebuie să vă autentificați. Dacă nu aveți cont vă puteți crea unul."
            val firtTitle = "CREEAZĂ"
            val firstBtnType = BtnType.emptyGreen
            val secondTitle = "LOGARE"
            val secondBtnType = BtnType.fillGreen
            val title = "Nu sunteți logat!"
            SocialAvertVC(this, loginRegisterSubject, msg, firtTitle, secondTitle, firstBtnType, secondBtnType, title)

        } else {
            loader.show("Sincronizare...")
            vm.syncMyFavoriteOnServer(showMessage = true)
        }
    }

    private fun populateView(indexhead: View, user: User) {
        indexhead.findViewById<LinearLayout>(R.id.headerSideMenuLogedView).findViewById<TextView>(R.id.headerUserNameTxt).text = user.fullName
        indexhead.findViewById<LinearLayout>(R.id.headerSideMenuLogedView).findViewById<TextView>(R.id.headerUserEmailTxt).text = user.email
        indexhead.findViewById<LinearLayout>(R.id.headerSideMenuLogedView).findViewById<TextView>(R.id.headerUserFunctionTxt).text = user.typeString
        indexhead.findViewById<LinearLayout>(R.id.headerSideMenuLogedView).findViewById<TextView>(R.id.headerUserPhoneTxt).text = user.phone

        // The embedded base64 image comes first; the URL is used only when decoding gives null and
        // the URL is not blank. When neither is present, the image view is left as it was.
        val bitmap = SocialHandler.instance.getBitmapFromString(user.image.base64)
        if (bitmap != null) {
            Glide.with(this)
                    .load(bitmap)
                    .apply(RequestOptions().placeholder(R.drawable.social_default_user))
                    .into(indexhead.findViewById<LinearLayout>(R.id.headerSideMenuLogedView).findViewById<CircleImageView>(R.id.userProfileImg))
        } else if (user.image.url.isNotBlank()) {
            Glide.with(this)
                    .load(user.image.url)
                    .apply(RequestOptions().placeholder(R.drawable.social_default_user))
                    .into(indexhead.findViewById<LinearLayout>(R.id.headerSideMenuLogedView).findViewById<CircleImageView>(R.id.userProfileImg))
        }
    }

    private fun setupRecyclerView() {
        // The adapter starts with an empty list and the current screen, which requires
        // vm.currentScreen to already hold a value at this point.
        homeAdapter = HomeAdapter(ArrayList(), vm.currentScreen.value!!, selectNewStateEventFromCell)
        homeTableView.layoutManager = LinearLayoutManager(this)
        homeTableView.adapter = homeAdapter
    }


    /**
     * Reuses the existing adapter and passes it the current page, then swaps the no-data view for
     * the table, the reverse of the empty-list case in eventsSubscriber.
     */
    private fun setDataOnTableView(events: List<Event>) {

        homeAdapter.events = events
        homeAdapter.screen = vm.currentScreen.value!!
        homeAdapter.setCurrentPage(vm.currentPage)

        homeTableViewNoDataView.visibility = View.GONE
        homeTableView.visibility = View.VISIBLE
    }

    private fun setBookDataOnTableView(books: List<Book>) {

        // A new adapter is built for every list, so text size and night theme changes in
        // vm.settings apply from the next list on.
        bookAdapter = BookAdapter(this, ArrayList(), vm.settings.sizeText, vm.settings.isNightTheme)
        cuprinsTableView.layoutManager = LinearLayoutManager(this)
        cuprinsTableView.adapter = bookAdapter
        bookAdapter?.books = books.toMutableList()

        // A freshly shown list ends any content-search mode, and hides the loader that the in-book
        // search or the book load may have shown.
        searchInContentIsActive = false

        loader.hide()

    }
    private fun setVolumDataOnTableView(volume: List<VolumPoezii>) {

        // The volume list reuses cuprinsTableView, so it replaces whatever song list was shown
        // there until a volume is tapped.
        volumeAdapter = VolumAdapter(this, vm.settings.sizeText, selectVolumFromCell)
        cuprinsTableView.layoutManager = LinearLayoutManager(this)
        cuprinsTableView.adapter = volumeAdapter
        volumeAdapter?.volumPoezii = volume.toMutableList()

    }

    private fun changeScreen(screen: HomeScreen) {

        // Records the last screen shown in SocialHandler, so other code can read which home screen
        // is current.
        SocialHandler.instance.openHomeScreenForPushNotification = screen

        // A cached list longer than one page is shown as is, and the page counter is set to the
        // pages it covers: with 10 per page, 25 events give ceil(2.5) = 3. A shorter list,
        // including an empty one, starts at page 1 and endSearch clears the search and fetches
        // from the server.
        val loadEvents = { events: List<Event> ->

            if (events.count() > numberElementOfPage) {
                vm.events.onNext(events)
                vm.currentPage = Math.ceil((events.count().toFloat() / numberElementOfPage).toDouble()).toInt()
            } else {
                vm.currentPage = 1
                loader.show()
                endSearch()
            }
        }

        findViewById<View>(R.id.homeActivityBar).findViewById<TextView>(R.id.titleNavBar).text = screen.title
        findViewById<View>(R.id.bookHomeAsctivityBar).findViewById<TextView>(R.id.bookTitleNavBar).text = screen.title
        // The book screen only swaps the layouts; its list comes from the currentBook and book
        // subjects, not from this method.
        when (screen) {
            HomeScreen.NewEvent -> {
                findViewById<LinearLayout>(R.id.socialHomeContentId).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.bookHomeContentId).visibility = View.GONE
                loadEvents(SocialHandler.instance.events)

            }
            HomeScreen.MyEvent -> {
                findViewById<LinearLayout>(R.id.socialHomeContentId).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.bookHomeContentId).visibility = View.GONE
                loadEvents(SocialHandler.instance.myEvents)

            }
            HomeScreen.Book -> {
                findViewById<LinearLayout>(R.id.socialHomeContentId).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bookHomeContentId).visibility = View.VISIBLE
            }
        }
    }

    private fun changeBook() {

        val context = this
        // Fonts and colours are looked up once and reused for the five tabs below.
        val montserratbold = ResourcesCompat.getFont(context, R.font.montserratbold)
        val montserratmedium = ResourcesCompat.getFont(context, R.font.montserratmedium)
        val darkRea = ContextCompat.getColor(context, R.color.darkRed)
        val textBlack = ContextCompat.getColor(context, R.color.textBlack)
        val textNightTheme = ContextCompat.getColor(context, R.color.textNightTheme)

        findViewById<View>(R.id.bookHomeAsctivityBar).findViewById<TextView>(R.id.bookTitleNavBar).text = vm.currentScreen.value?.title

        // showVolum is set back to true so the next volume list is drawn; choosing a volume sets
        // it to false again.
        vm.showVolum = true
        // All five tabs are first set to the unselected look, then the when block highlights only
        // the current book, so exactly one tab looks selected when currentBook holds a known type.
        findViewById<View>(R.id.scdBookView).visibility = View.INVISIBLE
        findViewById<View>(R.id.alteCantariBookView).visibility = View.INVISIBLE
        findViewById<View>(R.id.colindeBookView).visibility = View.INVISIBLE
        findViewById<View>(R.id.poeziiBookView).visibility = View.INVISIBLE
        findViewById<View>(R.id.salvateBookView).visibility = View.INVISIBLE

        findViewById<Button>(R.id.scdBookBtn).setBackgroundColor(Color.TRANSPARENT)
        findViewById<Button>(R.id.scdBookBtn).setTextColor(textBlack)
        findViewById<Button>(R.id.scdBookBtn).typeface = montserratmedium

        findViewById<Button>(R.id.alteCantariBookBtn).setBackgroundColor(Color.TRANSPARENT)
        findViewById<Button>(R.id.alteCantariBookBtn).setTextColor(textBlack)
        findViewById<Button>(R.id.alteCantariBookBtn).typeface = montserratmedium

        findViewById<Button>(R.id.colindeBookBtn).setBackgroundColor(Color.TRANSPARENT)
        findViewById<Button>(R.id.colindeBookBtn).setTextColor(textBlack)
        findViewById<Button>(R.id.colindeBookBtn).typeface = montserratmedium

        findViewById<Button>(R.id.poeziiBookBtn).setBackgroundColor(Color.TRANSPARENT)
        findViewById<Button>(R.id.poeziiBookBtn).setTextColor(textBlack)
        findViewById<Button>(R.id.poeziiBookBtn).typeface = montserratmedium

        findViewById<Button>(R.id.salvateBookBtn).setBackgroundColor(Color.TRANSPARENT)
        findViewById<Button>(R.id.salvateBookBtn).setTextColor(textBlack)
        findViewById<Button>(R.id.salvateBookBtn).typeface = montserratmedium

        // Changing book always ends any running book search, which also resets the content to its
        // defaults.
        endBookSearch()

        when (vm.currentBook.value) {

            SelectedBookType.SaCantamDomnului -> {
                findViewById<View>(R.id.scdBookView).visibility = View.VISIBLE

                findViewById<Button>(R.id.scdBookBtn).setBackgroundColor(textNightTheme)
                findViewById<Button>(R.id.scdBookBtn).setTextColor(darkRea)
                findViewById<Button>(R.id.scdBookBtn).typeface = montserratbold

            }
            SelectedBookType.AlteCantari -> {
                findViewById<View>(R.id.alteCantariBookView).visibility = View.VISIBLE

                findViewById<Button>(R.id.alteCantariBookBtn).setBackgroundColor(textNightTheme)
                findViewById<Button>(R.id.alteCantariBookBtn).setTextColor(darkRea)
                findViewById<Button>(R.id.alteCantariBookBtn).typeface = montserratbold
            }
            SelectedBookType.Colinde -> {
                findViewById<View>(R.id.colindeBookView).visibility = View.VISIBLE

                findViewById<Button>(R.id.colindeBookBtn).setBackgroundColor(textNightTheme)
                findViewById<Button>(R.id.colindeBookBtn).setTextColor(darkRea)
                findViewById<Button>(R.id.colindeBookBtn).typeface = montserratbold
            }
            SelectedBookType.Poezii -> {
                findViewById<View>(R.id.poeziiBookView).visibility = View.VISIBLE

                findViewById<Button>(R.id.poeziiBookBtn).setBackgroundColor(textNightTheme)
                findViewById<Button>(R.id.poeziiBookBtn).setTextColor(darkRea)
                findViewById<Button>(R.id.poeziiBookBtn).typeface = montserratbold
            }
            SelectedBookType.Favorite -> {
                findViewById<View>(R.id.salvateBookView).visibility = View.VISIBLE

                findViewById<Button>(R.id.salvateBookBtn).setBackgroundColor(textNightTheme)
                findViewById<Button>(R.id.salvateBookBtn).setTextColor(darkRea)
                findViewById<Button>(R.id.salvateBookBtn).typeface = montserratbold
            }
            else -> {}
        }
    }

    //MARK: subscribers
    private fun bindView() {
        // The subjects are created before createCompositeDisposable because the search subscribers
        // subscribe to them; reading a lateinit property before it is set throws.
        searchSubject = PublishSubject.create()
        searchInBookSubject = PublishSubject.create()

        createCompositeDisposable()

    }


    private fun createCompositeDisposable() {
        // Each subscriber method returns its Disposable, and collecting them here lets onDestroy
        // end them all with one clear call.
        compositeDisposable = CompositeDisposable()

        compositeDisposable.add(currentScreenSubscriber())
        compositeDisposable.add(currenBookSubscriber())
        compositeDisposable.add(eventsSubscriber())
        compositeDisposable.add(bookSubscriber())
        compositeDisposable.add(volumSubscriber())
        compositeDisposable.add(selectVolumFromCellSubscriber())
        compositeDisposable.add(errorSubscriber())
        compositeDisposable.add(alertSubscriber())
        compositeDisposable.add(createEventSubscriber())
        compositeDisposable.add(loginRegisterSubscriber())
        compositeDisposable.add(selectOneOtionFromEventCellSubscriber())
        compositeDisposable.add(confirmActionFromEventCellSubscriber())
        compositeDisposable.add(firlterSesultSubscriber())
        compositeDisposable.add(searchSubscriber())
        compositeDisposable.add(filterBtnSubscriber())
        compositeDisposable.add(syncFavoriteBtnSubscriber())
        compositeDisposable.add(showUpdateInfoSubscriber())
        compositeDisposable.add(chooseInsertModeSubscriber())
        compositeDisposable.add(changeSettingsSubscriber())
        compositeDisposable.add(confirmExitAppSubscriber())
        compositeDisposable.add(updateSideMenuSubscriber())

        compositeDisposableForSearch = CompositeDisposable()

        compositeDisposableForSearch.add(searchInBookSubscriber())

    }

    //MARK: - UI Actons
    fun startSearch() {
        // Entering search mode resets paging to 1 both in the adapter and in the view model.
        topSearchHomeBtn.setBackgroundResource(R.drawable.social_close_search_bar)
        searchHomeEditText.requestFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchHomeEditText, InputMethodManager.SHOW_IMPLICIT)
        homeAdapter.setCurrentPage(1)
        vm.currentPage = 1

    }

    fun endSearch() {
        vm.searchTxt = ""
        // Clearing the field also fires the text watcher, so an empty string reaches
        // searchSubject; after 800 ms searchSubscriber only sets searchTxt to empty and fetches
        // nothing, because the text has fewer than three characters.
        searchHomeEditText.text.clear()

        topSearchHomeBtn.setBackgroundResource(R.drawable.black_search)
        searchHomeEditText.clearFocus()
        hideMyKeyboard(this.window.decorView)
        // The unfiltered events are fetched right away rather than waiting for the debounced empty
        // text.
        loader.show()
        vm.getEventFromServerBySelection()
    }

    fun startBookSearch() {

        bookHomeTopSearchBtn.setBackgroundResource(R.drawable.social_close_search_bar)
        bookHomeSearchTxt.requestFocus()
        // Marks the book search as active so the button and focus handlers close it on their next
        // trigger.
        vm.searchActive = true

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(bookHomeSearchTxt, InputMethodManager.SHOW_IMPLICIT)


    }

    fun endBookSearch() {
        vm.searchActive = false
        vm.searchTxt = ""
        // Clearing the text emits an empty string into searchInBookSubject, so after the debounce
        // delay searchInBookSubscriber resets the content again in addition to the reset below.
        bookHomeSearchTxt.text.clear()

        bookHomeTopSearchBtn.setBackgroundResource(R.drawable.black_search)
        bookHomeSearchTxt.clearFocus()
        hideMyKeyboard(this.window.decorView)

        vm.resetContenWithDefaultValue()


    }

    //MARK: - Subscribers
    private fun changeSettingsSubscriber(): Disposable {
        // skip(1) drops the first value received when subscribing, so only later settings changes
        // overwrite vm.settings.
        return BookSingleton.instance.curentSettings.skip(1).subscribe {
            vm.settings = it
        }
    }

    private fun currentScreenSubscriber(): Disposable {
        return vm.currentScreen.subscribe {
            // Every screen change, including one emitted as soon as the subscription is made, runs
            // changeScreen.
            changeScreen(it)
        }
    }

    private fun eventsSubscriber(): Disposable {
        return vm.events.subscribe {
            // The loader is hidden for any result; an empty list shows the no-data view instead of
            // calling setDataOnTableView.
            loader.hide()
            if (it.isNotEmpty()) {
                setDataOnTableView(it)
            } else {
                homeTableViewNoDataView.visibility = View.VISIBLE
                homeTableView.visibility = View.GONE
            }
        }
    }


    private fun filterBtnSubscriber(): Disposable {
        return vm.showDetailsFilterBtn.subscribe {
            // Shows the sort info button only while the view model reports it should be visible;
            // GONE also frees its space.
            bookHomeSortInfoBtnId.visibility = if (it)  View.VISIBLE else View.GONE
        }
    }

    private fun syncFavoriteBtnSubscriber(): Disposable {
        return vm.syncFavoriteListBtn.subscribe {
            // Same pattern for the favorites sync button.
            syncFavroriteBtnId.visibility = if (it)  View.VISIBLE else View.GONE
        }

    }

    private fun currenBookSubscriber(): Disposable {
        return vm.currentBook.subscribe {
            // The reader reads the current book from the settings.
            BookSingleton.instance.curentSettings.value?.selectedBook = it.integer
            // While content is open (isOpenContent) the tabs are not redrawn, but the chosen book
            // is still stored in the settings above.
            if (!BookSingleton.instance.isOpenContent) {
                changeBook()
            }
        }
    }

    private fun bookSubscriber(): Disposable {
        return vm.bookSelectedList.subscribe {
            setBookDataOnTableView(it)
        }
    }

    private fun volumSubscriber(): Disposable {
        return vm.volumSelectedList.subscribe {
            // Volume lists that arrive after a volume was tapped are ignored, so they do not
            // replace the song list of that volume.
            if (vm.showVolum) {
                setVolumDataOnTableView(it)
            }
        }
    }


    private fun selectVolumFromCellSubscriber(): Disposable {
        return selectVolumFromCell.subscribe {
            // Shows the tapped volume's songs under its name. It also rebuilds
            // BookSingleton.arrayBookSelected as new Book objects, copying each song's fields one
            // by one from the volume's songs.
            vm.showVolum = false
            findViewById<View>(R.id.bookHomeAsctivityBar).findViewById<TextView>(R.id.bookTitleNavBar).text = it.name
            vm.bookSelectedList.onNext(it.volum)
            BookSingleton.instance.arrayBookSelected = arrayListOf()
            for (i in 0 until it.volum.count()) {
                val book = Book()

                book.title = it.volum[i].title

                book.number = it.volum[i].number

                book.text = it.volum[i].text

                book.gen = it.volum[i].gen

                book.audioURL = it.volum[i].audioURL

                book.typeBook = it.volum[i].typeBook

                book.tonality = it.volum[i].tonality
                book.id = it.volum[i].id
                book.customTonality = it.volum[i].customTonality

                BookSingleton.instance.arrayBookSelected.add(book)
            }
        }
    }

    private fun searchSubscriber(): Disposable {
        // Emissions wait until 800 ms pass without new text, and are delivered on the main thread.
        // Any non-empty text enters search mode. Only text longer than two characters asks the
        // server: "ab" fetches nothing, "abc" fetches.
        return searchSubject.debounce(800, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
            if (it.isNotEmpty()) {
                startSearch()
            }
            vm.searchTxt = it
            if (it.count() > 2) {
                loader.show()
                vm.getEventFromServerBySelection()
            }
            if (it.isBlank()) {
            }
        }


    }

    private fun searchInBookSubscriber(): Disposable {

        // The delay is read only once, when the subscription is made; onResume rebuilds the
        // subscription when the setting may have changed.
        val timeDelay: Long

        // searching inside the song texts is slower, so wait longer for the user to stop typing
        if (vm.settings.searchInContent) {
            timeDelay = 1800
        } else {
            timeDelay = 400
        }
        return searchInBookSubject.debounce(timeDelay, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
            // Empty text resets the content first. Every value, empty included, is then passed to
            // a new SearchInBookSubscriber built for this emission.
            if (it.isEmpty()) vm.resetContenWithDefaultValue()
            SearchInBookSubscriber(this).accept(it)
        }

    }

    private fun errorSubscriber(): Disposable {
        // On any server error the loader is hidden, the adapter's page is set back to
        // vm.currentPage and the error is shown in a dialog.
        return vm.responseError.subscribe {
            loader.hide()
            homeAdapter.setCurrentPage(vm.currentPage)
            SocialNetworkAvertVC(this, it)
        }
    }

    private fun alertSubscriber(): Disposable {
        return alertSubject.subscribe {
            if (it) {
                // Only a true answer logs out; a logout failure is pushed into vm.responseError,
                // so errorSubscriber shows it.
                vm.logout({ }, { vm.responseError.onNext(it) })
            }
        }

    }



    private fun createEventSubscriber(): Disposable {
        return createSubject.subscribe {
            // On the book screen, true opens AddNewRegister for typed text and false asks camera
            // or gallery through chooseInsertModeSubject. On any other screen the answer opens
            // login or register.
            if (vm.currentScreen.value == HomeScreen.Book) {

                if (it) {
                    presentActivity(AddNewRegister::class.java)
                } else {
                    val msg = "Încărcați fotografia"
                    val firtTitle = "CAMERĂ"
                    val secondTitle = "GALERIE"
                    val firstBtnType = BtnType.fillGreen
                    val secondBtnType = BtnType.fillGreen
                    SocialAvertVC(this, chooseInsertModeSubject, msg, firtTitle, secondTitle, firstBtnType, secondBtnType)
                }

            } else {
                if (it) {
                    presentActivity(LoginVC::class.java)
                } else {
                    presentActivity(RegisterVC::class.java)
                }
            }
        }
    }

    private fun loginRegisterSubscriber(): Disposable {
        return loginRegisterSubject.subscribe {
            if (it) {
                presentActivity(LoginVC::class.java)
            } else {
                presentActivity(RegisterVC::class.java)
            }
        }
    }

    private fun chooseInsertModeSubscriber(): Disposable {
        return chooseInsertModeSubject.subscribe {
            if (it) {
                selectImageInAlbum()
            } else {
                takePhoto()
            }
        }
    }

    private fun firlterSesultSubscriber(): Disposable {
        return newFilterSubject.subscribe {
            // A new filter resets paging to 1 in both places before the events are fetched again.
            loader.show("Vă rugăm așteptați!")
            vm.currentPage = 1
            homeAdapter.setCurrentPage(vm.currentPage)
            vm.getEventFromServerBySelection()
        }

    }

    private fun selectOneOtionFromEventCellSubscriber(): Disposable {
        return selectNewStateEventFromCell.subscribe {
            // An emission with no newState is ignored.
            if (it.newState != null) {
                when (it.newState) {
                    EventSetNewState.Dezactivate -> {
                        // Deactivate and reactivate first store the cell's object in
                        // optionAlertFromCell, because the confirmation arrives later through
                        // alertMsg and confirmActionFromEventCellSubscriber reads the event from
                        // there.
                        optionAlertFromCell = it
                        val msg = "Doriți să dezactivați evenimentul?"
                        val firtTitle = "RENUNTĂ"
                        val secondTitle = "DA"
                        val firstBtnType = BtnType.emptyRed
                        val secondBtnType = BtnType.fillRed
                        SocialAvertVC(this, alertMsg, msg, firtTitle, secondTitle, firstBtnType, secondBtnType)
                    }
                    EventSetNewState.OpenDetails -> {
                        // The event is handed to EventDetailsVC through
                        // SocialHandler.eventForOpen; it is marked editable only when opened from
                        // the user's own events. This path requires the cell to send a non-null
                        // event.
                        SocialHandler.instance.eventForOpen = it.event!!
                        if (vm.currentScreen.value == HomeScreen.MyEvent) {
                            SocialHandler.instance.eventForOpen.enableEdit = true
                        }
                        presentActivity(EventDetailsVC::class.java)
                    }
                    EventSetNewState.NextPage -> {
                        // The next page is requested with the current search and filter; the
                        // adapter's page is updated when the list comes back through
                        // setDataOnTableView.
                        vm.currentPage += 1
                        vm.getEventFromServerBySelection()
                    }
                    EventSetNewState.Reactivate -> {
                        optionAlertFromCell = it
                        val msg = "Doriți să reactivați evenimentul?"
                        val firtTitle = "RENUNTĂ"
                        val secondTitle = "DA"
                        val firstBtnType = BtnType.emptyGreen
                        val secondBtnType = BtnType.fillGreen
                        SocialAvertVC(this, alertMsg, msg, firtTitle, secondTitle, firstBtnType, secondBtnType)
                    }
                    EventSetNewState.Edit -> {
                        SocialHandler.instance.eventForOpen = it.event!!
                        presentActivity(CreateEventVC::class.java)
                    }
                    else -> {}
                }
            }
        }
    }

    private fun confirmActionFromEventCellSubscriber(): Disposable {
        // Acts only on a true answer, using the state and event stored when the prompt was opened;
        // a missing event skips the call and leaves the loader hidden.
        return alertMsg.subscribe {
            if (it) {
                when (optionAlertFromCell.newState) {
                    EventSetNewState.Dezactivate -> {
                        if (optionAlertFromCell.event != null) {
                            loader.show()
                            vm.cancel(optionAlertFromCell.event!!)
                        }
                    }
                    EventSetNewState.Reactivate -> {
                        if (optionAlertFromCell.event != null) {
                            loader.show()
                            vm.reactivate(optionAlertFromCell.event!!)
                        }
                    }
                    else -> {}
                }
            }

        }
    }

    private fun confirmExitAppSubscriber(): Disposable {
        return confirmExitApp.subscribe {
            if (it) {
                // A true answer ends the whole process at once through System.exit, not just this
                // activity.
                System.exit(0)
            }
        }
    }

    //MARK: - Acction func
    private fun insertName(img: Bitmap?) {
        // Asks for a name when no user is logged in. A blank name sets an error on the field and
        // keeps the dialog open; otherwise the photo is sent with that name and the dialog closes.
        val nameDialog = AlertDialogTwoBtnEnterText(this)
        nameDialog.init("Renunță", "Trimite", "Vă rugăm scrieți-vă numele!", "Nume",
                vm.settings.isNightTheme)
        nameDialog.showCheckInPopup()
        nameDialog.setPressOkBtnListener {
            if (nameDialog.enterName.text.toString().isBlank()) {
                nameDialog.enterName.error = "Câmpul nu poate fi necompletat!"
            } else {
                sendImageToFirebase(img, nameDialog.enterName.text.toString())
                nameDialog.dismissDialog()
            }
        }
        nameDialog.setPressCancelBtnListener {
            nameDialog.dismissDialog()
        }
    }

    private fun showLoader(status: Boolean) {
        if (status) {
            loader.show()
        } else {
            loader.hide()
        }
    }

    //MARK: - Permission functions
    override fun onPermissionSuccess(requestCode: Int) {
        Log.d("Permission", "accepted")
    }

    override fun onPermissionFailure(requestCode: Int) {
        Log.d("Permission", "denied")
    }

    //MARK: - Photo functions
    fun selectImageInAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_SELECT_IMAGE_IN_ALBUM)
        }

    }

    fun takePhoto() {
        // Without EXTRA_OUTPUT the camera app returns only a small thumbnail Bitmap in the result
        // extras under "data", which onCaptureImageResult reads.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; the request code then picks the gallery or the
        // camera handler.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                onCaptureImageResult(data);
            }
        }
    }

    private fun onCaptureImageResult(data: Intent?) {
        data?.let {
            // The thumbnail is compressed as JPEG at quality 60, then sent under the logged-in
            // user's full name, or under a name asked for with insertName.
            val bitmap = data.extras!!.get("data") as Bitmap
            val img = SocialHandler.instance.compressImg(bitmap, Bitmap.CompressFormat.JPEG, 60)
            if (SocialHandler.instance.thisUser != null) {
                val user = SocialHandler.instance.thisUser!!
                sendImageToFirebase(img, user.fullName)
            } else {
                insertName(img)
            }

        }
    }

    private fun onSelectFromGalleryResult(data: Intent?) {
        data?.let {
            try {
                // The picked URI is loaded as a full Bitmap and compressed the same way as a
                // camera photo; a read failure is only printed and nothing is sent.
                val bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)
                val img = SocialHandler.instance.compressImg(bm, Bitmap.CompressFormat.JPEG, 60)
                if (SocialHandler.instance.thisUser != null) {
                    val user = SocialHandler.instance.thisUser!!
                    sendImageToFirebase(img, user.fullName)
                } else {
                    insertName(img)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun sendImageToFirebase(img: Bitmap?, name: String) {
        val context = this
        // Without a network connection only a message is shown. Otherwise the loader stays up
        // until the upload's success or failure callback hides it and shows the outcome.
        if (Utility.isNetworkAvailable(context)) {
            showLoader(true)
            img?.let {
                BookSingleton.instance.sendPictureToFirebase(it, name, {
                    showLoader(false)
                    SocialNetworkAvertVC(this, "Fotografia a fost trimisă cu success!")

                }, {
                    showLoader(false)
                    SocialNetworkAvertVC(this, it)
                })
            }
        } else {
            SocialNetworkAvertVC(context, "Verificați conexiunea la internet!")
        }
    }

    //MARK: - Others
    private fun showUpdateInfoSubscriber(): Disposable {
        // Update information from the view model is handled by a separate UpdateInfoSubscriber
        // bound to this activity.
        return vm.showUpdateInfo.subscribe(UpdateInfoSubscriber(this))
    }

    private fun updateSideMenuSubscriber(): Disposable {
        // The first value is skipped, and a later true rebuilds the drawer for the current login
        // state.
        return vm.updateSideMenu.skip(1).subscribe {
            if (it) {
                setSideMenu()
            }

        }
    }

    companion object {

        /**
         * The request codes tell the gallery result apart from the camera result in
         * onActivityResult.
         */
        private val REQUEST_SELECT_IMAGE_IN_ALBUM = 1
        private val REQUEST_TAKE_PHOTO = 0

    }
}
