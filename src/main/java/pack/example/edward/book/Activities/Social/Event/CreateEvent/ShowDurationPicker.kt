/*
 * Click handler that opens a 24-hour, holo-light time picker for the duration, preset from the
 * hour and minute in the shared duration calendar; the chosen value goes to the supplied
 * OnTimeSetListener.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import android.app.TimePickerDialog
import android.view.View

import java.util.Calendar

import kotlin.jvm.internal.Ref

class ShowDurationPicker(private val vc: CreateEventVC, private val timeSetListener: TimePickerDialog.OnTimeSetListener, private val durationCalendar: Ref.ObjectRef<Calendar>) :
        View.OnClickListener {
    override fun onClick(view: View?) {
        TimePickerDialog(vc, TimePickerDialog.THEME_HOLO_LIGHT, timeSetListener, durationCalendar.element!!.get(Calendar.HOUR_OF_DAY),
                durationCalendar.element!!.get(Calendar.MINUTE), true).show()
    }
}
