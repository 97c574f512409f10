/*
 * Logs a user in by checking the email and password fields, posting them for a token, and then
 * fetching the profile with that token. Only once the profile arrives does it store the user,
 * credentials and autologin setting, send the push token, and merge favourites with the server;
 * after that it calls success. State is shared through the SocialHandler and BookSingleton
 * instances. The login and profile requests go into disposeComposite, while the push-token and
 * favourite requests go into syncComposite. Favourite sync always fetches the server list before
 * merging it with the local one and uploading the result.
 */
package pack.example.edward.book.Activities.Social.Login

import android.content.Context
import android.util.Log

import com.google.gson.JsonArray

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import pack.example.edward.book.Models.AppDelegate
import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.BookSingleton
import pack.example.edward.book.Models.SelectedBookType
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.Social.UserBaseList
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.Validator
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Models.Util.validateString
import pack.example.edward.book.Network.RestClient

class LoginVM{

    // MARK: Properties *********************************************************

    var disposeComposite = CompositeDisposable()
    // The push token and favourites requests a login starts outlive the login screen, which
    // disposes disposeComposite as it closes.
    var syncComposite = CompositeDisposable()
    val socialHandler = SocialHandler.instance
    var email = ""
    var password = ""
    var msgError = ""
    var autologin = false

    // MARK: Init ***************************************************************

    init{
        // Falls back to false when no current settings value is loaded.
        autologin = (BookSingleton.instance.curentSettings.value)?.autologin ?: false
    }

    // MARK: Network ************************************************************

