/*
 * Requests one device location and reports it through a callback, or reports no response if none
 * comes within 500 ms. requestSingleUpdate arms the timeout first, then asks the network provider,
 * or GPS when network is off. The listener and the timeout share a per-request flag that decides
 * whether onNoResponse fires.
 */
package pack.example.edward.book.Models

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.util.Log

object SingleShotLocationProvider {

    interface LocationCallback {
        fun onNewLocationAvailable(location: GPSCoordinates)
        fun onNoResponse()
    }

    // represents geographical location
    class GPSCoordinates(theLatitude: Double, theLongitude: Double) {
        /**
         * The -1.0 defaults are always replaced in init by the constructor arguments.
         */
        var longitude = -1.0
        var latitude = -1.0
        init {
            longitude = theLongitude
            latitude = theLatitude
        }
    }

    // Gives up and reports no response if no location arrived within 500 ms
    private fun buildNoResponseHandler(callback: SingleShotLocationProvider.LocationCallback,
                               locationManager: LocationManager,
                               locationListener: LocationListener,
                               locationResponseArrived: () -> Boolean) {
        // Handler() binds to the calling thread's Looper, so the caller must run on a thread that
        // has one, such as the main thread.
        val handler = Handler()
        handler.postDelayed(Runnable {
            if (!locationResponseArrived()) {
                // Removing the listener stops a late fix from reaching onNewLocationAvailable
                // after onNoResponse has fired.
                locationManager.removeUpdates(locationListener)
                callback.onNoResponse()
            }
        }, 500)

    }

    /**
     * Lint's permission check is silenced. Without location permission, the platform request
     * throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    fun requestSingleUpdate(context: Context, callback: LocationCallback) {

        // Each request has its own flag, so an earlier request's timeout reads only its own state.
        var locationResponseArrived = false
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)


        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                locationResponseArrived = true
                callback.onNewLocationAvailable(GPSCoordinates(location.latitude, location.longitude))
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                Log.w("Locations", "CSC")
            }

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }
        // The timeout is armed before any request, so when neither provider is enabled no request
        // is made and onNoResponse still fires after 500 ms.
        buildNoResponseHandler(callback, locationManager, locationListener) { locationResponseArrived }
        if (isNetworkEnabled) {
            val criteria = Criteria()
            criteria.accuracy =
                    Criteria.ACCURACY_COARSE
            // A null Looper delivers the callback on the calling thread.
            locationManager.requestSingleUpdate(criteria, locationListener, null)
        } else if (locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val criteria = Criteria()
            criteria.accuracy =
                    Criteria.ACCURACY_FINE
            locationManager.requestSingleUpdate(criteria, locationListener, null)
        }
    }
}
