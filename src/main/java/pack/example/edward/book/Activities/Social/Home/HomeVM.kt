/*
 * Holds the home screen state and publishes it through Rx subjects: the book list for the selected
 * type, poem volumes, events, messages, and the update and sync flags. Construction seeds those
 * subjects and starts background loads of countries, event types, the app version and the search
 * index. Book lists come from the BookSingleton in memory, then from Realm, and are ordered by the
 * settings. Server calls go through RestClient on the io scheduler and are observed on the main
 * thread. Every subscription is kept in disposeComposite. checkIfMustSyncFavorite is guarded by
 * synckBookInProgress, and context must be set before any favorite sync runs.
 */
package pack.example.edward.book.Activities.Social.Home

import android.content.Context
import android.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers.io
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.Locale

import pack.example.edward.book.Activities.Social.BtnType
import pack.example.edward.book.Activities.Social.SocialAvertVC
import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.BookSingleton
import pack.example.edward.book.Models.SelectedBookType
import pack.example.edward.book.Models.SettingsModel
import pack.example.edward.book.Models.Social.Country
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Social.EventBaseList
import pack.example.edward.book.Models.Social.EventStatus
import pack.example.edward.book.Models.Social.TypeEvent
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Models.Util.internetConnectionError
import pack.example.edward.book.Models.Utility
import pack.example.edward.book.Models.VolumPoezii
import pack.example.edward.book.Network.RestClient

const val numberElementOfPage = 10

class HomeVM {
    /**
     * This must be assigned before checkIfMustSyncFavorite or sendMyFavorite runs, because both
     * read it for the network and foreground checks, and reading an unassigned lateinit property
     * throws.
     */
    lateinit var context: Context
    var searchActive = false
    /**
     * True while a favorite upload is under way. checkIfMustSyncFavorite returns early while it is
     * set, and the send paths reset it when they finish or skip.
     */
    internal var synckBookInProgress = false
    internal var TAG = HomeVM::class.java.name
    /**
     * Every server call and subject subscription made here is added to this container, so
     * disposing it ends all of them.
     */
    var disposeComposite = CompositeDisposable()
    internal val socialHandler = SocialHandler.getInstance()
    /**
     * Page number sent as page to the event list calls. Page 1 starts the list afresh, higher
     * pages append to it, and a failed request steps the number back by one.
     */
    var currentPage: Int = 1
    /**
     * Search text. It is matched against books in searchInBook and, when not blank, is sent as
     * search_key in the event filters.
     */
    var searchTxt = ""
    var lastPage = 1
    /**
     * Carries both error texts and success notices, such as the favorite sync confirmation. Being
     * a BehaviorSubject, it replays the last message to each new subscriber.
     */
    var responseError = BehaviorSubject.create<String>()
    val currentScreen = BehaviorSubject.create<HomeScreen>()
    var events: BehaviorSubject<List<Event>> = BehaviorSubject.create()
    val currentBook = BehaviorSubject.create<SelectedBookType>()
    var bookSelectedList = BehaviorSubject.create<List<Book>>()
    var volumSelectedList = BehaviorSubject.create<List<VolumPoezii>>()
    /**
     * Search index filled by initBooksForSearch. It stays empty until that load returns, so
     * searchInBook finds nothing before then.
     */
    var allBookForSearch: MutableList<Book> = mutableListOf()
    val showDetailsFilterBtn = BehaviorSubject.create<Boolean>()
    val syncFavoriteListBtn = BehaviorSubject.create<Boolean>()
    val showUpdateInfo = BehaviorSubject.create<Boolean>()
    val updateSideMenu = BehaviorSubject.create<Boolean>()
    /**
     * For Poezii, true shows the volume list and false shows the poems of
     * bookSingleton.selectedVolum.
     */
    var showVolum = true
    /**
     * Replaced in init by the singleton's current settings when they are present. isSorted chooses
     * title order over number order, and searchInContent adds the book text to the search.
     */
    var settings = SettingsModel()
    /**
     * Receives the yes or no answer from the delete-all prompt shown in sendMyFavorite;
     * ConfirmDeleteSubscriber acts on it.
     */
    var confirmDeleteAll = PublishSubject.create<Boolean>()
    var bookSingleton = BookSingleton.getInstance()

