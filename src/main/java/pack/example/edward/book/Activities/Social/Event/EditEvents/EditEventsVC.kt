/*
 * Shows the user's events in one of four tabs, and lets the user search them and change their
 * state from list cells, with RxJava subjects linking the screen, the list adapter and
 * EditEventsVM. onCreate builds the adapter, then wires buttons and the first tab, then subscribes
 * to the view model's events and errors, to cell actions, to confirmation answers and to debounced
 * search text. Each fetch goes through vm.getEventFromServerBySelection after vm.currentPage,
 * vm.searchTxt and vm.currentTab are set. The loader shown before a request is hidden when
 * vm.events or vm.responseError emits.
 */
package pack.example.edward.book.Activities.Social.Event.EditEvents

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import com.example.edward.book.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.edit_events.*
import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.BtnType
import pack.example.edward.book.Activities.Social.Event.CreateEvent.CreateEventVC
import pack.example.edward.book.Activities.Social.Event.EventDetails.EventDetailsVC
import pack.example.edward.book.Activities.Social.Home.EventSetNewState
import pack.example.edward.book.Activities.Social.Home.EventSetNewStateObj
import pack.example.edward.book.Activities.Social.SocialAvertVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.hideMyKeyboard
import pack.example.edward.book.Models.Util.presentActivity

class EditEventsVC : AppCompatActivity() {
    /**
     * Owns the fetch state (tab, page, search text, search flag) and its own disposables, which
     * onDestroy clears.
     */
    private val vm = EditEventsVM()

    /**
     * Handed to the adapter so cells can report a chosen action together with their event.
     */
    private val selectNewStateEventFromCell = PublishSubject.create<EventSetNewStateObj>()
    /**
     * Holds the cell request waiting for a dialog answer, and is read by
     * confirmActionFromEventCellSubscriber; it is assigned before each dialog this class opens.
     */
    private lateinit var optionAlertFromCell : EventSetNewStateObj
    /**
     * Passed to each confirmation dialog; its Boolean answers are handled in
     * confirmActionFromEventCellSubscriber.
     */
    private var alertMsg : PublishSubject<Boolean> = PublishSubject.create()

    /**
     * Fed on every keystroke and debounced in searchSubscriber.
     */
    private var searchSubject: PublishSubject<String> = PublishSubject.create()

