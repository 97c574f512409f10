/*
 * Loads the news list from the server and publishes it through two BehaviorSubjects, which replay
 * their latest value to each new subscriber. On success, each array element becomes an Event
 * tagged News, the list is stored through SocialHandler and then emitted on events. On failure,
 * the stored list is emitted instead, followed by an error message.
 */
package pack.example.edward.book.Activities.Social.News

import com.google.gson.JsonArray

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Social.EventBaseList
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

class NewsVM {

    var serverError:BehaviorSubject<String> = BehaviorSubject.create()
    var events:BehaviorSubject<List<Event>> = BehaviorSubject.create()
    var disposeComposite:CompositeDisposable = CompositeDisposable()


    fun getNewsFromServer()
    {
        // The request runs on the io scheduler and its callbacks run on the main thread; keeping
        // the subscription in disposeComposite lets clearing it stop a pending delivery.
        this.disposeComposite.add(RestClient.getInstance().event.listNews().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<JsonArray> {
            override fun accept(array: JsonArray?) {
                var eventsNews = ArrayList<Event>()
                array!!.forEach {
                    eventsNews.add(Event(it.asJsonObject,EventBaseList.News))
                }
                SocialHandler.getInstance().saveEventListToRealm(eventsNews,EventBaseList.News)
                events.onNext(eventsNews)

            }


        },object: Consumer<Throwable> {
            override fun accept(e: Throwable?) {
                // fall back to the cached news when the server call fails
                events.onNext(SocialHandler.getInstance().getEventListFromRealm(EventBaseList.News))
                // events is emitted before serverError, so a listener reacting to the error
                // already finds the cached list in events.
                serverError.onNext(e!!.extractServerError())

            }
        }))
    }
}
