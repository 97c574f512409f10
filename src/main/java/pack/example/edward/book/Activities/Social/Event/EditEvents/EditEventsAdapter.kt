/*
 * Shows events in a RecyclerView for one edit tab, and the tab (screen) decides which action
 * buttons each row offers. Every tap is pushed as an EventSetNewStateObj into the one
 * PublishSubject given to the constructor: reject, approve, cancel, reactivate, open details or
 * edit. The owner subscribes to that subject to act on it. The same subject also carries a
 * NextPage request when binding nears the end of the loaded rows, and this drives paging.
 * Assigning a new list redraws the whole adapter.
 */
package pack.example.edward.book.Activities.Social.Event.EditEvents

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.edward.book.R

import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.event_cell.view.*

import pack.example.edward.book.Activities.Social.Home.EventSetNewState
import pack.example.edward.book.Activities.Social.Home.EventSetNewStateObj
import pack.example.edward.book.Activities.Social.Home.numberElementOfPage
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.getDayYear
import pack.example.edward.book.Models.Util.getMountFullName
import pack.example.edward.book.Models.Util.getTime

class EditEventsAdapter(events: List<Event>, screen: EditEventsTabBar, optionForBtnsCell: PublishSubject<EventSetNewStateObj>) : RecyclerView.Adapter<EditEventsAdapter.EdirEventsViewHolder>() {
    var events: List<Event> = events
        set(value) {
            // The setter calls notifyDataSetChanged, so every visible row is bound again against
            // the new list.
            field = value
            notifyDataSetChanged()
        }
    var setEventNewState = optionForBtnsCell
    var screen = screen
    /**
     * Counts pages already requested, starting at 1; only onBindViewHolder changes it, and only
     * upward.
     */
    var currentPage = 1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EdirEventsViewHolder {
        return EdirEventsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.event_cell, parent, false))
    }

    override fun getItemCount(): Int {
        return events.size
    }

    override fun onBindViewHolder(holder: EdirEventsViewHolder, position: Int) {
        holder.bind(events[position], screen, setEventNewState)
        // Fires on the second-to-last index of the current page. For example, if
        // numberElementOfPage were 10, binding position 8 on page 1 requests more rows and moves
        // the trigger to position 18. Incrementing before emitting keeps a rebind of position 8
        // from firing again.
        if (position == currentPage * numberElementOfPage -2){
            currentPage+=1
            // The event is null because a page request is not tied to any row.
            setEventNewState.onNext(EventSetNewStateObj(null, EventSetNewState.NextPage))
        }
    }

    class EdirEventsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun hideBtns(){
            itemView.eventCellLeftBtn.visibility = View.GONE
            itemView.eventCellRightBtn.visibility = View.GONE
            itemView.eventCellMiddleBtn.visibility = View.GONE
        }

        fun bind(event: Event, screen: EditEventsTabBar, optionForBtnsCell: PublishSubject<EventSetNewStateObj>) {
            // Holders are recycled, so all three buttons are hidden first and each case below
            // shows only its own; otherwise a row could keep buttons from an earlier bind.
            hideBtns()
            // InPending shows reject, approve and cancel; Active shows only cancel in the middle;
            // Canceled and Rejected show only reactivate on the right.
            when(screen){
                EditEventsTabBar.InPending -> {
                    with(itemView.eventCellLeftBtn){
                        visibility = View.VISIBLE
                        text = "Respinge"
                        setOnClickListener { optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.Reject)) }
                    }
                    with(itemView.eventCellRightBtn){
                        visibility = View.VISIBLE
                        text = "Acceptă"
                        setOnClickListener { optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.Approve)) }
                    }
                    with(itemView.eventCellMiddleBtn){
                        visibility = View.VISIBLE
                        text = "Anulează"
                        setOnClickListener { optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.Cancel)) }
                    }
                }
                EditEventsTabBar.Active -> {
                    with(itemView.eventCellMiddleBtn){
                        visibility = View.VISIBLE
                        text = "Anulează"
                        setOnClickListener { optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.Cancel)) }
                    }
                }
                EditEventsTabBar.Canceled, EditEventsTabBar.Rejected -> {
                    with(itemView.eventCellRightBtn){
                        visibility = View.VISIBLE
                        text = "Reactivare"
                        setOnClickListener { optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.Reactivate)) }
                    }
                }
            }

            // Listeners are replaced on every bind so they capture this row's event rather than
            // the one a recycled view held before.
            itemView.eventCellSelectCell.setOnClickListener {
                optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.OpenDetails))
            }
            itemView.editEventFromCellBtn.setOnClickListener {
                optionForBtnsCell.onNext(EventSetNewStateObj(event, EventSetNewState.Edit))
            }

            // Starts from the collapsed layout (photo hidden, header height 80) and expands only
            // when a photo is present, so recycled rows without a photo do not keep the tall image
            // area.
            itemView.motoEventCellCell.visibility = View.GONE
            itemView.topImageCell.layoutParams.height = 80
            event.eventPhoto?.let{
                itemView.motoEventCellCell.visibility = View.VISIBLE
                itemView.topImageCell.layoutParams.height = 600
                // A decoded base64 bitmap is preferred. The url is tried only when decoding gives
                // null, and a blank url collapses the area back to height 80.
                val bmp = SocialHandler.getInstance().getBitmapFromString(it.base64)
                bmp?.let{
                    Glide.with(itemView).load(it).apply(RequestOptions().placeholder(R.drawable.social_test_event_image)).into(itemView.motoEventCellCell) // it -> bitmap
                } ?: run{
                    if(!it.url.isBlank()){
                        Glide.with(itemView).load(it.url).apply(RequestOptions().placeholder(R.drawable.social_test_event_image)).into(itemView.motoEventCellCell)
                    }else{
                        itemView.motoEventCellCell.visibility = View.GONE
                        itemView.topImageCell.layoutParams.height = 80
                    }
                }
            }

            itemView.titleEventCell.text = event.title
            itemView.dayYearEventCell.text = getDayYear(event.dateEvent)
            itemView.houreEventCell.text = getTime(event.dateEvent)

            event.type?.let{
                itemView.typeEventCell.text = it.type
            }

            event.address.fullAddress?.let {
                itemView.adressEventCell.text = it
            }

            itemView.monthEventCell.text = getMountFullName(event.dateEvent)

            // A blank status hides the whole status container instead of showing an empty label.
            if(event.status.isBlank()){
                itemView.statusDetailView.visibility = View.GONE
            }else{
                itemView.statusDetailView.visibility = View.VISIBLE
                itemView.statusEventCell.text = event.status
            }

        }
    }
}
