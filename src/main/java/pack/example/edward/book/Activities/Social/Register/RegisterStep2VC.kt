/*
 * Second registration step: shows the email from vm.user and collects a password and its
 * confirmation. A button click passes both to RegisterStep2VM.register, with the loader shown
 * until one of its callbacks runs. On success, a SocialNetworkAvertVC message is shown and given
 * successMsgSubject. Any emission from that subject sets RESULT_OK and finishes the screen. Errors
 * are shown in a SocialNetworkAvertVC without closing the screen.
 */
package pack.example.edward.book.Activities.Social.Register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC

class RegisterStep2VC : AppCompatActivity() {

    var vm: RegisterStep2VM = RegisterStep2VM()
    private lateinit var loader: LoaderVC
    /**
     * Handed to the success message. Any value it emits finishes this screen with RESULT_OK.
     */
    private var successMsgSubject: PublishSubject<Boolean> = PublishSubject.create<Boolean>()
    /**
     * Created in setView, so onDestroy depends on setView having run in onCreate.
     */
    private lateinit var compositeDisposable: CompositeDisposable


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.register_step2)
        this.setView()
    }

    override fun onDestroy() {
        super.onDestroy()
        vm.disposeComposite.clear()
        compositeDisposable.clear()
    }

    private fun setView() {
        findViewById<TextView>(R.id.setPasswordFromRegisterScreenTxt).text = vm.user.email
        loader = LoaderVC(this)
        setBtnAction()
        // Created before the subscription so that successSubscriber's disposable is tracked and
        // cleared in onDestroy.
        compositeDisposable = CompositeDisposable()
        compositeDisposable.add(successSubscriber())
    }

    private fun setBtnAction() {
        findViewById<LinearLayout>(R.id.backToRegisterScreenBtn).setOnClickListener { finish() }

        findViewById<Button>(R.id.saveUserPasswordBtn).setOnClickListener {
            // Both fields are read at click time, so register receives the text currently entered.
            vm.password = findViewById<EditText>(R.id.registerStep2NewPasswordEditText).text.toString()
            vm.confirmPassword = findViewById<EditText>(R.id.registerStep2ConfirmPasswordEditText).text.toString()
            loader.show()
            vm.register({
                loader.hide()
                SocialNetworkAvertVC(this, "Vă mulțumim! Contul a fost pus în procesare. În cel mai scurt timp acesta va fi disponibil pentru utilizare.", successMsgSubject)
            }, {
                msgErr ->
                loader.hide()
                SocialNetworkAvertVC(this, msgErr)
            })
        }
    }

    private fun successSubscriber(): Disposable {
        return successMsgSubject.subscribe { response ->
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }
}
