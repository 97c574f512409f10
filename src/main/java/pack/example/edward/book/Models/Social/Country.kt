/*
 * A Realm-persisted country with a name, an ISO code and a UTC value, built from defaults, from
 * fixed values or from a Gson JsonObject.
 */
package pack.example.edward.book.Models.Social

import com.google.gson.JsonObject
import io.realm.RealmObject

open class Country (var name: String = "",
                    var utc: Int = 0,
                    var iso: String = ""): RealmObject(){

    /**
     * The flag is not read, so every call gives the same fixed country.
     */
    constructor (romania: Boolean): this(){
        this.name = "Romania"
        this.iso = "RO"
        this.utc = 0
    }

    constructor (json: JsonObject): this() {
        this.name = json.get(Country.Keys.name).asString
        if(json.get(Country.Keys.iso) != null){ this.iso = json.get(Country.Keys.iso).asString }
        this.utc = 0
    }

    object Keys{
        const val name = "country"
        const val iso = "iso"
        const val utc = "utc"
    }
}
