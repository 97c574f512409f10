/*
 * Runs the second registration step. It takes the pending user from SocialHandler when built,
 * checks the two password fields, then sends a register request with the passwords, push token and
 * user fields. If the user's base64 image yields a bitmap, the picture is uploaded first and its
 * returned URL is stored on the user before the request. Otherwise the image URL is cleared.
 * Outcomes reach the caller only through the success and serverError callbacks, and request
 * subscriptions are kept in disposeComposite.
 */
package pack.example.edward.book.Activities.Social.Register

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.UploadImageType
import pack.example.edward.book.Models.Util.Validator
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Models.Util.validatePasswordWithConfirmPassword
import pack.example.edward.book.Models.Util.validateString
import pack.example.edward.book.Network.RestClient

class RegisterStep2VM {

    /**
     * Holds the message from the latest failed validation, which register hands to serverError.
     */
    var msgError: String
    var user: User
    var disposeComposite = CompositeDisposable()

    var password: String = ""
    var confirmPassword: String = ""


    init {
        // Read once at construction, so a later change to SocialHandler's userForRegister is not
        // picked up here.
        user = SocialHandler.instance.userForRegister
        msgError = ""
    }


    fun register(success: () -> Unit, serverError: (msg: String) -> Unit) {
        // A validation failure is reported through serverError and no network call is made.
        if (!validateFields()) {
            serverError(msgError)
            return
        }

        val bitmap = SocialHandler.instance.getBitmapFromString(user.image.base64)
        user.userPushToken = SocialHandler.instance.pushTokenFromSpalsh
        // With no bitmap, nothing is uploaded and registration goes ahead with an empty image URL.
        if (bitmap == null) {
            user.image.updateUrl("")
            val dict = HashMap<String, Any?>()
            dict["new_password1"] = password
            dict["new_password2"] = confirmPassword
            dict["push_token"] = SocialHandler.instance.pushTokenFromSpalsh
            // Added after the password keys, so any same-named key in user.getDict() overwrites
            // them.
            dict.putAll(user.getDict())
            disposeComposite.add(RestClient.instance.user.register(dict)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        success()
                    }, {
                        serverError(it.extractServerError())
                    }))
            return
        }
        // Upload the picture first, then register with its URL
        SocialHandler.instance.sendPictureToFirebase(bitmap, UploadImageType.user, {
            user.image.updateUrl(it)

            val dict = HashMap<String, Any?>()
            dict["new_password1"] = password
            dict["new_password2"] = confirmPassword
            dict["push_token"] = SocialHandler.instance.pushTokenFromSpalsh
            dict.putAll(user.getDict())
            disposeComposite.add(RestClient.instance.user.register(dict)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        success()
                    }, {
                        serverError(it.extractServerError())
                    }))
        }, {
            // An upload failure passes its message straight to serverError, and no register
            // request is sent.
            serverError(it)
        })
    }


    /**
     * Checks stop at the first failure: password format, then confirmation format, then the match.
     * If both formats fail, only the password message is kept.
     */
    private fun validateFields(): Boolean {

        password.validateString(Validator.Password)?.let {
            msgError = it
            return false
        }
        confirmPassword.validateString(Validator.ConfirmPassword)?.let {
            msgError = it
            return false
        }
        password.validatePasswordWithConfirmPassword(confirmPassword)?.let {
            msgError = it
            return false
        }
        return true
    }
}
