/*
 * Shows the details of the event held in SocialHandler's eventForOpen and a map centred on its
 * address. onCreate inflates the layout, asks for the map with initMap, then fills every view
 * through setView, which also wires the buttons. onRestart runs setView again, so the screen
 * re-reads the event whenever the activity comes back into view. The map arrives later in
 * onMapReady, which reads the event field, so setView must have assigned it before the map
 * callback runs.
 */
package pack.example.edward.book.Activities.Social.Event.EventDetails

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.edward.book.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import pack.example.edward.book.Activities.Social.Event.CreateEvent.CreateEventVC
import pack.example.edward.book.Activities.Social.Event.WorkaroundMapFragment
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.extractDurationFromMinutes
import pack.example.edward.book.Models.Util.getDayMounthYear
import pack.example.edward.book.Models.Util.getDayYear
import pack.example.edward.book.Models.Util.getMountFullName
import pack.example.edward.book.Models.Util.getTime
import pack.example.edward.book.Models.Util.presentActivity

@Suppress("DEPRECATION")
class EventDetailsVC : AppCompatActivity() , OnMapReadyCallback , GoogleApiClient.OnConnectionFailedListener {
    /**
     * Assigned in setView from SocialHandler and read later by onMapReady and the navigation
     * button; reading it before setView has run throws, because it is lateinit.
     */
    lateinit var  event: Event
    /**
     * Assigned only in onMapReady, so createMarker must not be called before the map is ready.
     */
    private lateinit var mMap: GoogleMap


    /**
     * initMap can come before setView because getMapAsync delivers onMapReady on the main thread
     * after onCreate returns, by which time the event field is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.event_details)
        initMap()
        setView()
    }



    /**
     * Refills the screen from the event SocialHandler holds at this moment, which may differ from
     * the one shown before.
     */
    override fun onRestart() {
        super.onRestart()
        setView()
    }

    override fun onConnectionFailed(result: ConnectionResult) {
    }


    // MARK : Activity Setup

    private fun setView () {
        // setOnClickListener replaces any earlier listener, so calling this on every setView does
        // not stack handlers.
        setBtnAction()
        val activityBar = findViewById<View>(R.id.detailsEventActivityBar)
        val navTitle = activityBar.findViewById<TextView>(R.id.titleSimpleNavBar)
        navTitle.text = "DETALII"

        event = SocialHandler.instance.eventForOpen

        val eventImg = findViewById<ImageView>(R.id.detailsEventImg)
        // Starts from the no-photo state, with the image hidden and the header at 80 pixels; the
        // photo branch below expands it to 600 pixels.
        eventImg.visibility = View.GONE
        val topImageCell = findViewById<LinearLayout>(R.id.topImageCell)
        topImageCell.layoutParams.height = 80

        val eventPhoto = event.eventPhoto
        if (eventPhoto != null) {
            val photoImg = findViewById<ImageView>(R.id.detailsEventImg)
            photoImg.visibility = View.VISIBLE

            val photoLayout = findViewById<LinearLayout>(R.id.topImageCell)
            photoLayout.layoutParams.height = 600

            // A decoded base64 bitmap is preferred; if decoding gives null, a non-blank URL is
            // loaded instead, and failing both the header goes back to the collapsed state.
            val bitmap = SocialHandler.instance.getBitmapFromString(eventPhoto.base64)
            if (bitmap != null) {
                Glide.with(this)
                        .load(bitmap)
                        .apply(RequestOptions().placeholder(R.drawable.social_test_event_image))
                        .into(findViewById<ImageView>(R.id.detailsEventImg))
            } else if (!eventPhoto.url.isBlank()) {
                    Glide.with(this)
                            .load(eventPhoto.url)
                            .apply(RequestOptions().placeholder(R.drawable.social_test_event_image))
                            .into(findViewById<ImageView>(R.id.detailsEventImg))
                }
                else {
                    // No usable photo data, so this undoes the expansion made above and leaves the
                    // header as if eventPhoto were null.
                    val elseImg = findViewById<ImageView>(R.id.detailsEventImg)
                    elseImg.visibility = View.GONE

                    val elseLayout = findViewById<LinearLayout>(R.id.topImageCell)
                    elseLayout.layoutParams.height = 80
            }
        }

        val titleView = findViewById<TextView>(R.id.eventDetailsTitle)
        titleView.text = event.title

        val type = event.type
        // When type is null the text view keeps whatever text it already had, possibly from an
        // earlier setView.
        if (type != null) {
            val typeText = findViewById<TextView>(R.id.detailsEventTypeTxt)
            typeText.text = type.type
        }

        // Day and year, month name and time all come from the same dateEvent value through the
        // Util formatters.
        val dayYearText = findViewById<TextView>(R.id.detailsEventDayYearTxt)
        dayYearText.text = getDayYear(event.dateEvent)

        val monthText = findViewById<TextView>(R.id.detailsEventMonthTxt)
        monthText.text = getMountFullName(event.dateEvent)

        val timeText = findViewById<TextView>(R.id.detailsEventTimeTxt)
        timeText.text = getTime(event.dateEvent)

        val descriptionText = findViewById<TextView>(R.id.detailsEventDescriptionTxt)
        descriptionText.text = event.description

        val stateText = findViewById<TextView>(R.id.detailsEventStateTxt)
        stateText.text = event.status

        val durationText = findViewById<TextView>(R.id.detailsEventDurationTxt)
        durationText.text = extractDurationFromMinutes(event.duration)

        val addedByText = findViewById<TextView>(R.id.detailsEventAddedByTxt)
        // The added-by line joins the user name and the created date with one space.
        addedByText.text = event.userName + " " + getDayMounthYear(event.created)

        val fullAddress = event.address.fullAddress
        // As with the type, a null address leaves the address text unchanged.
        if (fullAddress != null) {
            val addressText = findViewById<TextView>(R.id.detailsEventAddressTxt)
            addressText.text = fullAddress
        }

        // Each optional section is set to visible or gone in both branches because setView runs
        // again on restart, and a section shown for earlier data must be hidden when the value is
        // now blank.
        if (!event.updatedName.isBlank()) {
            val modifyLayout = findViewById<LinearLayout>(R.id.detailsEventModifyByView)
            modifyLayout.visibility = View.VISIBLE

            val modifyText = findViewById<TextView>(R.id.detailsEventModifyByTxt)
            modifyText.text = event.updatedName
        } else {
            val modifyLayout = findViewById<LinearLayout>(R.id.detailsEventModifyByView)
            modifyLayout.visibility = View.GONE
        }

        if (!event.rejectedReason.isBlank()) {
            val rejectLayout = findViewById<LinearLayout>(R.id.detailsEventRejectView)
            rejectLayout.visibility = View.VISIBLE

            val rejectText = findViewById<TextView>(R.id.detailsEventRejectTxt)
            rejectText.text = event.rejectedReason
        } else {
            val rejectLayout = findViewById<LinearLayout>(R.id.detailsEventRejectView)
            rejectLayout.visibility = View.GONE
        }

        if (!event.status.isBlank()) {
            val statusLayout = findViewById<LinearLayout>(R.id.detailEventStateView)
            statusLayout.visibility = View.VISIBLE

            val statusText = findViewById<TextView>(R.id.detailsEventStateTxt)
            statusText.text = event.status
        } else {
            val statusLayout = findViewById<LinearLayout>(R.id.detailEventStateView)
            statusLayout.visibility = View.GONE
        }

        // Hidden by default; shown only when the user is logged in and the event allows editing,
        // both conditions being required.
        val hideEditBtn = findViewById<RelativeLayout>(R.id.detailsEventHideEditBtn)
        hideEditBtn.visibility = View.GONE

        if (SocialHandler.instance.isLoged()) {
            if (event.enableEdit) {
                val editBtn = findViewById<RelativeLayout>(R.id.detailsEventHideEditBtn)
                editBtn.visibility = View.VISIBLE
            }
        }
    }

