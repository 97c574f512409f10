/*
 * Reports the device's push token to the server when it differs from the token already stored,
 * right when the object is constructed. The stored user is loaded first so that a signed-in user's
 * id can go with the token; without a user the id is sent as 0. A successful request saves the new
 * token offline, and a failed one saves an empty value instead.
 */
package pack.example.edward.book.Activities.Clasic

import android.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

class PushNotificationVM(token: String) {
    var disposeComposite = CompositeDisposable()
    var pushToken = token

    /**
     * Construction starts the comparison and a possible request; there is no separate start call.
     */
    init {
        setupPushToken()
    }

    private fun setupPushToken() {
        // Sends the token to the server only when it differs from the stored one
        SocialHandler.getInstance().getUserFromRealm {
            SocialHandler.getInstance().getPushToken { oldToken ->
                SocialHandler.getInstance().thisUser?.let { thisUser ->
                    if (oldToken != pushToken) {
                        // Only for a signed-in user is the new token also kept in
                        // pushTokenFromSpalsh.
                        SocialHandler.getInstance().pushTokenFromSpalsh = pushToken
                        this.sendServer(pushToken, thisUser.id, oldToken)
                    }
                } ?: kotlin.run {
                    if (oldToken != pushToken) {
                        this.sendServer(pushToken, null, oldToken)
                    }
                }
            }
        }
    }

    fun sendServer(token: String, userId: Int?, old_token: String?) {
        // A blank token sends nothing and leaves the stored token unchanged.
        if (token.isBlank()) {
            return
        }
        val params = hashMapOf<String, Any?>()
        params["push_token"] = token
        params["old_push_token"] = old_token
        params["platform"] = 0
        if (userId == null) {
            params["user_id"] = 0
        } else {
            params["user_id"] = userId
        }
        // The request runs on the io scheduler and its result is handled on the main thread.
        disposeComposite.add(RestClient.getInstance().user.sendPushToken(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ user ->
            Log.w("PUSH TOKEN SEND-SUCCESS", token)
            SocialHandler.getInstance().saveOfflinePushToken(token)
        }, { err ->
            Log.w("PUSH TOKEN SEND-FAIL", extractServerError(err))
            SocialHandler.getInstance().saveOfflinePushToken("")
        }))
    }
}
