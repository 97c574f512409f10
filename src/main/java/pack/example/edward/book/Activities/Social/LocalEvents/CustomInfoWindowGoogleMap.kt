/*
 * Supplies the inner content of a Google Maps marker info window by inflating a custom layout and
 * copying the marker's title and snippet into it.
 */
package pack.example.edward.book.Activities.Social.LocalEvents

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.example.edward.book.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class CustomInfoWindowGoogleMap : GoogleMap.InfoWindowAdapter {

    private lateinit var context: Activity

    /**
     * Must be called before the map asks for contents, since `getInfoContents` reads the
     * `lateinit` context and would throw if it were unset.
     */
    fun customInfoWindowAdapter(context: Activity) {
        this.context = context
    }

    /**
     * Returning null keeps the default window frame, so the map then calls `getInfoContents` for
     * the inner view.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    override fun getInfoContents(marker: Marker): View {

        val view = context.layoutInflater.inflate(R.layout.layout_custom_map_marker, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvSubtitle = view.findViewById<TextView>(R.id.tv_subtitle)
        tvTitle.text = marker.title
        tvSubtitle.text = marker.snippet

        return view
    }
}
