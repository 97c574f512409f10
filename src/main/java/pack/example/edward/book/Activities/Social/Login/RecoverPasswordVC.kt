/*
 * Runs the password recovery screen. It checks the typed email with validateString and sends it to
 * the server through RestClient. A valid email is put in a map under "email" and passed to
 * user.recoverPassword. The request runs on the io scheduler, and its result comes back on the
 * main thread. Success opens PasswordResetVC; an error is turned into a message by
 * extractServerError and shown in a SocialNetworkAvertVC. Each request's subscription is added to
 * one CompositeDisposable, which is disposed in onDestroy.
 */
package pack.example.edward.book.Activities.Social.Login

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.example.edward.book.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Activities.Social.User.EditProfile.RasswordReset.PasswordResetVC
import pack.example.edward.book.Models.Util.Screen
import pack.example.edward.book.Models.Util.Validator
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Models.Util.presentActivity
import pack.example.edward.book.Models.Util.validateString
import pack.example.edward.book.Network.RestClient

class RecoverPasswordVC : AppCompatActivity() {

    lateinit var loader: LoaderVC
    lateinit var dispossable: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_password_vc)
        // Must be created before setView, because the send button's listener adds subscriptions to
        // it.
        this.dispossable = CompositeDisposable()
        this.setView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing ends any pending request, so its callbacks no longer run against this
        // activity.
        this.dispossable.dispose()
    }

    fun setView(){
        this.loader = LoaderVC(this)
        this.findViewById<LinearLayout>(R.id.backToLoginBtn).setOnClickListener {
            this.finish()
        }
        this.findViewById<Button>(R.id.sendMailToRecoverBtn).setOnClickListener {

            if (this.checkFields()){

                val data = HashMap<String,Any?>()
                data["email"] = this.findViewById<EditText>(R.id.recoverPasswordEmailEditText).text.toString()
                // Results come back on the main thread, since both callbacks touch views or open
                // activities.
                this.dispossable.add(RestClient.getInstance().user.recoverPassword(data).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // Opens the reset screen with Screen.RecoverPassword and the email read again
                    // from the field.
                    presentActivity(PasswordResetVC::class.java,Screen.RecoverPassword,this.findViewById<EditText>(R.id.recoverPasswordEmailEditText).text.toString())
                },{ e ->
                    SocialNetworkAvertVC(this@RecoverPasswordVC,extractServerError(e))
                }))
            }

        }
    }
    /**
     * Returns true when validateString gives null for the email. Otherwise it shows the returned
     * error and returns false, so no request is sent.
     */
    fun checkFields():Boolean{
        validateString(this.findViewById<EditText>(R.id.recoverPasswordEmailEditText).text.toString(), Validator.Email)?.let { error ->
            SocialNetworkAvertVC(this@RecoverPasswordVC,error)
            // Because let is inline, this return leaves checkFields itself, not just the lambda.
            return false
        }
        return true
    }
}
