/*
 * Runs the screen for adding or editing an event: a scrolling form with title, address,
 * description, photo, date, start time, duration, country and category, plus a map where the user
 * places the event pin. onCreate asks for the map asynchronously, builds CreateEventVM and then
 * wires every view from it. Picker and dialog listeners write the chosen values into vm at once,
 * while text fields reach vm only through syncVM when the submit button is pressed. Photo source
 * choice, the success alert and the edit reason come back through three PublishSubjects, whose
 * subscriptions live in compositeDisposable and are disposed in onDestroy. A vm.event.id of 0
 * marks a new event; any other id switches the labels and asks for a reason before sending.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.crystal.interfaces.OnPermissionResult
import com.example.edward.book.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.util.Calendar
import java.util.Date

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.BtnType
import pack.example.edward.book.Activities.Social.Event.WorkaroundMapFragment
import pack.example.edward.book.Activities.Social.SocialAvertVC
import pack.example.edward.book.Activities.Social.SocialInsertTextAvertVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.SingleShotLocationProvider
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.getDayMounthYear

/**
 * The activity is the map's ready callback and also the permission result handler;
 * onPermissionSuccess and onPermissionFailure are reached through onRequestPermissionsResult
 * below.
 */
class CreateEventVC : AppCompatActivity(), OnMapReadyCallback, OnPermissionResult {

    // CAMERA REF
    companion object {
        /**
         * Request codes for startActivityForResult; onActivityResult uses them to tell a camera
         * capture (0) from a gallery pick (1).
         */
        private const val REQUEST_TAKE_PHOTO = 0
        private var REQUEST_SELECT_IMAGE_IN_ALBUM = 1
    }

    // REQUIREMENTS ------------------------------------------------------------------------------------------------------------------------
    private lateinit var loader: LoaderVC
    /**
     * Created in setView and disposed in onDestroy, so onDestroy relies on setView having run in
     * onCreate.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    // VIEW MODEL
    lateinit var vm: CreateEventVM



    /**
     * Assigned only in onMapReady; createMarker and the location callbacks use it, so they must
     * not run before the map is ready.
     */
    lateinit var mMap: GoogleMap
    /**
     * Reassigned on every getLastUserLocation call.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Holds the dialog view of whichever picker was built last; each picker method keeps its own
     * local references to its NumberPicker and buttons.
     */
    private lateinit var myPickerView: View
    /**
     * The current user-location marker, kept so createMarker can remove the previous one when a
     * new user pin is drawn.
     */
    private var myLocationPin: Marker? = null
    /**
     * Emits the edit reason typed into SocialInsertTextAvertVC; reasonSubscriber stores it in vm
     * and sends the event.
     */
    private val responseReason = PublishSubject.create<String>()


