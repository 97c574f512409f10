/*
 * Scrolls the create-event scroll view vertically to the top position of the map focus frame; the
 * views must already be laid out for that position to be meaningful.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import android.widget.FrameLayout
import android.widget.ScrollView

import com.example.edward.book.R

internal class FocusOnViewScrollRunnable(private val vc: CreateEventVC) : Runnable {
    override fun run() {
        val rootView = vc.findViewById<ScrollView>(R.id.createEventScrollView)
        val mapFrame: FrameLayout = vc.findViewById(R.id.createEventGoogleMapFocus)

        rootView.scrollTo(0, mapFrame.top)
    }
}
