/*
 * Shows a list of local events as tappable rows, each with the event's full address. The list is
 * swapped by assigning `events`, which redraws every row. A tap on a row pushes that row's event
 * into the shared `PublishSubject` passed in at construction, so the screen that owns the subject
 * learns which event was chosen.
 */
package pack.example.edward.book.Activities.Social.Home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.example.edward.book.R

import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.local_event_cell.view.*

import pack.example.edward.book.Models.Social.LocalEvent

class LocalEventsAdapter(events: List<LocalEvent>, selectCell: PublishSubject<LocalEvent>) : RecyclerView.Adapter<LocalEventsAdapter.LocalEventsViewHolder>() {

    /**
     * One subject shared by every row; each cell's click emits into this same instance.
     */
    var selectRow = selectCell

    var events: List<LocalEvent> = events
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class LocalEventsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(event : LocalEvent, selectedCell: PublishSubject<LocalEvent>) {
            itemView.nameLocalEventTxt.text = event.address.fullAddress
            // The listener is set again on every bind, so a recycled view always reports the event
            // it was last bound to.
            itemView.localEventSelectCell.setOnClickListener {
                selectedCell.onNext(event)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocalEventsAdapter.LocalEventsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Passing `parent` with `attachToRoot = false` gives the cell its layout params while
        // leaving attachment to RecyclerView.
        val cellForRow = inflater.inflate(R.layout.local_event_cell, parent, false)
        return LocalEventsViewHolder(cellForRow)
    }

    override fun getItemCount(): Int = events.size

    override fun onBindViewHolder(holder: LocalEventsAdapter.LocalEventsViewHolder, position: Int) {
        val element = events[position]
        return holder.bind(element, selectRow)
    }
}
