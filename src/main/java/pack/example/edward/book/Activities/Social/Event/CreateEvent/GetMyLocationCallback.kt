/*
 * Handles the result of a one-shot location request on the event creation screen. On a fresh fix
 * it places a marker, stores the position in the view model, and centers the map at zoom 15 with
 * zoom controls enabled. When there is no response, it falls back to the last known user location
 * with the same camera setup, or shows a notice asking the user to enable location.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.SingleShotLocationProvider

class GetMyLocationCallback(private val vc: CreateEventVC) : SingleShotLocationProvider.LocationCallback {
    override fun onNoResponse() {
        vc.getLastUserLocation({ latLng ->
            vc.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
            vc.mMap.animateCamera(CameraUpdateFactory.zoomTo(15f))
            val mSettings = vc.mMap.uiSettings
            mSettings.isZoomControlsEnabled = true
        }, {
            SocialNetworkAvertVC(vc, "Vă rugăm să activați locația!")
        })
    }

    override fun onNewLocationAvailable(location: SingleShotLocationProvider.GPSCoordinates) {
        val latlng = LatLng(location.latitude, location.longitude)

        vc.createMarker(latlng, true)
        vc.vm.myLocation = latlng
        vc.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15f))
        vc.mMap.animateCamera(CameraUpdateFactory.zoomTo(15f))
        val mSettings = vc.mMap.uiSettings
        mSettings.isZoomControlsEnabled = true
    }
}
