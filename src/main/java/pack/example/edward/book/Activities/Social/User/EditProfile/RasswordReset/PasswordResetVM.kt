/*
 * Holds the password form state, validates it, and sends either a PIN-based recovery request or a
 * token-authenticated reset request through RestClient. The activity fills the public fields and
 * sets fromRecoverPasswordScreen before calling either method. Each request runs on the io
 * scheduler and reports to the main thread. Its subscription goes into disposeComposite, which the
 * owner must dispose.
 */
package pack.example.edward.book.Activities.Social.User.EditProfile.RasswordReset

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.Validator
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Models.Util.validatePasswordWithConfirmPassword
import pack.example.edward.book.Models.Util.validateString
import pack.example.edward.book.Network.RestClient

class PasswordResetVM {

    var disposeComposite: CompositeDisposable = CompositeDisposable()
    var fromRecoverPasswordScreen: Boolean = false
    var email: String = ""
    var newPassword: String = ""
    var confirmPassword: String = ""
    var pinOldPass: String = ""
    /**
     * Set only by validateFields to the message of the first failing check, then passed to
     * serverError.
     */
    var msgError: String = ""

    fun recoverPassword(success: () -> Unit, serverError: (String) -> Unit ) {

        // Invalid input is reported synchronously through serverError, and no request is made.
        if (!validateFields()) {
            serverError(msgError)
            return
        }

        // The recovery body identifies the user by email and pin, and no token is sent.
        val bodyReq = HashMap<String,Any?>()
        bodyReq["new_password2"] = confirmPassword
        bodyReq["new_password1"] = newPassword
        bodyReq["email"] = email
        bodyReq["pin"] = pinOldPass

        // Subscribing on io and observing on the main thread lets the callbacks update the UI.
        disposeComposite.add(RestClient.instance.user.setPassword(bodyReq)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success()
            }, {
                serverError(it.extractServerError())
            }))
    }

    fun resetPassword(success: () -> Unit, serverError: (String) -> Unit ) {

        if (!validateFields()) {
            serverError(msgError)
            return
        }

        val bodyReq = HashMap<String,Any?>()
        bodyReq["new_password2"] = confirmPassword
        bodyReq["new_password1"] = newPassword
        bodyReq["old_password"] = pinOldPass

        // A reset authenticates with the stored token and sends old_password instead of email and
        // pin.
        disposeComposite.add(RestClient.instance.user.resetPassword(SocialHandler.instance.getToken(), bodyReq)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Stores the new password with the token stripped of its "Token " prefix, so
                // "Token abc" is saved as "abc". This happens before success() is called.
                SocialHandler.instance.saveOfflineCredentials(email, newPassword, SocialHandler.instance.getToken().removePrefix("Token "))
                success()
            }, {
                serverError(it.extractServerError())
            }))
    }

    /**
     * Each validator returns null when the value is valid, or else a message; ?.also stores the
     * message and the null comparison gives the result. Checks stop at the first failure, in this
     * order: new password, confirmation, match, then PIN or old password.
     */
    private fun validateFields(): Boolean {

        // Check the new password
        var isValid = validateString(newPassword, Validator.Password)?.also {msgError = it} == null
        if (!isValid) {
            return false
        }

        // Check the confirm password
        isValid = validateString(confirmPassword, Validator.ConfirmPassword)?.also {msgError = it} == null
        if (!isValid) {
            return false
        }

        // Check the new password & confirm password
        isValid = validatePasswordWithConfirmPassword(newPassword, confirmPassword)?.also {msgError = it} == null
        if (!isValid) {
            return false
        }

        // Check the old password / Pin
        if (fromRecoverPasswordScreen) {
            isValid = validateString(pinOldPass, Validator.Pin)?.also { msgError = it } == null
            if (!isValid) {
                return false
            }
        } else {
            isValid = validateString(pinOldPass, Validator.OldPassword)?.also {msgError = it} == null
            if (!isValid) {
                return false
            }
        }

        return true
    }
}
