/*
 * Click handler that only dismisses the given text-entry dialog, ignoring the clicked view and any
 * entered text.
 */
package pack.example.edward.book.Activities.Social.Home

import android.view.View
import pack.example.edward.book.Models.Alert.AlertDialogTwoBtnEnterText

class InsertNameClickListener(private val nameDialog: AlertDialogTwoBtnEnterText): View.OnClickListener {
    override fun onClick(view: View) {
        nameDialog.dismissDialog()
    }
}
