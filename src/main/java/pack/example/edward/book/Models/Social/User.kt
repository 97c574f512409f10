/*
 * Realm-stored user model that is filled from a server JSON object and turned back into a flat map
 * for requests. The JSON constructor reads each field by its Keys name and builds the address from
 * the same object. Some keys are read without a null check, while others are optional and keep
 * their defaults when absent. getDict writes the editable fields and the address entries, and adds
 * id and type only for updates.
 */
package pack.example.edward.book.Models.Social

import com.google.gson.JsonObject
import io.realm.RealmObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import pack.example.edward.book.Models.Util.getDateForServer

open class User(
        var id: Int = 0,
        var email: String = "",
        var firstName: String = "",
        var lastName: String = "",
        var phone: String = "",
        var adress: Address = Address(),
        var image: CustomPhoto = CustomPhoto(),
        var typeId: Int = 0,
        var userBaseList: String = UserBaseList.Current.description(),
        var typeString: String = "",
        var birthdate: Date = Date(),
        var registerDate: Date = Date(),
        var userPushToken: String = ""

) : RealmObject() {

    /**
     * JSON field names shared by the constructor and getDict, so changing one affects both reading
     * and writing.
     */
    object Keys {
        const val id = "id"
        const val userId = "user_id"
        const val email = "email"
        const val firstName = "first_name"
        const val lastName = "last_name"
        const val phone = "phone_number"
        const val adress = "adress"
        const val photoUrl = "profile_image"
        const val identifierDevice = "device_identifier"
        const val type = "user_type"
        const val typeString = "user_type_text"
        const val pushToken = "push_token"
        const val registerDate = "created"
        const val birthdate = "birthdate"
    }

    // Always built from the first and last name; the stored value is not read back
    var fullName: String = ""
        get() = firstName + " " + lastName

    @Throws(ParseException::class)
    constructor(json: JsonObject) : this() {
        // These keys have no null check: JsonObject.get returns null for a missing key, and
        // calling asInt or asString on it throws.
        id = json[Keys.id].asInt
        email = json[Keys.email].asString
        firstName = json[Keys.firstName].asString
        lastName = json[Keys.lastName].asString
        if (json[Keys.phone] != null) {
            phone = json[Keys.phone].asString
        }
        adress = Address(json)
        typeId = json[Keys.type].asInt
        typeString = json[Keys.typeString].asString

        // A missing or blank birthdate keeps the default, the current date at construction;
        // "05-03-1990" parses day first as 5 March 1990.
        if (json[Keys.birthdate] != null && !json[Keys.birthdate].asString.isBlank()) {
            val formatter = SimpleDateFormat("dd-MM-yyyy")
            birthdate = formatter.parse(json[Keys.birthdate].asString)
        }
        // Unlike birthdate, this value is not checked for blank, so an empty string makes parse
        // throw ParseException.
        if (json[Keys.registerDate] != null) {
            val formatter = SimpleDateFormat("dd-MM-yyyy HH:mm")
            registerDate = formatter.parse(json[Keys.registerDate].asString)
        }
        if (json[Keys.pushToken] != null) {
            userPushToken = json[Keys.pushToken].asString
        }
        if (json[Keys.photoUrl] != null) {
            image = CustomPhoto("", json[Keys.photoUrl].asString)
        }

    }
    fun getDict(update: Boolean = false) : HashMap<String, Any> {
        var dict =  hashMapOf<String, Any>()

        // The photo key is left out entirely when the URL is blank.
        if (!image.url.isBlank()) {
            dict.put(Keys.photoUrl, image.url)
        }
        dict.put(Keys.firstName, firstName)
        dict.put(Keys.lastName, lastName)
        dict.put(Keys.phone, phone)
        dict.put(Keys.email, email)
        dict.put("user_text","ss")
        dict.put(Keys.pushToken, userPushToken)
        dict.put(Keys.birthdate, getDateForServer(birthdate))

        // Address entries go in last, so any key they share with an earlier entry overwrites it.
        dict.putAll(adress.getDict())

        // Only update requests carry id and type.
        if (update) {
            dict.put(Keys.id, id)
            dict.put(Keys.type, typeId)
        }

        return dict
    }
}
