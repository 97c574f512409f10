/*
 * Receives Firebase Cloud Messaging pushes and turns each into at most one system notification,
 * whose tap opens an activity chosen from the message's data keys. onMessageReceived reads the
 * data payload and, for some keys, records a home screen on the shared SocialHandler instance. It
 * then hands the title, body and target activity to sendNotification. sendNotification builds a
 * one-shot PendingIntent, registers the channel on Android O and later, and posts the notification
 * under a fixed id. onNewToken passes each refreshed registration token to PushNotificationVM.
 */
package pack.example.edward.book.Activities.Social.News

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.example.edward.book.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.disposables.CompositeDisposable

import pack.example.edward.book.Activities.Clasic.PushNotificationVM
import pack.example.edward.book.Activities.Social.Home.HomeScreen
import pack.example.edward.book.Activities.Social.Home.HomeVC
import pack.example.edward.book.Activities.Social.Login.LoginVC
import pack.example.edward.book.Activities.Social.PushNotifications.PushNotificationVC
import pack.example.edward.book.Models.SocialHandler

class MyFirebaseMessagingService : FirebaseMessagingService() {

    var disposeComposite = CompositeDisposable()

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    /**
     * The first matching key wins, in this order: bookKey, myEventKey, pushNotificationKey,
     * newsKey, userKey, noticeKey. For example, a payload with both newsKey and bookKey opens
     * HomeVC on the Book screen, not NewsVC. Only whether a key is present matters; its value is
     * never read.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        remoteMessage?.let {
            Log.d(TAG, "From: ${remoteMessage?.from}")
        }

        if (remoteMessage != null) {
            // Title and body come only from the notification part of the message, so a data-only
            // message leaves both null and no branch below posts anything.
            val title = remoteMessage?.notification?.title
            val body = remoteMessage?.notification?.body

            // A non-empty data map that has none of the six keys passes every check and shows
            // nothing. An empty map takes the else branch and opens HomeVC on the Book screen.
            if(remoteMessage.data.values.isNotEmpty()) {
                val newsKey = remoteMessage.data["newsKey"]
                val noticeKey = remoteMessage.data["noticeKey"]
                val userKey = remoteMessage.data["userKey"]
                val myEventKey = remoteMessage.data["myEventKey"]
                val pushNotificationKey = remoteMessage.data["pushNotificationKey"]
                val bookKey = remoteMessage.data["bookKey"]

                if (bookKey != null) {
                    // The screen choice is stored before the title and body check, so it is set
                    // even when no notification is posted.
                    SocialHandler.instance.openHomeScreenForPushNotification = HomeScreen.Book

                    if (title != null && body != null) {
                        this.sendNotification(title, body, HomeVC::class.java)
                    }

                    return
                }

                if (myEventKey != null) {
                    SocialHandler.instance.openHomeScreenForPushNotification = HomeScreen.MyEvent

                    if (title != null && body != null) {
                        this.sendNotification(title, body, HomeVC::class.java)
                    }

                    return
                }

                if (pushNotificationKey != null) {
                    if (title != null && body != null) {
                        this.sendNotification(title, body, PushNotificationVC::class.java)
                    }

                    return
                }

                if (newsKey != null) {
                    if (title != null && body != null) {
                        this.sendNotification(title, body, NewsVC::class.java)
                    }

                    return
                }

                if (userKey != null) {
                    if (title != null && body != null) {
                        this.sendNotification(title, body, LoginVC::class.java)
                    }

                    return
                }

                if (noticeKey != null) {
                    // noticeKey selects the same Book screen as bookKey and the empty-data case.
                    SocialHandler.instance.openHomeScreenForPushNotification = HomeScreen.Book

                    if (title != null && body != null) {
                        this.sendNotification(title, body, HomeVC::class.java)
                    }

                    return
                }

            } else {
                SocialHandler.instance.openHomeScreenForPushNotification = HomeScreen.Book

                if (title != null && body != null) {
                    this.sendNotification(title, body, HomeVC::class.java)
                }
            }
        }
    }

    override fun onNewToken(token: String?) {
        Log.d(TAG, "Refreshed token")
        // A null token is ignored; otherwise it is handed to a new PushNotificationVM.
        token?.let{
            PushNotificationVM(it)
        }
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendNotification(title: String, messageBody: String, activity: Class<*>) {
        val intent = Intent(this, activity)
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target activity forward and
        // finishes the activities above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a tap launches the activity
        // a single time.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.logo_2)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, a notification is not shown unless its channel is registered.
            // Creating a channel whose id already exists does not reset the user's settings for
            // it.
            val channel = NotificationChannel(channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed id 0 makes each new notification replace the one still showing rather than add
        // another.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
