/*
 * Holds the app's shared social and book state in one replaceable instance and moves it between
 * memory, SharedPreferences, Realm, Firebase Storage and the REST backend. Credentials, the push
 * token, counters and book sync versions are kept in SharedPreferences. Countries, event types,
 * events, users, notifications, books and poem volumes are written to Realm by deleting the
 * matching rows and inserting the in-memory list, and are read back as detached copies. A book
 * sync waits five seconds, then fires four requests; every completion, success or error, bumps a
 * counter until checkIfDoneContent sees all four, saves the new versions and hides the loader.
 */
package pack.example.edward.book.Models

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmResults

import java.io.ByteArrayOutputStream

import pack.example.edward.book.Activities.Social.Home.HomeScreen
import pack.example.edward.book.Models.Social.Country
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Social.EventBaseList
import pack.example.edward.book.Models.Social.Filter
import pack.example.edward.book.Models.Social.LocalEvent
import pack.example.edward.book.Models.Social.PushNotification
import pack.example.edward.book.Models.Social.TypeEvent
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.Social.UserBaseList
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

/**
 * Reached through the companion's instance. All fields are plain mutable state shared by screens
 * and by the request callbacks below, with no locking, so each caller sees whatever the last
 * writer left.
 */
class SocialHandler {
    /**
     * Login state: isLoged is true exactly when this is non-null, and getUserFromRealm fills it
     * from the stored current user.
     */
    var thisUser: User? = null
    var userForEdit: User? = null
    var pushTokenFromSpalsh = ""
    /**
     * Starts as HomeScreen.Book; nothing in this class changes it, so any other value must be set
     * by a caller.
     */
    var openHomeScreenForPushNotification: HomeScreen = HomeScreen.Book
    var typeEventList = mutableListOf<TypeEvent>()
    var countryList = listOf<Country>()
    var events = mutableListOf<Event>()
    var myEvents = mutableListOf<Event>()
    var notificationForSend: PushNotification? = null
    var dismissCreateNotificationScreen: Boolean = false
    /**
     * Captured once when the handler is built; if the singleton's curentSettings reference is
     * later replaced, the sync callbacks still read the old one.
     */
    var settings = BookSingleton.instance.curentSettings
    /**
     * Replaced on every updateMyEventsList call, whether or not a matching event is found in
     * myEvents.
     */
    var eventForOpen: Event = Event()
    var userForRegister: User = User()
    var filter: Filter? = null
    /**
     * Every book request subscription is added here. Clearing or disposing it cancels pending
     * requests, so their callbacks never run, curentNumberBookDownloaded stops short of
     * maxNumberBook and finishDownload stays false.
     */
    var disposeComposite: CompositeDisposable = CompositeDisposable()

    var bookSingleton = BookSingleton.instance
    /**
     * Must equal the number of getBookFromServer calls in getAllContentFromServer (four);
     * checkIfDoneContent waits until the counter reaches this value.
     */
    val maxNumberBook = 4
    /**
     * Reset to 0 at the start of each sync and raised by one per finished request, success or
     * error alike.
     */
    var curentNumberBookDownloaded: Int = 0

    /**
     * True when idle; set false when a sync starts and back to true only once all four requests
     * have reported.
     */
    var finishDownload: Boolean = true
    /**
     * Collects the display name of each book that parsed successfully, each followed by a space;
     * blank means nothing new arrived.
     */
    var messageDownloaded: String = ""

    /**
     * Hidden by checkIfDoneContent when a sync finishes; null means there is nothing to hide.
     */
    var loaderView: LinearLayout? = null

    fun isLoged(): Boolean = thisUser != null
    /**
     * The JvmName annotations give these hand-written accessors different JVM names, so they do
     * not clash with the getters and setters Kotlin already generates for the same properties;
     * Java callers use currentUser, eventList, myEventList, eventFilter, countries and
     * pushTokenFromSplash.
     */
    @JvmName("currentUser") fun getThisUser() = thisUser
    @JvmName("currentUser") fun setThisUser(user: User?) { thisUser = user }
    @JvmName("eventList") fun getEvents() = events
    @JvmName("eventList") fun setEvents(list: MutableList<Event>) { events = list }
    @JvmName("myEventList") fun getMyEvents() = myEvents
    @JvmName("myEventList") fun setMyEvents(list: MutableList<Event>) { myEvents = list }
    @JvmName("eventFilter") fun getFilter() = filter
    @JvmName("countries") fun setCountryList(list: List<Country>) { countryList = list }
    @JvmName("pushTokenFromSplash") fun getPushTokenFromSpalsh() = pushTokenFromSpalsh

    /**
     * Returns the country names in countryList order, for use as picker entries; an empty
     * countryList gives an empty array.
     */
    fun initCountryList(): Array<String> = Array(countryList.size, { it -> countryList[it].name })
    /**
     * Same as initCountryList, but built from each TypeEvent's type string.
     */
    fun initCategoryList(): Array<String> = Array(typeEventList.size, { it -> typeEventList[it].type })

    /**
     * Replaces the first event in myEvents whose id matches newEvent.id. If no id matches,
     * myEvents is left unchanged and the event is not appended, but eventForOpen is still set.
     */
    fun updateMyEventsList(newEvent: Event) {
        eventForOpen = newEvent

        myEvents.forEachIndexed { index, event ->
            if (event.id == newEvent.id) {
                myEvents[index] = newEvent
                // Non-local return out of the inline forEachIndexed, so the loop stops after the
                // first match and no later duplicate is replaced.
                return
            }
        }
    }

    /**
     * Returns a new Bitmap produced by encoding src with the given format and quality and decoding
     * the bytes again, so the result shows the format's loss; with JPEG, lower quality values give
     * a coarser image.
     */
    fun compressImg(src: Bitmap, format: Bitmap.CompressFormat, quality: Int): Bitmap {
        val os = ByteArrayOutputStream()
        src.compress(format, quality, os)
        val array = os.toByteArray()
        return BitmapFactory.decodeByteArray(array, 0, array.size)
    }

