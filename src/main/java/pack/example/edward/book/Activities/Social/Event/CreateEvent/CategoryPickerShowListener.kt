/*
 * Click handler that shows the category dialog held in a shared reference; a null element throws
 * on click.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import android.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

class CategoryPickerShowListener(private val categoryDialog: Ref.ObjectRef<AlertDialog?>) : View.OnClickListener{
    override fun onClick(view: View?) {
        categoryDialog.element!!.show()
    }
}
