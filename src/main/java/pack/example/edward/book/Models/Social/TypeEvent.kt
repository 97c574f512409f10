/*
 * Realm model pairing a type label with an id, filled from the "type" and "id" fields of a Gson
 * JsonObject.
 */
package pack.example.edward.book.Models.Social

import com.google.gson.JsonObject
import io.realm.RealmObject

open class TypeEvent(
    var type: String = "",
    var id: Int = 0
) : RealmObject() {

    object Keys {
        const val type = "type"
        const val id = "id"
    }
    constructor(json: JsonObject):this(){
        this.type = json.get(Keys.type).asString
        this.id = json.get(Keys.id).asInt
    }
}
