/*
 * Shows a splash screen with a rotating image while the app's book data loads, then opens the next
 * screen once both the animation and the loading have finished. Two flags act as gates:
 * endAnimation is set when the animation ends, and allBooksWasInitializated is set at the end of
 * the chained book checks. openApp and openAppFromNotification do nothing until both flags are
 * true, and both paths call them, so whichever finishes second does the navigation. When the
 * animation ends, the intent extras decide the target screen and the home tab, stored in newScreen
 * and socialHandler. Meanwhile, a push token is collected into socialHandler, and the saved
 * preferences are published through bookSingleton.curentSettings.
 */
package pack.example.edward.book.Activities.Clasic

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.edward.book.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.Event.EventDetails.EventDetailsVC
import pack.example.edward.book.Activities.Social.Home.HomeScreen
import pack.example.edward.book.Activities.Social.Home.HomeVC
import pack.example.edward.book.Activities.Social.Login.LoginVC
import pack.example.edward.book.Activities.Social.News.NewsVC
import pack.example.edward.book.Activities.Social.PushNotifications.PushNotificationVC
import pack.example.edward.book.Models.AppDelegate
import pack.example.edward.book.Models.BookSingleton
import pack.example.edward.book.Models.SelectedBookType
import pack.example.edward.book.Models.SettingsModel
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Social.EventBaseList
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Utility
import pack.example.edward.book.Models.VolumPoezii
import pack.example.edward.book.Network.RestClient

class SplashScreen : AppCompatActivity() {

    // region local variables
    internal lateinit var title : TextView
    internal lateinit var volumPoezii: List<VolumPoezii>
    internal lateinit var backroundView : RelativeLayout
    /**
     * Read from the CurrentBook preference (default 1) and copied into settings.selectedBook.
     */
    internal var currentBook : Int = 1
    /**
     * Overwritten from preferences in setDefaultSettings; once all books are loaded, it decides
     * whether server content is fetched.
     */
    internal var automaticUpdate = true
    /**
     * Holds the getEventDetails request so that onDestroy can dispose it.
     */
    internal var disposeComposite = CompositeDisposable()
    /**
     * The loading gate; set only in the innermost callback of extractAllDataForApp.
     */
    var allBooksWasInitializated = false
    /**
     * The animation gate; set in onAnimationEnd before any routing decision.
     */
    internal var endAnimation = false
    internal var termsAccept = false
    /**
     * Set when an intent extra matched or an event request finished; onResume uses it to go home
     * on a later return.
     */
    internal var fromNotif = false
    var socialHandler = SocialHandler.getInstance()
    var bookSingleton = BookSingleton.getInstance()
    /**
     * Target for openAppFromNotification; the push, news and user extras replace HomeVC with their
     * own screen.
     */
    private var newScreen : Class<*> = HomeVC::class.java
    /**
     * Lets onResume skip the first resume, which directly follows onCreate.
     */
    private var isFirstOpen = true

