/*
 * Shows a terms-and-conditions screen whose title and text are filled in at creation; the continue
 * button reports RESULT_OK to the calling activity and closes it, while the back button closes it
 * without setting a result.
 */
package pack.example.edward.book.Activities.Social.Register

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.example.edward.book.R

/**
 * Controller for Terms and Conditions view
 */
class TermsConditionsVC : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_term_and_condition);

        // The title and back button are looked up inside this bar view, not across the whole
        // layout.
        val termsBar = findViewById<View>(R.id.termsActivityBar)
        val title = termsBar.findViewById<TextView>(R.id.titleSimpleNavBar)
        title.text = "Termeni și condiții"

        findViewById<TextView>(R.id.terms_id).setText(R.string.textForTerms)

        findViewById<Button>(R.id.settings_view_continue_id).setOnClickListener {
            pressContinueBtnAction()
        }

        termsBar.findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener {
            // No setResult here, so the caller receives the default RESULT_CANCELED.
            finish()
        }
    }

    private fun pressContinueBtnAction() {
        // The empty Intent carries no data; only the result code tells the caller the terms were
        // accepted.
        setResult(RESULT_OK, Intent())
        finish()
    }
}
