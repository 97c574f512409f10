/*
 * Lists poem volumes as rows and reports a tapped volume both through BookSingleton and through a
 * PublishSubject supplied by the caller. The volumPoezii setter redraws all rows, so assigning a
 * new list is the only way to change the content. Each bind caps the text size and sets a click
 * handler that records the volume as selected and open before emitting it.
 */
package pack.example.edward.book.Adapters.Book

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.subjects.PublishSubject

import pack.example.edward.book.Models.AppDelegate
import pack.example.edward.book.Models.BookSingleton
import pack.example.edward.book.Models.VolumPoezii

class VolumAdapter(private val context: Context, private val curentSizeText : Float, private val selectVolumFromCell : PublishSubject<VolumPoezii> ) : RecyclerView.Adapter<VolumAdapter.VolumeViewHolder>(){

    /**
     * Starts empty, so rows appear only after a list is assigned.
     */
    var volumPoezii = mutableListOf<VolumPoezii>()
        set(value){
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VolumeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.volume_row, parent, false)
        return VolumeViewHolder(view)
    }

    override fun getItemCount() = volumPoezii.size

    override fun onBindViewHolder(holder: VolumeViewHolder, position: Int) {
        holder.bind(volumPoezii[position], curentSizeText, selectVolumFromCell)
    }

    class VolumeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind (volumPoezii: VolumPoezii, sizeText: Float, selectVolumFromCell : PublishSubject<VolumPoezii> ){
            val titleVolum = itemView.findViewById<TextView>(R.id.volume_number_id)
            val titleNameVolum = itemView.findViewById<TextView>(R.id.volume_title_id)
            titleVolum.text = "Volum: "
            titleNameVolum.text = volumPoezii.name+""

            // Same cap as the book rows: sizes above 18 display at 18.
            if (sizeText > 18){
                titleVolum.setTextSize(18F)
                titleNameVolum.setTextSize(18F)
            }else{
                titleVolum.setTextSize(sizeText)
                titleNameVolum.setTextSize(sizeText)
            }
            // The colour is resolved from the application context, so binding does not need the
            // adapter's own context.
            val defColor = ContextCompat.getColor(AppDelegate.getAppContext(), R.color.textBlack)
            titleVolum.setTextColor(defColor)
            titleNameVolum.setTextColor(defColor)
            val booksRow = itemView.findViewById<LinearLayout>(R.id.volume_row_id)
            booksRow.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    BookSingleton.getInstance().selectedVolum = volumPoezii
                    BookSingleton.getInstance().volumeIsOpen = true
                    // Emitted last, so subscribers reading BookSingleton see the new volume
                    // already selected and marked open.
                    selectVolumFromCell.onNext(volumPoezii)
                }
            })


        }

    }
}
