/*
 * Click handler that opens a 24-hour time picker preset to the hour and minute in the shared
 * calendar, passing the picked time to the given listener.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import android.app.TimePickerDialog
import android.view.View

import java.util.Calendar

import kotlin.jvm.internal.Ref

class ShowTimePicker(private val vc: CreateEventVC, private val timeSetListener: TimePickerDialog.OnTimeSetListener, private val cal: Ref.ObjectRef<Calendar>) :
        View.OnClickListener {
    override fun onClick(view: View?) {
        TimePickerDialog(vc, TimePickerDialog.THEME_HOLO_LIGHT, timeSetListener, cal.element!!.get(Calendar.HOUR_OF_DAY),
                cal.element!!.get(Calendar.MINUTE), true).show()
    }
}
