/*
 * Holds the form state for creating or editing a social event and submits it to the server. On
 * construction it loads the country and category lists. When the shared SocialHandler event
 * already has a non-zero id, it also pre-fills every field from that event. createEvent validates
 * the fields and copies them back into that same event. When a new picture was chosen, it uploads
 * the picture first. Then sendEvent posts an add or an update through RestClient with RxJava, and
 * the callbacks run on the main thread.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import android.graphics.Bitmap
import com.google.android.gms.maps.model.LatLng
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import pack.example.edward.book.Models.Social.Address
import pack.example.edward.book.Models.Social.CustomPhoto
import pack.example.edward.book.Models.Social.TypeEvent
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.UploadImageType
import pack.example.edward.book.Models.Util.Validator
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Models.Util.validateCoordonate
import pack.example.edward.book.Models.Util.validateDurationEvent
import pack.example.edward.book.Models.Util.validateHourEvent
import pack.example.edward.book.Models.Util.validateStartEventDate
import pack.example.edward.book.Models.Util.validateString
import pack.example.edward.book.Network.RestClient

class CreateEventVM {
    /**
     * Every add or update subscription is added here, so the owner can dispose pending requests
     * together.
     */
    var disposeComposite = CompositeDisposable()

    /**
     * Set by validateFields to the first failing validator's message, which createEvent passes to
     * errorServer.
     */
    var msgError = ""

    /**
     * The shared event object is mutated in place by createEvent. An id of 0 means a new event,
     * and any other id means an edit.
     */
    var event = SocialHandler.instance.eventForOpen
    /**
     * Only used in the update path, where it is passed to getDict.
     */
    var reason = ""

    //Photo
    var eventPhoto = CustomPhoto()
    var title = ""
    var description = ""
    var address = Address()
    var type = TypeEvent()
    /**
     * Sized to the lists here, then replaced in init.
     */
    var allCountry = Array(SocialHandler.instance.countryList.size) { "" }
    var allCategory = Array(SocialHandler.instance.typeEventList.size) { "" }

    var localPhoto : Bitmap? = null
    /**
     * When true, createEvent uploads localPhoto before sending. Otherwise the event's photo is
     * left as it was.
     */
    var updateMoto = false
    /**
     * The day, hour and minute are kept apart and combined only in createEvent.
     */
    var dateEvent : Date? = null
    var duration : Int? = null

    var coordonate : LatLng? = null
    var myLocation : LatLng? = null

    var hour : Int? = null
    var minute : Int? = null



    init {
        allCountry = SocialHandler.instance.initCountryList()
        allCategory = SocialHandler.instance.initCategoryList()

        if(event.id != 0){
            event.eventPhoto?.let {
                eventPhoto = it
                localPhoto = SocialHandler.instance.getBitmapFromString(it.base64)
            }
            title = event.title
            description = event.description
            address = event.address
            // A blank ISO means only the country name is known, so the full entry is looked up by
            // name.
            if(address.country.iso.isBlank()){
                updateCountry(event.address.country.name)
            }
            dateEvent = event.dateEvent
            type = event.type
            // Id 0 means only the type name is known, so the matching list entry is looked up by
            // name.
            if(type.id == 0){
                updateCategory(event.type.type)
            }


            duration = event.duration
            // A latitude of exactly 0.0 is treated as no location, which leaves coordonate null.
            if(event.address.latitudes != 0.0){
                coordonate = LatLng(event.address.latitudes, event.address.longitudes)
            }


            // Splits the stored date back into picker values. For example, 18:30 gives hour 18 and
            // minute 30.
            val calendar = Calendar.getInstance()
            calendar.time = event.dateEvent
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
            
        }
    }


    fun createEvent(success: ()-> Unit, errorServer: (msg:String)->Unit){
        // The !! assertions below assume validation has already rejected a missing date, hour,
        // minute, duration or coordinate.
        if(!validateFields()){
            errorServer(msgError)
            return
        }
        event.title = title
        address.latitudes = coordonate!!.latitude
        address.longitudes = coordonate!!.longitude
        event.address = address
        event.description = description
        event.type = type
        //set date
        val calendar = Calendar.getInstance()
        calendar.time = dateEvent!!
        calendar.set(Calendar.HOUR_OF_DAY, hour!!)
        calendar.set(Calendar.MINUTE, minute!!)
        event.dateEvent = calendar.time
        event.duration = duration!!




        if(updateMoto){
            // Assigned before the upload so the callback's eventPhoto!! can take the returned URL
            // via updateUrl.
            event.eventPhoto = eventPhoto
            // Reports an error without contacting the server when no bitmap is available.
            if(localPhoto == null){
                errorServer("Eroare la extragere de imagine.")
                return
            }
            SocialHandler.instance.sendPictureToFirebase(localPhoto!!, UploadImageType.newEvent, {urlImg->
                event.eventPhoto!!.updateUrl(urlImg)

                sendEvent({success()}, {errorServer(it)})

            }, {errorServer(it)})
        }else{
            sendEvent(success, errorServer)
        }
    }


    private fun sendEvent(success: () -> Unit, errorServer: (msg: String) -> Unit) {
        // Id 0 posts a new event. Any other id sends updateEvent with the reason, and only that
        // path refreshes the user's event list on success.
        if (event.id == 0) {
            //add
            disposeComposite.add(RestClient.getInstance().event.add(SocialHandler.instance.getToken(), HashMap<String, Any?>(event.getDict()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    success()
                }, {
                    var err = extractServerError(it)
                    // Any error text containing "token" in any case is treated as a lost session.
                    // The stored user is cleared and the message is replaced.
                    if (err.contains("token", true)) {
                        deleteUser()
                        err = "Ați fost delogat. Vă rugăm să vă relogați!"
                    }
                    errorServer(err)
                }))
        } else {
            disposeComposite.add(RestClient.getInstance().event.updateEvent(SocialHandler.instance.getToken(), event.id, HashMap<String, Any?>(event.getDict(reason)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    SocialHandler.instance.updateMyEventsList(event)
                    success()
                }, {
                    var err = extractServerError(it)
                    if (err.contains("token", true)) {
                        deleteUser()
                        err = "Ați fost delogat. Vă rugăm să vă relogați!"
                    }
                    errorServer(err)
                }))
        }
    }

    /**
     * Once the push token is available, clears thisUser, deletes the offline credentials for that
     * token and removes the user from Realm.
     */
    private fun deleteUser(){
        val so = SocialHandler.instance
        so.getPushToken{token->
            so.thisUser = null
            so.deleteOfflineCredentials(token)
            so.removeUserFromRealm()
        }
    }





    /**
     * Case-insensitive name match where the last match wins. A null name or no match leaves the
     * country unchanged.
     */
    fun updateCountry(newCountry: String?){
        if(newCountry != null){
            for(country in SocialHandler.instance.countryList){
                if(newCountry.toLowerCase() == country.name.toLowerCase()){
                    address.country = country
                }
            }
        }
    }

    /**
     * Returns the list position of the current country by name. If none matches, it falls back to
     * the position of ISO "RO", then to 0.
     */
    fun getIndexCountry(): Int{
        for(i in 0 until SocialHandler.instance.countryList.count()){
            val country = SocialHandler.instance.countryList[i]
            if(address.country.name.toLowerCase() == country.name.toLowerCase()){
                return i
            }
        }
        return getIndexForRomaniaCountry()
    }
    /**
     * Returns the first position whose uppercased ISO is "RO", or 0 if none is found, including
     * when the list is empty.
     */
    private fun getIndexForRomaniaCountry():Int{
        for(i in 0 until SocialHandler.instance.countryList.count()){
            val country = SocialHandler.instance.countryList[i]
            if("RO" == country.iso.toUpperCase()){
                return i
            }
        }
        return 0
    }




    /**
     * Matches by id, not by name, and returns 0 when nothing matches.
     */
    fun getIndexCategory(): Int{
        for(i in 0 until SocialHandler.instance.typeEventList.count()){
            val typeEvent = SocialHandler.instance.typeEventList[i]
            if(type.id == typeEvent.id){
                return i
            }
        }
        return 0
    }

    /**
     * Case-insensitive type match where the last match wins. A null or unmatched name keeps the
     * current type.
     */
    fun updateCategory(newCat: String?){
        if(newCat != null){
            for(typeEvent in SocialHandler.instance.typeEventList){
                if(newCat.toLowerCase() == typeEvent.type.toLowerCase()){
                    type = typeEvent
                }
            }
        }
    }


    /**
     * Runs the checks in a fixed order and stops at the first message returned, so msgError holds
     * only that one.
     */
    fun validateFields():Boolean{
        validateString(title, Validator.TitleEvent)?.let {
            msgError = it
            return false
        }
        validateString(type.type, Validator.TypeEvent)?.let {
            msgError = it
            return false
        }
        // The date validator is told whether an existing event is being edited.
        validateStartEventDate(dateEvent, event.id != 0)?.let {
            msgError = it
            return false
        }
        validateHourEvent(hour, minute)?.let {
            msgError = it
            return false
        }
        validateDurationEvent(duration)?.let {
            msgError = it
            return false
        }
        validateString(address.country.name, Validator.Country)?.let {
            msgError = it
            return false
        }
        validateString(address.city, Validator.County)?.let {
            msgError = it
            return false
        }

        validateString(address.locality, Validator.Locality)?.let {
            msgError = it
            return false
        }
        validateString(description, Validator.EventDescription)?.let {
            msgError = it
            return false
        }
        validateCoordonate(coordonate)?.let {
            msgError = it
            return false
        }
        return true
    }

}
