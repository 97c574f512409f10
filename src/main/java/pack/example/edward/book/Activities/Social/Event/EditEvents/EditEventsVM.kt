/*
 * Holds the state of the event editing screen and fetches its data from the server. The tab in
 * currentTab, together with currentPage and searchTxt, decides which list endpoint
 * getEventFromServerBySelection calls and with what parameters. Results become Event objects, are
 * cached by list type through SocialHandler and are pushed through the events subject. updateState
 * sends one state change for an event and, on success, drops that event from the published list.
 * Errors go out as text on responseError, and every request subscription is added to
 * disposeComposite so they can be disposed together.
 */
package pack.example.edward.book.Activities.Social.Event.EditEvents

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import pack.example.edward.book.Activities.Social.Home.EventSetNewState
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Social.EventBaseList
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

class EditEventsVM {

    var searchActive: Boolean = false
    var disposeComposite: CompositeDisposable = CompositeDisposable()
    val socialHandler = SocialHandler.instance
    /**
     * Sent as "page". A value of 1 builds a fresh list, higher values append to the current list,
     * and a failed load of a later page steps it back by one.
     */
    var currentPage: Int = 1
    /**
     * Blank text means no search filter is sent.
     */
    var searchTxt: String = ""
    /**
     * Set to InPending in init, so a value exists before the first load.
     */
    val currentTab = BehaviorSubject.create<EditEventsTabBar>()
    /**
     * Latest list for the current tab; the same mutable list object is emitted again after appends
     * and removals.
     */
    var events: BehaviorSubject<MutableList<Event>> = BehaviorSubject.create()
    var responseError: BehaviorSubject<String> = BehaviorSubject.create()

    init {
        currentTab.onNext(EditEventsTabBar.InPending)
    }

    // Loads the events of the current tab from the server and publishes them to the view model
    // if the current list is null we use a new list
    fun getEventFromServerBySelection() {

        // Text made only of whitespace counts as no search.
        val searchKey = if (searchTxt.isNotBlank()) {
            searchTxt
        } else {
            null
        }

        //set Params Dic
        val params = HashMap<String, Any?>()
        params["page"] = currentPage
        searchKey?.let {
            // For example, searchTxt "run" on the first page gives {page=1,
            // filters={search_key=run}}.
            params["filters"] = hashMapOf("search_key" to it)
        }

        // Records which list the results belong to. Active keeps Approved, and every other branch
        // overwrites it before the request runs.
        var eventTypeList = EventBaseList.Approved

        disposeComposite.add(
            when (currentTab.value) {
                EditEventsTabBar.Active -> {
                    RestClient.getInstance().event
                        .listApproved(socialHandler.getToken(), params)
                }
                EditEventsTabBar.Rejected -> {
                    eventTypeList = EventBaseList.Rejected
                    RestClient.getInstance().event
                        .listRejected(socialHandler.getToken(), params)
                }
                EditEventsTabBar.Canceled -> {
                    eventTypeList = EventBaseList.Canceled
                    RestClient.getInstance().event
                        .listCanceled(socialHandler.getToken(), params)
                }
                else -> {
                    eventTypeList = EventBaseList.InPending
                    RestClient.getInstance().event
                        .listPending(socialHandler.getToken(), params)
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ array ->

                    // Removed old Data and Set New Data To VM
                    var currentListOfData = if (currentPage == 1) {
                        // Page 1 starts a new list, so results from an earlier tab or search are
                        // not mixed in.
                        mutableListOf<Event>()
                    } else {
                        // Later pages append to the list already published; for example, page 2
                        // results are added after the page 1 events.
                        events.value ?: mutableListOf()
                    }

                    // Creating And Add To arr
                    array.forEach {
                        // Each JSON element becomes an Event tagged with this tab's list type.
                        Event(json = it.asJsonObject, baseList = eventTypeList).run {
                            currentListOfData.add(this)
                        }
                    }

                    // Save List Data to Realm By Type
                    socialHandler.saveEventListToRealm(
                        currentListOfData,
                        baseList = eventTypeList
                    )

                    // Emitted after the whole accumulated list has been saved for this type.
                    events.onNext(currentListOfData)

                },
                    { e ->
                        // User try To load More Data But Error Occurred
                        if (currentPage > 1) {
                            // Rolls the page back so the next load asks for the page that failed
                            // again; page 1 stays at 1.
                            currentPage--
                        }

                        // Get Cached Data from Realm By type
                        val cached =
                            socialHandler.getEventListFromRealm(eventTypeList)

                        // Falls back to the cached list of the same type so the screen still has
                        // data, then reports the error text.
                        events.onNext(cached.toMutableList())
                        responseError.onNext(e.extractServerError())
                    })
        )
    }

    /**
     * Sends the chosen state change for one event, identified only by its id. On success, the
     * event is removed from the published list.
     */
    fun updateState(event: Event, state: EventSetNewState) {
        //set Params Dic
        val params = HashMap<String, Any?>()
        params["event_id"] = event.id

        disposeComposite.add(
            when (state) {
                EventSetNewState.Cancel -> {
                    RestClient.getInstance().event
                        .cancel(socialHandler.getToken(), params)
                }
                EventSetNewState.Approve -> {
                    RestClient.getInstance().event
                        .approve(socialHandler.getToken(), params)
                }
                EventSetNewState.Reject -> {
                    RestClient.getInstance().event
                        .reject(socialHandler.getToken(), params)
                }
                EventSetNewState.Reactivate -> {
                    RestClient.getInstance().event
                        .updateState(socialHandler.getToken(), params)
                }
                else -> {
                    // Any other state returns before a request is made or a subscription is added.
                    return
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // Delete from current list
                    updateStatusEvent(event)
                },
                    { e ->
                        responseError.onNext(e.extractServerError())
                    })
        )

    }


    /**
     * Removes the first event whose id matches and emits the list again. A missing list is
     * replaced by an empty one, and no match leaves the list and the subject unchanged.
     */
    private fun updateStatusEvent(eventForUpdate: Event) {
        val currentEvents = events.value
        if (currentEvents == null) {
            events.onNext(mutableListOf())
            return
        }
        currentEvents.forEachIndexed { i, element ->
            if (element.id == eventForUpdate.id) {
                // The return right after this removal stops the loop from going on over the list
                // it just changed.
                currentEvents.removeAt(i)
                events.onNext(currentEvents)

                return
            }
        }
    }

}
