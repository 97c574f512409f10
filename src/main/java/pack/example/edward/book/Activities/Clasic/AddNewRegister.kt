/*
 * Shows a form for a register's title and text, filled from the shared draft in BookSingleton when
 * that draft has a title, and turns a valid form into a new Book. Choices come back from dialogs
 * through PublishSubjects: the save-target dialog emits on saveLocalOrServerSubject, the name
 * prompt on nameUser, and the success message on confirmSuccessMsgSubject. Each subject has a
 * subscriber registered in setView that drives the next step: send to the server and then save
 * locally, save locally only, or close the screen. Saving locally also fills BookSingleton's
 * selection fields for the screen shown next.
 */
package pack.example.edward.book.Activities.Clasic

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import pack.example.edward.book.Activities.Social.BtnType
import pack.example.edward.book.Activities.Social.SocialAvertVC
import pack.example.edward.book.Activities.Social.SocialInsertTextAvertVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.BookSingleton
import pack.example.edward.book.Models.SelectedBookType
import pack.example.edward.book.Models.SettingsModel
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Utility

class AddNewRegister : AppCompatActivity() {
    /**
     * Carries the name typed into the prompt that appears when no user is signed in;
     * nameSubscriber passes it to sendRegisterToServer.
     */
    private val nameUser = PublishSubject.create<String>()
    private var saveLocalOrServerSubject = PublishSubject.create<Boolean>()//true= save local
    /**
     * Passed to the success dialog; confirmMsgSubscriber closes the activity on any value it
     * emits.
     */
    private var confirmSuccessMsgSubject = PublishSubject.create<Boolean>()
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Starts as the shared draft and is replaced by the Book built in pressSaveBtn; saveLocal and
     * sendRegisterToServer read it from here.
     */
    var bookForEdit: Book? = null
    /**
     * Keeps its default SettingsModel unless curentSettings holds a non-null value.
     */
    var settings = SettingsModel()

    override fun onBackPressed() {
        // Back (system or nav button) clears the shared draft so the next opening starts empty.
        BookSingleton.getInstance().bookForEdit = Book()
        this.finish()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_new_register)
        // initVariables must run first because setView reads bookForEdit to prefill the fields.
        initVariables()
        setView()
        pressSaveBtn()
    }

    private fun initVariables() {
        bookForEdit = BookSingleton.getInstance().bookForEdit
        BookSingleton.getInstance().curentSettings.value?.let { setting ->
            settings = setting
        }
    }

    private fun setView() {
        // Subscriptions are made before any dialog can open, because a PublishSubject gives a
        // subscriber only the values emitted after it subscribes.
        compositeDisposable = CompositeDisposable()
        compositeDisposable.add(nameSubscriber())
        compositeDisposable.add(alertSubscriber())
        compositeDisposable.add(confirmMsgSubscriber())

        val nav = findViewById<View>(R.id.createRegisterActivityBar)

        val navTitle = nav.findViewById<TextView>(R.id.titleSimpleNavBar)
        navTitle.text = "ADĂUGARE CÂNTARE"

        val bar = findViewById<View>(R.id.createRegisterActivityBar)
        val backBtn = bar.findViewById<ImageView>(R.id.backSimpleBtn)
        backBtn.setOnClickListener {
            onBackPressed()
        }

        // Fields are prefilled only when the draft has a non-empty title; otherwise they keep
        // their layout contents.
        bookForEdit?.let { book ->
            if (book.title.isEmpty() == false) {
                findViewById<EditText>(R.id.createRegisterTitleTxt).setText(book.title)
                findViewById<EditText>(R.id.createRegisterContentTxt).append(book.text)
            }
        }
    }

    private fun pressSaveBtn() {
        val btn = findViewById<Button>(R.id.createRegisterBtn)
        btn.setOnClickListener {
            // Whitespace is stripped only for this check, so a title of spaces and newlines is
            // rejected, while the saved title and text keep their original spacing.
            if (findViewById<EditText>(R.id.createRegisterTitleTxt).text.toString().replace(Regex("\\s+"), "").isNotEmpty() && findViewById<EditText>(R.id.createRegisterContentTxt).text.toString().replace(Regex("\\s+"), "").isNotEmpty()) {
                val book = Book()
                book.title = findViewById<EditText>(R.id.createRegisterTitleTxt).text.toString()
                book.text = findViewById<EditText>(R.id.createRegisterContentTxt).text.toString()
                // Every register saved from this screen is typed as Favorite, whatever type the
                // draft had.
                book.typeBook = SelectedBookType.Favorite.getString()
                // An edited register keeps its id; a new one gets its own.
                book.id = bookForEdit?.id?.takeIf { it.isNotEmpty() } ?: java.util.UUID.randomUUID().toString()

                // The new Book replaces bookForEdit; saving it replaces the register with the same id.
                this.bookForEdit = book
                // The chosen button's Boolean arrives on saveLocalOrServerSubject and is handled
                // in alertSubscriber.
                SocialAvertVC(this, saveLocalOrServerSubject, "Doriți să timiteti cântarea către server sau o salvați doar local?", "Trimite către server", "Salvați doar local", BtnType.fillGreen, BtnType.fillGreen)
            } else {
                SocialNetworkAvertVC(this, "Trebuie să completați toate câmpurile!")
            }
        }
    }

    private fun saveLocal() {
        bookForEdit?.let { book ->
            if (book.title.isEmpty() == false) {
                // After pressSaveBtn's check the title always has a non-whitespace character, so
                // this guard passes for any Book built there.
                BookSingleton.getInstance().saveFavoriteToRealm(book, true)
                // setting up for nextView
                BookSingleton.getInstance().selectedBook = book
                BookSingleton.getInstance().bookForEdit = Book()
                BookSingleton.getInstance().wasSavedNewBook = true
                // The selection list for the next screen becomes all favorites, which now include
                // this register.
                BookSingleton.getInstance().arrayBookSelected = BookSingleton.getInstance().allFavorite
                SocialNetworkAvertVC(this, "Cântarea a fost adăugată cu success în cartea \"Cântări salvate\"!", confirmSuccessMsgSubject)
            }
        }
    }

    private fun sendRegisterToServer(name: String) {
        bookForEdit?.let { book ->
            if (Utility.isNetworkAvailable(this)) {
                BookSingleton.getInstance().postANewBook(book, name, false)
                // A register sent to the server is also stored locally and gets the same success
                // message.
                saveLocal()
            } else {
                SocialNetworkAvertVC(this, "Verificați conexiunea la internet!")
            }
        }
    }

    private fun alertSubscriber(): Disposable {
        return this.saveLocalOrServerSubject.subscribe { saveLocal ->
            if (saveLocal == false) {
                if (SocialHandler.getInstance().thisUser != null) {
                    SocialHandler.getInstance().thisUser?.let { u ->
                        sendRegisterToServer(u.fullName)
                    }
                } else {
                    SocialInsertTextAvertVC(this, nameUser, "Nume!")
                }
            } else {
                saveLocal()
            }
        }
    }

    private fun nameSubscriber(): Disposable {
        return nameUser.subscribe { name ->
            sendRegisterToServer(name)
        }
    }

    private fun confirmMsgSubscriber(): Disposable {
        // The emitted value is ignored; any emission closes the screen.
        return confirmSuccessMsgSubject.subscribe { pozitive ->
            this.finish()
        }
    }
}
