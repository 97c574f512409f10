/*
 * Dialog button listener that just closes the dialog, ignoring which button was pressed.
 */
package pack.example.edward.book.Activities.Social.Home

import android.content.DialogInterface

object SortInfoDismissListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
