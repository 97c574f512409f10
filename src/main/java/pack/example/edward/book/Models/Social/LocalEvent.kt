/*
 * Realm model for an event with an id, an address and start and end text, filled from a Gson
 * JsonObject and flattened back into one map with the address fields.
 */
package pack.example.edward.book.Models.Social

import com.google.gson.JsonObject
import io.realm.RealmObject
import java.util.HashMap

open class LocalEvent(
    var id: Int = 0,
    var address: Address = Address(),
    var startDate: String = "",
    var endDate: String = ""
) : RealmObject() {

    object Keys {
        const val id = "id"
        const val address = "address"
        const val startDate = "start_date"
        const val endDate = "end_date"
    }

    constructor(json:JsonObject):this(){
        this.id = json.get(Keys.id).asInt
        // Address reads from the same top-level object, not from a nested "address" member.
        this.address = Address(json)
        this.startDate = json.get(Keys.startDate).asString
        this.endDate = json.get(Keys.endDate).asString
    }

    fun getDict():HashMap<String,Any>{
        val dict = HashMap<String,Any>()
        dict.put(Keys.id,this.id)
        dict.put(Keys.startDate,this.startDate)
        dict.put(Keys.endDate,this.endDate)
        // Merged last, so any address key equal to one of the keys above replaces that entry.
        dict.putAll(this.address.getDict())
        return dict
    }
}
