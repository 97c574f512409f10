/*
 * Receives the request map built from the favorite list and uploads it with the session token,
 * handling the result on the main thread; the subscription is held in the view model's composite.
 * On success the need-sync flag is cleared and listForSend becomes the favorites in memory and in
 * Realm. When showMessage is set, the screen is reloaded and a success notice is posted. On
 * failure the error is posted only when showMessage is set, and the need-sync flag is raised so a
 * later checkIfMustSyncFavorite retries. synckBookInProgress is cleared in both outcomes.
 */
package pack.example.edward.book.Activities.Social.Home

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.SelectedBookType
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

internal class FavoriteSyncSender(
    private val vm: HomeVM,
    private val listForSend: MutableList<Book>,
    private val showMessage: Boolean
) : (HashMap<String, Any?>) -> Unit {
    override fun invoke(map: HashMap<String, Any?>) {
        vm.disposeComposite.add(RestClient.instance.book.sendMyFavorite(vm.socialHandler.getToken(), map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                vm.socialHandler.saveNeedSyncFavoriteWithServer(false)
                vm.bookSingleton.allFavorite = listForSend
                vm.socialHandler.saveBookToRealm(listForSend, SelectedBookType.Favorite)
                if (showMessage) {
                    vm.resetContenWithDefaultValue()
                    vm.responseError.onNext("Cântările au fost sincronizate cu succes!")
                }
                vm.synckBookInProgress = false
            }, { throwable ->
                vm.synckBookInProgress = false
                if (showMessage) {
                    vm.responseError.onNext(extractServerError(throwable))
                }
                vm.socialHandler.saveNeedSyncFavoriteWithServer(true)
            }))
    }
}
