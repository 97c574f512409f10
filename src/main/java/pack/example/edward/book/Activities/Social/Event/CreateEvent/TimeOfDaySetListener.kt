/*
 * Takes the time of day picked in the dialog, stores it in the shared calendar and the view model,
 * and shows it as hour:minute in the time label.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import android.app.TimePickerDialog
import android.widget.TextView
import android.widget.TimePicker

import com.example.edward.book.R

import java.util.Calendar

import kotlin.jvm.internal.Ref

class TimeOfDaySetListener(private val vc: CreateEventVC, private val cal: Ref.ObjectRef<Calendar>) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        cal.element!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
        cal.element!!.set(Calendar.MINUTE, minute)

        vc.vm.hour = hourOfDay
        vc.vm.minute = minute

        // Single-digit minutes get a leading zero, so 9 h 5 min shows as 9:05; hours stay
        // unpadded.
        val paddedMinute = if (vc.vm.minute!! < 10) "0" + vc.vm.minute!!.toString() else vc.vm.minute!!.toString()
        val timeOfDayTextView = vc.findViewById<TextView>(R.id.createEventTimeTxt)
        val timeText = "$hourOfDay:$paddedMinute"
        timeOfDayTextView.text = timeText
    }
}