    /**
     * On any resume after the first, a notification route sends the user to HomeVC through
     * openApp, as long as both gates are still true.
     */
    override fun onResume() {
        super.onResume()
        if(isFirstOpen)
        {
            isFirstOpen = false
        }
        else
        {
            if(fromNotif) {
                openApp()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // always use light mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.activity_splash_screen)

        // Posting defers the animation setup until after onCreate returns, so token requests,
        // settings and data loading start first.
        Handler().post {
            //region splash screen set initial state
            val animation: Animation
            val splashImage = findViewById<ImageView>(R.id.splashImageId)
            animation = AnimationUtils.loadAnimation(baseContext, R.anim.rotate)
            splashImage.startAnimation(animation)
            animation.setAnimationListener(object : Animation.AnimationListener {

                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    endAnimation = true
                    // The keys are checked in a fixed order and the first non-empty one wins. For
                    // example, extras holding both newsKey and bookKey route to NewsVC.
                    if(intent.extras != null) {
                    val generalPush = intent.extras!!.getString("pushNotificationKey", "")
                        if (generalPush.isNotEmpty()) {
                            fromNotif = true
                            socialHandler.openHomeScreenForPushNotification = HomeScreen.Book
                            newScreen = PushNotificationVC::class.java
                            openAppFromNotification()
                            return
                        }
                    val news = intent.extras!!.getString("newsKey","")
                        if(news.isNotEmpty()) {
                            fromNotif = true
                            socialHandler.openHomeScreenForPushNotification = HomeScreen.Book
                            newScreen = NewsVC::class.java
                            openAppFromNotification()
                            return
                        }


                    // This key sets the Book tab but leaves newScreen as HomeVC, so openApp opens
                    // home and closes the splash.
                    val quote = intent.extras!!.getString("noticeKey","")
                        if(quote.isNotEmpty()) {
                            fromNotif = true
                            socialHandler.openHomeScreenForPushNotification = HomeScreen.Book
                          openApp()
                            return
                        }

                    // Unlike the other keys, the user key leaves openHomeScreenForPushNotification
                    // untouched.
                    val login = intent.extras!!.getString("userKey","")
                        if(login.isNotEmpty()) {
                            fromNotif = true
                            newScreen = LoginVC::class.java
                            openAppFromNotification()
                            return
                        }

                    val myEventScreen = intent.extras!!.getString("myEventKey","")
                        if(myEventScreen.isNotEmpty())
                        {
                            fromNotif = true
                            // This key selects the MyEvent tab instead of Book and opens home
                            // through openApp.
                            socialHandler.openHomeScreenForPushNotification = HomeScreen.MyEvent
                            openApp()
                            return
                        }
                    val bookScreen = intent.extras!!.getString("bookKey","")
                        if(bookScreen.isNotEmpty())
                        {
                            fromNotif = true
                            socialHandler.openHomeScreenForPushNotification = HomeScreen.Book
                            openApp()
                            return
                        }

                    // Extras that are present but match none of the keys fall back to a plain
                    // start.
                    openApp()
                    }
                    else
                    {
                        openApp()
                    }
                }
            })

        }

        //endregion



        //region Firebase cloud messages notifications set up
        socialHandler.getPushToken { token ->
            if(socialHandler.pushTokenFromSpalsh.isBlank()) {
                // Kept only if no token is stored yet; a successful Firebase result at the
                // instance-id listener overwrites it regardless.
                socialHandler.pushTokenFromSpalsh = token
                Log.w("Push token 1", socialHandler.pushTokenFromSpalsh)
            }
        }

        // Asks Firebase for the instance ID. On failure it only logs; on success it stores the
        // token on socialHandler.
        FirebaseInstanceId.getInstance().instanceId
                ?.addOnCompleteListener(OnCompleteListener { resultFirebase ->
                    if(!resultFirebase.isSuccessful)
                    {
                        Log.w("te", "getInstanceId failed", resultFirebase.getException())
                    }
                    else
                    {
                        // Get new Instance ID token
                        Log.w("Push token 2", resultFirebase.result?.token, resultFirebase.getException())
                        resultFirebase.result?.let {
                            socialHandler.pushTokenFromSpalsh = it.token
                        }
                    }


                })
        //endregion


        initVariables()
        // Runs before extractAllDataForApp, so automaticUpdate already holds its saved value when
        // the final loading callback reads it.
        setDefaultSettings()
        extractAllDataForApp()
     }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending event request, so its callbacks cannot open screens after
        // this activity is gone.
        disposeComposite.clear()
    }

    /**
     * eventId must not be null, because it is force-unwrapped. On success the response becomes an
     * Approved Event stored in socialHandler.eventForOpen and EventDetailsVC opens. On error
     * NewsVC opens instead, and both outcomes hide the loader.
     */
    private fun getEventDetails(eventId : Int?)
    {
        val loader = LoaderVC(this@SplashScreen)
        loader.show()
        disposeComposite.add(RestClient.getInstance().event.getEvent(eventId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<JsonObject> { response ->
                    fromNotif = true
                    loader.hide()
                    val event = Event(response, EventBaseList.Approved)
                    socialHandler.eventForOpen = event
                    Utility.openActivity(this, EventDetailsVC::class.java)

                }, Consumer<Throwable> { e ->
                    loader.hide()
                    fromNotif = true
                    Utility.openActivity(this, NewsVC::class.java)

                }))
    }

    /**
     * Opens HomeVC and closes the splash; it is called from both the animation end and the loading
     * end, and only the second of those calls passes the gate.
     */
    internal fun openApp() {
        if (allBooksWasInitializated && endAnimation) {
            Utility.openActivityClosingParent(this, HomeVC::class.java)
        }
    }

    /**
     * Opens newScreen through Utility.openActivity; it uses the same two gates as openApp.
     */
    internal fun openAppFromNotification() {
        if (allBooksWasInitializated && endAnimation) {
            Utility.openActivity(this, newScreen)
        }
    }

    //endregion

    //region functional methods
    private fun setDefaultSettings() {
        // A fresh SettingsModel is emitted first, and the same object is emitted again once the
        // preference values are copied into it.
        var settings = SettingsModel()
        bookSingleton.curentSettings.onNext(settings)

        var sharedPreferences = applicationContext.getSharedPreferences(Utility.MyPREFERENCES, Context.MODE_PRIVATE)
        var sorted = sharedPreferences.getBoolean(Utility.Sort, false)
        termsAccept = sharedPreferences.getBoolean(Utility.TermsConditions, false)
        var searchInContent = sharedPreferences.getBoolean(Utility.SearchInContent, false)
        var sizeText = sharedPreferences.getFloat(Utility.TextSize, 16f)
        currentBook = sharedPreferences.getInt(Utility.CurrentBook, 1)
        automaticUpdate = sharedPreferences.getBoolean(Utility.AutomaticUpdate, true)
        // Defaults to true when the preference has never been saved.
        var night = sharedPreferences.getBoolean(Utility.ThemeApp, true)
        // For example, a stored index of 5 with only 5 transitions falls back to 0 below.
        var animationIndex = sharedPreferences.getInt(Utility.AnimationIndex, 0)
        var autoLogin = sharedPreferences.getBoolean(Utility.Autologin, true)

        settings.sizeText = sizeText
        settings.isSorted = sorted
        settings.selectedBook = currentBook
        settings.searchInContent = searchInContent
        settings.isAutoUpdate = automaticUpdate
        settings.isNightTheme = night
        settings.autologin = autoLogin
        // Stored indexes past the last transition fall back to 0.
        settings.animationIndex = if (animationIndex <  Utility.allTransition().size) animationIndex else 0

        bookSingleton.curentSettings.onNext(settings)
    }