    /**
     * Linear search by display name that returns the ISO code of the first match.
     */
    fun getCountryByName(name: String): String {
        for (country in countryList) {
            if (country.name == name) {
                return country.iso
            }
        }

        // Fallback for an unknown name or an empty countryList.
        return "RO"
    }

    /**
     * Looks up a Country by ISO code and returns Country(true) when none matches.
     */
    fun getCountryByISO(iso: String): Country {

        // Loads the list from Realm on first use; if Realm has no countries either, the search
        // below finds nothing.
        if (countryList.isEmpty()) {
            getCountrysFromRealm()
        }

        for (country in countryList) {
            if (country.iso == iso) {
                return country
            }
        }

        return Country(true)
    }

    /**
     * Reads the stored email and password as a two-element list, email first; keys that were never
     * saved come back as empty strings.
     */
    fun getCredentials(): ArrayList<String> {
        val sharedPrefs = AppDelegate.getAppContext().getSharedPreferences(
                "SocialPrefs", Context.MODE_PRIVATE)
        val username = sharedPrefs.getString("Email", "")
        val password = sharedPrefs.getString("Password", "")

        return arrayListOf(username!!, password!!)
    }

    /**
     * Builds the authorization value by prefixing the stored token: a saved token abc gives "Token
     * abc", and no saved token gives "Token " with nothing after it.
     */
    fun getToken(): String {
        val sharedPrefs = AppDelegate.getAppContext().getSharedPreferences(
                "SocialPrefs", Context.MODE_PRIVATE)
        val token = sharedPrefs.getString("Token", "")

        return "Token $token"
    }

    /**
     * Overwrites the three login values in the SocialPrefs file.
     */
    fun saveOfflineCredentials(email: String, password: String, token: String) {
        val editor = AppDelegate.getAppContext().getSharedPreferences(
                "SocialPrefs", Context.MODE_PRIVATE).edit()

        editor.remove("Email")
        editor.remove("Password")
        editor.remove("Token")
        editor.apply()

        // The first apply commits the removals and this second batch writes the new values; since
        // puts overwrite anyway, the final state is the three strings just passed.
        editor.putString("Email", email)
        editor.putString("Password", password)
        editor.putString("Token", token)
        editor.apply()
    }

    /**
     * Replaces the stored push token with the one given.
     */
    fun saveOfflinePushToken(token: String) {
        val editor = AppDelegate.getAppContext().getSharedPreferences(
                "SocialPrefs", Context.MODE_PRIVATE).edit()

        editor.remove("PushToken")
        editor.apply()

        editor.putString("PushToken", token)
        editor.apply()
    }

    /**
     * Reads the push token and hands it to done synchronously, before this method returns; an
     * unavailable context or a missing key both give an empty string.
     */
    fun getPushToken(done: (String) -> Unit) {
        val sharedPrefs = AppDelegate.getAppContext()?.getSharedPreferences("SocialPrefs", Context.MODE_PRIVATE)
        val token = sharedPrefs?.getString("PushToken", "") ?: ""
        done(token)
    }

    /**
     * Records whether favourites still need to be sent to the server; read back by
     * getNeedSyncFavoriteWithServer.
     */
    fun saveNeedSyncFavoriteWithServer(needSyn: Boolean) {
        val editor = AppDelegate.getAppContext().getSharedPreferences(
                "SocialPrefs", Context.MODE_PRIVATE).edit()

        editor.putBoolean("syncFavoriteOnServer", needSyn)
        editor.apply()
    }

    /**
     * Calls done synchronously with the stored flag, defaulting to false when it was never saved
     * or the context is unavailable.
     */
    fun getNeedSyncFavoriteWithServer(done: (Boolean) -> Unit) {
        val sharedPrefs = AppDelegate.getAppContext()?.getSharedPreferences("SocialPrefs", Context.MODE_PRIVATE)
        val needSyn = sharedPrefs?.getBoolean("syncFavoriteOnServer", false) ?: false
        done(needSyn)
    }

    /**
     * Returns the stored CountNewsPushToken counter, or 0 when it has never been written.
     */
    fun getNewsPushToken(): Int {
        return AppDelegate.getAppContext().getSharedPreferences(
                "SocialPrefs", Context.MODE_PRIVATE).getInt("CountNewsPushToken", 0)
    }

    /**
     * Sets the CountNewsPushToken counter back to 0.
     */
    fun resetCountNotification() {
        val editor = AppDelegate.getAppContext().getSharedPreferences(
                "SocialPrefs", Context.MODE_PRIVATE).edit()

        editor.putInt("CountNewsPushToken", 0)
        editor.apply()
    }

    /**
     * Clears every key in SocialPrefs (credentials, token, counters, sync flag) and then writes
     * the given push token back, so that is the only value left.
     */
    fun deleteOfflineCredentials(oldPushToken: String) {
        val editor = AppDelegate.getAppContext().getSharedPreferences(
                "SocialPrefs", Context.MODE_PRIVATE).edit()

        editor.clear()
        editor.apply()

        // Runs after the clear has been applied; reversing the order would wipe the push token as
        // well.
        saveOfflinePushToken(oldPushToken)
    }

