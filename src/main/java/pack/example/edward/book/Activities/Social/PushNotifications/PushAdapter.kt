/*
 * RecyclerView adapter that shows a list of PushNotification values, one push_notification_cell
 * per item with its title, date and message. Assigning notivications, including from the
 * constructor, replaces the list and calls notifyDataSetChanged, so the whole list is rebound.
 */
package pack.example.edward.book.Activities.Social.PushNotifications

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.edward.book.R

import pack.example.edward.book.Models.Social.PushNotification
import pack.example.edward.book.Models.Util.getDayMounthYear

class PushAdapter : RecyclerView.Adapter<PushAdapter.PushViewHolder> {

    /**
     * The list is kept as given, not copied. Changes made to it without reassigning the property
     * are not signalled to the RecyclerView.
     */
    var notivications: List<PushNotification> = ArrayList()

    set(value) {
        field = value
        notifyDataSetChanged()
    }
    constructor(notif:List<PushNotification>) : super() {
        notivications = notif
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PushAdapter.PushViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.push_notification_cell, parent, false)
        return PushViewHolder(view)
    }

    override fun getItemCount(): Int {
        return this.notivications.size
    }

    override fun onBindViewHolder(holder: PushAdapter.PushViewHolder, position: Int) {

        holder.bind(this.notivications.get(position))
    }


    class PushViewHolder : RecyclerView.ViewHolder
    {
        constructor(itemView: View) : super(itemView){
        }
        fun bind(notification: PushNotification)
        {
            itemView.findViewById<TextView>(R.id.pushNotificationCellTitleTxt).text = notification.title
            // The date is formatted with getDayMounthYear, the same helper the preview screen
            // uses.
            itemView.findViewById<TextView>(R.id.pushNotificationCellCreatedAtTxt).text = notification.date.getDayMounthYear()
            itemView.findViewById<TextView>(R.id.pushNotificationCellMessageTxt).text = notification.message

        }
    }

}
