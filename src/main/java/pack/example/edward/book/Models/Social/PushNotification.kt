/*
 * Realm model for a notification holding title, message and send time, built either from plain
 * values or from a Gson JsonObject whose "sent" text becomes a Date.
 */
package pack.example.edward.book.Models.Social

import com.google.gson.JsonObject
import io.realm.RealmObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

open class PushNotification(
    var date: Date = Date(),
    var title: String = "",
    var message: String = ""
) : RealmObject() {

    object Keys {
        const val date = "sent"
        const val title = "title"
        const val message = "message"
    }

    constructor(title:String,message:String,date:Date):this(){
        this.title = title
        this.message = message
        this.date = date
    }
    /**
     * Throws ParseException when the "sent" text does not follow the day-month-year hour:minute
     * pattern.
     */
    @Throws(ParseException::class)
    constructor(json: JsonObject):this(){
        this.title = json.get(Keys.title).asString
        this.message = json.get(Keys.message).asString
        // The format sets no time zone or locale, so the device defaults apply.
        val format = SimpleDateFormat("dd-MM-yyyy HH:mm")
        this.date = format.parse(json.get(Keys.date).asString)
    }

}
