/*
 * Shows local events both as map pins and as a searchable list, with the user's own position
 * pinned on the same map. onCreate wires the buttons, builds the view model and its Rx
 * subscriptions, then asks for the map asynchronously. Event lists from vm.localEvents reach the
 * list at once but reach the map only after mMap is set, while onMapReady draws whatever list the
 * subject already holds, so either arrival order ends with pins on the map. Search text passes
 * through a debounced subject into the view model, and list taps pass through a second subject
 * that closes the search and moves the camera. All subscriptions are disposed in onDestroy.
 */
package pack.example.edward.book.Activities.Social.LocalEvents

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.crystal.interfaces.OnPermissionResult
import com.example.edward.book.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.Event.WorkaroundMapFragment
import pack.example.edward.book.Activities.Social.Home.LocalEventsAdapter
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.SingleShotLocationProvider
import pack.example.edward.book.Models.Social.LocalEvent
import pack.example.edward.book.Models.Util.hideMyKeyboard

/**
 * Acts as its own map-ready callback and its own permission-result handler, so location requests
 * and map setup both report back to this activity.
 */
class LocalEventsVC: AppCompatActivity(), OnMapReadyCallback,  OnPermissionResult {
    /**
     * Reached from onRequestPermissionsResult once every requested permission is granted;
     * requestCode is not used, so any granted request leads to the same single location update.
     */
    override fun onPermissionSuccess(requestCode: Int) {
        SingleShotLocationProvider.requestSingleUpdate(this,
                object : SingleShotLocationProvider.LocationCallback {
                    override fun onNoResponse() {
                        // Only a notice is shown here; unlike the variant in getMyLocation, there
                        // is no fallback to the last known location.
                        SocialNetworkAvertVC(this@LocalEventsVC, "Vă rugăm să activati locatia!")
                    }
                    // A new fix replaces the own-location pin, is stored in vm.myLocation and
                    // centres the camera at zoom 15.
                    override fun onNewLocationAvailable(location: SingleShotLocationProvider.GPSCoordinates) {
                        val myPosition: LatLng = LatLng(location.latitude, location.longitude)
                        createMyLocationMarker(myPosition)
                        vm.myLocation = myPosition
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 15f))
                        mMap.animateCamera(CameraUpdateFactory.zoomTo(15f))
                        val uiSettings = mMap.uiSettings
                        uiSettings.isZoomControlsEnabled = true
                    }
                })
    }
    override fun onPermissionFailure(requestCode: Int) {
        SocialNetworkAvertVC(this, "Vă rugăm să activati locatia sau să așteptați până localizarea se finalizează!")
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array counts as failure, as does any single denial; for example,
        // coarse granted and fine denied leads to onPermissionFailure.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) onPermissionSuccess(requestCode) else onPermissionFailure(requestCode)
    }

    /**
     * Assigned only in onMapReady; localEventsSubscriber checks isInitialized, but cell taps and
     * location callbacks use it directly and assume the map is already ready.
     */
    lateinit var mMap: GoogleMap
    private lateinit var loader: LoaderVC
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var searchSubject: PublishSubject<String>
    lateinit var vm: LocalEventsVM
    /**
     * Created eagerly because it is handed to the adapter in setupRecyclerView; the adapter pushes
     * tapped events into it.
     */
    private val selectLocalEventFromCell: PublishSubject<LocalEvent> = PublishSubject.create()
    private lateinit var localEventsAdapter: LocalEventsAdapter
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Keeps the event pins so the next list can remove them before drawing its own.
     */
    private val eventMarkers = mutableListOf<Marker>()
    /**
     * Holds the single own-location pin so createMyLocationMarker can remove it before adding a
     * new one.
     */
    private var myLocationPin: Marker? = null

    override fun onDestroy() {
        super.onDestroy()
        // Ends the view model's own subscriptions as well as the four the activity added in
        // setView.
        vm.disposeComposite.dispose()
        compositeDisposable.dispose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: the layout must exist before the buttons are wired, and the view model
        // and subscriptions are set up before the map is requested, so onMapReady can read
        // vm.localEvents.
        setContentView(R.layout.activity_local_events)
        setBtnAction()
        setView()
        initMap()
    }

    private fun setView() {
        vm = LocalEventsVM()
        // The fetch starts here; its results arrive through vm.localEvents and its failures
        // through vm.serverError, and both are subscribed to a few lines below.
        vm.getLocalFromServer()
        loader = LoaderVC(this)
        val localEventNavBar = findViewById<View>(R.id.localEventsActivityBar)
        localEventNavBar.findViewById<TextView>(R.id.titleSimpleNavBar).text = "ADUNĂRI LOCALE"
        searchSubject = PublishSubject.create()
        compositeDisposable = CompositeDisposable()
        compositeDisposable.add(localEventsSubscriber())
        compositeDisposable.add(errorSubscriber())
        compositeDisposable.add(searchSubscriber())
        compositeDisposable.add(selectLocalEventCellSubscriber())
        initSearch()
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // The adapter starts with an empty list and is filled by the first emission of
        // vm.localEvents.
        val events: List<LocalEvent> = ArrayList()
        localEventsAdapter = LocalEventsAdapter(events, selectLocalEventFromCell)
        val localEventsTableView = findViewById<RecyclerView>(R.id.localEventsTableView)
        localEventsTableView.layoutManager = LinearLayoutManager(this)
        localEventsTableView.adapter = localEventsAdapter
    }

    private fun setDataOnTableView(events: List<LocalEvent>) {
        localEventsAdapter.events = events
    }

    private fun initSearch() {
        // Toggles the search: the button either opens or closes it, depending on vm.searchActive.
        val resetSearchBar = {
            if (!vm.searchActive) {
                startSearch()
            } else {
                endSearch()
            }
        }

        val searchBtn = findViewById<Button>(R.id.topSearchLocalEventBtn)
        searchBtn.setOnClickListener { resetSearchBar() }

        findViewById<EditText>(R.id.searchLocalEventsEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Every keystroke is forwarded; the debounce in searchSubscriber keeps only the last
            // one.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchSubject.onNext(s.toString())
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        findViewById<EditText>(R.id.searchLocalEventsEditText).clearFocus()
        // Gaining focus toggles the search in the same way as the button, so focusing the field
        // while a search is active ends that search.
        findViewById<EditText>(R.id.searchLocalEventsEditText).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (vm.searchActive) {
                    endSearch()
                } else {
                    startSearch()
                }
            }
        }
    }

    /**
     * Shows the list, swaps the button icon to a close icon, focuses the field and opens the
     * keyboard; vm.searchActive is set only after the UI has changed.
     */
    fun startSearch() {
        findViewById<RecyclerView>(R.id.localEventsTableView).visibility = View.VISIBLE
        findViewById<Button>(R.id.topSearchLocalEventBtn).setBackgroundResource(R.drawable.social_close_search_bar)
        findViewById<EditText>(R.id.searchLocalEventsEditText).requestFocus()
        val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findViewById<EditText>(R.id.searchLocalEventsEditText), InputMethodManager.SHOW_IMPLICIT)
        findViewById<RecyclerView>(R.id.localEventsTableView).visibility = View.VISIBLE
        vm.searchActive = true
    }

    fun endSearch() {
        vm.searchActive = false
        vm.searchTxt = ""
        // Clearing the text fires onTextChanged with an empty string, so 400 ms later
        // searchSubscriber re-emits vm.copyLocalEvent and the map and list return to the full set.
        findViewById<EditText>(R.id.searchLocalEventsEditText).text.clear()
        findViewById<Button>(R.id.topSearchLocalEventBtn).setBackgroundResource(R.drawable.black_search)
        findViewById<EditText>(R.id.searchLocalEventsEditText).clearFocus()
        hideMyKeyboard(this.window.decorView)
        vm.endSearchLocalEvent()
        findViewById<RecyclerView>(R.id.localEventsTableView).visibility = View.GONE
    }

    private fun initMapsWithAllEvent(events: List<LocalEvent>) {
        // The markers of the previous list are removed first, so the map holds one marker per
        // event of the latest list.
        eventMarkers.forEach { it.remove() }
        eventMarkers.clear()
        events.forEach {
            eventMarkers.add(createMarker(it))
        }
    }

    private fun initMap() {
        // The cast assumes the layout's map fragment is a WorkaroundMapFragment; onMapReady runs
        // once the map has loaded.
        val mapFragment: WorkaroundMapFragment = supportFragmentManager.findFragmentById(R.id.localEventsMap) as WorkaroundMapFragment
        mapFragment.getMapAsync(this)
    }

    private fun setBtnAction() {
        findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.localEventsGetMyLocation).setOnClickListener { getMyLocation() }
    }

    private fun selectLocalEventCellSubscriber(): Disposable {
        // Each tap closes the search and centres the map on the chosen event at zoom 15.
        return selectLocalEventFromCell.subscribe {
            endSearch()
            // The camera target comes from the event's address coordinates, the same point its pin
            // was placed at.
            val location = LatLng(it.address.latitudes, it.address.longitudes)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
            mMap.animateCamera(CameraUpdateFactory.zoomTo(15f))
            val uiSettings = mMap.uiSettings
            uiSettings.isZoomControlsEnabled = true
        }
    }
    private fun localEventsSubscriber(): Disposable {
        // Each emission hides the loader and replaces the list data, and it redraws the pins only
        // if the map is ready; otherwise onMapReady draws them from the subject's current value.
        return vm.localEvents.subscribe {
            loader.hide()
            if (::mMap.isInitialized) {
                initMapsWithAllEvent(it)
            }
            setDataOnTableView(it)
        }
    }

    private fun errorSubscriber(): Disposable {
        return vm.serverError.subscribe {
            loader.hide()
            // The server message is shown to the user as it was received.
            SocialNetworkAvertVC(this, it)
        }
    }

    private fun searchSubscriber(): Disposable {
        // Debounced on the main thread, so typing quickly emits only the final text; for example,
        // typing the four letters of "park" within 400 ms produces a single emission of "park".
        return searchSubject
                .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    // searchTxt is stored before either branch runs. Empty text skips the search
                    // and republishes the saved full copy through localEvents, which redraws both
                    // the map and the list.
                    vm.searchTxt = it
                    if (it.isNotEmpty()) {
                        vm.searchLocalEvent()
                    } else {
                        vm.localEvents.onNext(vm.copyLocalEvent)
                    }
                }
    }

    private fun createMarker(localEvent: LocalEvent): Marker {
        val icon: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_pin)
        // The pin title joins the full address and the start and end of the program into one
        // string.
        val title = "Adresa: ${localEvent.address.getFullAddressForMarker()} \n Program: ${localEvent.startDate} - ${localEvent.endDate}"
        // An anchor of 0.5, 0.5 centres the icon on the event's coordinates.
        return mMap.addMarker(MarkerOptions().position(LatLng(localEvent.address.latitudes, localEvent.address.longitudes))
                .anchor(0.5f, 0.5f)
                .title(title)
                .icon(icon)
        )
    }
    fun createMyLocationMarker(location: LatLng): Marker {
        val icon: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.my_pin)
        // Removing the previous pin first keeps at most one own-location pin on the map; also
        // stores the new one for the next call.
        myLocationPin?.remove()
        return mMap.addMarker(MarkerOptions().position(location)
                .anchor(0.5f, 0.5f)
                .title("Locatia mea")
                .icon(icon)
        ).also { myLocationPin = it }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Fixed starting point; the camera opens here at zoom 7 until a location or an event is
        // chosen.
        val mapLocation = LatLng(46.2, 25.08)
        val mapFragment: WorkaroundMapFragment = supportFragmentManager.findFragmentById(R.id.localEventsMap) as WorkaroundMapFragment
        mapFragment.setListener(object : WorkaroundMapFragment.OnTouchListener {
            override fun onTouch() {
            }
        })
        val customInfoWindow = CustomInfoWindowGoogleMap()
        customInfoWindow.customInfoWindowAdapter(this)
        mMap.setInfoWindowAdapter(customInfoWindow)
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 7f))
        // Draws events that arrived before the map was ready, since localEventsSubscriber skipped
        // the map for them.
        val listEvents = vm.localEvents.value
        if (listEvents != null) {
            initMapsWithAllEvent(listEvents)
        }
        // The empty callback means only the pin is placed here; the camera stays at the starting
        // view.
        getLastUserLocation {
        }
    }

    fun getLastUserLocation(lastLocation: (location: LatLng) -> Unit) {
        // A new client is created on each call. A successful lookup with no cached fix gives null,
        // in which case neither the pin nor the callback is touched.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        val myPosition: LatLng = LatLng(location.latitude, location.longitude)
                        createMyLocationMarker(myPosition)
                        lastLocation(myPosition)
                    }
                }
    }

    private fun getMyLocation() {
        // Both coarse and fine location must already be granted; otherwise both are requested with
        // code 1, and a full grant leads back through onPermissionSuccess to the same single
        // update.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            SingleShotLocationProvider.requestSingleUpdate(this,
                    object : SingleShotLocationProvider.LocationCallback {
                        override fun onNewLocationAvailable(location: SingleShotLocationProvider.GPSCoordinates) {
                            val myPosition: LatLng = LatLng(location.latitude, location.longitude)
                            createMyLocationMarker(myPosition)
                            vm.myLocation = myPosition
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 15f))
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(15f))
                            val uiSettings = mMap.uiSettings
                            uiSettings.isZoomControlsEnabled = true
                        }
                        override fun onNoResponse() {
                            // After the notice, falls back to the last known location and centres
                            // the camera only if one exists; this path does not update
                            // vm.myLocation.
                            SocialNetworkAvertVC(this@LocalEventsVC, "Vă rugăm să activați locația sau să așteptați până localizarea se finalizează!", null, null)
                            getLastUserLocation {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15f))
                                mMap.animateCamera(CameraUpdateFactory.zoomTo(15f))
                                val uiSettings = mMap.uiSettings
                                uiSettings.isZoomControlsEnabled = true
                            }
                        }
                    })
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
    }
}