    /**
     * Must run after setContentView, because it looks up views in the splash layout.
     */
    private fun initVariables() {
        volumPoezii = ArrayList()
        title = findViewById<TextView>(R.id.splash_titleId)
        backroundView = findViewById<RelativeLayout>(R.id.activity_splash_screen)
    }

    /**
     * If the in-memory list is empty, the bundled JSON is parsed, assigned, and saved to Realm.
     * Only after the save callback does it write 0 under the book's key and call done. If the list
     * is already filled, done runs at once.
     */
    internal fun checkACFromRealm(done: () -> Unit) {
        var sharedPreferences =
                AppDelegate.getAppContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        if (bookSingleton.alteCantari.isEmpty()) {

            bookSingleton.parseJson(SelectedBookType.AlteCantari) {
                bookSingleton.alteCantari = it
                bookSingleton.saveBookToRealm(it, SelectedBookType.AlteCantari) {
                    editor.putInt(SelectedBookType.AlteCantari.key, 0)
                    editor.apply()
                    done()
                }
            }

        } else {
            done()
        }
    }
    /**
     * Same flow as checkACFromRealm, applied to the Colinde book.
     */
    internal fun checkColindeFromRealm(done: () -> Unit) {
        var sharedPreferences =
                AppDelegate.getAppContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        if (bookSingleton.colinde.isEmpty()) {

            bookSingleton.parseJson(SelectedBookType.Colinde) {
                bookSingleton.colinde = it
                bookSingleton.saveBookToRealm(it, SelectedBookType.Colinde) {
                    editor.putInt(SelectedBookType.Colinde.key, 0)
                    editor.apply()
                    done()

                }
            }

        } else {
            done()
        }
    }
    /**
     * Same flow as checkACFromRealm, applied to the SaCantamDomnului book.
     */
    internal fun checkSCDFromRealm(done: () -> Unit) {
        var sharedPreferences =
                AppDelegate.getAppContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        if (bookSingleton.saCantamDomnului.isEmpty()) {

            bookSingleton.parseJson(SelectedBookType.SaCantamDomnului) {
                bookSingleton.saCantamDomnului = it
                bookSingleton.saveBookToRealm(it, SelectedBookType.SaCantamDomnului) {
                    editor.putInt(SelectedBookType.SaCantamDomnului.key, 0)
                    editor.apply()
                    done()
                }
            }

        } else {
            done()
        }
    }
    /**
     * Unlike the other checks, it writes the preference before loading and reads the volumes from
     * assets directly rather than by parsing JSON; done follows the Realm save.
     */
    internal fun checkVolumeFromRealm(done: () -> Unit) {
        var sharedPreferences =
                AppDelegate.getAppContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        if (bookSingleton.allVolumePoems.isEmpty()) {
            editor.putInt(SelectedBookType.Poezii.key, 0)
            editor.apply()
            bookSingleton.allVolumePoems = bookSingleton.readAllVolumeFromAssets()
            bookSingleton.savePoemsToRealm(bookSingleton.allVolumePoems) {
                done()
            }
        } else {
            done()
        }
    }

    private fun extractAllDataForApp()
    {
        // Loads the books from Realm first. The four checks are then nested so that each starts
        // only after the previous one calls done: Colinde, then AC, then SCD, then the volumes.
        bookSingleton.getAllBooksFromRealmSyncronFromSpalshScreen {

            checkColindeFromRealm{checkACFromRealm{ checkSCDFromRealm{ checkVolumeFromRealm{
                // Loading is now complete; the routing below passes the gate only if the animation
                // has also ended.
                allBooksWasInitializated = true
                // The notice, event and book paths keep HomeVC as newScreen and close the splash.
                if(fromNotif && newScreen != HomeVC::class.java) {
                    openAppFromNotification()
                }
                else {
                    openApp()
                }

                // A background refresh from the server runs only when automatic updates are on and
                // a network is available, after the splash has already tried to navigate.
                if (automaticUpdate && Utility.isNetworkAvailable(this@SplashScreen)) {
                    socialHandler.getAllContentFromServer(false)
                }
            }
                }
            }}
        }
        //endregion
    }
}
