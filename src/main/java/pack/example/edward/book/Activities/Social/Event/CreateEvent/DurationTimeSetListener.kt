/*
 * Receives the hour and minute picked in the duration picker and stores them in the shared
 * calendar, so the picker reopens at that value. It then saves the total minutes to the view model
 * and writes the duration label.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import android.app.TimePickerDialog
import android.widget.TextView
import android.widget.TimePicker

import com.example.edward.book.R

import java.util.Calendar

import kotlin.jvm.internal.Ref

class DurationTimeSetListener(private val vc: CreateEventVC, private val durationCalendar: Ref.ObjectRef<Calendar>) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        durationCalendar.element!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
        durationCalendar.element!!.set(Calendar.MINUTE, minute)

        // The duration is kept in minutes: for example, 1 h 30 min gives 1*60+30 = 90.
        vc.vm.duration = hourOfDay * 60 + minute

        val hour = hourOfDay.toString()
        val minutes = minute.toString()

        val durationTextView = vc.findViewById<TextView>(R.id.createEventDurationTxt)

        // Minutes are not zero-padded here, so 1 h 5 min shows as "1 h 5 min".
        val durationText = "$hour h $minutes min"
        durationTextView.text = durationText
    }
}
