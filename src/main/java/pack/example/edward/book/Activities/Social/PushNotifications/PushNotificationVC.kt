/*
 * Shows the user's push notification history in a list. On creation it resets the social
 * notification counter, sets the bar title and back button, and attaches an empty PushAdapter to
 * the RecyclerView. It then requests the list through RestClient on the io scheduler and handles
 * the result on the main thread. A successful response is parsed into PushNotification objects,
 * shown (or replaced by a no-data text) and stored through SocialHandler. A failed request shows
 * the stored list instead and opens a SocialNetworkAvertVC with the extracted error.
 */
package pack.example.edward.book.Activities.Social.PushNotifications

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.Social.PushNotification
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

class PushNotificationVC : AppCompatActivity() {

    private lateinit var pushAdapter: PushAdapter
    private lateinit var loader: LoaderVC
    /**
     * Last list shown. Each server response replaces it, or the stored list does when the request
     * fails.
     */
    var notifications: List<PushNotification> = ArrayList()
    /**
     * Holds each request subscription so that onDestroy can dispose it before a late callback
     * reaches this screen.
     */
    var disposeComposite = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_notification_history)
        setView()
        setupRecyclerView()
        getNotifiactionFromServer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes pending requests but leaves the composite usable.
        disposeComposite.clear()
    }

    private fun setButtonsAction() {
        val navBarView = findViewById<View>(R.id.pushNotificationActivityBar)
        navBarView.findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        pushAdapter = PushAdapter(ArrayList())
        val recyclerView = findViewById<RecyclerView>(R.id.pushTableView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = pushAdapter
    }

    private fun setView() {
        // Opening this screen resets the notification count kept by SocialHandler.
        SocialHandler.getInstance().resetCountNotification()
        setButtonsAction()
        findViewById<View>(R.id.pushNotificationActivityBar)
                .findViewById<TextView>(R.id.titleSimpleNavBar).text = "NOTIFICĂRI"
        // The loader must be created here, before any call to getNotifiactionFromServer, because
        // that method calls loader.show() on this lateinit field.
        loader = LoaderVC(this)
        loader.show()
        getNotifiactionFromServer()
    }

    /**
     * Hides the empty-state text, shows the list and gives the data to the adapter. It is only
     * called with a non-empty list.
     */
    private fun setDataOnTableView(notif: List<PushNotification>) {
        findViewById<TextView>(R.id.textNoDataView).visibility = View.GONE
        findViewById<RecyclerView>(R.id.pushTableView).visibility = View.VISIBLE
        this.pushAdapter.notivications = notif
    }

    fun getNotifiactionFromServer() {
        loader.show()
        disposeComposite.add(RestClient.getInstance().user.getPushNotificationList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The response is iterated as JSON elements, and each element is read as an
                    // object to build one PushNotification.
                    response ->
                    val notList: MutableList<PushNotification> = mutableListOf()
                    response.asIterable().forEach { notList.add(PushNotification(it.asJsonObject)) }
                    loader.hide()
                    notifications = notList
                    // An empty response keeps the list hidden and shows the no-data text instead.
                    if (notifications.isNotEmpty()) setDataOnTableView(notifications)
                    else {
                        findViewById<TextView>(R.id.textNoDataView).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.pushTableView).visibility = View.GONE
                    }
                    // The parsed list is stored even when it is empty, and it is what the error
                    // branch reads back later.
                    SocialHandler.getInstance().saveAfterDeletePushNotificationListToRealm(notList)
                }, {
                    error ->
                    // Fall back to the locally stored notifications when the request fails
                    notifications = SocialHandler.getInstance().getPushNotificationListFromRealm()
                    loader.hide()
                    if (notifications.isNotEmpty()) setDataOnTableView(notifications)
                    else {
                        findViewById<TextView>(R.id.textNoDataView).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.pushTableView).visibility = View.GONE
                    }

                    // The error message appears after the fallback data is already on screen.
                    SocialNetworkAvertVC(this, extractServerError(error))
                }))
    }
}
