/*
 * Drives a password screen that works in two modes, chosen by the "Activity" intent extra:
 * resetting the signed-in user's password, or recovering it with an emailed PIN. getIntentExtra
 * sets the title, field hints and the email, and puts the email and mode flag into the
 * PasswordResetVM. setBtnAction wires the buttons. On tap, the change button copies the three
 * password fields into the view model and calls recoverPassword or resetPassword. Both callbacks
 * hide the loader, then either close the screen or show the error. onDestroy disposes the view
 * model's subscriptions.
 */
package pack.example.edward.book.Activities.Social.User.EditProfile.RasswordReset

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.example.edward.book.R

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.Screen

class PasswordResetVC: AppCompatActivity() {

    /**
     * Assigned at the end of onCreate, after the listeners are set; this works because the click
     * handlers that use it only run after onCreate returns.
     */
    private lateinit var loader: LoaderVC

    /**
     * Holds the form values and the mode flag; setBtnAction's handler reads the flag on every tap.
     */
    var vm: PasswordResetVM = PasswordResetVM()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.password_reset)

        getIntentExtra()
        setBtnAction()
        loader = LoaderVC(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the composite stops any pending request, so its callbacks no longer run
        // against a destroyed activity.
        vm.disposeComposite.dispose()
    }

    fun getIntentExtra() {

        val i = intent
        // A missing extra yields 0. If neither Screen id matches, no branch runs: the title stays
        // as in the layout, vm.email stays "", and the button takes the reset path.
        val receivedScreenInt = i.getIntExtra("Activity", 0)
        val receivedScreenEmail = i.getStringExtra("Email")

        when (receivedScreenInt) {
            // In reset mode the email comes from the signed-in user; if thisUser is null, vm.email
            // stays empty and the field is not filled.
            Screen.ResetPassword.id -> {
                val resetPasswordActivityBarView = findViewById<View>(R.id.resetPasswordActivityBar)
                val resetPasswordTitleLabel = resetPasswordActivityBarView.findViewById<TextView>(R.id.titleSimpleNavBar)
                resetPasswordTitleLabel.setText("RESETARE PAROLĂ")
                val thisUser = SocialHandler.instance.thisUser
                if (thisUser != null) {
                    vm.email = thisUser.email
                    val emailInputText = findViewById<TextView>(R.id.passwordResetEmailEditText)
                    emailInputText.text = thisUser.email
                }
            }
            // In recover mode the screen hides recoverPasswordTitle and relabels the old-password
            // field as a PIN. It also sets the flag that makes the view model use recoverPassword
            // and the Pin validator.
            Screen.RecoverPassword.id -> {
                val forgottenPasswordActivityBarView = findViewById<View>(R.id.resetPasswordActivityBar)
                val forgotPasswordTitleLabel = forgottenPasswordActivityBarView.findViewById<TextView>(R.id.titleSimpleNavBar)
                forgotPasswordTitleLabel.setText("RECUPERARE PAROLĂ")
                val loginScreenText = findViewById<TextView>(R.id.recoverPasswordTitle)
                loginScreenText.visibility = View.GONE
                vm.fromRecoverPasswordScreen = true
                val oldPassInputText = findViewById<EditText>(R.id.passwordResetOldPasswordEditText)
                oldPassInputText.hint = "PIN"
                val changePasswordBtn = findViewById<Button>(R.id.changePasswordBtn)
                changePasswordBtn.text = "RESETARE PAROLĂ"
                // Only here does the email come from the "Email" extra; if it is absent, vm.email
                // keeps its default "".
                if (receivedScreenEmail != null) {
                    val emailInputText = findViewById<TextView>(R.id.passwordResetEmailEditText)
                    emailInputText.text = receivedScreenEmail
                    vm.email = receivedScreenEmail
                }
            }
        }

    }

    private fun setBtnAction() {

        // Back button
        val backBtnView = findViewById<ImageView>(R.id.backSimpleBtn)
        backBtnView.setOnClickListener {
            finish()
        }

        // Change password button
        val changePassword = findViewById<Button>(R.id.changePasswordBtn)
        changePassword.setOnClickListener {

            // The loader is shown before the view model call. Every path hides it, including a
            // validation failure, where the error callback runs at once without a request.
            loader.show()

            // The fields are read on each tap, so every attempt sends the current text. The third
            // field is sent as a PIN or an old password depending on the mode.
            val newPassInputText = findViewById<EditText>(R.id.passwordResetNewPasswordEditText)
            vm.newPassword = newPassInputText.text.toString()

            val confirmPassInputText = findViewById<EditText>(R.id.passwordResetConfirmPasswordEditText)
            vm.confirmPassword = confirmPassInputText.text.toString()

            val oldPassInputText = findViewById<EditText>(R.id.passwordResetOldPasswordEditText)
            vm.pinOldPass = oldPassInputText.text.toString()

            // On success the screen closes; on failure the message is passed to
            // SocialNetworkAvertVC with this activity.
            if (vm.fromRecoverPasswordScreen) {
                vm.recoverPassword({
                    loader.hide()
                    finish()
                }, {
                    loader.hide()
                    SocialNetworkAvertVC(this, it)
                })
            } else {
                vm.resetPassword({
                    loader.hide()
                    finish()
                }, {
                    loader.hide()
                    SocialNetworkAvertVC(this, it)
                })
            }
        }
    }
}
