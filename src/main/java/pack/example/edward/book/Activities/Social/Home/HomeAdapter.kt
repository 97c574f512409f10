/*
 * Shows a list of events in RecyclerView rows built from the event_cell layout, and sends every
 * user action through one shared PublishSubject instead of separate callbacks. The adapter owns
 * the list and a page counter. Replacing the list redraws all rows, and binding a row near the end
 * of the current page emits a NextPage request so the subscriber can fetch more. Each
 * HomeViewHolder.bind call resets the row's visibility, texts and buttons from the event and the
 * screen mode, and wires click listeners that push EventSetNewStateObj values carrying that event.
 * A PublishSubject does not replay values, so requests emitted before anything subscribes are
 * lost.
 */
package pack.example.edward.book.Activities.Social.Home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.edward.book.R

import io.reactivex.subjects.PublishSubject

import java.util.Date

import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Social.EventStatus
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.getDayYear
import pack.example.edward.book.Models.Util.getMountFullName
import pack.example.edward.book.Models.Util.getTime

/**
 * The screen value decides whether rows show the edit control and the bottom action bar.
 */
class HomeAdapter(events: List<Event>, screen: HomeScreen, optionForBtnsCell: PublishSubject<EventSetNewStateObj>) : RecyclerView.Adapter<HomeAdapter.HomeViewHolder>() {

    /**
     * Row clicks and the paging check both publish here, and the subscriber decides what each
     * request does.
     */
    var setEventNewState = optionForBtnsCell
    /**
     * Assigning a new list calls notifyDataSetChanged, so every visible row rebinds; currentPage
     * is left unchanged, so restarting paging needs a separate setCurrentPage call.
     */
    var events: List<Event> = events
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var screen = screen

