/*
 * Handles a successful login response. It saves the username, password and returned token as
 * offline credentials, then requests the profile with that token. On success the user becomes the
 * current user, is marked with UserBaseList.Current and is saved to Realm. On failure a connection
 * error falls back to the Realm user. done runs once in either branch, and the error is logged
 * after it.
 */
package pack.example.edward.book.Activities.Social.Home

import android.util.Log
import io.reactivex.functions.Consumer
import pack.example.edward.book.Models.Social.UserBaseList
import pack.example.edward.book.Models.Util.internetConnectionError

internal class OfflineLoginConsumer(
    private val vm: HomeVM,
    private val credentials: ArrayList<String>,
    private val done: () -> Unit
) : Consumer<HashMap<String, Any?>> {
    override fun accept(response: HashMap<String, Any?>) {
        val token = response["token"].toString()
        vm.socialHandler.saveOfflineCredentials(credentials.first(), credentials.last(), token)
        vm.getProfile(token, { user ->
            vm.socialHandler.thisUser = user
            vm.socialHandler.thisUser!!.userBaseList = UserBaseList.Current.description()
            vm.socialHandler.saveUserToRealm(user)
            done()
        }, { error ->
            // Offline: fall back to the user stored in Realm
            if (error == internetConnectionError) {
                vm.socialHandler.getUserFromRealm { }
            }
            done()
            Log.e(vm.TAG + "GetProfile", error)
        })
    }
}
