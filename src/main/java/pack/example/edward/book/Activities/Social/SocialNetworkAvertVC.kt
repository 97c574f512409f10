/*
 * Shows a one-button notice with a title and a message, and can signal through a Boolean
 * PublishSubject when the button is pressed. The init block shows the dialog, stores response in
 * callBack and lays out the title and message. initVariable then sets the message text and the
 * button handler.
 */
package pack.example.edward.book.Activities.Social

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.subjects.PublishSubject

class SocialNetworkAvertVC(
    context: Context,
    var msg:String,
    response:PublishSubject<Boolean>?= null,
    title:String? = "Atenție!"
) {
    var dialog: Dialog = Dialog(context)
    /**
     * Overwritten in init with response, so it is null whenever no subject is passed.
     */
    var callBack:PublishSubject<Boolean>? = PublishSubject.create()

    init
    {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.social_server_alert)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        callBack = response
        // The title defaults to a fixed string; passing null puts msg in the title view and hides
        // the message view.
        if(title != null) {
            dialog.findViewById<TextView>(R.id.socialAlertTitleTxt).text = title
            dialog.findViewById<TextView>(R.id.socialServerAlertMsg).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.socialServerAlertMsg).text = msg
        }
        else{
            dialog.findViewById<TextView>(R.id.socialServerAlertMsg).visibility = View.GONE
            dialog.findViewById<TextView>(R.id.socialAlertTitleTxt).text = msg
        }

        initVariable()
    }

    fun initVariable(){
        dialog.findViewById<TextView>(R.id.socialServerAlertMsg).text = msg
        dialog.findViewById<Button>(R.id.socialServerAlertBtn).setOnClickListener {
            // With a subject, a press emits true and closes the dialog; without one, the press
            // only dismisses the dialog.
            if(callBack != null) {
                callBack?.onNext(true)
                dismissDialog()
            }
            else{
                callBack?.onNext(false)
                dismissDialog()
            }
        }

    }

    fun dismissDialog(){
        if(dialog.isShowing) {
            try {
                dialog.dismiss()
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }
    }

}
