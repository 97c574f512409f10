/*
 * Shows an informational screen with a back button, fixed version texts, and buttons that compose
 * an email or open web pages. `onCreate` inflates the layout before calling `setView`, since the
 * synthetic view properties find their views in that layout. `setView` then wires the click
 * handlers and fills the texts. Mail goes through a chooser with a toast as fallback, while links
 * are started directly with a view intent.
 */
package pack.example.edward.book.Activities.Social.Info

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.example.edward.book.R

import kotlinx.android.synthetic.main.activity_about.*

class AboutVC : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setView()
    }

    private fun setButtonsAction() {
        // The back button sits inside the included bar layout, so it is looked up through
        // `aboutActivityBar`; tapping it finishes this activity and returns to the one below it.
        aboutActivityBar.findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        sendMailToDevelopers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendMail("support@mail.example")
            }
        })

        goToTerms.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openBrowser("https://www.songbook.example/terms")
            }
        })

        goToDesktopApp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openBrowser("https://www.songbook.example/")
            }
        })

        downloadLastVersionAndroidApp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openBrowser("https://play.google.com/store/apps/details?id=com.example.songbook")
            }
        })
    }

    private fun setView() {
        setButtonsAction()
        aboutActivityBar.findViewById<TextView>(R.id.titleSimpleNavBar).text = "DESPRE"
        appVersionTxt.text = "6.95"
        codeVersionTxt.text = 34.toString()
    }

    private fun sendMail (email: String) {
        var intent = Intent(Intent.ACTION_SEND)
        // The `message/rfc822` type narrows the chooser to apps that handle email messages.
        intent.type = "message/rfc822"
        // `EXTRA_EMAIL` expects an array of recipient strings, hence `arrayOf` even for a single
        // address.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Slăvit sa fie Domnul!")
        intent.putExtra(Intent.EXTRA_TEXT, "")

        try {
            // If no activity can take the intent, `ActivityNotFoundException` is caught and a
            // short toast is shown instead.
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openBrowser(url: String) {
        // The string is parsed into a `Uri` so that `ACTION_VIEW` resolves to whichever app
        // handles that scheme, normally a browser for web links.
        var uri = Uri.parse(url)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
