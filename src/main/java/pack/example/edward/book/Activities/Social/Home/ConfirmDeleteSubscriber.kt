/*
 * Acts on a yes/no confirmation about favorite books. True sends favorite params, built from an
 * empty list, to the server. On success it clears the need-sync flag and posts a message on
 * responseError, and any server error is posted there too. False fetches the user's favorites from
 * the server and replaces the local copies with them.
 */
package pack.example.edward.book.Activities.Social.Home

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import pack.example.edward.book.Models.SelectedBookType
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

internal class ConfirmDeleteSubscriber(
    private val vm: HomeVM
) : Consumer<Boolean> {
    override fun accept(b: Boolean) {
        if (b) {
            // Params come from an empty list rather than the current local favorites.
            vm.bookSingleton.getParamsAllFavoriteBooks(ArrayList(), { params ->
                vm.disposeComposite.add(RestClient.instance.book.sendMyFavorite(vm.socialHandler.getToken(), params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<HashMap<String, Any>> {
                    override fun accept(map: HashMap<String, Any>) {
                        vm.socialHandler.saveNeedSyncFavoriteWithServer(false)
                        vm.responseError.onNext("Cântările au fost șterse cu succes!")
                        vm.synckBookInProgress = false
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable) {
                        // The in-progress flag is cleared on failure as well as success, so
                        // neither outcome leaves it set.
                        vm.synckBookInProgress = false
                        vm.responseError.onNext(e.extractServerError())
                    }
                }))
            })
        } else {
            // The server list overwrites allFavorite and the stored Favorite books. The need-sync
            // flag is then cleared and content is reset to defaults.
            vm.getMyFavoriteByUser(false, { booksFromServer ->
                vm.bookSingleton.allFavorite = booksFromServer
                vm.socialHandler.saveBookToRealm(booksFromServer, SelectedBookType.Favorite)
                vm.socialHandler.saveNeedSyncFavoriteWithServer(false)
                vm.resetContenWithDefaultValue()
                vm.responseError.onNext("Cântările au fost resincronizate cu succes!")
            })
        }
    }
}
