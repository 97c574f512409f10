/*
 * A Realm-persisted social event that is built from a server JSON object and turned back into a
 * key/value map for requests. The JSON constructor reads each field by the names in Keys, parses
 * the two dates with fixed patterns, hands address and type parsing to Address and TypeEvent, and
 * tags the event with the list it was loaded for. getDict writes the same keys back, formats dates
 * through the shared server helpers and merges in the address map.
 */
package pack.example.edward.book.Models.Social

import com.google.gson.JsonObject
import io.realm.EventRealmProxyInterface
import io.realm.RealmObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import pack.example.edward.book.Models.Util.getDateEventForServer
import pack.example.edward.book.Models.Util.getDateForServer

open class Event: RealmObject {

    open var id: Int = 0

    open var userName: String = ""
    open var eventPhoto: CustomPhoto? = null
    open var created: Date = Date()
    open var title: String = ""
    open var description: String = ""
    open var address: Address = Address()
    open var dateEvent: Date = Date()
    open var type: TypeEvent = TypeEvent()
    open var status: String = ""

    open var statusTypeInt: Int = 0
    open var rejectedReason: String = ""
    open var duration: Int = 0
    open var updatedName: String = ""
    /**
     * Holds the description() string of an EventBaseList rather than the enum itself, so an event
     * loaded for the favorites list stores "Favorite"; it defaults to "New".
     */
    open var eventBaseList: String = EventBaseList.New.description()

    open var isFavorite: Boolean = false
    open var enableEdit: Boolean = false

    /**
     * Every parameter has a default, which is what lets the JSON constructor call this() and then
     * overwrite fields one by one.
     */
    constructor(
        id: Int = 0, userName: String = "", eventPhoto: CustomPhoto? = null,
        created: Date = Date(), title: String = "", description: String = "",
        address: Address = Address(), dateEvent: Date = Date(), type: TypeEvent = TypeEvent(),
        status: String = "", statusTypeInt: Int = 0, rejectedReason: String = "",
        duration: Int = 0, updatedName: String = "",
        eventBaseList: String = EventBaseList.New.description(),
        isFavorite: Boolean = false, enableEdit: Boolean = false
    ) {
        this.id = id
        this.userName = userName
        this.eventPhoto = eventPhoto
        this.created = created
        this.title = title
        this.description = description
        this.address = address
        this.dateEvent = dateEvent
        this.type = type
        this.status = status

        this.statusTypeInt = statusTypeInt
        this.rejectedReason = rejectedReason
        this.duration = duration
        this.updatedName = updatedName
        this.eventBaseList = eventBaseList

        this.isFavorite = isFavorite
        this.enableEdit = enableEdit
    }

    // JSON keys exchanged with the server
    object Keys {
        const val id = "id"
        const val title = "title"
        const val description = "description"
        const val userName = "added_by_full_name"
        const val eventPhotoUrl = "image"
        const val created = "created"
        const val address = "address"
        const val dateEvent = "start_date"
        const val type = "event_type"
        const val statusText = "status_text"
        const val statusInt = "status"
        const val rejected = "rejected_reason"
        const val reason = "reason"
        const val duration = "duration"
        const val updatedBy = "updated_by_full_name"
        const val updatedReason = "updated_reason"
        const val favorite = "favorite"

    }

    /**
     * Keys read without a presence check (id, title, added_by_full_name, description, created,
     * start_date, event_type, duration) must exist, since get returns null for an absent key and
     * the following asInt/asString then throws; the other keys are checked first and keep their
     * defaults when missing.
     */
    constructor(json: JsonObject, baseList: EventBaseList): this() {
        this.eventBaseList = baseList.description()
        this.id = json.get(Keys.id).asInt
        this.title = json.get(Keys.title).asString
        this.userName = json.get(Keys.userName).asString
        if (json.get(Keys.eventPhotoUrl) != null) {
            val url = json.get(Keys.eventPhotoUrl).asString
            // The photo gets an empty first argument and only the server URL.
            this.eventPhoto = CustomPhoto("", url)
        }
        this.description = json.get(Keys.description).asString

        // Address is given the whole event object, so its fields are read from the top level of
        // the event JSON.
        this.address = Address(json)

        // The created value carries only a day in day-month-year order; text in any other shape
        // makes parse throw ParseException.
        val dfCreated = SimpleDateFormat("dd-MM-yyyy")
        this.created = dfCreated.parse(json.get(Keys.created).asString)
        // start date Event
        val df = SimpleDateFormat("dd-MM-yyyy HH:mm")
        this.dateEvent = df.parse(json.get(Keys.dateEvent).asString)
        // type
        this.type = TypeEvent(json.get(Keys.type).asJsonObject)
        if (json.get(Keys.statusText) != null) {
            this.status = json.get(Keys.statusText).asString
        }
        // The server may send rejected_reason as JSON null, so both absence and null leave the
        // empty default.
        if (json.get(Keys.rejected) != null && !json.get(Keys.rejected).isJsonNull()) {
            this.rejectedReason = json.get(Keys.rejected).asString
        }
        this.duration = json.get(Keys.duration).asInt
        if (json.get(Keys.updatedBy) != null) {
            this.updatedName = json.get(Keys.updatedBy).asString
        }
        if (json.get(Keys.statusInt) != null) {
            this.statusTypeInt = json.get(Keys.statusInt).asInt
        }
    }

    /**
     * Builds the request body. The photo URL is sent only when a photo exists and its URL is not
     * blank, and "reason" is added only when the argument is non-null.
     */
    fun getDict(reason: String? = null): HashMap<String,Any> {
        var dic = HashMap<String,Any>()
        val eventPhoto = this.eventPhoto
        if ((eventPhoto != null) && (!eventPhoto.url.isBlank())) {
            dic[Keys.eventPhotoUrl] = eventPhoto.url
        }
        dic[Keys.created] = getDateForServer(this.created)
        dic[Keys.title] = this.title
        dic[Keys.description] = this.description
        dic[Keys.dateEvent] = getDateEventForServer(this.dateEvent)
        // Only the type id is sent, not the whole type object.
        dic[Keys.type] = this.type.id
        dic[Keys.favorite] = this.isFavorite
        dic[Keys.description] = this.description
        dic[Keys.duration] = this.duration
        dic[Keys.statusInt] = this.statusTypeInt
        reason?.let { dic[Keys.reason] = it }
        // The address entries are merged last, so any address key that matches an event key
        // overwrites the event's value.
        dic.putAll(this.address.getDict())
        return dic
    }

}