    /**
     * Settings are taken first so later sorting and searching use them. The seeded values give
     * each subject a value that subscribers receive at once, before any server call returns.
     */
    init {
        bookSingleton.curentSettings.value?.let  {
            settings = it
        }
        currentScreen.onNext(socialHandler.openHomeScreenForPushNotification)
        currentBook.onNext(SelectedBookType.SaCantamDomnului)
        showDetailsFilterBtn.onNext(false)
        syncFavoriteListBtn.onNext(false)
        showUpdateInfo.onNext(false)
        getCountryList()
        getEventTypeList()
        checkUpdateApp()
        initBooksForSearch()
        // The subscription to the delete-all answer lives as long as this view model's composite.
        disposeComposite.add(confirmDeleteAllFavoriteOnServerSubscriber())
    }

    /**
     * Only the MyEvent and NewEvent screens load events. Any other screen, or no screen value yet,
     * does nothing.
     */
    fun getEventFromServerBySelection() {
        currentScreen.value?.let {
            when (it) {
                HomeScreen.MyEvent -> getMyEventsFromServer()
                HomeScreen.NewEvent -> getEventsFromServer()
                else -> {}
            }
        }
    }

    /**
     * Loads every book, volumes included, into the search index. On failure the previous index is
     * kept.
     */
    fun initBooksForSearch() {
        socialHandler.getAllBooksIncludeVolume(
            { allBookForSearch = it },
            { }
        )
    }

    /**
     * Each book is matched on its number and title, plus its text when searchInContent is on,
     * after both sides are lowercased and normalized by repleaceCharacter. Example: book 12 titled
     * Mare e Domnul becomes 12mareedomnul and the query mare e becomes maree, so the book matches;
     * because the number is part of the text, a query of 2 also matches book 12.
     */
    fun searchInBook() {
        var temp = mutableListOf<Book>()
        allBookForSearch.forEach { book: Book ->
            var title: String = if (settings.searchInContent) {
                book.number.toString() + "." + book.title + book.text
            } else {
                book.number.toString() + "." + book.title
            }
            title = title.lowercase(Locale.getDefault())
            var search: String = searchTxt.lowercase(Locale.getDefault())
            title = repleaceCharacter(title)
            search = repleaceCharacter(search)

            if (title.contains(search)) {
                temp.add(book)
            }
        }
        // The result is both emitted and stored as arrayBookSelected, so the singleton mirrors the
        // screen. An empty query is contained in every title, so it matches all books.
        bookSelectedList.onNext(temp)
        bookSingleton.arrayBookSelected = temp
    }

    companion object {
    /**
     * Drops spaces, periods, commas, hyphens and apostrophes, folds both forms of s and t, and
     * maps ă, î, â and then i to a. Order matters here: sînt must become sunt before î is
     * replaced, and i is mapped last, so i and a compare equal. Titles and queries pass through
     * the same steps, so both sides are folded alike.
     */
    internal fun repleaceCharacter(text: String): String {
        return text.replace(" ", "")
            .replace(".", "")
            .replace(",", "")
            .replace("-", "")
            .replace("ș", "s")
            .replace("ş", "s")
            .replace("ț", "t")
            .replace("ţ", "t")
            .replace("'", "")
            .replace("sînt", "sunt")
            .replace("ă", "a")
            .replace("î", "a")
            .replace("â", "a")
            .replace("i", "a")
    }
    }

