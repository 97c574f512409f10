/*
 * Click handler that forwards to the shared ShowDurationPicker, which opens the duration picker
 * dialog.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import android.view.View

class SecondDurationClickListener(private val showDurationPicker: ShowDurationPicker) : View.OnClickListener{
    override fun onClick(view: View?) {showDurationPicker.onClick(view)}
}
