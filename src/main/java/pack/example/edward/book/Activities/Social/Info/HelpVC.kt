/*
 * Shows a static help screen whose only behaviour is its bar: a title text and a back button that
 * finishes the activity. `setView` runs after `setContentView` because it looks up views inside
 * that layout.
 */
package pack.example.edward.book.Activities.Social.Info

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.example.edward.book.R

import kotlinx.android.synthetic.main.activity_help.*

class HelpVC : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setView()
    }

    private fun setButtonsAction() {
        helpActivityBar.findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    private fun setView() {
        setButtonsAction()
        helpActivityBar.findViewById<TextView>(R.id.titleSimpleNavBar).text = "AJUTOR"
    }
}
