/*
 * Shows the notification built on the create screen and sends it to the server. notification is
 * read from SocialHandler when the activity object is constructed, so it holds whatever
 * notificationForSend was at that moment. A null value leaves the text views unfilled and makes
 * sending do nothing. Sending shows the loader and posts the title and message with the user token
 * on the io scheduler, then handles the reply on the main thread.
 */
package pack.example.edward.book.Activities.Social.PushNotifications

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.Social.PushNotification
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Models.Util.getDayMounthYear
import pack.example.edward.book.Network.RestClient

class PreviewPushNotificationVC : AppCompatActivity() {
    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes a request still in flight, so its callbacks never act on this finished
        // activity.
        this.disposeComposite.clear()
    }

    private lateinit var loader:LoaderVC
    val notification: PushNotification? = SocialHandler.getInstance().notificationForSend
    var disposeComposite:CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The loader is created before any click can reach sendNotifiactionToServer, which needs
        // this lateinit field set.
        loader = LoaderVC(this)
        setContentView(R.layout.activity_preview_push_notification_vc)
        notification?.let {
            findViewById<TextView>(R.id.previewPushNotificationNotifTitleTxt).text = it.title
            findViewById<TextView>(R.id.previewPushNotificationDateTxt).text = it.date.getDayMounthYear()
            findViewById<TextView>(R.id.previewPushNotificationMessageTxt).text = it.message
        }
        this.findViewById<TextView>(R.id.previewPushSendBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                this@PreviewPushNotificationVC.sendNotifiactionToServer()
            }
        })
        this.findViewById<TextView>(R.id.previewPushBackBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

    }

    fun sendNotifiactionToServer()
    {

        this.loader.show()
        var parameters = HashMap<String,Any?>()
        // Without a notification the method hides the loader and returns here, before any request
        // is made.
        this.notification ?: return this.loader.hide()
        parameters.put("title",this.notification.title)
        parameters.put("message",this.notification.message)
        this.disposeComposite.add(RestClient.getInstance().user.createPushNotification(SocialHandler.getInstance().getToken(),parameters).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :Consumer<HashMap<String,Any?>>{
            override fun accept(t: HashMap<String, Any?>?) {
                // The loader is left showing here because the activity finishes. Setting the flag
                // makes CreatePushNotificationVC close itself when it resumes, which takes the
                // user back past both screens.
                SocialHandler.getInstance().dismissCreateNotificationScreen = true
                this@PreviewPushNotificationVC.finish()
            }
        },object :Consumer<Throwable>{
            override fun accept(e: Throwable?) {
                // A failure hides the loader and keeps this screen open, so the user can press
                // send again.
                this@PreviewPushNotificationVC.loader.hide()
                SocialNetworkAvertVC(this@PreviewPushNotificationVC,e!!.extractServerError())
            }
        }))
    }
}
