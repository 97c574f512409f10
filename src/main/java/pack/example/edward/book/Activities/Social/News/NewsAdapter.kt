/*
 * Shows a list of Event rows in a RecyclerView using the news_row layout. Taps on a row's details
 * button are reported through a PublishSubject that the owner supplies. Replacing events redraws
 * the whole list. Each bind fills in the title, address, date parts and type, and wires the button
 * to emit an OpenDetails request for that row's event.
 */
package pack.example.edward.book.Activities.Social.News

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.subjects.PublishSubject

import pack.example.edward.book.Activities.Social.Home.EventSetNewState
import pack.example.edward.book.Activities.Social.Home.EventSetNewStateObj
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Util.getDayYear
import pack.example.edward.book.Models.Util.getMountFullName
import pack.example.edward.book.Models.Util.getTime

class NewsAdapter( events: List<Event>, optionForBtnsCell : PublishSubject<EventSetNewStateObj>) :
    RecyclerView.Adapter<NewsAdapter.NewsViewHolder>() {

    // Starts with the list passed to the constructor
    var events: List<Event> = events
    set(value) {
        field = value
        // notifyDataSetChanged redraws every row, since no difference between the old and new
        // lists is computed.
        notifyDataSetChanged()
    }

    /**
     * This one subject is shared by all rows: a click in any row is pushed into it, and the owning
     * activity subscribes to it.
     */
    private var setEventNewState = optionForBtnsCell

    class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(event: Event, optionForBtnsCell : PublishSubject<EventSetNewStateObj>) {
            itemView.findViewById<TextView>(R.id.titleNewsEvent).text = event.title

            val address = event.address.getFullAddress()

            if(address != null ) {
                itemView.findViewById<TextView>(R.id.newsEventAddressTxt).text = address
            }

            // The day/year, month name and time are all derived from the same dateEvent value by
            // the Util helpers.
            itemView.findViewById<TextView>(R.id.newsEventDayYearTxt).text = getDayYear(event.dateEvent)
            itemView.findViewById<TextView>(R.id.newsEventMonthTxt).text = getMountFullName(event.dateEvent)
            itemView.findViewById<TextView>(R.id.newsEventHourTxt).text = getTime(event.dateEvent)

            event.type?.let {
                itemView.findViewById<TextView>(R.id.newsEventTypeEventTxt).text = it.type
            }

            // The listener captures the event from this bind, so after a holder is recycled a tap
            // reports the event most recently bound to it.
            itemView.findViewById<RelativeLayout>(R.id.newsEventOpenDetailsBtn).setOnClickListener { _ ->
                optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.OpenDetails))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cell = layoutInflater.inflate(R.layout.news_row, parent, false)
        return NewsViewHolder(cell)
    }

    override fun getItemCount(): Int = events.count()

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        holder.bind(events.get(position), setEventNewState)
    }
}
