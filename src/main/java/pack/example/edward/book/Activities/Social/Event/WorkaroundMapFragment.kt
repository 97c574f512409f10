/*
 * Map fragment that lays a transparent, full-size overlay over the map view so that touch down and
 * up events reach a registered listener before the map handles them. The listener must be set
 * through setListener before the first touch, otherwise dispatch throws.
 */
package pack.example.edward.book.Activities.Social.Event

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.maps.SupportMapFragment

class WorkaroundMapFragment : SupportMapFragment() {
    private var touchListener: OnTouchListener? = null

    interface OnTouchListener {
        fun onTouch()
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        val view = super.onCreateView(layoutInflater, viewGroup, bundle)

        // This requires the fragment to be attached to an activity, and the view from super must
        // be a ViewGroup for the cast below.
        val mTouchableWrapper = TouchableWrapper(activity!!)
        mTouchableWrapper.setBackgroundColor(resources.getColor(android.R.color.transparent))
        (view as ViewGroup).addView(mTouchableWrapper, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return view
    }

    fun setListener(listener: OnTouchListener) {
        this.touchListener = listener
    }

    // Transparent overlay that reports touch down and up to the listener before passing the event on.
    inner class TouchableWrapper(context: Context) : FrameLayout(context) {

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> touchListener!!.onTouch()
                MotionEvent.ACTION_UP -> touchListener!!.onTouch()
            }
            // Calling super keeps the event flowing on to the map, so map gestures still work.
            return super.dispatchTouchEvent(event)
        }
    }
}
