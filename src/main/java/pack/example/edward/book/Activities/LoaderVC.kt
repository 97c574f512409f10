/*
 * Wraps a Dialog as a loading overlay that cannot be cancelled by back or outside taps and shows a
 * replaceable message. Callers pair show with hide, which dismisses only a dialog that is
 * currently showing.
 */
package pack.example.edward.book.Activities

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView

import com.example.edward.book.R

class LoaderVC(context: Context) {
    var dialog = Dialog(context)

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.loader_view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
    }

    fun show(title: String = "Vă rugăm așteptați!") {
        // The label is looked up on every call, so each show can display a different message.
        val labelFinal = dialog.findViewById<TextView>(R.id.dialogDocFinal_textView_description)
        labelFinal.text = title
        dialog.show()
    }

    fun hide() {
        if (dialog.isShowing) {
            // Errors from dismissing, for example after the host window is gone, are printed
            // instead of thrown.
            try {
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
