/*
 * Keeps the app's song-book state in one shared object: the in-memory list for each book type, the
 * favorites, the poem volumes and the current settings published through an Rx subject. Data comes
 * from bundled JSON assets or Firebase into these lists. It is saved to Realm by replacing every
 * row of one typeBook and reloaded at startup as detached copies. Tonality and favorite edits
 * change both the in-memory list and the Realm rows, and the latest settings' selectedBook picks
 * which list. User submissions, either text or the download URL of an uploaded JPEG, are written
 * to Firebase Realtime Database under a millisecond timestamp key.
 */
package pack.example.edward.book.Models

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import io.realm.RealmList
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class BookSingleton {
    companion object {
        var instance = BookSingleton()
        /**
         * The var instance already compiles to a JVM getter named getInstance(), so this function
         * needs a different JVM name to avoid a signature clash; Java callers reach it as
         * sharedInstance on the companion.
         */
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    var resetVolume: Boolean? = false
    internal var TIMER_MAX = 40000
    /**
     * Manufacturer and model with surrounding spaces; postANewBook appends this to the author name
     * when it tags a submission.
     */
    internal var infoDevice = " ${Build.MANUFACTURER} ${Build.MODEL}  "
    var isOpenContent = false
    var indexItemBookSelected = 0
    var selectedBook: Book? = null
    var selectedVolum: VolumPoezii? = null
    /**
     * The per-type lists hold detached copies loaded by
     * getAllBooksFromRealmSyncronFromSpalshScreen. updateListWithBooks empties the three song
     * lists after it merges tonalities from them.
     */
    var colinde = mutableListOf<Book>()
    var alteCantari = mutableListOf<Book>()
    var saCantamDomnului = mutableListOf<Book>()
    /**
     * After every saveFavoriteToRealm call, each entry's number equals its position plus one, and
     * the Realm Favorite rows mirror this list.
     */
    var allFavorite = mutableListOf<Book>()
    var allVolumePoems = mutableListOf<VolumPoezii>()
    var wasSavedNewBook = false
    var reloadCuprinsFromNewDataFromServer = false
    var volumeIsOpen = false
    var arrayBookSelected = mutableListOf<Book>()
    var allGenderSelected = mutableListOf<GenderType>()
    var resetCurrentSettingsForSearchInContent = false
    /**
     * A BehaviorSubject replays its latest value to new subscribers, and its value stays null
     * until the first onNext. Until then saveNewTonality does nothing and getSettingsForJava
     * returns a fresh SettingsModel.
     */
    var curentSettings: BehaviorSubject<SettingsModel> = BehaviorSubject.create()

    fun updateisOpenContentFromJava(newValue: Boolean) {
        isOpenContent = newValue
    }

    fun updateSettingsFromJava(newSettings: SettingsModel) {
        curentSettings.onNext(newSettings)
    }

    // Returns the current settings, or fresh defaults when none were published yet
    fun getSettingsForJava(): SettingsModel {
        var model = SettingsModel()
        curentSettings.value?.let {
            model = it
        }
        return model
    }

    /**
     * Writes the tonality to Realm first, then copies customTonality onto the first in-memory
     * entry with the same title and text. The Realm row is matched by typeBook, number and title
     * instead, so the two matches can differ.
     */
    private fun findAndReplaceTonality(bookSelected: Book, listToFind: List<Book>, kindOfBook: String) {

        updateTonalityToRealm(bookSelected, kindOfBook)
        for (i in listToFind.indices) {
            if (listToFind[i].title == bookSelected.title && listToFind[i].text == bookSelected.text) {
                listToFind[i].customTonality = bookSelected.customTonality
                // Stops at the first match, so a later duplicate with the same title and text
                // keeps its old tonality.
                return
            }
        }
    }

    var bookForEdit: Book? = null
    /**
     * Picks the list from the selectedBook of the latest settings. With no settings published, or
     * a selectedBook that matches none of the four types, nothing is saved.
     */
    fun saveNewTonality(book: Book) {
        val model = curentSettings.value
        if (model != null) {
            when (model.selectedBook) {
                SelectedBookType.SaCantamDomnului.integer -> findAndReplaceTonality(book, saCantamDomnului, SelectedBookType.SaCantamDomnului.string)
                SelectedBookType.AlteCantari.integer -> findAndReplaceTonality(book, alteCantari, SelectedBookType.AlteCantari.string)
                SelectedBookType.Colinde.integer -> findAndReplaceTonality(book, colinde, SelectedBookType.Colinde.string)
                SelectedBookType.Favorite.integer -> findAndReplaceTonality(book, allFavorite, SelectedBookType.Favorite.string)
            }
        }


    }

    /**
     * This toggles a favorite. A matching entry is removed, or, from the add-register screen,
     * gets the new title and text. A book with no match is copied in as a new favorite.
     */
    fun saveFavoriteToRealm(favoriteRegister: Book, fromAddRegisterScreen: Boolean = false) {
        // A missing id is only logged. An empty id matches nothing by id, only by title and text.
        if (favoriteRegister.id.isEmpty()) {
            Log.d("ERROR", "Nu are ID")
        }
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            val savedBook = Book()
            var verifyExist = false
            for (i in allFavorite.indices) {
                // && binds tighter than ||. A book matches on the same non-empty id, or on the same
                // title and text together.
                if (favoriteRegister.id.isNotEmpty() && allFavorite[i].id == favoriteRegister.id || allFavorite[i].title == favoriteRegister.title && allFavorite[i].text == favoriteRegister.text) {
                    // Once a match is found, the remove-or-rename branch runs and the loop breaks,
                    // so no new entry is appended below.
                    verifyExist = true
                    if (!fromAddRegisterScreen) {
                        // The break below follows the removal right away, so the loop never reads
                        // the indices that shifted after it.
                        allFavorite.remove(allFavorite[i])

                    } else {
                        allFavorite[i].title = favoriteRegister.title
                        allFavorite[i].text = favoriteRegister.text
                    }
                    break
                }
            }

            if (!verifyExist) {
                savedBook.text = favoriteRegister.text
                savedBook.title = favoriteRegister.title
                savedBook.gen = favoriteRegister.gen
                savedBook.audioURL = favoriteRegister.audioURL
                savedBook.typeBook = SelectedBookType.Favorite.string
                savedBook.tonality = favoriteRegister.tonality
                savedBook.customTonality = favoriteRegister.customTonality
                // This number is overwritten by the renumbering loop below.
                savedBook.number = allFavorite.size + 1
                savedBook.id = favoriteRegister.id
                allFavorite.add(savedBook)

            }


            // Renumbering closes gaps. For example, removing the second of favorites numbered 1,
            // 2, 3 leaves the old third one as number 2.
            for (i in allFavorite.indices) {
                allFavorite[i].number = i + 1
            }


            // Realm.getDefaultInstance either returned or threw, so realm is set here. The
            // transaction deletes every Favorite row and inserts the whole list, which makes Realm
            // match allFavorite exactly.
            realm!!.executeTransaction { realm ->
                realm.where(Book::class.java)
                        .equalTo("typeBook", SelectedBookType.Favorite.string)
                        .findAll()
                        .deleteAllFromRealm()

                realm.insert(allFavorite)
            }

        } finally {

            realm?.close()
        }
    }

    /**
     * Fills all four book lists and the volume list from Realm on the calling thread, then runs
     * success.
     */
    fun getAllBooksFromRealmSyncronFromSpalshScreen(success: () -> Unit) {

        var realm: Realm? = null
        val dbBooks = ArrayList<Book>()
        try {
            realm = Realm.getDefaultInstance()

            // executeTransaction runs synchronously, so the lists are assigned before success is
            // called.
            realm?.executeTransaction { realm ->
                val inDatabaseBiblioBook1 = realm.where(Book::class.java).equalTo("typeBook", SelectedBookType.SaCantamDomnului.string).findAll()
                val inDatabaseBiblioBook2 = realm.where(Book::class.java).equalTo("typeBook", SelectedBookType.AlteCantari.string).findAll()
                val inDatabaseBiblioBook3 = realm.where(Book::class.java).equalTo("typeBook", SelectedBookType.Colinde.string).findAll()
                val inDatabaseBiblioBook4 = realm.where(Book::class.java).equalTo("typeBook", SelectedBookType.Favorite.string).findAll()
                val allPoemsObject = realm.where(VolumPoezii::class.java).findAll()


                // copyFromRealm returns detached objects, so these lists stay readable after the
                // realm is closed below.
                allVolumePoems = realm.copyFromRealm(allPoemsObject)
                saCantamDomnului = realm.copyFromRealm(inDatabaseBiblioBook1)
                alteCantari = realm.copyFromRealm(inDatabaseBiblioBook2)
                allFavorite = realm.copyFromRealm(inDatabaseBiblioBook4)
                colinde = realm.copyFromRealm(inDatabaseBiblioBook3)


            }
        } finally {
            realm?.close()
            // success is in the finally block, so it runs even when opening Realm or the queries
            // throw.
            success()
        }

    }

    /**
     * Replaces every Realm row of the given typeBook with books, using an asynchronous
     * transaction. done is called from the finally block after executeTransactionAsync returns.
     */
    fun saveBookToRealm(books: MutableList<Book>, typeBook: SelectedBookType, done: () -> Unit) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm?.executeTransactionAsync { realm ->


                val inDatabaseBiblioBook = realm.where(Book::class.java).equalTo("typeBook", typeBook.string).findAll()
                inDatabaseBiblioBook.deleteAllFromRealm()
                realm.insert(books)

            }
        } finally {
            realm?.close()
            done()
        }
    }

    /**
     * Same replace-all pattern as saveBookToRealm, but for every VolumPoezii row, since volumes
     * have no type filter.
     */
    fun savePoemsToRealm(books: MutableList<VolumPoezii>, done: () -> Unit) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            realm?.executeTransactionAsync { realm ->


                val inDatabaseBiblioBook = realm.where(VolumPoezii::class.java).findAll()
                inDatabaseBiblioBook.deleteAllFromRealm()
                realm.insert(books)

            }
        } finally {
            realm?.close()
            done()
        }
    }

    /**
     * Finds the first Book row with the same typeBook, number and title, and sets its
     * customTonality. If no row matches, the safe call leaves Realm unchanged.
     */
    fun updateTonalityToRealm(bookToReplace: Book, keyNameBook: String) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm!!.executeTransaction { realm ->


                val inDatabaseBiblioBook = realm
                        .where(Book::class.java)
                        .equalTo("typeBook", keyNameBook)
                        .equalTo("number", bookToReplace.number)
                        .equalTo("title", bookToReplace.title)
                        .findFirst()
                inDatabaseBiblioBook?.customTonality = bookToReplace.customTonality

            }
        } finally {
            realm?.close()
        }
    }

    //Search inside Favorite Book for current value
    fun checkIfIsFavoritContent(book: Book): Boolean? {
        // Uses the same match rule as saveFavoriteToRealm: the same non-empty id, or the same
        // title and text. The return type is nullable, but only true or false comes back.
        for (i in allFavorite.indices) {
            if (book.id.isNotEmpty() && allFavorite[i].id == book.id || allFavorite[i].title == book.title && allFavorite[i].text == book.text) {
                return true
            }
        }
        return false
    }


    /**
     * Wraps each book's getDictForFavorite result, in list order, into a map under the key "list"
     * and passes it to result synchronously. An empty input gives an empty list.
     */
    fun getParamsAllFavoriteBooks(listExtract: MutableList<Book>, result: (HashMap<String, Any?>) -> Unit) {

            var list: MutableList<Any> = mutableListOf()
                listExtract.forEach {
                        list.add(it.getDictForFavorite())
                }
            val queries = hashMapOf<String, Any?>()
            queries["list"] = list
            result(queries)
    }

    /**
     * Keeps the books from the second getAllBooksIncludeVolume callback whose id is in keys,
     * marking each as Favorite. An empty keys list returns an empty list at once.
     */
    fun extractByKeyAllFavoriteBooksFromRealm(keys: MutableList<String>, result: (MutableList<Book>) -> Unit) {
        val resultFavorite = mutableListOf<Book>()

        if (keys.isEmpty()) {
            return result(resultFavorite)
        }
        SocialHandler.instance.getAllBooksIncludeVolume({},{
            it.forEach {
                keys.forEach { id ->
                    if (it.id == id) {
                        it.typeBook = SelectedBookType.Favorite.string
                        resultFavorite.add(it)
                    }
                }
                // Stops early once as many books were collected as there are keys. The labeled
                // return leaves the callback lambda, so result is called only once. For example,
                // keys a and b both found by the third book end the scan there.
                if (resultFavorite.size == keys.size) {
                    return@getAllBooksIncludeVolume result(resultFavorite)
                }
            }
            // Reached only when not every key was found, and passes on the partial list.
            result(resultFavorite)

        })
    }

    /**
     * Reads the asset named after name.string plus .json and expects an array under that same key.
     * Any JSONException, such as a missing title, gen, content or number, drops every book and
     * passes an empty list to success.
     */
    fun parseJson(name: SelectedBookType, success: (MutableList<Book>) -> Unit) {
        try {
            val obj = JSONObject(name.string.loadJSONFromAsset())
            val booksJson = obj.getJSONArray(name.string)
            var listBooks = arrayListOf<Book>()
            var results = arrayListOf<Book>()
            for (i in 0 until booksJson.length()) {
                val bookJson = booksJson.getJSONObject(i)
                val title = bookJson.getString("title")
                val gen = bookJson.getString("gen")
                val content = bookJson.getString("content")
                val number = bookJson.getInt("number")
                // An entry without tonality gets 32, and one without id gets an empty id.
                val tonality = if (bookJson.has("tonality")) bookJson.getInt("tonality") else 32
                val id = if (bookJson.has("id")) bookJson.getString("id") else ""
                val book = Book()
                book.number = number
                book.title = title
                book.text = content
                book.id = id
                book.gen = gen
                book.tonality = tonality
                book.audioURL = ""
                book.typeBook = name.string
                results.add(book)

            }
            success(results)
        } catch (e: JSONException) {
            e.printStackTrace()
            success(arrayListOf<Book>())
        }

    }

    /**
     * Opens this string plus .json from the app assets, sizes the buffer from available(), and
     * decodes it with the platform default charset. Returns null on IOException.
     */
    private fun String.loadJSONFromAsset(): String? {
        return try {
            val inputStream = AppDelegate.getAppContext().getAssets().open("$this.json")

            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            String(buffer)
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            null
        }

    }

    /**
     * Concatenates the three poem asset files in order, so each file's volumes follow the previous
     * file's volumes.
     */
    fun readAllVolumeFromAssets(): MutableList<VolumPoezii> {
        var listToResult: MutableList<VolumPoezii>? = mutableListOf()
        val listVolume1 = parseJsonVolume(Utility.PoeziiNameBook)
        val listVolume2 = parseJsonVolume(Utility.PoeziiNameBook1)
        val listVolume3 = parseJsonVolume(Utility.PoeziiNameBook2)
        listVolume1.addAll(listVolume2)
        listVolume1.addAll(listVolume3)

        return listVolume1

    }

    /**
     * Builds one VolumPoezii per array entry with its poems in a RealmList. A JSONException ends
     * parsing, and the volumes finished before it are still returned.
     */
    fun parseJsonVolume(name: String): MutableList<VolumPoezii> {
            var listVolues = mutableListOf<VolumPoezii>()
            try {
                val obj = JSONObject(name.loadJSONFromAsset())
                val volumesJson = obj.getJSONArray(name)
                var listBooks = mutableListOf<Book>()
                for (i in 0 until volumesJson.length()) {
                    val volumeJson = volumesJson.getJSONObject(i)
                    var tittleBook = ""
                    val volumePoezii = VolumPoezii()
                    var volum = RealmList<Book>()
                    val nameVolume = volumeJson.getString("nameVolume")
                    val img = volumeJson.getString("img")
                    var poezii = volumeJson.getJSONArray("books")

                    for (ii in 0 until poezii.length()) {
                        var poemJson = poezii.getJSONObject(ii)

                        tittleBook = poemJson.getString("title")
                        val genBook = poemJson.getString("gen")
                        // A poem without content gets the text "error" instead of failing the
                        // parse.
                        var contentBook = "error"
                        if (poemJson.has("content")) {
                            contentBook = poemJson.getString("content")
                        }

                        val number = poemJson.getInt("number")
                        val id = if (poemJson.has("id")) poemJson.getString("id") else ""
                        val book = Book()
                        book.number = number
                        book.title = tittleBook
                        book.text = contentBook
                        book.id = id
                        book.gen = genBook
                        volum.add(book)

                    }

                    volumePoezii.imageURL = img
                    volumePoezii.name = nameVolume
                    volumePoezii.volum = volum
                    listVolues.add(volumePoezii)

                }
            } catch (e: JSONException) {
            }

            // Volumes parsed before a malformed entry are still returned
            return listVolues

    }


    /**
     * Copies customTonality from the current local list onto server books that share title and
     * number, then empties that local list. For example, local "X" #5 with tonality 3 and server
     * "X" #5 give a server book with tonality 3.
     */
    internal fun updateListWithBooks(listFromServer: MutableList<Book>, typeBook: Int?): MutableList<Book> {

        val listCopy = ArrayList<Book>()
        when (typeBook) {
            SelectedBookType.SaCantamDomnului.integer -> {
                listFromServer.forEach {
                    for (i in 0 until saCantamDomnului.size) {
                        if (it.title == saCantamDomnului[i].title && it.number == saCantamDomnului[i].number) {
                            it.customTonality = saCantamDomnului[i].customTonality
                            break
                        }
                    }
                    listCopy.add(it)
                }
                saCantamDomnului = ArrayList()
                return listCopy
            }
            SelectedBookType.AlteCantari.integer -> {
                listFromServer.forEach {
                    for (i in 0 until alteCantari.size) {
                        if (it.title == alteCantari[i].title && it.number == alteCantari[i].number) {
                            it.customTonality = alteCantari[i].customTonality
                            break
                        }
                    }
                    listCopy.add(it)
                }
                alteCantari = ArrayList()
                return listCopy
            }
            SelectedBookType.Colinde.integer -> {
                listFromServer.forEach {
                    for (i in 0 until colinde.size) {
                        if (it.title == colinde[i].title && it.number == colinde[i].number) {
                            it.customTonality = colinde[i].customTonality
                            break
                        }
                    }
                    listCopy.add(it)
                }
                colinde = ArrayList()
                return listCopy
            }
            else -> {
                // Favorite, null or any other type returns an empty list and leaves every local
                // list as it is.
                return ArrayList()
            }
        }

    }


    /**
     * Builds one Book per direct child of the snapshot, passing typeBook to each, in the
     * snapshot's child order.
     */
    internal fun parsePoeziiFromFirebase(dataSnapshot: DataSnapshot, typeBook: String): RealmList<Book> {
        val results = RealmList<Book>()
        for (ds in dataSnapshot.children) {
            results.add(Book(ds, typeBook))
        }
        return results
    }

    interface ServerResponseUploadFoto {
        fun onSuccessUploadFoto()
        fun onErrorUploadFoto()

    }

    /**
     * Both references are reassigned at the start of each upload or post.
     */
    private var mDatabase: DatabaseReference? = null
    private var mStorage: StorageReference? = null
    fun postANewBook(book: Book, nameAuthor: String, isFoto: Boolean) {
        // The current time in milliseconds is the record key under Users/cantariPropuse/foto or
        // text.
        val dateId = System.currentTimeMillis().toString()
        mDatabase = FirebaseDatabase.getInstance().reference
        // The book's typeBook is overwritten with the author name plus infoDevice, so the
        // submission carries its sender.
        book.typeBook = "$nameAuthor$infoDevice"
        var name = if (isFoto) "foto" else "text"
        mDatabase!!.child("Users").child("cantariPropuse").child(name).child(dateId).setValue(book.getDict())
        // The toast is shown as soon as setValue is issued.
        Toast.makeText(AppDelegate.getAppContext(), "Înregistrarea a fost trimisă cu success!", Toast.LENGTH_LONG).show()

    }

    /**
     * Compresses the bitmap to JPEG, uploads it to storage, then fetches its download URL and
     * posts it as a foto submission. Either step failing calls errorServer with the same message.
     */
    fun sendPictureToFirebase(img: Bitmap, nameAuthor: String, success: () -> Unit, errorServer: (String) -> Unit) {
        val dateId = System.currentTimeMillis().toString()
        mStorage = FirebaseStorage.getInstance().reference
        val baos = ByteArrayOutputStream()
        // Quality 90 on a 0 to 100 scale.
        img.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val data = baos.toByteArray()
        // The storage key is its own millisecond timestamp, taken separately from the one
        // postANewBook uses for the database key.
        val imageRef = mStorage!!.child(UploadImageType.newPoem.description()).child(dateId)
        var uploadTask = imageRef.putBytes(data)
        uploadTask.addOnFailureListener(OnFailureListener {
            errorServer("A apărut o eroare la trimitere!")
        }).addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
            override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                // The picture's download URL is what gets stored as the submission text.
                imageRef.downloadUrl.addOnSuccessListener { downloadUrl ->
                    val newBook = Book()
                    newBook.text = downloadUrl.toString()
                    newBook.title = "Poza"
                    postANewBook(newBook, nameAuthor, true)

                    // success runs only after both the upload and the download URL lookup have
                    // succeeded.
                    success()
                }.addOnFailureListener {
                    errorServer("A apărut o eroare la trimitere!")
                }
            }
        })

    }

}
