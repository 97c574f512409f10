/*
 * Runs the login screen, where the user enters an email and password and the work of logging in is
 * handed to LoginVM. A tap on the login button copies both fields into the view model, shows the
 * loader and calls vm.login with two callbacks. On success the loader is hidden and the screen
 * closes; on failure the message is shown in a SocialNetworkAvertVC. The autologin radio button
 * and vm.autologin are kept in step, and the view model's composite is disposed when the activity
 * is destroyed.
 */
package pack.example.edward.book.Activities.Social.Login

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.example.edward.book.R

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.Register.RegisterVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.Util.presentActivity

class LoginVC : AppCompatActivity() {

    /**
     * Created in setView, so any listener that uses it runs only after onCreate has set it.
     */
    private lateinit var loader: LoaderVC
    val vm = LoginVM()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)

        //SetView
        setView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the subscriptions held in the view model's composite once the activity is gone.
        vm.disposeComposite.dispose()
    }

    private fun setView(){
        loader = LoaderVC(this)
        this.findViewById<View>(R.id.loginActivityBar).findViewById<TextView>(R.id.titleSimpleNavBar).setText("LOGARE")
        // The radio button starts from the view model's value rather than from the layout.
        this.findViewById<RadioButton>(R.id.autologinRadioBtn).isChecked = this.vm.autologin
        this.setBtnAction()
    }

    private fun setBtnAction(){

        this.findViewById<LinearLayout>(R.id.recoverPasswordBtn).setOnClickListener {
            presentActivity(RecoverPasswordVC::class.java)
        }
        this.findViewById<LinearLayout>(R.id.activateAutoLoginBtn).setOnClickListener {
            // Flips the state by hand, since a RadioButton cannot be unchecked by tapping it. The
            // new state is then copied into vm.autologin.
            this.findViewById<RadioButton>(R.id.autologinRadioBtn).isChecked = !this.findViewById<RadioButton>(R.id.autologinRadioBtn).isChecked
            this.vm.autologin = this.findViewById<RadioButton>(R.id.autologinRadioBtn).isChecked
        }
        this.findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener {
            this.finish()
        }
        this.findViewById<LinearLayout>(R.id.registerFromLoginBtn).setOnClickListener {
            presentActivity(RegisterVC::class.java)
        }
        this.findViewById<Button>(R.id.loginBtn).setOnClickListener {

            // Both fields are read at the moment of the tap, so vm.login gets the current text.
            vm.email = this.findViewById<EditText>(R.id.emailLoginEditText).text.toString()
            vm.password = this.findViewById<EditText>(R.id.passwordLoginEditText).text.toString()
            // Both callbacks hide the loader, so it is removed whether the login succeeds or
            // fails.
            loader.show()
            vm.login(
                    success = {
                        loader.hide()
                        finish()
                    },
                    loginError = {
                        loader.hide()
                        SocialNetworkAvertVC(this@LoginVC,it)
                    })
        }
    }
}
