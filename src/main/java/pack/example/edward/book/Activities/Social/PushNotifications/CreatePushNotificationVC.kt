/*
 * Screen where the user types a title and details for a push notification. The button checks the
 * title first and then the details; the first failed check shows its message in
 * SocialNetworkAvertVC and stops there. When both pass, the two texts and the current time become
 * a PushNotification stored on SocialHandler as notificationForSend, and PreviewPushNotificationVC
 * is opened. The dismissCreateNotificationScreen flag on SocialHandler links the two screens: the
 * preview sets it after a successful send, this screen closes itself on its next resume, and the
 * flag is cleared when this screen is destroyed.
 */
package pack.example.edward.book.Activities.Social.PushNotifications

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.example.edward.book.R

import java.util.Date

import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.Social.PushNotification
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.Validator
import pack.example.edward.book.Models.Util.presentActivity
import pack.example.edward.book.Models.Util.validateString

class CreatePushNotificationVC : AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        // Coming back from the preview after a successful send lands here with the flag set, so
        // the screen closes instead of showing the filled form again.
        if(SocialHandler.getInstance().dismissCreateNotificationScreen)
        {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_push_notification_vc)
        val navBar = this.findViewById<View>(R.id.createPushNotificationBar)
        val barTitle = navBar.findViewById<TextView>(R.id.titleSimpleNavBar)
        barTitle.text = "TRIMITE NOTIFICARE"
        this.setButtonsAction()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Resetting here keeps the flag from closing the next create screen that gets opened.
        SocialHandler.getInstance().dismissCreateNotificationScreen = false

    }

    private fun setButtonsAction()
    {
        //back button
        val navBar = this.findViewById<View>(R.id.createPushNotificationBar)
        val backBtn = navBar.findViewById<ImageView>(R.id.backSimpleBtn)
        backBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        val btnNext = this.findViewById<Button>(R.id.createPusNotificationBtn)
        btnNext.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // validateString gives null when the text passes Validator.TitleEvent; any other
                // value is the message shown to the user.
                var messagToUser = this@CreatePushNotificationVC.findViewById<EditText>(R.id.createPushNotificationTitleTxt).text.toString().validateString(Validator.TitleEvent)
                if(messagToUser != null)
                {
                    SocialNetworkAvertVC(this@CreatePushNotificationVC,messagToUser)
                    return
                }
                messagToUser = this@CreatePushNotificationVC.findViewById<EditText>(R.id.createPushNotificationDetailsTxt).text.toString().validateString(Validator.DescriptionPushNotification)
                if(messagToUser != null)
                {
                    SocialNetworkAvertVC(this@CreatePushNotificationVC,messagToUser)
                    return
                }
                SocialHandler.getInstance().notificationForSend = PushNotification(this@CreatePushNotificationVC.findViewById<EditText>(R.id.createPushNotificationTitleTxt).text.toString(),this@CreatePushNotificationVC.findViewById<EditText>(R.id.createPushNotificationDetailsTxt).text.toString(),
                        Date())
                presentActivity(PreviewPushNotificationVC::class.java)
            }
        })

    }
}