    fun setBtnAction () {
        val activityBar = findViewById<View>(R.id.detailsEventActivityBar)
        val backBtn = activityBar.findViewById<ImageView>(R.id.backSimpleBtn)
        backBtn.setOnClickListener { finish() }

        val openEditBtn = findViewById<Button>(R.id.detailsEventOpenEdit)
        // Opens CreateEventVC through presentActivity; no event data is added to an intent here.
        openEditBtn.setOnClickListener {  presentActivity(CreateEventVC::class.java);  }

        val openNavigationBtn = findViewById<Button>(R.id.detailsEventOpenNavigationBtn)
        // Builds a Google Maps directions URL with the event coordinates as destination, for
        // example daddr=44.43,26.1, and lets the system pick an app for ACTION_VIEW; the event is
        // read at click time, so the coordinates are those of the event shown at that moment.
        openNavigationBtn.setOnClickListener {  val intent = Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("http://maps.google.com/maps?daddr=" + event.address.latitudes + "," + event.address.longitudes))
                                            startActivity(intent)  }
    }


    //MARK:  Map Setup

    override fun onMapReady(googleMap: GoogleMap) {
        // Stores the map first, because createMarker reads mMap, then places a marker on the event
        // location and moves the camera there at zoom 15.
        mMap = googleMap
        mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        val uiSettings = mMap.uiSettings
        uiSettings.isZoomControlsEnabled = true
        val latLng = LatLng(event.address.latitudes, event.address.longitudes)
        createMarker(latLng, event.title)
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))

        // The same fragment that initMap asked for the map; its touch callback stops the enclosing
        // ScrollView from taking drag gestures meant for the map.
        val fragment = supportFragmentManager.findFragmentById(R.id.detailsEventMap) as WorkaroundMapFragment
        fragment.setListener(object : WorkaroundMapFragment.OnTouchListener {
            override fun onTouch() {
                // Keep the parent scroll view from stealing map gestures
                findViewById<ScrollView>(R.id.eventDetailsParentScroll)
                        .requestDisallowInterceptTouchEvent(true)

            }
        })
    }

    private fun initMap () {
        // The cast throws ClassCastException if the detailsEventMap fragment is not a
        // WorkaroundMapFragment; onMapReady makes the same cast.
        val fragment = supportFragmentManager.findFragmentById(R.id.detailsEventMap) as WorkaroundMapFragment
        fragment.getMapAsync(this)
    }

    /**
     * The 0.5, 0.5 anchor puts the centre of the marker icon on the coordinate, where the default
     * anchor is the bottom centre.
     */
    private fun createMarker(latLng: LatLng, title: String) : Marker {
        return  mMap.addMarker(MarkerOptions()
                .position(latLng)
                .anchor(0.5f, 0.5f)
                .title(title))

    }

}