    /**
     * Page counter that starts at 1; onBindViewHolder raises it each time the next-page threshold
     * is bound.
     */
    var currentPage = 1
    /**
     * The property already creates a JVM setter named setCurrentPage(int), so this function gets
     * another JVM name to avoid a signature clash, while Kotlin callers still use setCurrentPage.
     */
    @JvmName("currentPageSet") fun setCurrentPage(page: Int) { currentPage = page }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while still using
        // the parent's layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.event_cell, parent, false)
        return HomeViewHolder(view)
    }

    override fun getItemCount(): Int = events.count()

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        // The row is filled before the paging check, so it shows its data even when a NextPage
        // request goes out.
        holder.bind(events[position], screen, setEventNewState)
        // Loads ahead: with 10 rows per page this fires at position 8 on page 1 and at 18 on page
        // 2. Advancing currentPage first means each threshold fires only once.
        if (position == (currentPage * numberElementOfPage) - 2) {
            currentPage += 1
            // The event is null because this request concerns the whole list, not one row.
            setEventNewState.onNext(EventSetNewStateObj(null, EventSetNewState.NextPage))
        }
    }

    /**
     * The holder keeps no view fields, so each bind looks views up again; holders are recycled, so
     * every branch must set visibility itself.
     */
    class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(event: Event, screen: HomeScreen, optionForBtnsCell: PublishSubject<EventSetNewStateObj>) {

            //---------------- Select cell
            this.itemView.findViewById<RelativeLayout>(R.id.eventCellSelectCell).setOnClickListener {
                // Each bind replaces the previous listener, so a recycled row always reports its
                // current event.
                optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.OpenDetails))
            }

            //---------------- Edit cell
            this.itemView.findViewById<Button>(R.id.editEventFromCellBtn).setOnClickListener {
                optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.Edit))
            }

            //---------------- Bottom buttons
            if (screen == HomeScreen.NewEvent) {
                // In NewEvent mode the action bar is removed, and the edit control is hidden with
                // INVISIBLE, so it still takes up its space in the layout.
                this.itemView.findViewById<LinearLayout>(R.id.bottomEventView).visibility = View.GONE
                this.itemView.findViewById<View>(R.id.editEventFromCell).visibility = View.INVISIBLE
            }
            else {
                this.itemView.findViewById<View>(R.id.editEventFromCell).visibility = View.VISIBLE
                // Converts statusTypeInt through build on the rejected constant; approved and
                // pending share one branch, and any other result goes to the reactivate branch.
                when (EventStatus.rejected.build(event.statusTypeInt)) {
                    EventStatus.approved, EventStatus.pending -> {
                        // An event whose date is already past loses its action bar, whatever its
                        // status.
                        if (event.dateEvent < Date()) {
                            this.itemView.findViewById<LinearLayout>(R.id.bottomEventView).visibility = View.GONE
                        }
                        else {
                            this.itemView.findViewById<LinearLayout>(R.id.bottomEventView).visibility = View.VISIBLE
                            this.itemView.findViewById<Button>(R.id.eventCellLeftBtn).visibility = View.GONE
                            this.itemView.findViewById<Button>(R.id.eventCellRightBtn).visibility = View.GONE
                            // Only the middle button stays, and a tap on it publishes Dezactivate.
                            this.itemView.findViewById<Button>(R.id.eventCellMiddleBtn).visibility = View.VISIBLE
                            this.itemView.findViewById<Button>(R.id.eventCellMiddleBtn).text = "Anulează"
                            this.itemView.findViewById<Button>(R.id.eventCellMiddleBtn).setOnClickListener {
                                optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.Dezactivate))
                            }
                        }
                    }
                    else -> {
                        if (event.dateEvent < Date()) {
                            this.itemView.findViewById<LinearLayout>(R.id.bottomEventView).visibility = View.GONE
                        }
                        else {
                            this.itemView.findViewById<View>(R.id.editEventFromCell).visibility = View.VISIBLE
                            this.itemView.findViewById<LinearLayout>(R.id.bottomEventView).visibility = View.VISIBLE
                            this.itemView.findViewById<Button>(R.id.eventCellLeftBtn).visibility = View.GONE
                            this.itemView.findViewById<Button>(R.id.eventCellMiddleBtn).visibility = View.GONE
                            // Only the right button stays, and a tap on it publishes Reactivate.
                            this.itemView.findViewById<Button>(R.id.eventCellRightBtn).visibility = View.VISIBLE
                            this.itemView.findViewById<Button>(R.id.eventCellRightBtn).text = "Reactivare"
                            this.itemView.findViewById<Button>(R.id.eventCellRightBtn).setOnClickListener {
                                optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.Reactivate))
                            }
                        }
                    }
                }
            }



            //---------------- Photo
            this.itemView.findViewById<ImageView>(R.id.motoEventCellCell).visibility = View.GONE
            // The photo area is collapsed to 80 first, so a recycled row that showed a 600-tall
            // image shrinks back when this event has no photo.
            this.itemView.findViewById<FrameLayout>(R.id.topImageCell).layoutParams.height = 80
            event.eventPhoto?.let { photo ->
                this.itemView.findViewById<ImageView>(R.id.motoEventCellCell).visibility = View.VISIBLE
                this.itemView.findViewById<FrameLayout>(R.id.topImageCell).layoutParams.height = 600
                // An image decoded from the base64 text is used first, then the url; if neither is
                // present, the area collapses again.
                val bmp = SocialHandler.getInstance().getBitmapFromString(photo.base64)
                if (bmp != null) {
                    // Glide shows the placeholder drawable until the image has loaded into the
                    // view.
                    Glide.with(this.itemView)
                            .load(bmp)
                            .apply(
                                    RequestOptions()
                                            .placeholder(R.drawable.social_test_event_image))
                            .into(this.itemView.findViewById(R.id.motoEventCellCell))
                }
                else if (!photo.url.isBlank()) {
                    Glide.with(this.itemView)
                            .load(photo.url)
                            .apply(
                                    RequestOptions()
                                            .placeholder(R.drawable.social_test_event_image))
                            .into(this.itemView.findViewById(R.id.motoEventCellCell))
                }
                else {
                    this.itemView.findViewById<ImageView>(R.id.motoEventCellCell).visibility = View.GONE
                    this.itemView.findViewById<FrameLayout>(R.id.topImageCell).layoutParams.height = 80
                }
            }

            //---------------- Title
            this.itemView.findViewById<TextView>(R.id.titleEventCell).text = event.title

            //---------------- Data
            this.itemView.findViewById<TextView>(R.id.dayYearEventCell).text = getDayYear(event.dateEvent)

            //---------------- Timp
            this.itemView.findViewById<TextView>(R.id.houreEventCell).text = getTime(event.dateEvent)

            //---------------- Type
            event.type?.let { type ->
                this.itemView.findViewById<TextView>(R.id.typeEventCell).text = type.type
            }

            //---------------- Location
            event.address.fullAddress?.let { location ->
                this.itemView.findViewById<TextView>(R.id.adressEventCell).text = location
            }

            //---------------- Month
            this.itemView.findViewById<TextView>(R.id.monthEventCell).text = getMountFullName(event.dateEvent)

            //---------------- Status
            if (event.status.isBlank()) {
                this.itemView.findViewById<LinearLayout>(R.id.statusDetailView).visibility = View.GONE
            }
            else {
                this.itemView.findViewById<LinearLayout>(R.id.statusDetailView).visibility = View.VISIBLE
                this.itemView.findViewById<TextView>(R.id.statusEventCell).text = event.status
            }
        }
    }
}