    private lateinit var loader : LoaderVC
    private lateinit var editEventsAdapter : EditEventsAdapter
    private lateinit var compositeDisposable : CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_events)

        // The adapter must exist before setView, because selectNewTab writes to it; bindView comes
        // last, so subscriptions are attached after the first tab's fetch has been requested.
        setupRecyclerView()
        setView()
        bindView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // compositeDisposable is set in bindView during onCreate, so it is initialised by the time
        // onDestroy runs.
        compositeDisposable.clear()
        vm.disposeComposite.clear()
    }

    private fun setButtonsAction() {
        // Each tab button pushes its tab into the view model first, because selectNewTab reads
        // vm.currentTab.value.
        inPendingEventsBtn.setOnClickListener{
            vm.currentTab.onNext(EditEventsTabBar.InPending)
            selectNewTab()
        }

        acceptedEventsBtn.setOnClickListener{
            vm.currentTab.onNext(EditEventsTabBar.Active)
            selectNewTab()
        }

        rejectedEventsBtn.setOnClickListener{
            vm.currentTab.onNext(EditEventsTabBar.Rejected)
            selectNewTab()
        }

        canceledEventsBtn.setOnClickListener{
            vm.currentTab.onNext(EditEventsTabBar.Canceled)
            selectNewTab()
        }

        editEventAsctivityBar.findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener { finish() }

        editEventsTopSearchBtn.setOnClickListener {
            // The flag is flipped after the branch runs, so clicks alternate between the two
            // calls.
            if(vm.searchActive){
                startSearch()
            } else {
                endSearch()
            }
            vm.searchActive = !vm.searchActive
        }

        editEventsSearchTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start : Int , count : Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Every change, including the clear done in endSearch, is emitted; the empty
                // string then sets vm.searchTxt to empty without fetching.
                searchSubject.onNext(s.toString())
            }
        })

        editEventsSearchTxt.clearFocus()
        editEventsSearchTxt.setOnFocusChangeListener { v, hasFocus ->
            if(hasFocus) {
                startSearch()
                if(editEventsSearchTxt.text.toString().isBlank()) {
                }
            }
        }
    }

    private fun setView() {
        // The loader must be created before selectNewTab, which shows it.
        loader = LoaderVC(this)
        setButtonsAction()
        editEventAsctivityBar.findViewById<TextView>(R.id.titleSimpleNavBar).text = "EVENIMENTE"
        selectNewTab()
    }

    private fun setupRecyclerView() {

        // Requires vm.currentTab to already hold a value, otherwise the !! throws during onCreate.
        editEventsAdapter = EditEventsAdapter(mutableListOf() ,vm.currentTab.value!!, selectNewStateEventFromCell)
        editEventsTableView.layoutManager = LinearLayoutManager(this)
        editEventsTableView.adapter =  editEventsAdapter
    }

    private fun setDataOnTableView(events  : MutableList<Event>) {
        // The adapter's page is synced from the view model before the list is replaced.
        editEventsAdapter.currentPage = vm.currentPage
        editEventsAdapter.events = events
    }

    private fun bindView(){
        compositeDisposable = CompositeDisposable()
        compositeDisposable.add(eventsSubscriber())
        compositeDisposable.add(errorSubscriber())
        compositeDisposable.add(selectOneOptionFromCellSubscriber())
        compositeDisposable.add(confirmActionFromEventCellSubscriber())
        compositeDisposable.add(searchSubscriber())


    }

    private fun selectNewTab() {
        // Resets paging to page 1, hides all four tab indicators and shows only the current one;
        // endSearch then clears the search and requests page 1 for the new tab.
        vm.currentTab.value?.let { editEventsAdapter.screen = it }
        loader.show()
        vm.currentPage = 1
        editEventsAdapter.currentPage = 1
        inPendingEventsView.visibility = View.INVISIBLE
        rejectedEventsView.visibility = View.INVISIBLE
        acceptedEventsView.visibility = View.INVISIBLE
        canceledEventsView.visibility = View.INVISIBLE
        endSearch()

        vm.currentTab.value?.let {
            when (it) {
                EditEventsTabBar.InPending -> {
                    inPendingEventsView.visibility = View.VISIBLE
                }
                EditEventsTabBar.Active -> {
                    acceptedEventsView.visibility = View.VISIBLE
                }
                EditEventsTabBar.Rejected -> {
                    rejectedEventsView.visibility = View.VISIBLE
                }
                EditEventsTabBar.Canceled -> {
                    canceledEventsView.visibility = View.VISIBLE
                }
            }
        }
    }



    private fun startSearch() {
        editEventsTopSearchBtn.setBackgroundResource(R.drawable.social_close_search_bar)
        editEventsSearchTxt.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editEventsSearchTxt, InputMethodManager.SHOW_IMPLICIT)

        // Resets paging so the first search result starts at page 1; no request is made here.
        editEventsAdapter.currentPage = 1
        vm.currentPage = 1
    }

    private fun endSearch() {
        editEventsTopSearchBtn.setBackgroundResource(R.drawable.black_search)
        editEventsSearchTxt.clearFocus()
        hideMyKeyboard(window.decorView)
        // Clears the query before fetching, so the request returns the unfiltered tab.
        vm.searchTxt = ""
        editEventsSearchTxt.text.clear()
        editEventsAdapter.currentPage = 1
        vm.currentPage = 1
        vm.getEventFromServerBySelection()
    }

    private fun searchSubscriber(): Disposable {
        // Waits for typing to pause before querying the server
        return searchSubject
            .debounce(800, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                vm.searchTxt = it
                // Text is always stored, but a fetch happens only from three characters up: "ab"
                // stores the text and fetches nothing, while "abc", once typing has paused 800 ms,
                // shows the loader and requests page 1.
                if(it.count() > 2) {
                    loader.show()
                    editEventsAdapter.currentPage = 1
                    vm.currentPage = 1
                    vm.getEventFromServerBySelection()
                }
                if(it.isBlank()) {
                }
            }

    }

    private fun eventsSubscriber(): Disposable {
        // Hides the loader shown by whichever action started the fetch, then hands the page to the
        // adapter.
        return vm.events.subscribe {
            loader.hide()
            setDataOnTableView(it)
        }
    }

    private fun errorSubscriber(): Disposable {
        return vm.responseError.subscribe {
            loader.hide()
            // Copies the view model's page to the adapter before showing the error dialog.
            editEventsAdapter.currentPage = vm.currentPage
            SocialNetworkAvertVC(this , it)
        }
    }



    private fun selectOneOptionFromCellSubscriber(): Disposable {
        return selectNewStateEventFromCell.subscribe { obj ->
            obj.newState?.let { newState ->
                when(newState){
                    EventSetNewState.Reactivate -> {
                        // Reactivate, Cancel and Reject ask for confirmation first; the request is
                        // kept in optionAlertFromCell so the answer can be applied later.
                        optionAlertFromCell = obj
                        SocialAvertVC(this ,alertMsg, msg = "Doriți să reactivați evenimentul?", leftBtnTxt = "RENUNȚĂ", rightBtnTxt = "REACTIVEAZĂ", leftBtnType = BtnType.emptyGreen, rightBtnType = BtnType.fillGreen)
                    }
                    EventSetNewState.Cancel -> {
                        optionAlertFromCell = obj
                        SocialAvertVC(this ,alertMsg, msg = "Doriți să anulați evenimentul?", leftBtnTxt = "RENUNȚĂ", rightBtnTxt = "ANULEAZĂ", leftBtnType = BtnType.emptyRed, rightBtnType = BtnType.fillRed)
                    }
                    EventSetNewState.Reject -> {
                        optionAlertFromCell = obj
                        SocialAvertVC(this ,alertMsg, msg = "Doriți să respingeți evenimentul?", leftBtnTxt = "RENUNȚĂ", rightBtnTxt = "RESPINGE", leftBtnType = BtnType.emptyYellow, rightBtnType = BtnType.fillYellow)
                    }
                    EventSetNewState.Approve -> {
                        // Approve skips the confirmation and updates at once; it needs a non-null
                        // event.
                        loader.show()
                        vm.updateState(obj.event!!, obj.newState!!)
                    }
                    EventSetNewState.NextPage -> {
                        // Loads the next page for the same tab and search text; no loader is shown
                        // for paging.
                        vm.currentPage += 1
                        vm.getEventFromServerBySelection()
                    }
                    EventSetNewState.OpenDetails -> {
                        // The event travels to the next screen through the SocialHandler
                        // singleton, with enableEdit set to true; OpenDetails and Edit differ only
                        // in the screen opened.
                        SocialHandler.instance.eventForOpen = obj.event!!
                        SocialHandler.instance.eventForOpen.enableEdit = true
                        presentActivity(EventDetailsVC::class.java)
                    }

                    EventSetNewState.Edit -> {
                        SocialHandler.instance.eventForOpen = obj.event!!
                        SocialHandler.instance.eventForOpen.enableEdit = true
                        presentActivity(CreateEventVC::class.java)
                    }
                    else -> {}
                }
            }
        }
    }

    private fun confirmActionFromEventCellSubscriber(): Disposable {
        return alertMsg.subscribe {

            // Runs only for a true answer, and only when the stored request still has both a state
            // and an event; false answers do nothing.
            if (it && optionAlertFromCell.newState != null && optionAlertFromCell.event != null) {
                loader.show()
                vm.updateState(state = optionAlertFromCell.newState!! , event = optionAlertFromCell.event!!)
            }
        }
    }


}
