/*
 * Loads local events from the server, falls back to the Realm cache when the request fails, and
 * filters the events by address for a search box. Lists and error texts flow out through
 * `BehaviorSubject`s, so a late observer still gets the latest value. `copyLocalEvent` keeps the
 * last full list: `searchLocalEvent` filters it with the current `searchTxt`, and
 * `endSearchLocalEvent` re-emits it. Searches before a load completes therefore run over an empty
 * list.
 */
package pack.example.edward.book.Activities.Social.LocalEvents

import com.google.android.gms.maps.model.LatLng

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import pack.example.edward.book.Models.Social.LocalEvent
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

class LocalEventsVM {
    var myLocation: LatLng? = null
    var localEvents: BehaviorSubject<List<LocalEvent>>
    var disposeComposite: CompositeDisposable
    var serverError: BehaviorSubject<String>
    /**
     * Unfiltered base for searches; only the two load callbacks replace it.
     */
    var copyLocalEvent= listOf<LocalEvent>()
    var searchTxt: String = ""
    var searchActive = false

    init {
        serverError = BehaviorSubject.create()
        localEvents = BehaviorSubject.create()
        disposeComposite = CompositeDisposable()
    }

    fun getLocalFromServer() {
        // The request runs on the IO scheduler and both callbacks run on the main thread. The
        // subscription is kept in `disposeComposite`, and disposing that composite cancels it.
        disposeComposite.add(RestClient.instance.event.listLocalEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    val localEventList = mutableListOf<LocalEvent>()

                    it.forEach { json ->
                        localEventList.add(LocalEvent(json.asJsonObject))
                    }

                    // Fresh results overwrite the cache before being emitted, so a later failed
                    // request can serve them from Realm.
                    SocialHandler.instance.saveLocalEventListToRealm(localEventList)
                    localEvents.onNext(localEventList)
                    copyLocalEvent = localEventList
                }, Consumer {
                    // On any error the cached list is emitted before the error text, so observers
                    // still get data when the request fails.
                    val localList = SocialHandler.instance.getLocalEventListFromRealm()
                    localEvents.onNext(localList)

                    serverError.onNext(it.extractServerError())
                    copyLocalEvent = localList
                })
        )
    }

    fun searchLocalEvent() {
        val searchEvents = mutableListOf<LocalEvent>()

        copyLocalEvent.forEach {
            val adress = it.address.fullAddress.toLowerCase().repleaceCharacter()
            // Both sides get the same normalization, so "Str. Ștefan cel Mare" becomes
            // "strstefancelmare" and the query "stefan cel" becomes "stefancel", which matches. An
            // empty `searchTxt` matches every event.
            val normalizedSearchTxt: String  = searchTxt.toLowerCase().repleaceCharacter()
            if (adress.contains(normalizedSearchTxt)) {
                searchEvents.add(it)
            }
        }

        // Emits the filtered list on the same subject as full loads, so observers cannot tell a
        // search result from a server result.
        localEvents.onNext(searchEvents)
    }

    fun endSearchLocalEvent(){
        localEvents.onNext(copyLocalEvent)
    }

    /**
     * A null receiver is treated as empty text. Spaces, dots, commas and hyphens are removed, and
     * the listed accented letters are folded into plain ones.
     */
    private fun String?.repleaceCharacter():String {
        return (this ?: "").replace(" ","")
                .replace("  ","")
                .replace(".","")
                .replace(",","")
                .replace("-","")
                .replace("ș","s")
                .replace("ş","s")
                .replace("ț","t")
                .replace("ţ","t")
                .replace("ă","a")
                .replace("î","a")
                .replace("â","a")
                .replace("î","a")
                .replace("i","a")
    }
}
