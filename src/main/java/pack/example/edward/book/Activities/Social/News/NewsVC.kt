/*
 * Lists news events. It shows a loader, asks NewsVM to fetch the news, and fills a NewsAdapter
 * when NewsVM.events emits. When serverError emits, it hides the loader and shows
 * SocialNetworkAvertVC instead. Taps on a row's details button arrive through a PublishSubject
 * shared with the adapter and open EventDetailsVC for that event. Its subscriptions live in one
 * CompositeDisposable, which onDestroy clears together with the view model's own.
 */
package pack.example.edward.book.Activities.Social.News

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.Event.EventDetails.EventDetailsVC
import pack.example.edward.book.Activities.Social.Home.EventSetNewState
import pack.example.edward.book.Activities.Social.Home.EventSetNewStateObj
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.presentActivity

class NewsVC : AppCompatActivity() {

    private lateinit var newsAdapter: NewsAdapter

    private val vm: NewsVM = NewsVM()

    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var loader: LoaderVC

    /**
     * Created eagerly, so it already exists when setupRecyclerView hands it to the adapter and
     * when bindView subscribes to it.
     */
    private var selectNewStateEventFromCell: PublishSubject<EventSetNewStateObj> = PublishSubject.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.news)

        // setupRecyclerView must run before bindView, because the events subscriber writes to
        // newsAdapter, a lateinit property that throws if read while still unset.
        setView()
        setupRecyclerView()
        bindView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing disposes the current subscriptions so that no callback reaches the destroyed
        // activity. compositeDisposable is set in bindView, which onCreate always calls.
        vm.disposeComposite.clear()
        compositeDisposable.clear()
    }

    private fun setButtonsAction() {
        val navBar = findViewById<View>(R.id.newsActivityBar)

        // bar btns nav
        navBar.findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        newsAdapter = NewsAdapter(listOf<Event>(), selectNewStateEventFromCell)

        findViewById<RecyclerView>(R.id.newsTableView).apply {
            layoutManager = LinearLayoutManager(this@NewsVC)
            adapter = newsAdapter
        }
    }

    private fun setView() {
        setButtonsAction()

        val navBar = findViewById<View>(R.id.newsActivityBar)
        navBar.findViewById<TextView>(R.id.titleSimpleNavBar).text = "NOUTĂȚI"

        this.loader = LoaderVC(this)
        // The loader stays visible until eventsSubscriber or errorSubscriber hides it.
        this.loader.show()

        this.vm.getNewsFromServer()
    }

    private fun setDataOnTableView( events: List<Event> ) {
        this.newsAdapter.events = events
    }

    private fun bindView() {
        this.compositeDisposable = CompositeDisposable()

        this.compositeDisposable.add(this.eventsSubscriber())
        this.compositeDisposable.add(this.errorSubscriber())
        this.compositeDisposable.add(this.selectOneOtionFromEventCellSubscriber())
    }

    private fun eventsSubscriber() : Disposable {
        return this.vm.events.subscribe {
            this.loader.hide()
            this.setDataOnTableView(it)
        }
    }

    private fun errorSubscriber() : Disposable {
        return this.vm.serverError.subscribe {
            this.loader.hide()
            SocialNetworkAvertVC(this, it)
        }
    }

    private fun selectOneOtionFromEventCellSubscriber() : Disposable {
        return this.selectNewStateEventFromCell.subscribe {

            // Only OpenDetails is acted on; other states are ignored. The chosen event is stored
            // on the shared SocialHandler instance just before presentActivity, and nothing else
            // is passed to EventDetailsVC here.
            if( it.newState != null && it.event != null ) {
                when(it.newState) {

                    EventSetNewState.OpenDetails -> {
                        SocialHandler.instance.eventForOpen = it.event!!
                        presentActivity(EventDetailsVC::class.java)
                    }
                    else -> {}
                }
            }
        }
    }
}