    /**
     * Rebuilds the list for currentBook from memory or Realm and emits it. Nothing changes while
     * bookSingleton.isOpenContent is set. The filter and sync buttons are hidden first; only the
     * gender filter and the Favorite branch show them again.
     */
    fun resetContenWithDefaultValue() {
        if (bookSingleton.isOpenContent) return

        showDetailsFilterBtn.onNext(false)
        syncFavoriteListBtn.onNext(false)

        currentBook.value?.let { selectedBook ->
            when (selectedBook) {
                SelectedBookType.SaCantamDomnului -> {
                    // The loaded list is written back to the singleton, so the next call skips the
                    // Realm read. Only this type applies the gender filter.
                    initBookList(bookSingleton.saCantamDomnului, SelectedBookType.SaCantamDomnului) { books ->
                        bookSingleton.saCantamDomnului = books
                        bookSelectedList.onNext(filterByGender(books))
                    }
                }

                SelectedBookType.AlteCantari -> {
                    initBookList(bookSingleton.alteCantari, SelectedBookType.AlteCantari) { books ->
                        bookSingleton.alteCantari = books
                        bookSelectedList.onNext(books)
                    }
                }

                SelectedBookType.Colinde -> {
                    initBookList(bookSingleton.colinde, SelectedBookType.Colinde) { books ->
                        bookSingleton.colinde = books
                        bookSelectedList.onNext(books)
                    }
                }

                SelectedBookType.Poezii -> {
                    if (showVolum) {
                        getContentSortVolume()
                    } else {
                        bookSingleton.selectedVolum?.let { selectedVolume ->
                            bookSelectedList.onNext(getContentSortBook(selectedVolume.volum))
                        }
                        ?: run {
                            // With no volume selected, the screen falls back to the volume list.
                            // showVolum is reset so later calls take that path directly.
                            showVolum = true
                            getContentSortVolume()
                        }
                    }
                }

                SelectedBookType.Favorite -> {
                    initBookList(bookSingleton.allFavorite, SelectedBookType.Favorite) { books ->
                        bookSingleton.allFavorite = books
                        bookSelectedList.onNext(books)
                        // The sync button is shown only for the favorites view.
                        syncFavoriteListBtn.onNext(true)
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Uses content when it is non-empty and otherwise reads the type from Realm. A non-empty list
     * always goes through getContentSortBook, so it is sorted and arrayBookSelected is rebuilt
     * before success receives it. Because that sort works in place, the singleton's own list is
     * reordered as well.
     */
    private fun initBookList(content: MutableList<Book>, type: SelectedBookType, success: (MutableList<Book>) -> Unit) {
        // Fallback when nothing is stored locally for this book
        val done = {
            bookSingleton.arrayBookSelected = mutableListOf()
            success(mutableListOf())
        }
        val setContent = { books: MutableList<Book>, sorted: Boolean ->
            if (books.isEmpty()) done()
            else success(if (sorted) books else getContentSortBook(books))
        }

        if (content.isEmpty()) socialHandler.getBookFromRealmSyncron(type, { contents ->
            setContent(contents, false)
        }, { done() })
        else setContent(content, false)
    }

    /**
     * Keeps the books whose gen equals the description of a selected gender, in their current
     * order, and shows the filter button. With no gender selected, or with another type current,
     * the full list is returned. Either way, the returned list becomes arrayBookSelected.
     */
    private fun filterByGender(books: MutableList<Book>): MutableList<Book> {
        if (!bookSingleton.allGenderSelected.isEmpty() && currentBook.value == SelectedBookType.SaCantamDomnului) {
            showDetailsFilterBtn.onNext(true)
            val temp = mutableListOf<Book>()
            books.forEach { book ->
                bookSingleton.allGenderSelected.forEach { gender ->
                    if (book.gen == gender.description()) {
                        temp.add(book)
                    }
                }
            }

            bookSingleton.arrayBookSelected = temp
            return temp
        }

        bookSingleton.arrayBookSelected = books
        return books
    }

    /**
     * Builds the poem view from every volume, taken from memory or else from Realm. Each poem gets
     * its volume name in parentheses, so a volume named Lumina gives (Lumina), and this changes
     * the stored Book objects themselves. With isSorted, volumes are ordered by name and poems by
     * title. Otherwise poems are ordered by number and volumes keep their stored order.
     */
    private fun getContentSortVolume() {
        // Fallback when no usable volumes are stored locally
        val done = {
            bookSelectedList.onNext(mutableListOf())
            volumSelectedList.onNext(mutableListOf())
        }
        // Volumes holding poems without an id can't be used
        val checkExistId = { volums: List<VolumPoezii> ->
            if (volums.any { volum -> volum.volum.any { it.id.isBlank() } }) done()
        }

        var poems = mutableListOf<Book>()
        var listVolum: MutableList<VolumPoezii> = mutableListOf()
        // A Realm read also caches the volumes in the singleton, so later calls skip it.
        if (bookSingleton.allVolumePoems.isEmpty()) socialHandler.getVolumeFromRealm({ volums ->
            if (volums.isEmpty()) done.invoke()
            else {
                checkExistId(volums)
                listVolum = volums
                bookSingleton.allVolumePoems = volums
            }
        }, { done() })
        else {
            checkExistId(bookSingleton.allVolumePoems)
            listVolum = bookSingleton.allVolumePoems
        }

        listVolum.forEach {
            it.volum.forEachIndexed { _, poem ->
                poem.volume = "(${it.name})"
                poems.add(poem)
            }
        }

        if (settings.isSorted) {
            listVolum.sortWith(compareBy { it.name })
            poems.sortWith(compareBy { it.title })
        } else {
            poems.sortWith(compareBy { it.number })
        }

        bookSelectedList.onNext(poems)
        volumSelectedList.onNext(listVolum)
    }

    /**
     * Sorts books in place by title or by number, following the settings, and returns the same
     * list. arrayBookSelected is then rebuilt from fresh copies that carry title, number, text,
     * gen, audioURL, typeBook, tonality, customTonality and id; other fields are not carried over.
     * Example: numbers 3, 1, 2 with isSorted off come back as 1, 2, 3.
     */
    internal fun getContentSortBook(books: MutableList<Book>): MutableList<Book> {
        if (settings.isSorted) books.sortWith(compareBy { it.title })
        else books.sortWith(compareBy { it.number })

        // A new list is assigned before the copies are added, so they never mix with an earlier
        // selection.
        bookSingleton.arrayBookSelected = kotlin.collections.ArrayList()
        for (i in books.indices) {
            val tmp = Book()
            tmp.title = books[i].title
            tmp.number = books[i].number
            tmp.text = books[i].text
            tmp.gen = books[i].gen
            tmp.audioURL = books[i].audioURL
            tmp.typeBook = books[i].typeBook
            tmp.tonality = books[i].tonality
            tmp.customTonality = books[i].customTonality
            tmp.id = books[i].id
            bookSingleton.arrayBookSelected.add(tmp)
        }

        return books
    }

    /**
     * The header value is Token followed by the token. success receives a User parsed from the
     * response object, and any error reaches errorServer as a message.
     */
    internal fun getProfile(token: String,
                           success: (User) -> Unit,
                           errorServer: (String) -> Unit) {
        disposeComposite.add(RestClient.getInstance().user.getProfile("Token $token")
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({ success(User(it.asJsonObject)) },
                { errorServer(extractServerError(it)) }))
    }

    /**
     * On success the local user is removed before success runs. On failure the side menu is
     * refreshed, and an error that mentions token, in any letter case, still removes the local
     * user and is replaced by the relogin text. errorServer receives the message on every failure.
     */
    fun logout(success: () -> Unit, errorServer: (String) -> Unit) {
        disposeComposite.add(RestClient.getInstance().user.logout(socialHandler.getToken())
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({
                deleteUser(true)
                success.invoke()
            }, {
                updateSideMenu.onNext(true)
                var error = extractServerError(it)
                if (error.contains("token", true)) {
                    deleteUser(true)
                    error = "Ați fost delogat. Vă rugăm să vă relogați!"
                }
                errorServer.invoke(error)
            }))
    }

    /**
     * Runs once the stored push token has been read. When called from logout, it first passes that
     * token to sendPushTokenServer. It then clears the in-memory user, the offline credentials and
     * the Realm user, and refreshes the side menu.
     */
    private fun deleteUser(fromLogOut: Boolean = false) {
        socialHandler.getPushToken { oldTokenPush ->
            if (fromLogOut) sendPushTokenServer(oldTokenPush)

            socialHandler.setThisUser(null)
            socialHandler.deleteOfflineCredentials(oldTokenPush)
            socialHandler.removeUserFromRealm()
            updateSideMenu.onNext(true)
        }
    }

    /**
     * On success the cached type list is replaced by the server's list and saved to Realm. On
     * failure the last saved types are loaded from Realm instead.
     */
    private fun getEventTypeList() {
        disposeComposite.add(RestClient.getInstance().event.listTypeEvents()
                .subscribeOn(io())
                .observeOn(mainThread())
                .subscribe({ json ->
                    socialHandler.typeEventList = mutableListOf()
                    json.forEach {
                        socialHandler.typeEventList.add(TypeEvent(it.asJsonObject))
                    }
                    socialHandler.saveTypeEventToRealm()
                }, {
                    socialHandler.getTypeEventFromRealm()
                    Log.e(TAG + "EventTYPE", extractServerError(it))
                }))
    }

    /**
     * Requests one page of events. With a saved filter, filters comes from its getDict with the
     * search text; without one, filters holds only search_key and is left out when the search is
     * blank. Page 1 clears the list, later pages append, and the whole list is saved and emitted.
     * A failure steps the page back, for example from 3 to 2, and shows the Realm copy together
     * with the error.
     */
    private fun getEventsFromServer() {
        var search: String? = null
        if (!searchTxt.isBlank()) search = searchTxt
        val dict = HashMap<String, Any?>()
        dict["page"] = currentPage
        socialHandler.getFilter()?.let {
            dict["filters"] = it.getDict(search)
        } ?: run {
            if (search != null) {
                val dictSearch = HashMap<String, Any?>()
                dictSearch["search_key"] = search
                dict["filters"] = dictSearch
            }
        }
        disposeComposite.add(RestClient.getInstance().event.allListFilter(dict)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({ json ->
                if (currentPage == 1) socialHandler.setEvents(mutableListOf())
                json.forEach {
                    socialHandler.getEvents().add(Event(it.asJsonObject, EventBaseList.New))
                }

                socialHandler.saveEventListToRealm(socialHandler.getEvents(), EventBaseList.New)
                events.onNext(socialHandler.getEvents())
            }, {
                if (currentPage > 1) currentPage -= 1
                socialHandler.setEvents(socialHandler.getEventListFromRealm(EventBaseList.New))
                events.onNext(socialHandler.getEvents())
                responseError.onNext(extractServerError(it))
            }))
    }

    /**
     * Pages through the user's own events like getEventsFromServer, except that user_id is always
     * in filters and is 0 when no user is loaded. The page-1 reset happens before the request
     * rather than after it.
     */
    private fun getMyEventsFromServer() {
        var search: String? = null
        if (!searchTxt.isBlank()) search = searchTxt
        if (currentPage == 1) socialHandler.setMyEvents(mutableListOf())
        var userID = 0
        socialHandler.getThisUser()?.let {
            userID = it.id
        }

        val dict = HashMap<String, Any?>()
        dict["page"] = currentPage
        socialHandler.getFilter()?.let {
            dict["filters"] = it.getDict(search, userID)
        } ?: run {
            if (search != null) {
                val dictSearch = HashMap<String, Any?>()
                dictSearch["search_key"] = search
                dictSearch["user_id"] = userID
                dict["filters"] = dictSearch
            } else {
                val dictSearch = HashMap<String, Any?>()
                dictSearch["user_id"] = userID
                dict["filters"] = dictSearch
            }
        }


        // A blank token means there is no session, so the local user is removed and the relogin
        // text is posted without calling the server. The page-1 reset above has already run by
        // then.
        if (socialHandler.getToken().isBlank()) {
            deleteUser()
            responseError.onNext("Ați fost delogat. Vă rugăm să vă relogați!")
            return
        }

        disposeComposite.add(RestClient.getInstance().event.userListAll(socialHandler.getToken(), dict)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({ json ->
                json.forEach {
                    socialHandler.getMyEvents().add(Event(it.asJsonObject, EventBaseList.My))
                }
                events.onNext(socialHandler.getMyEvents())
                socialHandler.saveEventListToRealm(socialHandler.getMyEvents(), EventBaseList.My)
            }, {
                if (currentPage > 1) currentPage -= 1
                socialHandler.setMyEvents(socialHandler.getEventListFromRealm(EventBaseList.My))
                events.onNext(socialHandler.getMyEvents())
                // As in logout, an error mentioning token removes the local user and becomes the
                // relogin text.
                var error = extractServerError(it)
                if (error.contains("token", true)) {
                    deleteUser()
                    error = "Ați fost delogat. Vă rugăm să vă relogați!"
                }
                responseError.onNext(error)
            }))
    }

    /**
     * On success the event is marked canceled locally and the user's events are emitted again. On
     * failure only the error is posted, and the local status is unchanged.
     */
    fun cancel(event: Event) {
        val dict = HashMap<String, Any?>()
        dict["event_id"] = event.id
        disposeComposite.add(RestClient.getInstance().event.cancel(socialHandler.getToken(), dict)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({ updateStatusEvent(event, EventStatus.canceled) { events.onNext(socialHandler.getMyEvents()) } },
                { responseError.onNext(extractServerError(it)) }))
    }

    /**
     * Works like cancel through updateState, but marks the event pending on success.
     */
    fun reactivate(event: Event) {
        val dict = HashMap<String, Any?>()
        dict["event_id"] = event.id
        disposeComposite.add(RestClient.getInstance().event.updateState(socialHandler.getToken(), dict)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({ updateStatusEvent(event, EventStatus.pending) { events.onNext(socialHandler.getMyEvents()) } },
                { responseError.onNext(extractServerError(it)) }))
    }

    /**
     * Only the first event in the user's list with a matching id is updated, and done runs for it.
     * If no event matches, done is never called.
     */
    internal fun updateStatusEvent(eventForUpdate: Event, status: EventStatus,  done: () -> Unit) {
        socialHandler.getMyEvents().forEach {
            if (it.id == eventForUpdate.id) {
                it.statusTypeInt = status.index
                it.status = status.description()
                done()
                return
            }
        }
    }

    /**
     * On success the country list is replaced and saved to Realm. On failure the Realm copy is
     * loaded and the error is logged.
     */
    fun getCountryList() {
        disposeComposite.add(RestClient.getInstance().country.list()
                .subscribeOn(io())
                .observeOn(mainThread())
                .subscribe({ json ->
                    val listCountry: MutableList<Country> = mutableListOf()
                    json.forEach {
                        listCountry.add(Country(it.asJsonObject))
                    }

                    socialHandler.setCountryList(mutableListOf())
                    socialHandler.let {
                        it.setCountryList(listCountry)
                        it.saveCountryToRealm()
                    }
                }, {
                    socialHandler.getCountrysFromRealm()
                    Log.e(TAG + "COUNTRY", extractServerError(it))
                }))
    }

    /**
     * Logs in with the stored credentials unless a user is in memory or the autologin setting is
     * off; done runs in every case.
     */
    fun autologin(done: () -> Unit) {
        // The side menu is refreshed before the check, whether or not a login follows.
        updateSideMenu.onNext(true)
        AutologinCheck(this, done)()
    }

    /**
     * first() holds the username and last() the password. Every path, blank credentials included,
     * calls success exactly once so the caller always continues. The new token is stored with the
     * credentials before the profile is requested.
     */
    internal fun login(success: () -> Unit) {
        val credentials = socialHandler.getCredentials()

        if (credentials.first().isBlank()) {
            Log.e("${TAG}AUTOLOGIN-Mail", "Credentiale invalide")
            success.invoke()
            return
        } else if (credentials.last().isBlank()) {
            Log.e("${TAG}AUTOLOGIN-Pass", "Credentiale invalide")
            success.invoke()
            return
        }

        val dict = HashMap<String, Any?>()
        dict["username"] = credentials.first()
        dict["password"] = credentials.last()
        disposeComposite.add(RestClient.getInstance().user.login(dict)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe(OfflineLoginConsumer(this, credentials, success), {
                val error = extractServerError(it)
                // Only a connection error loads the Realm user as a fallback; any other error is
                // only logged.
                if (error == internetConnectionError) socialHandler.getUserFromRealm { }
                success.invoke()
                Log.e("${TAG}AutoLogIn", error)
            }))
    }

    /**
     * Asks the server for the latest version and build, and raises showUpdateInfo when the
     * installed app is older. A lower version decides the result on its own, and the build is
     * compared only when the versions are equal. A missing or non-numeric field counts as 0.0 and
     * never raises the flag. Request errors are ignored.
     */
    private fun checkUpdateApp() {
        disposeComposite.add(RestClient.getInstance().book.getAppVersion(0)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({
                val versionFromServer = (it["version"] as? Double) ?: 0.0
                val buildFromServer = (it["build"] as? Double) ?: 0.0

                var versionPhone = 1000.0
                var buildPhone = 1000.0

                try {
                    versionPhone = "6.95".toDouble()
                } catch(e: NumberFormatException) { }
                try {
                    buildPhone = 34.toString().toDouble()
                } catch(e: NumberFormatException) { }

                // For example, with equal versions, a server build one above the phone's raises
                // the flag, while a lower server version never does, whatever the build.
                if (versionPhone < versionFromServer) {
                    showUpdateInfo.onNext(true)
                } else if (versionPhone == versionFromServer && buildPhone < buildFromServer) {
                    showUpdateInfo.onNext(true)
                }
            }, { }))
    }

    // MARK: Push Token
    private fun sendPushTokenServer(oldPushToken: String) {
        // Prefers the token from the splash screen and falls back to the old one; nothing is sent
        // when both are blank. Both tokens go to the server. On success the sent token is stored
        // offline, and on failure the stored token is set to an empty string.
        var finalPushToken = socialHandler.getPushTokenFromSpalsh()
        if (finalPushToken.isBlank()) finalPushToken = oldPushToken
        if (finalPushToken.isBlank()) return

        val dict = hashMapOf<String, Any?>()
        dict["push_token"] = finalPushToken
        dict["old_push_token"] = oldPushToken
        dict["platform"] = 0
        dict["user_id"] = 0
        disposeComposite.add(RestClient.getInstance().user.sendPushToken(dict)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({
                Log.w("PUSH TOKEN SEND-SUCCESS", "Push token sent")
                socialHandler.saveOfflinePushToken(finalPushToken)
            }, {
                Log.w("PUSH TOKEN SEND-FAIL", extractServerError(it))
                socialHandler.saveOfflinePushToken("")
            }))
    }

    // MARK: Sync Favorite
    fun syncMyFavoriteOnServer(showMessage: Boolean = false) {
        // Pulls the server favorites, takes the local ones from memory or else from Realm, and
        // hands both to concatFavoriteListAndSendServer to merge and upload. Unlike
        // checkIfMustSyncFavorite, it does not check synckBookInProgress.
        getMyFavoriteByUser(showMessage) { favoriteFromServer: MutableList<Book> ->
            var localFavorite: MutableList<Book> = bookSingleton.allFavorite
            if (bookSingleton.allFavorite.isEmpty()) socialHandler.getBookFromRealmSyncron(SelectedBookType.Favorite, { localFavorite = it }, { })

            concatFavoriteListAndSendServer(favoriteFromServer, localFavorite, showMessage)
        }
    }

    /**
     * FavoriteByUserConsumer parses the response into books that are collected before
     * favoriteFromServer runs. On failure favoriteFromServer is not called, the error is posted
     * only when showMessage is set, and the need-sync flag is raised for a later retry.
     */
    internal fun getMyFavoriteByUser(showMessage: Boolean = false, favoriteFromServer: (MutableList<Book>) -> Unit) {

        disposeComposite.add(RestClient.getInstance().book.getMyFavorite(socialHandler.getToken())
                .subscribeOn(io())
                .observeOn(mainThread())
                .subscribe({ json ->
                    val books = mutableListOf<Book>()
                    FavoriteByUserConsumer(this) { books.addAll(it) }.accept(json)
                    favoriteFromServer(books)
                }, {
                    if (showMessage) responseError.onNext(extractServerError(it))
                    socialHandler.saveNeedSyncFavoriteWithServer(true)
                }))
    }

    /**
     * Uploads favorites in the background when the network is up, no sync is running, a user is
     * logged in and socialHandler reports pending changes. The in-progress flag is set before the
     * asynchronous check and then takes the reported value, so it clears when nothing needs
     * syncing.
     */
    fun checkIfMustSyncFavorite() {
        if (!Utility.isNetworkAvailable(context)) return

        if (synckBookInProgress) return
        synckBookInProgress = true

        if (socialHandler.getThisUser() != null) {
            socialHandler.getNeedSyncFavoriteWithServer {
                synckBookInProgress = it

                if (it) {
                    var localFavorite: MutableList<Book> = bookSingleton.allFavorite
                    if (localFavorite.isEmpty()) socialHandler.getBookFromRealmSyncron(SelectedBookType.Favorite, { localFavorite = it }, { })

                    sendMyFavorite(localFavorite)
                } else synckBookInProgress = false
            }
        } else synckBookInProgress = false
    }

    /**
     * An empty list is never uploaded. If the app is in the foreground, the user is asked whether
     * to delete all favorites on the server, and the answer goes to confirmDeleteAll; the
     * in-progress flag is cleared in either case. A non-empty list is turned into request
     * parameters by the singleton and uploaded by FavoriteSyncSender.
     */
    private fun sendMyFavorite(listForSend: MutableList<Book>, showMessage: Boolean = false) {

        if (listForSend.isEmpty()) {
            if (!Utility.appInForeground(context)) {
                synckBookInProgress = false
                return
            }
            SocialAvertVC(context,
                    confirmDeleteAll,
                    "Doriți să ștergeți toate cântările salvate pe server?",
                    "Nu",
                    "Da",
                    BtnType.emptyRed,
                    BtnType.fillRed,
                    null,
                    false)
            synckBookInProgress = false
            return
        }

        bookSingleton.getParamsAllFavoriteBooks(listForSend, FavoriteSyncSender(this, listForSend, showMessage))
    }

    /**
     * firstList is the server list and secondList the local list. If the server list is empty, the
     * local list is uploaded, or everything is reported as synced when both are empty. If the
     * local list is empty, the server list is adopted in memory and Realm without an upload.
     * Otherwise each server book whose id is missing locally is appended, and the result is
     * uploaded: server A, B and local B, C give B, C, A. The local list, which can be
     * bookSingleton.allFavorite itself, is changed in place.
     */
    private fun concatFavoriteListAndSendServer(firstList: MutableList<Book>,
                                                secondList: MutableList<Book>,
                                                showMessage: Boolean = false) {
        if (firstList.isEmpty()) {
            if (!secondList.isEmpty()) sendMyFavorite(secondList, showMessage)
            else {
                synckBookInProgress = false
                responseError.onNext("Toate cântările sunt sincronizate!")
            }

            return
        } else if (secondList.isEmpty()) {
            bookSingleton.allFavorite = firstList
            socialHandler.saveBookToRealm(firstList, SelectedBookType.Favorite)
            socialHandler.saveNeedSyncFavoriteWithServer(false)

            if (showMessage) {
                resetContenWithDefaultValue()
                responseError.onNext("Cântările au fost sincronizate cu succes!")
            }

            return
        }

        firstList.forEach { book ->
            var contains = false

            secondList.forEach { tmp ->
                if (book.id == tmp.id) {
                    if (book.id.isBlank()) book.title == tmp.title

                    contains = true
                }
            }

            if (!contains) secondList.add(book)
        }

        if (!secondList.isEmpty()) sendMyFavorite(secondList, showMessage)
        else {
            synckBookInProgress = false
            responseError.onNext("Toate cântările sunt sincronizate!")
        }
    }

    /**
     * Attached once, from init. ConfirmDeleteSubscriber receives every answer pushed into
     * confirmDeleteAll.
     */
    private fun confirmDeleteAllFavoriteOnServerSubscriber(): Disposable {
        return confirmDeleteAll.subscribe(ConfirmDeleteSubscriber(this))
    }
}