    /**
     * initMap only starts getMapAsync, whose callback arrives later on the main thread, so vm is
     * assigned before onMapReady reads it. setView must follow vm creation because every picker
     * reads its starting values from vm.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_event)
        initMap()
        vm = CreateEventVM()
        setView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the view model's own subscriptions as well as this screen's three subject
        // subscriptions.
        vm.disposeComposite.dispose()
        compositeDisposable.dispose()
    }

    /**
     * When vm already holds an event coordinate, the camera jumps there at zoom 15 and then
     * animates out to zoom 5; with no coordinate, the camera and UI settings stay at the map
     * defaults.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        val currentCoordonate = vm.coordonate
        if (currentCoordonate != null) {
            createMarker(currentCoordonate)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentCoordonate, 15f))
            mMap.animateCamera(CameraUpdateFactory.zoomTo(5f))
            mMap.uiSettings.isZoomControlsEnabled = true
            mMap.uiSettings.setAllGesturesEnabled(true)
            mMap.uiSettings.isMyLocationButtonEnabled = true
            mMap.uiSettings.isRotateGesturesEnabled = true
        }

        // The map sits inside the ScrollView; on touch the scroll view is told not to intercept,
        // so drags pan the map instead of scrolling the form.
        val mapFragment = (supportFragmentManager.findFragmentById(R.id.createEventMap) as WorkaroundMapFragment)
        mapFragment.setListener(object : WorkaroundMapFragment.OnTouchListener {
            override fun onTouch() {
                findViewById<ScrollView>(R.id.createEventScrollView).requestDisallowInterceptTouchEvent(true)
            }
        })

        // A tap moves the event pin. clear removes every marker, including the user pin, so the
        // user pin is redrawn from vm.myLocation after the new event pin. vm.coordonate is the
        // position the event will store.
        mMap.setOnMapClickListener { clickedCoordonate ->
            mMap.clear()
            vm.coordonate = clickedCoordonate
            createMarker(clickedCoordonate)

            vm.myLocation?.let {
                createMarker(it, true)
            }
        }
        // This draws the user pin when a last location exists and keeps it in vm.myLocation, so a
        // later map click redraws that pin after clear().
        getLastUserLocation({ vm.myLocation = it }, { })
    }

    /**
     * An empty grantResults, as when the request is cancelled, counts as failure. Success needs
     * every requested permission granted, so both location permissions asked for in getMyLocation
     * must be allowed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) onPermissionSuccess(requestCode) else onPermissionFailure(requestCode)
    }

    /**
     * Runs the same single-update flow as the granted branch of getMyLocation; requestCode is not
     * checked.
     */
    override fun onPermissionSuccess(requestCode: Int) {

        SingleShotLocationProvider.requestSingleUpdate(this,
                object : SingleShotLocationProvider.LocationCallback {
                    // No fix arrived, so the user is asked to turn location on; the map is left as
                    // it is.
                    override fun onNoResponse() {
                        SocialNetworkAvertVC(this@CreateEventVC, "Vă rugăm să activați locația!")
                    }

                    override fun onNewLocationAvailable(location: SingleShotLocationProvider.GPSCoordinates) {
                        val newCoords = LatLng(location.latitude, location.longitude)

                        // Draws the user pin first so myLocationPin replaces any older one. It
                        // then keeps the position for redraws after map clicks and zooms to 15.
                        createMarker(newCoords, true)
                        vm.myLocation = newCoords

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newCoords, 15f))
                        mMap.animateCamera(CameraUpdateFactory.zoomTo(15f))

                        mMap.uiSettings.isZoomControlsEnabled = true
                    }
                })
    }

    /**
     * Shown for any denied or cancelled request.
     */
    override fun onPermissionFailure(requestCode: Int) {
        SocialNetworkAvertVC(this, "Vă rugăm să activați locația sau să așteptați până localizarea se finalizează!")
    }

    /**
     * Reads the fused provider's last known position once. A non-null location draws the user pin
     * and is handed to lastLocation. A null location, meaning none is cached yet, or a failed task
     * calls failResponse instead.
     */
    fun getLastUserLocation(lastLocation:(LatLng) -> Unit, failResponse: () -> Unit) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.lastLocation
                .addOnSuccessListener { location : Location? ->

                    if (location != null) {
                        val userPos = LatLng(location.latitude, location.longitude)
                        createMarker(userPos, true)
                        lastLocation(userPos)
                    } else failResponse()
                }.addOnFailureListener { failResponse() }
    }

    /**
     * Returns the added marker; event pins use event_pin and user pins use my_pin. The title is
     * read from vm.title at drawing time, so later title edits do not change pins already on the
     * map.
     */
    fun createMarker(latLng: LatLng, isUserLocation: Boolean = false): Marker {

        var bitmap = BitmapDescriptorFactory.fromResource(R.drawable.event_pin)

        if (isUserLocation) {
            bitmap = BitmapDescriptorFactory.fromResource(R.drawable.my_pin)
        }

        // Anchor the pin at its centre instead of the default bottom anchor
        val markerOptions = MarkerOptions().position(latLng).anchor(0.5f, 0.5f)

        // Both pin kinds get the event title, including the user location pin. A new user pin
        // replaces the previous one.
        return mMap.addMarker(markerOptions.title(vm.title).icon(bitmap)).also { if (isUserLocation) { myLocationPin?.remove(); myLocationPin = it } }
    }




    // -----------------------------------------------------------------
    // LOCAL METHODS ---------------------------------------------------

    private fun initMap() {
        // The cast expects the layout's createEventMap fragment to be a WorkaroundMapFragment;
        // onMapReady looks it up the same way to attach its touch listener.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.createEventMap) as WorkaroundMapFragment
        mapFragment.getMapAsync(this)
    }

    private fun setView() {

        // PublishSubject does not replay, so these subscriptions are made before any listener that
        // can emit is wired.
        compositeDisposable = CompositeDisposable()
        compositeDisposable.add(alertSubscriber())
        compositeDisposable.add(successSubscriber())
        compositeDisposable.add(reasonSubscriber())

        loader = LoaderVC(this)
        // Default heading for a new event; a nonzero vm.event.id replaces it with the edit
        // heading.
        findViewById<View>(R.id.createEventActivityBar).findViewById<TextView>(R.id.titleSimpleNavBar).text = "ADĂUGARE EVENIMENT"

        if (vm.event.id != 0) {
            findViewById<View>(R.id.createEventActivityBar).findViewById<TextView>(R.id.titleSimpleNavBar).text = "EDITARE EVENIMENT"
        }

        // Listeners and pickers are set up before initView fills the fields. The pickers take
        // their start values from vm, not from the views.
        setBtnAction()

        setTimePiker()
        setDurationPiker()
        setCountryPiker()
        setEventCategoryPiker()
        setDatePiker()

        initView()
    }

    /**
     * Both image views are hidden first and shown only when there is a photo. A newly picked
     * vm.localPhoto wins over the stored vm.eventPhoto url, so a new pick previews even while an
     * old url exists. With neither, the image and its delete button stay hidden.
     */
    private fun setMoto() {

        findViewById<ImageView>(R.id.createEventMoto).visibility = View.GONE
        findViewById<ImageView>(R.id.createEventDeleteImg).visibility = View.GONE

        if (vm.localPhoto != null) {
            findViewById<ImageView>(R.id.createEventMoto).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.createEventDeleteImg).visibility = View.VISIBLE

            Glide.with(this)
                    .load(vm.localPhoto)
                    .apply(RequestOptions().placeholder(R.drawable.social_test_event_image))
                    .into(findViewById<ImageView>(R.id.createEventMoto))
        } else if (vm.eventPhoto.url.isNotBlank()) {

            findViewById<ImageView>(R.id.createEventMoto).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.createEventDeleteImg).visibility = View.VISIBLE

            Glide.with(this)
                    .load(vm.eventPhoto.url)
                    .apply(RequestOptions().placeholder(R.drawable.social_test_event_image))
                    .into(findViewById<ImageView>(R.id.createEventMoto))
        }
    }

    /**
     * Copies vm into the form. Each EditText is cleared and then appended to, which replaces its
     * text in place.
     */
    private fun initView() {

        setMoto()

        // Set hour
        if (vm.hour != null && vm.minute != null) {
            // Minutes are zero-padded but hours are not: hour 9 and minute 5 show as 9:05. The
            // time text is set only when both parts are known.
            var actualMinute = vm.minute.toString()
            if (vm.minute!! < 10) {
                actualMinute = "0" + vm.minute.toString()
            }
            findViewById<TextView>(R.id.createEventTimeTxt).text = "${vm.hour}:$actualMinute"
        }

        // Set duration
        if (vm.duration != null) {
            // vm.duration is in minutes and integer division splits it: 135 gives 2 h, then 135 -
            // 120 = 15 min.
            val hour = vm.duration!! / 60
            val minutes = vm.duration!! - (hour * 60)
            findViewById<TextView>(R.id.createEventDurationTxt).text = "$hour h $minutes min"
        }

        findViewById<EditText>(R.id.createEventTitleTxt).text.clear()
        findViewById<EditText>(R.id.createEventTitleTxt).text.append(vm.title)

        findViewById<EditText>(R.id.createEventCountyTxt).text.clear()
        findViewById<EditText>(R.id.createEventCountyTxt).text.append(vm.address.city)

        findViewById<EditText>(R.id.createEventLocalityTxt).text.clear()
        // A null locality or other leaves the field empty after the clear above.
        if (vm.address.locality != null) findViewById<EditText>(R.id.createEventLocalityTxt).text.append(vm.address.locality!!)

        findViewById<EditText>(R.id.createEventOtherTxt).text.clear()
        if (vm.address.other != null) findViewById<EditText>(R.id.createEventOtherTxt).text.append(vm.address.other)

        findViewById<TextView>(R.id.createEventCategoryTxt).text = vm.type.type

        // The date text stays at the layout default until a date exists.
        if (vm.dateEvent != null)
            findViewById<TextView>(R.id.createEventDateTxt).text = vm.dateEvent!!.getDayMounthYear()

        findViewById<TextView>(R.id.createEventCountryTxt).text = vm.address.country.name




        findViewById<EditText>(R.id.createEventDetailsTxt).text.clear()
        findViewById<EditText>(R.id.createEventDetailsTxt).text.append(vm.description)

        // Id 0 means a new event, so the button reads as add; any other id makes it read as edit.
        if (vm.event.id == 0) {
            findViewById<Button>(R.id.createEventCreateBtn).text = "ADAUGĂ"
        } else {
            findViewById<Button>(R.id.createEventCreateBtn).text = "EDITEAZĂ"
        }
    }

    /**
     * Builds the start-time picker. With no stored time the dialog opens at 15:00. The calendar is
     * shared with the listener, so reopening the dialog shows the last chosen time; only its hour
     * and minute are used.
     */
    private fun setTimePiker() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()

        val actualHour = vm.hour ?: 15
        val actualMinute = vm.minute ?: 0

        calendar.set(Calendar.HOUR_OF_DAY, actualHour)
        calendar.set(Calendar.MINUTE, actualMinute)

        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            // vm gets the time at once, not in syncVM, and the label uses the same zero-padding as
            // initView.
            vm.hour = hourOfDay
            vm.minute = minute

            var selectedMinute = minute.toString()
            if (minute < 10) {
                selectedMinute = "0$minute"
            }
            findViewById<TextView>(R.id.createEventTimeTxt).text = "$hourOfDay:$selectedMinute"
        }

        val showTimePicker = {
            TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, timeSetListener,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), true).show()
        }

        // Both the row and its label open the same dialog.
        findViewById<LinearLayout>(R.id.createEventTimePickerView).setOnClickListener { showTimePicker() }

        findViewById<TextView>(R.id.createEventTimeTxt).setOnClickListener { showTimePicker() }
    }

    /**
     * Starts from today, or from vm.dateEvent when one is set, so the dialog opens on that day.
     */
    private fun setDatePiker() {
        val myCalendar = Calendar.getInstance()
        myCalendar.time = Date()

        if (vm.dateEvent != null) {
            myCalendar.time = vm.dateEvent!!
        }

        val dateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int,
                                   dayOfMonth: Int) {
                // Only year, month and day change, so the time of day already in myCalendar
                // carries into vm.dateEvent. That is the current time or the stored date's time.
                // The month is zero-based on both sides and is passed through unchanged.
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // A new Date object is made instead of changing the old one in place, so any
                // earlier reference to the previous date keeps its value.
                vm.dateEvent = Date()
                vm.dateEvent!!.time = myCalendar.time.time
                findViewById<TextView>(R.id.createEventDateTxt).text = myCalendar.getDayMounthYear()
            }
        }

        // Only the row opens the date dialog; unlike the time and duration pickers, the label gets
        // no click listener here.
        findViewById<LinearLayout>(R.id.createEventDatePicherView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                DatePickerDialog(this@CreateEventVC, AlertDialog.THEME_HOLO_LIGHT, dateSetListener,
                            myCalendar[Calendar.YEAR],
                            myCalendar[Calendar.MONTH],
                            myCalendar[Calendar.DAY_OF_MONTH]).show()
                }
        })
    }

    /**
     * Builds one dialog that is reused on every open, so the wheel keeps its last position between
     * openings.
     */
    private fun setCountryPiker() {
        var countryPickerDialog:AlertDialog? = null

        val builder = AlertDialog.Builder(this).apply {

            // Get the layout inflater
            val inflater = this@CreateEventVC.layoutInflater

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            // Each picker setup reassigns myPickerView, so the OK and Cancel buttons must be
            // looked up and wired in this same method before the next picker setup replaces the
            // field.
            myPickerView = inflater.inflate(R.layout.dialog_picker_view, null)

            setView(myPickerView)
        }

        val numberPicker = myPickerView.findViewById<NumberPicker>(R.id.numberPickerView)

        // NumberPicker does not accept a negative maxValue, so an empty country list is clamped to
        // 0. For example, 5 countries give 0..4 and none give 0..0.
        val maxIndex = vm.allCountry.size - 1
        numberPicker.maxValue = if (maxIndex < 0) 0 else maxIndex

        numberPicker.minValue = 0
        numberPicker.wrapSelectorWheel = false

        // displayedValues is set only when there are names, so an empty list leaves the wheel
        // showing a plain number.
        if (vm.allCountry.isNotEmpty()) numberPicker.displayedValues = vm.allCountry

        // Set actual value
        numberPicker.value = vm.getIndexCountry()

        // The dialog variable is filled before any listener can run, which lets the listeners use
        // it with !!.
        countryPickerDialog = builder.create()

        findViewById<LinearLayout>(R.id.createEventCountryPickerView).setOnClickListener { countryPickerDialog!!.show() }

        myPickerView.findViewById<Button>(R.id.customOkPickerBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // With an empty list the wheel still reads 0, so indexing is skipped and the
                // dialog just closes.
                if (vm.allCountry.isNotEmpty()) {
                    findViewById<TextView>(R.id.createEventCountryTxt).text = vm.allCountry[numberPicker.value]
                    vm.updateCountry(vm.allCountry[numberPicker.value])
                }
                countryPickerDialog!!.cancel()
            }
        })

        myPickerView.findViewById<Button>(R.id.customCancelPickerBtn).setOnClickListener { countryPickerDialog!!.cancel() }
    }

    /**
     * Built the same way as the country picker but over vm.allCategory, with vm.updateCategory
     * receiving the chosen name.
     */
    private fun setEventCategoryPiker() {
        var categoryPickerDialog:AlertDialog? = null

        val builder = AlertDialog.Builder(this).apply {

            // Get the layout inflater
            val inflater = this@CreateEventVC.layoutInflater

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            // This overwrites the view stored by the country picker. The country picker's
            // listeners were already bound to its own view, so they keep working.
            myPickerView = inflater.inflate(R.layout.dialog_picker_view, null)

            setView(myPickerView)
        }

        val numberPicker = myPickerView.findViewById<NumberPicker>(R.id.numberPickerView)

        // An empty category list again clamps the wheel to 0..0.
        val maxIndex = vm.allCategory.size - 1
        numberPicker.maxValue = if (maxIndex < 0) 0 else maxIndex

        numberPicker.minValue = 0
        numberPicker.wrapSelectorWheel = false

        if (vm.allCategory.isNotEmpty()) numberPicker.displayedValues = vm.allCategory

        // Set actual value
        numberPicker.value = vm.getIndexCategory()

        categoryPickerDialog = builder.create()

        findViewById<LinearLayout>(R.id.createEventCategoryPickerView).setOnClickListener { categoryPickerDialog!!.show() }

        myPickerView.findViewById<Button>(R.id.customOkPickerBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The guard keeps index 0 from being read out of an empty list.
                if (vm.allCategory.isNotEmpty()) {
                    findViewById<TextView>(R.id.createEventCategoryTxt).text = vm.allCategory[numberPicker.value]
                    vm.updateCategory(vm.allCategory[numberPicker.value])
                }
                categoryPickerDialog!!.cancel()
            }
        })

        myPickerView.findViewById<Button>(R.id.customCancelPickerBtn).setOnClickListener { categoryPickerDialog!!.cancel() }
    }

    /**
     * Reuses a 24-hour TimePickerDialog to pick a duration, so the longest duration is 23 h 59
     * min. With no stored duration it opens at 3 h 0 min.
     */
    private fun setDurationPiker() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()

        var actualHour = 3
        var actualMinute = 0

        if (vm.duration != null) {
            // Splits the stored minutes into hours and minutes: 150 gives 2 and 30.
            actualHour =vm.duration!! / 60
            actualMinute = vm.duration!! - (actualHour * 60)
        }

        calendar.set(Calendar.HOUR_OF_DAY, actualHour)
        calendar.set(Calendar.MINUTE, actualMinute)

        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            // Stored in minutes, so picking 2 h 30 min gives 2 * 60 + 30 = 150. Unlike the time
            // label, the minutes here are not padded.
            vm.duration = hourOfDay * 60 + minute
            findViewById<TextView>(R.id.createEventDurationTxt).text = "$hourOfDay h $minute min"
        }

        val showDurationPicker = {
            TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, timeSetListener,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), true).show()
        }

        findViewById<LinearLayout>(R.id.createEventDurationPickerView).setOnClickListener { showDurationPicker() }

        findViewById<TextView>(R.id.createEventDurationTxt).setOnClickListener { showDurationPicker() }
    }

    private fun setBtnAction() {
        findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        // Both photo buttons open the same source choice. The Boolean it emits on alertSubject
        // selects gallery or camera in alertSubscriber.
        findViewById<RelativeLayout>(R.id.createEventMotoBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                SocialAvertVC(this@CreateEventVC, alertSubject, "Încărcați fotografia", leftBtnTxt = "CAMERA", rightBtnTxt = "GALERIE", leftBtnType = BtnType.fillGreen, rightBtnType = BtnType.fillGreen)
            }
        })

        findViewById<Button>(R.id.createEventUploadMotoBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                SocialAvertVC(this@CreateEventVC, alertSubject, "Încărcați fotografia", leftBtnTxt = "CAMERA", rightBtnTxt = "GALERIE", leftBtnType = BtnType.fillGreen, rightBtnType = BtnType.fillGreen)
            }
        })

        findViewById<Button>(R.id.createEventCreateBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // Text fields are copied into vm first, so validation and sending see what is on
                // screen; values from the pickers are already in vm.
                syncVM()

                // Editing needs valid fields and then a reason. SocialInsertTextAvertVC emits the
                // reason on responseReason, and reasonSubscriber sends. A new event goes straight
                // to sendToServer without calling validateFields here.
                if (vm.event.id != 0) {
                    // Update
                    if (vm.validateFields()) {
                        SocialInsertTextAvertVC(this@CreateEventVC, responseReason)
                    } else {
                        SocialNetworkAvertVC(this@CreateEventVC, vm.msgError)
                    }
                } else {
                    sendToServer()
                }
            }
        })

        findViewById<ImageView>(R.id.createEventDeleteImg).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Clears both the stored photo and any newly picked one and puts the cleared photo
                // back on the event. setMoto then hides the preview and the delete button.
                vm.eventPhoto.delete()
                vm.localPhoto = null
                vm.event.eventPhoto = vm.eventPhoto
                setMoto()
            }
        })

        findViewById<ImageView>(R.id.createEventGetMyLocation).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                getMyLocation()
            }
        })

        findViewById<FrameLayout>(R.id.createEventGoogleMapFocus).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                focusOnView()
            }

        })

        // While the description is touched, the scroll view may not intercept, so the text can
        // scroll inside itself; ACTION_UP hands scrolling back. Returning false lets the EditText
        // still handle the touch for focus and cursor.
        findViewById<EditText>(R.id.createEventDetailsTxt).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                if (event!!.action == MotionEvent.ACTION_UP) {
                    findViewById<ScrollView>(R.id.createEventScrollView).requestDisallowInterceptTouchEvent(false)
                } else {
                    findViewById<ScrollView>(R.id.createEventScrollView).requestDisallowInterceptTouchEvent(true)
                }
                return false
            }
        })
    }

    /**
     * Shows the loader and hides it in both callbacks. On success the alert gets
     * successMsgSubject, so a true from it finishes the screen through successSubscriber. Errors
     * show the returned message with no follow-up subject.
     */
    private fun sendToServer() {

        loader.show()

        vm.createEvent({
            loader.hide()
            SocialNetworkAvertVC(this@CreateEventVC, "Evenimentul a fost trimis! În cel mai scurt timp acesta va deveni disponibil!", successMsgSubject)
        }, { errorMsg ->

            loader.hide()
            SocialNetworkAvertVC(this@CreateEventVC, errorMsg, null, null)
        })
    }

    /**
     * Posted to the current thread's queue, so the scroll happens after the click is handled. It
     * scrolls to the frame's top, which is measured from the frame's parent.
     */
    private fun focusOnView() {
        Handler().post {
            val scrollView = findViewById<ScrollView>(R.id.createEventScrollView)
            scrollView.scrollTo(0, findViewById<FrameLayout>(R.id.createEventGoogleMapFocus).top)
        }
    }

    /**
     * Locality and other always become strings here, empty when the field is blank, even if they
     * were null before.
     */
    private fun syncVM() {

        vm.title = findViewById<EditText>(R.id.createEventTitleTxt).text.toString()
        vm.description = findViewById<EditText>(R.id.createEventDetailsTxt).text.toString()

        vm.address.city = findViewById<EditText>(R.id.createEventCountyTxt).text.toString()
        vm.address.locality = findViewById<EditText>(R.id.createEventLocalityTxt).text.toString()
        vm.address.other = findViewById<EditText>(R.id.createEventOtherTxt).text.toString()
    }

    /**
     * With both location permissions granted, it asks SingleShotLocationProvider for one fix and
     * centres the map on it at zoom 15. Otherwise it requests both permissions with code 1, and
     * the answer reaches onPermissionSuccess or onPermissionFailure through
     * onRequestPermissionsResult.
     */
    private fun getMyLocation() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            SingleShotLocationProvider.requestSingleUpdate(this,
                    object : SingleShotLocationProvider.LocationCallback {
                        override fun onNoResponse() {
                            SocialNetworkAvertVC(this@CreateEventVC, "Vă rugăm să activați locația!")
                        }

                        override fun onNewLocationAvailable(location: SingleShotLocationProvider.GPSCoordinates) {
                            val newCoords = LatLng(location.latitude, location.longitude)

                            createMarker(newCoords, true)
                            vm.myLocation = newCoords

                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newCoords, 15f))
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(15f))

                            mMap.uiSettings.isZoomControlsEnabled = true
                        }
                    })
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION),
                    1)
        }
    }

    /**
     * ACTION_GET_CONTENT is limited to images. If no app can handle it, nothing happens and no
     * result arrives.
     */
    fun selectImageInAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }

        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    fun takePhoto() {
        // Without an output uri, the camera app returns only a small thumbnail in the result
        // extras under data, which onCaptureImageResult reads.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed picks are ignored, which leaves the current photo untouched.
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM) {
                onSelectFromGalleryResult(data)
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                onCaptureImageResult(data)
            }
    }

    /**
     * Compresses the thumbnail as JPEG at quality 60 into vm.localPhoto, sets vm.updateMoto and
     * refreshes the preview. In setMoto, localPhoto now wins over any stored url.
     */
    private fun onCaptureImageResult(data: Intent?) {

        if (data != null) {

            val thumbnail = data.extras!!.get("data") as Bitmap

            vm.localPhoto = SocialHandler.getInstance().compressImg(thumbnail, Bitmap.CompressFormat.JPEG, 60)
            vm.updateMoto = true
            setMoto()
        }
    }


    private fun onSelectFromGalleryResult(data: Intent?) {
        if (data != null) {
            try {
                // Loads the full picked image from the content uri, then applies the same quality
                // 60 JPEG compression as the camera path.
                val bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)

                vm.localPhoto = SocialHandler.getInstance().compressImg(bm, Bitmap.CompressFormat.JPEG, 60)
                vm.updateMoto = true
                setMoto()

            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }



    // -----------------------------------------------------------------
    // SOCIAL NETWORK ALERT HANDLER ------------------------------------

    private var alertSubject = PublishSubject.create<Boolean>() // camera/gallery subscriber
    /**
     * True from the source alert opens the gallery and false opens the camera.
     */
    private fun alertSubscriber() = alertSubject.subscribe {
        if (it)
            selectImageInAlbum()
        else
            takePhoto()
    }

    private var successMsgSubject = PublishSubject.create<Boolean>()
    /**
     * Only true finishes the activity; false leaves the screen open.
     */
    private fun successSubscriber() = successMsgSubject.subscribe { if (it) { finish() } }

    // -----------------------------------------------------------------
    // ALERT VIEW CONTROLLER HANDLER -----------------------------------

    fun reasonSubscriber() = responseReason.subscribe {
        // Each emitted reason is stored and then sent once, so the edit request carries the reason
        // typed in the alert.
        vm.reason = it
        sendToServer()
    }


}
