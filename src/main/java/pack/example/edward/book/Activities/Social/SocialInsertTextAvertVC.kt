/*
 * Shows a dialog with one text field and a button, and emits the typed text through result once it
 * is not blank. On each click the button handler reads the EditText. Blank input, including
 * whitespace only, sets an error on the field that repeats the hint and keeps the dialog open.
 * Otherwise the text is emitted and the dialog is dismissed.
 */
package pack.example.edward.book.Activities.Social

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.Button
import android.widget.EditText

import com.example.edward.book.R

import io.reactivex.subjects.PublishSubject

class SocialInsertTextAvertVC(
    var context: Context,
    var result:PublishSubject<String>,
    hint:String = "Scrieți motivul.."
) {
    var dialog: Dialog = Dialog(context)

    init
    {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.social_insert_one_text)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        initVariable(hint)
    }

    fun initVariable(hint:String){
        dialog.findViewById<EditText>(R.id.socialInsertAlertMsg).hint = hint
        dialog.findViewById<Button>(R.id.socialInsertAlertBtn).setOnClickListener {
            val txt = dialog.findViewById<EditText>(R.id.socialInsertAlertMsg).text.toString()
            if(txt.isBlank()){
                dialog.findViewById<EditText>(R.id.socialInsertAlertMsg).error = "Câmpul $hint nu poate fi necompletat!"
            }
            else {
                result.onNext(txt)
                dismissDialog()
            }
        }

    }

    /**
     * Same guarded dismiss as the other alerts: it acts only while showing and prints any
     * exception.
     */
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
