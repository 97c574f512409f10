package pack.example.edward.book.Activities.Social.Event.CreateEvent

import com.google.android.gms.maps.model.LatLng

/**
 * Shared do-nothing callback for places that require a LatLng action.
 */
internal object NoOpLatLngAction : (LatLng) -> Unit {
    override fun invoke(latLng: LatLng) {
        // This is an empty lambda function
    }
}