    fun login(success: (() -> Unit), loginError: ((String) -> Unit)){
        // A failed check reports msgError through loginError and makes no request.
        if(!validateFields()){
            loginError(msgError)
            return
        }

        // Params
        var params = HashMap<String, Any?>()
        params.put("username", email)
        params.put("password", password)

        disposeComposite.add(RestClient.instance.user
            .login(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val token = response.get("token").toString()
                // The token only unlocks the profile request; every save below runs after the
                // profile succeeds, so a failed profile fetch leaves nothing stored.
                getProfile(token, { myUser ->
                    socialHandler.thisUser = myUser
                    socialHandler.thisUser!!.userBaseList = UserBaseList.Current.description()
                    socialHandler.saveUserToRealm(myUser)
                    sendPushTokenServer(myUser.id)
                    saveOfflineCredentials(email, password, token)
                    saveOfflineSettings()
                    // The flag is cleared before syncing; the sync sets it back to true if any of
                    // its requests fail.
                    SocialHandler.instance.saveNeedSyncFavoriteWithServer(false)
                    syncMyFavoriteOnServer()
                    success()
                },{ err ->
                    loginError(err)
                })
            }, {error ->
                loginError(extractServerError(error))
            }))
    }

    // MARK: Logic **************************************************************

    private fun validateFields(): Boolean{
        // A non-null result is taken as the error message, and the email is checked first, so only
        // the first failing field is reported.
        validateString(email, Validator.Email)?.let{msg ->
            msgError = msg
            return false
        }
        validateString(password, Validator.Password)?.let{msg ->
            msgError = msg
            return false
        }
        return true
    }

    fun saveOfflineSettings(){
        // Writes the flag to preferences and the in-memory settings, so the next start and the
        // current session agree.
        var shared = AppDelegate.appContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        var editor = shared.edit()
        editor.putBoolean("AutologinKey", autologin)
        editor.apply()
        BookSingleton.instance.curentSettings.value?.autologin = autologin
    }

    fun getProfile(token: String, success: ((User) -> Unit), profileError: ((String) -> Unit)){
        disposeComposite.add(RestClient.instance.user
            .getProfile("Token $token")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val myUser = User(response.asJsonObject)
                // A profile with a blank country ISO code gets one looked up from the country
                // name.
                if(myUser.adress.country.iso.isNullOrBlank()){
                    myUser.adress.country.iso = SocialHandler.instance.getCountryByName(myUser.adress.country.name)
                }
                success(myUser)
            }, {error ->
                profileError(extractServerError(error))
            }))
    }

    fun saveOfflineCredentials(email: String, password: String, token: String){
        var shared = AppDelegate.appContext.getSharedPreferences("SocialPrefs", Context.MODE_PRIVATE)
        var editor = shared.edit()
        // The stored push token is read before the clear so that it survives it, while every other
        // key in SocialPrefs is wiped and replaced with the new email, password and token.
        var pushToken = shared.getString("PushToken", "")
        editor.clear()
        editor.apply()
        editor.putString("Email", email)
        editor.putString("Password", password)
        editor.putString("Token", token)
        editor.putString("PushToken", pushToken)
        editor.apply()
    }

    fun sendPushTokenServer(userId: Int){

        var params = HashMap<String, Any?>()
        // The token from the splash screen wins, and the stored old token is the fallback. When
        // both are blank, nothing is sent. When the splash token is blank, the same value goes
        // into push_token and old_push_token.
        var myPushToken = SocialHandler.instance.pushTokenFromSpalsh
        SocialHandler.instance.getPushToken({ oldPush ->
            if(myPushToken.isBlank()){ myPushToken = oldPush }
            if(myPushToken.isBlank()){ return@getPushToken }
            params.put("push_token", myPushToken)
            params.put("old_push_token", oldPush)
            params.put("platform", 0)
            params.put("user_id", userId)
            syncComposite.add(RestClient.instance.user
                .sendPushToken(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.w("PUSH TOKEN SEND-SUCCESS", "Push token sent")
                    // Success stores the token that was sent, and failure stores an empty one.
                    SocialHandler.instance.saveOfflinePushToken(myPushToken)
                }, {error ->
                    Log.w("PUSH TOKEN SEND-FAIL", extractServerError(error))
                    SocialHandler.instance.saveOfflinePushToken("")
                }))
        })
    }

    /**
     * The in-memory list and Realm are updated before the upload, so local favourites are kept
     * even if the request fails; the need-sync flag records whether a retry is due.
     */
    private fun sendMyFavorite(listForSend: MutableList<Book>){
        BookSingleton.instance.allFavorite = listForSend
        SocialHandler.instance.saveBookToRealm(listForSend, SelectedBookType.Favorite)
        BookSingleton.instance.getParamsAllFavoriteBooks(listForSend, {params ->
            syncComposite.add(RestClient.instance.book
                .sendMyFavorite(SocialHandler.instance.getToken(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    SocialHandler.instance.saveNeedSyncFavoriteWithServer(false)
                }, {
                    SocialHandler.instance.saveNeedSyncFavoriteWithServer(true)
                }))
        })
    }

    private fun getMyFavoriteByUser(favoriteFromServer: ((MutableList<Book>) -> Unit)){
        syncComposite.add(RestClient.instance.book
            .getMyFavorite(SocialHandler.instance.getToken())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only entries in the list array with a non-blank id are kept. A missing or
                // non-array list gives an empty id list, which is still passed on to the Realm
                // lookup.
                val favoriteListFromServer = ArrayList<String>()
                (it.get("list") as? JsonArray)?.let {jsonArray ->
                    for(jsonElement in jsonArray){
                        val keyById = if(jsonElement.asJsonObject.get("id") != null)
                            jsonElement.asJsonObject.get("id").asString
                        else
                            ""
                        if(keyById.isNullOrBlank() == false)
                            favoriteListFromServer.add(keyById)
                    }
                }
                BookSingleton.instance.extractByKeyAllFavoriteBooksFromRealm(favoriteListFromServer, {
                    favoriteFromServer(it)
                })
            }, {
                // On failure the callback is never called, so no merge or upload happens and the
                // sync is flagged as still needed.
                SocialHandler.instance.saveNeedSyncFavoriteWithServer(true)
            }))
    }

    fun syncMyFavoriteOnServer(){
        getMyFavoriteByUser({ booksFromServer ->
            if(BookSingleton.instance.allFavorite.isNotEmpty()){
                concatFavoriteListAndSendServer(booksFromServer, BookSingleton.instance.allFavorite)
            }
            else{
                SocialHandler.instance.getBookFromRealmSyncron(SelectedBookType.Favorite, {
                    concatFavoriteListAndSendServer(booksFromServer, it)
                },{})
            }
        })
    }

    /**
     * The first list is taken as the server's and the second as the local one. The local list is
     * changed in place and may be BookSingleton's own favourites list.
     */
    fun concatFavoriteListAndSendServer(firstList: List<Book>, secondList: MutableList<Book>){

        // With no server favourites, the local list is uploaded unchanged, even when it is empty.
        if(firstList.isEmpty()){
            sendMyFavorite(secondList)
            return
        }
        // With no local favourites, the server list is adopted locally and no upload is needed.
        if(secondList.isEmpty()){
            BookSingleton.instance.allFavorite = firstList.toMutableList()
            SocialHandler.instance.saveBookToRealm(firstList, SelectedBookType.Favorite)
            SocialHandler.instance.saveNeedSyncFavoriteWithServer(false)
            return
        }

        // Server books whose id is not already local are appended. For example, local ids [1,2]
        // and server ids [2,3] give [1,2,3]. A repeated server id is added only once, because the
        // scan covers books that were already appended.
        for (bookFromServer in firstList){
            var isExist = false
            for (bookFromRealm in secondList){
                if(bookFromServer.id == bookFromRealm.id){
                    isExist = true
                }
            }
            if(!isExist){
                secondList.add(bookFromServer)
            }
        }
        sendMyFavorite(secondList)
    }
}