    /**
     * Uploads img as a JPEG at quality 90 to Firebase Storage and, once the upload is done, asks
     * for the file's download URL; success receives that URL as a string.
     */
    fun sendPictureToFirebase(img: Bitmap, uploadType: UploadImageType, success: (url: String) -> Unit, errorServer: (error: String) -> Unit) {

        val imagesRef: StorageReference?
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // The millisecond timestamp is the file name, so two uploads of the same type within one
        // millisecond would share a path.
        val timeStamp = System.currentTimeMillis().toString()
        val baos = ByteArrayOutputStream()
        img.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val data = baos.toByteArray()
        // Path is Staging or Live, then the upload type's description, then the timestamp, for
        // example Live/<description>/1700000000000.
        imagesRef = storageRef.child("${if (AppDelegate.isStaging) "Staging" else "Live"}/${uploadType.description()}/$timeStamp")
        val uploadTask = imagesRef.putBytes(data)

        // Reports an upload failure to errorServer.
        uploadTask?.addOnFailureListener {
            errorServer("Eroare la încărcare de fotografie")

        }?.continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
            if (!task.isSuccessful) {
                task.exception?.let { throw it }
            }
            // Only reached when the upload succeeded; a failed upload rethrows its exception,
            // which makes the chained task fail.
            return@Continuation imagesRef?.downloadUrl
        })?.addOnCompleteListener(OnCompleteListener<Uri> { task ->
            if (task.isSuccessful && task.isComplete) {
                // On success, the download Uri converted to a string is passed to success.
                success("${task.result}")
            } else if (uploadTask.isSuccessful) {
                // Fires only when the upload itself succeeded but fetching the URL did not; a
                // failed upload was already reported by the failure listener, so errorServer is
                // called once in each case.
                errorServer("Eroare la încărcare de fotografie")
            }
        })
    }

    /**
     * Encodes the photo as lossless PNG, then Base64 without line breaks, which gives one
     * continuous line; a null photo gives an empty string.
     */
    fun getBase64ImageString(photo: Bitmap?): String {
        return if (photo != null) {
            val baos = ByteArrayOutputStream()
            photo.compress(Bitmap.CompressFormat.PNG, 100, baos)
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } else ""
    }

    /**
     * Reverses getBase64ImageString and returns null when the text is not valid Base64.
     */
    fun getBitmapFromString(base64: String): Bitmap? {
        try {
            // Base64.DEFAULT accepts input with or without line breaks, so NO_WRAP strings from
            // getBase64ImageString decode here.
            val encodeByte = Base64.decode(base64, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
        } catch (e: Exception) {
            e.message
            // The exception is dropped and callers only see null; BitmapFactory also returns null
            // when the bytes are not an image.
            return null
        }
    }

    /**
     * Replaces the stored countries with countryList. It queues an async transaction that deletes
     * every Country row, closes this thread's Realm, then queues a second async transaction with
     * the insert.
     */
    fun saveCountryToRealm() {

        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransactionAsync { realm -> realm.where(Country::class.java).findAll().deleteAllFromRealm() }
        } finally {
            realm?.close()

            // Runs in finally, so the insert is queued even when getting the Realm or queuing the
            // delete threw.
            saveAfterDeleteCountryToRealm()
        }
    }

    /**
     * The lambda reads the countryList property when the background transaction runs, not when it
     * is queued, so replacing countryList in between changes what gets written.
     */
    private fun saveAfterDeleteCountryToRealm() {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync { realm ->
                realm.insert(countryList)
            }
        } finally {
            realm?.close()
        }
    }

    /**
     * Loads every stored Country into countryList, replacing the in-memory list; an empty store
     * gives an empty list.
     */
    fun getCountrysFromRealm() {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            val storedCountries: RealmResults<Country> = realm.where(Country::class.java).findAll()
            countryList = ArrayList<Country>()
            // copyFromRealm returns detached objects, which stay usable after the Realm is closed
            // below.
            countryList = realm.copyFromRealm(storedCountries)
        } finally {
            realm?.close()
        }
    }

    /**
     * Same delete-then-insert replacement as saveCountryToRealm, applied to typeEventList.
     */
    fun saveTypeEventToRealm() {

        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransactionAsync { realm -> realm.where(TypeEvent::class.java).findAll().deleteAllFromRealm() }
        } finally {
            realm?.close()

            saveAfterDeleteTypeEventToRealm()
        }
    }

    /**
     * Like the country version, the insert reads typeEventList when the background transaction
     * runs.
     */
    private fun saveAfterDeleteTypeEventToRealm() {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync { realm ->
                realm.insert(typeEventList)
            }
        } finally {
            realm?.close()
        }
    }

    /**
     * Replaces typeEventList with detached copies of every stored TypeEvent.
     */
    fun getTypeEventFromRealm() {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            val storedTypes: RealmResults<TypeEvent> = realm.where(TypeEvent::class.java).findAll()
            typeEventList = ArrayList<TypeEvent>()
            typeEventList = realm.copyFromRealm(storedTypes)
        } finally {
            realm?.close()
        }
    }

    //EVENTS
    fun saveEventListToRealm(eventList: List<Event>, baseList: EventBaseList) {
        // Saving an event list is done entirely by the delete-then-insert chain below.
        deleteEventListToRealm(eventList, baseList)
    }

    /**
     * Deletes only events whose eventBaseList equals baseList.description(), so lists stored under
     * other base lists are kept.
     */
    private fun deleteEventListToRealm(eventList: List<Event>, baseList: EventBaseList) {

        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransactionAsync { realm -> realm.where(Event::class.java).equalTo("eventBaseList", baseList.description()).findAll().deleteAllFromRealm() }
        } finally {
            realm?.close()

            // Queued from finally, so the insert step follows even when the delete could not be
            // queued.
            saveAfterDeleteEventListToRealm(eventList, baseList)
        }
    }

    /**
     * The insert transaction repeats the filtered delete, so inside this single transaction the
     * rows for baseList are cleared before eventList is inserted.
     */
    private fun saveAfterDeleteEventListToRealm(eventList: List<Event>, baseList: EventBaseList) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync { realm ->
                realm.where(Event::class.java).equalTo("eventBaseList", baseList.description()).findAll().deleteAllFromRealm()

                // Each inserted event keeps whatever eventBaseList it already has; only events
                // whose field equals baseList.description() are found again by
                // getEventListFromRealm for that list.
                realm.insert(eventList)
            }
        } finally {
            realm?.close()
        }
    }

    /**
     * Returns detached copies of the events stored under baseList, or an empty list when there are
     * none.
     */
    fun getEventListFromRealm(baseList: EventBaseList): MutableList<Event> {
        var realm: Realm? = null
        var eventList: MutableList<Event> = mutableListOf()
        try {
            realm = Realm.getDefaultInstance()

            val storedEvents: RealmResults<Event> = realm.where(Event::class.java).equalTo("eventBaseList", baseList.description()).findAll()

            eventList = realm.copyFromRealm(storedEvents)
        } finally {
            realm?.close()
        }

        return eventList
    }

    //Push Notification
    fun saveAfterDeletePushNotificationListToRealm(notifList: List<PushNotification>) {

        // One async transaction deletes every stored notification and inserts notifList, so the
        // store ends up holding exactly the new list.
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync { realm ->
                realm.where(PushNotification::class.java).findAll().deleteAllFromRealm()

                realm.insert(notifList)
            }
        } finally {
            realm?.close()
        }
    }

    /**
     * Returns detached copies of every stored notification; empty when none are stored.
     */
    fun getPushNotificationListFromRealm(): MutableList<PushNotification> {

        var realm: Realm? = null
        var notifList: MutableList<PushNotification> = mutableListOf()
        try {
            realm = Realm.getDefaultInstance()

            val storedNotifications: RealmResults<PushNotification> = realm.where(PushNotification::class.java).findAll()

            notifList = realm.copyFromRealm(storedNotifications)
        } finally {
            realm?.close()
        }

        return notifList
    }

    //USER
    fun saveUserToRealm(user: User) {

        // Stores user as the current user: it deletes rows whose userBaseList is
        // UserBaseList.Current's description, then queues the insert from finally.
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransactionAsync { realm -> realm.where(User::class.java).equalTo("userBaseList", UserBaseList.Current.description()).findAll().deleteAllFromRealm() }
        } finally {
            realm?.close()

            saveAfterDeleteUserToRealm(user)
        }
    }

    /**
     * Inserts the user as given; getUserFromRealm finds it later only if its userBaseList field
     * holds UserBaseList.Current's description.
     */
    private fun saveAfterDeleteUserToRealm(user: User) {

        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync { realm ->
                realm.insert(user)
            }
        } finally {
            realm?.close()
        }
    }

    /**
     * Deletes only the current-user rows; users saved under other base lists are kept.
     */
    fun removeUserFromRealm() {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransactionAsync { realm -> realm.where(User::class.java).equalTo("userBaseList", UserBaseList.Current.description()).findAll().deleteAllFromRealm() }
        } finally {
            realm?.close()
        }
    }

    /**
     * Loads the stored current user into thisUser and then calls done. When no user is stored,
     * thisUser is left as it was.
     */
    fun getUserFromRealm(done: () -> Unit) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            // findFirst returns the first match, so if several current-user rows exist only one is
            // loaded.
            val user: User? = realm.where(User::class.java).equalTo("userBaseList", UserBaseList.Current.description()).findFirst()

            user?.let {
                val userCopy = realm.copyFromRealm(it)
                // Fills in a missing country with the Romania entry; if countryList is empty it is
                // loaded from Realm first, and when RO is not found the user gets Country(true).
                if (userCopy.adress.country == null) {
                    userCopy.adress.country = getCountryByISO("RO")
                }
                // A detached copy is stored, so thisUser stays valid after the Realm is closed.
                thisUser = userCopy
            }
        } finally {
            realm?.close()
            // Called from finally, so done runs even when the lookup throws, before the exception
            // propagates.
            done()
        }
    }

    /**
     * Replaces users under baseList: it deletes rows whose userBaseList equals
     * baseList.description(), then queues the insert.
     */
    fun saveUserListToRealm(userList: List<User>, baseList: UserBaseList) {

        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransactionAsync { realm -> realm.where(User::class.java).equalTo("userBaseList", baseList.description()).findAll().deleteAllFromRealm() }
        } finally {
            realm?.close()

            saveAfterDeleteUserListToRealm(userList, baseList)
        }
    }

    /**
     * Inserts userList as given; baseList is only used by the preceding delete.
     */
    private fun saveAfterDeleteUserListToRealm(userList: List<User>, baseList: UserBaseList) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync { realm ->
                realm.insert(userList)
            }
        } finally {
            realm?.close()
        }
    }

    /**
     * Returns detached copies of the users stored under baseList, or an empty list.
     */
    fun getUserListFromRealm(baseList: UserBaseList): MutableList<User> {
        var realm: Realm? = null
        var userList: MutableList<User> = mutableListOf()
        try {
            realm = Realm.getDefaultInstance()

            val storedUsers: RealmResults<User> = realm.where(User::class.java).equalTo("userBaseList", baseList.description()).findAll()

            userList = realm.copyFromRealm(storedUsers)
        } finally {
            realm?.close()
        }

        return userList
    }

    /**
     * Reads the last synced server version of each of the four books from MyPrefs; a book never
     * synced reads as 0.
     */
    private fun getLastSyncFromOffline(): DownloadBook {
        val lastSync = DownloadBook()

        val prefs: SharedPreferences = AppDelegate.getAppContext().getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE)
        lastSync.scd = prefs.getInt("scdKey", 0)
        lastSync.alteCantari = prefs.getInt("alteKey", 0)
        lastSync.poezii = prefs.getInt("poeziiKey", 0)
        lastSync.colinde = prefs.getInt("colindeKey", 0)

        return lastSync
    }

    /**
     * Writes the four versions back under the same keys getLastSyncFromOffline reads.
     */
    private fun setLastSyncFromOffline(syncBook: DownloadBook) {

        val prefs: SharedPreferences = AppDelegate.getAppContext().getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        editor.putInt("scdKey", syncBook.scd)
        editor.putInt("alteKey", syncBook.alteCantari)
        editor.putInt("colindeKey", syncBook.colinde)
        editor.putInt("poeziiKey", syncBook.poezii)

        editor.apply()
    }

    /**
     * Versions for the sync in progress: loaded when it starts, updated by each successful
     * response and persisted by checkIfDoneContent.
     */
    private var lastSync = DownloadBook()
    /**
     * Starts a full book sync after a five second delay; each book is requested with the version
     * it was last synced at.
     */
    fun getAllContentFromServer(forceUpdate: Boolean = false, loader: LinearLayout? = null) {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, typically the main thread.
        Handler().postDelayed({

            // Marks the sync as running before any request is issued.
            finishDownload = false
            lastSync = getLastSyncFromOffline()
            if (forceUpdate) {
                // A forced refresh downloads every book again, except the poems
                val curentSync = lastSync
                // Example: stored versions scd 7, alteCantari 3, colinde 2, poezii 5 become 0, 0,
                // 0, 5, so the first three books are requested from version 0.
                lastSync = DownloadBook()
                lastSync.poezii = curentSync.poezii
            }

            // Replaces any loader from an earlier call; only the latest one is hidden at the end.
            loaderView = loader

            // Resetting here means a sync started before the previous one finished shares the
            // counter with its leftover responses.
            curentNumberBookDownloaded = 0
            messageDownloaded = ""
            // The four calls return at once; responses arrive later on the main thread in any
            // order.
            getBookFromServer(lastSync.scd, SelectedBookType.SaCantamDomnului)

            getBookFromServer(lastSync.alteCantari, SelectedBookType.AlteCantari)

            getBookFromServer(lastSync.colinde, SelectedBookType.Colinde)

            getBookFromServer(lastSync.poezii, SelectedBookType.Poezii)

        }, 5000)
    }

    /**
     * Called after each response. Once maxNumberBook responses have been counted it finishes the
     * sync, so it acts only on the fourth call.
     */
    private fun checkIfDoneContent() {
        if (curentNumberBookDownloaded >= maxNumberBook) {

            // A non-blank message means at least one book parsed, for example "X Y " after two
            // books, and only then are the new versions persisted.
            if (!messageDownloaded.isNullOrBlank()) {
                // Versions are saved only when something was downloaded; when every request failed
                // or returned nothing, the stored versions stay as they were.
                setLastSyncFromOffline(lastSync)
                Toast.makeText(AppDelegate.getAppContext(), "S-a sincronizat $messageDownloaded !", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(AppDelegate.getAppContext(), "Toate datele sunt actualizate!", Toast.LENGTH_LONG).show()
            }

            // Runs in both branches, so the loader is hidden whether or not anything changed.
            finishDownload = true
            loaderView?.visibility = View.GONE
        }
    }

    /**
     * Requests one book from the endpoint matching typeBook, passing key as the last known
     * version. The four branches are copies with different endpoints, so a change to parsing must
     * be made in all four.
     */
    private fun getBookFromServer(key: Int, typeBook: SelectedBookType) {

        when (typeBook) {
            // Work runs on the io scheduler and results come back on the main thread, so the
            // counters and the singleton are updated on the main thread.
            SelectedBookType.SaCantamDomnului -> disposeComposite.add(
                    RestClient.getInstance().book.getSaCantamDomnului(key)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { response ->

                                var volumePoeziiList: MutableList<VolumPoezii> = mutableListOf()
                                var bookList: MutableList<Book> = mutableListOf()
                                // The response must be a JsonObject with an arrayBook array and an
                                // integer version; any other shape skips every update below but
                                // still counts as finished.
                                val responseJsonObject = response as? JsonObject

                                responseJsonObject?.let {
                                    val jsonArray = it["arrayBook"] as? JsonArray
                                    // The version is read before the array is checked, so a
                                    // missing version ends this callback with an exception.
                                    val version = it["version"].asInt

                                    jsonArray?.let { array ->

                                        if (typeBook == SelectedBookType.Poezii) {
                                            array.forEach { item ->
                                                val book = item.asJsonObject
                                                volumePoeziiList.add(VolumPoezii(book))
                                            }
                                        } else {
                                            array.forEach { item ->
                                                val book = item.asJsonObject
                                                bookList.add(Book(book, typeBook.string))
                                            }
                                        }

                                        // Passes the parsed books and the type's integer to the
                                        // singleton, which returns the list that is then stored.
                                        bookList = bookSingleton.updateListWithBooks(bookList, typeBook.integer)
                                        // Updates the singleton's list for this book and records
                                        // the server version in lastSync, which checkIfDoneContent
                                        // persists.
                                        when (typeBook) {
                                            SelectedBookType.SaCantamDomnului -> {
                                                bookSingleton.saCantamDomnului = bookList
                                                lastSync.scd = version
                                            }

                                            SelectedBookType.AlteCantari -> {
                                                bookSingleton.alteCantari = bookList
                                                lastSync.alteCantari = version
                                            }
                                            SelectedBookType.Colinde -> {
                                                bookSingleton.colinde = bookList
                                                lastSync.colinde = version
                                            }
                                            SelectedBookType.Poezii -> {
                                                bookSingleton.allVolumePoems = volumePoeziiList
                                                lastSync.poezii = version
                                            }
                                            else -> Log.d("Else Success", "Gol")
                                        }

                                        // Replaces the stored books of this type in Realm, or all
                                        // stored volumes for poems.
                                        when (typeBook) {
                                            SelectedBookType.Poezii -> saveVolumeToRealm(volumePoeziiList)
                                            else -> saveBookToRealm(bookList, typeBook)
                                        }

                                        // If the user currently has this book selected, raises the
                                        // singleton's reload flag so the table of contents is
                                        // rebuilt from the new data.
                                        settings.value?.let { settings ->
                                            if (settings.selectedBook == typeBook.integer) {
                                                bookSingleton.reloadCuprinsFromNewDataFromServer = true
                                            }
                                        }
                                        // Only reached when arrayBook was present, so the toast
                                        // lists just the books that parsed.
                                        messageDownloaded += "${typeBook.fullName} "
                                    }
                                }

                                // Counted on every success, even when the body had no usable data.
                                curentNumberBookDownloaded += 1
                                checkIfDoneContent()

                            }, Consumer { error ->
                        Log.d("GetBOOK", error.extractServerError())
                        // An error also counts as finished, so one failed book does not keep the
                        // sync from ending.
                        curentNumberBookDownloaded += 1
                        checkIfDoneContent()
                    }))

            // Same handling as above, requesting AlteCantari.
            SelectedBookType.AlteCantari -> disposeComposite.add(
                    RestClient.getInstance().book.getAlteCantari(key)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { response ->

                                var volumePoeziiList: MutableList<VolumPoezii> = mutableListOf()
                                var bookList: MutableList<Book> = mutableListOf()
                                val responseJsonObject = response as? JsonObject

                                responseJsonObject?.let {
                                    val jsonArray = it["arrayBook"] as? JsonArray
                                    val version = it["version"].asInt

                                    jsonArray?.let { array ->

                                        if (typeBook == SelectedBookType.Poezii) {
                                            array.forEach { item ->
                                                val book = item.asJsonObject
                                                volumePoeziiList.add(VolumPoezii(book))
                                            }
                                        } else {
                                            array.forEach { item ->
                                                val book = item.asJsonObject
                                                bookList.add(Book(book, typeBook.string))
                                            }
                                        }

                                        bookList = bookSingleton.updateListWithBooks(bookList, typeBook.integer)
                                        when (typeBook) {
                                            SelectedBookType.SaCantamDomnului -> {
                                                bookSingleton.saCantamDomnului = bookList
                                                lastSync.scd = version
                                            }
                                            SelectedBookType.AlteCantari -> {
                                                bookSingleton.alteCantari = bookList
                                                lastSync.alteCantari = version
                                            }
                                            SelectedBookType.Colinde -> {
                                                bookSingleton.colinde = bookList
                                                lastSync.colinde = version
                                            }
                                            SelectedBookType.Poezii -> {
                                                bookSingleton.allVolumePoems = volumePoeziiList
                                                lastSync.poezii = version
                                            }
                                            else -> Log.d("Else Success", "Gol")
                                        }

                                        when (typeBook) {
                                            SelectedBookType.Poezii -> saveVolumeToRealm(volumePoeziiList)
                                            else -> saveBookToRealm(bookList, typeBook)
                                        }

                                        settings.value?.let { settings ->

                                            if (settings.selectedBook == typeBook.integer) {
                                                bookSingleton.reloadCuprinsFromNewDataFromServer = true
                                            }
                                        }
                                        messageDownloaded += "${typeBook.fullName} "
                                    }
                                }

                                curentNumberBookDownloaded += 1
                                checkIfDoneContent()

                            }, Consumer { error ->
                        Log.d("GetBOOK", error.extractServerError())
                        curentNumberBookDownloaded += 1
                        checkIfDoneContent()
                    }))
            // Same handling as above, requesting Colinde.
            SelectedBookType.Colinde -> disposeComposite.add(
                    RestClient.getInstance().book.getColinde(key)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { response ->
                                var volumePoeziiList: MutableList<VolumPoezii> = mutableListOf()
                                var bookList: MutableList<Book> = mutableListOf()
                                val responseJsonObject = response as? JsonObject

                                responseJsonObject?.let {
                                    val jsonArray = it["arrayBook"] as? JsonArray
                                    val version = it["version"].asInt

                                    jsonArray?.let { array ->

                                        if (typeBook == SelectedBookType.Poezii) {
                                            array.forEach { item ->
                                                val book = item.asJsonObject
                                                volumePoeziiList.add(VolumPoezii(book))
                                            }
                                        } else {
                                            array.forEach { item ->
                                                val book = item.asJsonObject
                                                bookList.add(Book(book, typeBook.string))
                                            }
                                        }

                                        bookList = bookSingleton.updateListWithBooks(bookList, typeBook.integer)

                                        when (typeBook) {
                                            SelectedBookType.SaCantamDomnului -> {
                                                bookSingleton.saCantamDomnului = bookList
                                                lastSync.scd = version
                                            }
                                            SelectedBookType.AlteCantari -> {
                                                bookSingleton.alteCantari = bookList
                                                lastSync.alteCantari = version
                                            }
                                            SelectedBookType.Colinde -> {
                                                bookSingleton.colinde = bookList
                                                lastSync.colinde = version
                                            }
                                            SelectedBookType.Poezii -> {
                                                bookSingleton.allVolumePoems = volumePoeziiList
                                                lastSync.poezii = version
                                            }
                                            else -> Log.d("Else Success", "Gol")
                                        }

                                        when (typeBook) {
                                            SelectedBookType.Poezii -> saveVolumeToRealm(volumePoeziiList)
                                            else -> saveBookToRealm(bookList, typeBook)
                                        }

                                        settings.value?.let { settings ->

                                            if (settings.selectedBook == typeBook.integer) {
                                                bookSingleton.reloadCuprinsFromNewDataFromServer = true
                                            }
                                        }
                                        messageDownloaded += "${typeBook.fullName} "
                                    }
                                }

                                curentNumberBookDownloaded += 1
                                checkIfDoneContent()

                            }, Consumer { error ->
                        Log.d("GetBOOK", error.extractServerError())
                        curentNumberBookDownloaded += 1
                        checkIfDoneContent()
                    }))
            // Same handling as above, requesting Poezii; for this type the array is parsed into
            // VolumPoezii objects, which are stored and saved as volumes.
            SelectedBookType.Poezii -> disposeComposite.add(
                    RestClient.getInstance().book.getPoezii(key)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { response ->

                                var volumePoeziiList: MutableList<VolumPoezii> = mutableListOf()
                                var bookList: MutableList<Book> = mutableListOf()
                                val responseJsonObject = response as? JsonObject

                                responseJsonObject?.let {
                                    val jsonArray = it["arrayBook"] as? JsonArray
                                    val version = it["version"].asInt

                                    jsonArray?.let { array ->

                                        if (typeBook == SelectedBookType.Poezii) {
                                            array.forEach { item ->
                                                val book = item.asJsonObject
                                                volumePoeziiList.add(VolumPoezii(book))
                                            }
                                        } else {
                                            array.forEach { item ->
                                                val book = item.asJsonObject
                                                bookList.add(Book(book, typeBook.string))
                                            }
                                        }

                                        bookList = bookSingleton.updateListWithBooks(bookList, typeBook.integer)
                                        when (typeBook) {
                                            SelectedBookType.SaCantamDomnului -> {
                                                bookSingleton.saCantamDomnului = bookList
                                                lastSync.scd = version
                                            }
                                            SelectedBookType.AlteCantari -> {
                                                bookSingleton.alteCantari = bookList
                                                lastSync.alteCantari = version
                                            }
                                            SelectedBookType.Colinde -> {
                                                bookSingleton.colinde = bookList
                                                lastSync.colinde = version
                                            }
                                            SelectedBookType.Poezii -> {
                                                bookSingleton.allVolumePoems = volumePoeziiList
                                                lastSync.poezii = version
                                            }
                                            else -> Log.d("Else Success", "Gol")
                                        }

                                        when (typeBook) {
                                            SelectedBookType.Poezii -> saveVolumeToRealm(volumePoeziiList)
                                            else -> saveBookToRealm(bookList, typeBook)
                                        }

                                        settings.value?.let { settings ->

                                            if (settings.selectedBook == typeBook.integer) {
                                                bookSingleton.reloadCuprinsFromNewDataFromServer = true
                                            }
                                        }

                                        messageDownloaded += "${typeBook.fullName} "
                                    }
                                }

                                curentNumberBookDownloaded += 1
                                checkIfDoneContent()

                            }, Consumer { error ->
                        Log.d("GetBOOK", error.extractServerError())
                        curentNumberBookDownloaded += 1
                        checkIfDoneContent()
                    }))
            else -> {
            }
        }
    }

    /**
     * Runs synchronously and builds two lists: forSearch gets the three song books plus every
     * poem, and forFavorite gets the same songs plus the same poem objects.
     */
    fun getAllBooksIncludeVolume(forSearch: (MutableList<Book>) -> Unit, forFavorite: (List<Book>) -> Unit) {

        var allBooks: MutableList<Book> = mutableListOf()
        val allVolume: MutableList<Book> = mutableListOf()

        // getAllBooksFromRealmSyncron calls back before returning, so allBooks is filled when the
        // next loop runs.
        getAllBooksFromRealmSyncron {
            allBooks = (allBooks + it).toMutableList()
        }

        // Adds the book's display name to each title, for example a title T of type
        // SaCantamDomnului becomes "T (<fullName>)"; a type outside the three gives "T ()".
        allBooks.forEach {
            val bookName = when {
                it.typeBook == SelectedBookType.SaCantamDomnului.string -> {
                    SelectedBookType.SaCantamDomnului.fullName
                }
                it.typeBook == SelectedBookType.AlteCantari.string -> {
                    SelectedBookType.AlteCantari.fullName
                }
                it.typeBook == SelectedBookType.Colinde.string -> {
                    SelectedBookType.Colinde.fullName
                }
                else -> ""
            }

            // These are detached copies, so the changed titles are not written back to Realm, and
            // each call starts again from the stored titles.
            it.title += " ($bookName)"
        }

        var allBooksWithoutVolume: MutableList<Book> = mutableListOf()

        var volumeList = mutableListOf<VolumPoezii>()
        var volumeListForFavorite = mutableListOf<Book>()

        // Used only when volumes have to be rebuilt from assets.
        val editor = AppDelegate.getAppContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()

        // The singleton's volumes are used when present; otherwise Realm is tried, and assets are
        // used when Realm is empty or fails.
        if (bookSingleton.allVolumePoems.isEmpty()) {
            getVolumeFromRealm({ volumePoemList ->
                if (volumePoemList.size == 0) {
                    // Setting the poem version to 0 in MyPrefs means the next sync asks for poems
                    // from scratch after falling back to assets.
                    editor.putInt(SelectedBookType.Poezii.key, 0)
                    editor.apply()

                    // The singleton and volumeList get separate reads of the assets, so changes to
                    // one list's volumes do not reach the other.
                    bookSingleton.allVolumePoems = bookSingleton.readAllVolumeFromAssets()
                    volumeList = bookSingleton.readAllVolumeFromAssets()

                } else {
                    bookSingleton.allVolumePoems = volumePoemList
                    volumeList = volumePoemList
                }

            }, {
                // Same asset fallback as above, taken when the Realm read throws.
                editor.putInt(SelectedBookType.Poezii.key, 0)
                editor.apply()

                bookSingleton.allVolumePoems = bookSingleton.readAllVolumeFromAssets()
                volumeList = bookSingleton.readAllVolumeFromAssets()
            })
        } else {
            // These are the singleton's own objects, so the volume labels set below also change
            // the cached volumes.
            volumeList = bookSingleton.allVolumePoems
        }

        // Each poem is added to both allVolume and allBooksWithoutVolume as the same object, so
        // the label is visible in both results.
        volumeList.forEach {
            it.volum.forEach { book ->
                allVolume.add(book)
                // Labels each poem with its volume name in parentheses, for example "(N)" for a
                // volume named N.
                book.volume = "(${it.name})"
                allBooksWithoutVolume.add(book)
            }
        }

        // Both lists hold allBooks first, then every poem in volume order.
        volumeListForFavorite = (allBooks + allVolume).toMutableList()
        allBooksWithoutVolume = (allBooks + allBooksWithoutVolume).toMutableList()

        // Both callbacks run synchronously, search first, then favourites.
        forSearch(allBooksWithoutVolume)
        forFavorite(volumeListForFavorite)
    }

    /**
     * Replaces the stored books of one type: it deletes rows whose typeBook equals
     * typeBook.string, then queues the insert from finally.
     */
    fun saveBookToRealm(books: List<Book>, typeBook: SelectedBookType) {

        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransactionAsync { realm -> realm.where(Book::class.java).equalTo("typeBook", typeBook.string).findAll().deleteAllFromRealm() }
        } finally {
            realm?.close()

            saveAfterDeleteBookListToRealm(books)
        }
    }

    /**
     * Inserts books as given; they are found by type again only if each book's typeBook field
     * matches the string used by the readers.
     */
    private fun saveAfterDeleteBookListToRealm(books: List<Book>) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync { realm ->
                realm.insert(books)
            }
        } finally {
            realm?.close()
        }
    }


    /**
     * Reads the stored books of one type as detached copies. If anything throws, fail is called
     * and success is not; on success the Realm is already closed when success runs.
     */
    fun getBookFromRealm(typeBook: SelectedBookType, success: (MutableList<Book>) -> Unit, fail: () -> Unit) {
        var realm: Realm? = null
        var books: MutableList<Book> = mutableListOf()
        try {
            try {
                realm = Realm.getDefaultInstance()

                // executeTransaction blocks the calling thread until the query and copy finish.
                realm?.executeTransaction { realm ->

                    val storedBooks: RealmResults<Book> = realm.where(Book::class.java).equalTo("typeBook", typeBook.string).findAll()

                    books = realm.copyFromRealm(storedBooks)
                }
            } catch (_: Exception) {
                // The return still runs the outer finally, so the Realm is closed on the failure
                // path as well.
                fail()
                return
            }
        } finally {
            realm?.close()
        }
        success(books)
    }

    /**
     * Behaves the same as getBookFromRealm: a blocking read of one type, with fail on any
     * exception.
     */
    fun getBookFromRealmSyncron(typeBook: SelectedBookType, success: (MutableList<Book>) -> Unit, fail: () -> Unit) {
        var realm: Realm? = null
        var books: MutableList<Book> = mutableListOf()
        try {
            try {
                realm = Realm.getDefaultInstance()

                realm.executeTransaction { realm ->

                    val storedBooks: RealmResults<Book> = realm.where(Book::class.java).equalTo("typeBook", typeBook.string).findAll()

                    books = realm.copyFromRealm(storedBooks)
                }
            } catch (_: Exception) {
                fail()
                return
            }
        } finally {
            realm?.close()
        }
        success(books)
    }

    /**
     * Reads all three song books in one blocking transaction and passes them to success, in the
     * order SaCantamDomnului, AlteCantari, Colinde.
     */
    fun getAllBooksFromRealmSyncron(success: (MutableList<Book>) -> Unit) {
        var realm: Realm? = null
        var books: MutableList<Book> = mutableListOf()
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransaction { realm ->

                val scd = realm.where(Book::class.java).equalTo("typeBook", SelectedBookType.SaCantamDomnului.string).findAll()
                val alteCantari = realm.where(Book::class.java).equalTo("typeBook", SelectedBookType.AlteCantari.string).findAll()
                val colinde = realm.where(Book::class.java).equalTo("typeBook", SelectedBookType.Colinde.string).findAll()

                // Joining the three results gives a plain list, which copyFromRealm then detaches
                // in that same order.
                val storedBooks = scd + alteCantari + colinde

                books = realm.copyFromRealm(storedBooks)
            }
        } finally {
            realm?.close()
            // success runs in finally: if the read throws it still receives the empty list before
            // the exception propagates, and it always runs after the Realm is closed.
            success(books)
        }
    }

    /**
     * Blocking read of every stored poem volume as detached copies; on any exception fail runs
     * instead of success.
     */
    fun getVolumeFromRealm(success: (MutableList<VolumPoezii>) -> Unit, fail: () -> Unit) {
        var realm: Realm? = null
        var volumes: MutableList<VolumPoezii> = mutableListOf()
        try {
            try {
                realm = Realm.getDefaultInstance()

                realm?.executeTransaction { realm ->

                    val storedVolumes: RealmResults<VolumPoezii> = realm.where(VolumPoezii::class.java).findAll()

                    volumes = realm.copyFromRealm(storedVolumes)
                }
            } catch (_: Exception) {
                fail()
                return
            }
        } finally {
            realm?.close()
        }
        success(volumes)
    }

    /**
     * Replaces every stored volume: a delete-all transaction, then the insert queued from finally.
     */
    fun saveVolumeToRealm(Volume: MutableList<VolumPoezii>) {

        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransactionAsync { realm -> realm.where(VolumPoezii::class.java).findAll().deleteAllFromRealm() }
        } finally {
            realm?.close()

            saveAfterDeleteVolumeListToRealm(Volume)
        }
    }

    /**
     * Inserts the volumes exactly as passed in.
     */
    private fun saveAfterDeleteVolumeListToRealm(Volume: MutableList<VolumPoezii>) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync { realm ->

                realm.insert(Volume)
            }
        } finally {
            realm?.close()
        }
    }

    /**
     * Saving local events is done entirely by the delete-then-insert chain below.
     */
    fun saveLocalEventListToRealm(eventList: List<LocalEvent>) {
        deleteLocalEventListToRealm(eventList)
    }

    /**
     * Deletes every stored LocalEvent, then queues the insert from finally.
     */
    private fun deleteLocalEventListToRealm(eventList: List<LocalEvent>) {

        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm.executeTransactionAsync { realm -> realm.where(LocalEvent::class.java).findAll().deleteAllFromRealm() }
        } finally {
            realm?.close()

            saveAfterDeleteLocalEventListToRealm(eventList)
        }
    }

    /**
     * The insert transaction clears all local events again before inserting, so the store holds
     * exactly eventList after this transaction.
     */
    private fun saveAfterDeleteLocalEventListToRealm(eventList: List<LocalEvent>) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync { realm ->
                realm.where(LocalEvent::class.java).findAll().deleteAllFromRealm()

                realm.insert(eventList)
            }
        } finally {
            realm?.close()
        }
    }

    /**
     * Returns detached copies of every stored LocalEvent, or an empty list.
     */
    fun getLocalEventListFromRealm(): MutableList<LocalEvent> {
        var realm: Realm? = null
        var eventList: MutableList<LocalEvent> = mutableListOf()
        try {
            realm = Realm.getDefaultInstance()

            val storedLocalEvents: RealmResults<LocalEvent> = realm.where(LocalEvent::class.java).findAll()

            eventList = realm.copyFromRealm(storedLocalEvents)
        } finally {
            realm?.close()
        }

        return eventList
    }

    /**
     * Holds the shared handler. Because instance is a var, assigning a new SocialHandler replaces
     * all in-memory state for every later caller.
     */
    companion object {
        var instance = SocialHandler()
        /**
         * Exposes the shared handler to Java callers as sharedInstance().
         */
        @JvmName("sharedInstance") fun getInstance() = instance
    }
}
