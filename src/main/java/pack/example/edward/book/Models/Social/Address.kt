/*
 * Holds an address as a Realm-persisted object, built from defaults or from a Gson JsonObject.
 * getDict writes the same fields back into a map. getFullAddress and getFullAddressForMarker turn
 * it into display text. The JSON reader and getDict share the key names in Keys, so renaming a key
 * changes both directions.
 */
package pack.example.edward.book.Models.Social

import com.google.gson.JsonObject
import io.realm.RealmObject
import java.util.HashMap

open class Address (var country: Country = Country(),
                    var city: String = "",
                    var locality: String = "",
                    var other: String? = null,
                    var latitudes: Double = 47.38,
                    var longitudes: Double = 26.15) : RealmObject() {

    /**
     * Exposed under the JVM getter name fullAddressText so it does not clash with the explicit
     * getFullAddress method.
     */
    @get:JvmName("fullAddressText") val fullAddress: String get() = getFullAddress()

    /**
     * A comma is added to each part only when the next part is non-blank. For example, country X,
     * city Y, blank locality and null other give "X, Y  ", with trailing spaces.
     */
    fun getFullAddress(): String{
        var country = ""
        if (this.country != null) { country = this.country.name }
        var city = this.city
        if(!this.city.isBlank()) country+=","
        var locality = this.locality
        if(!this.locality.isBlank()) city+=","
        var other = ""
        if(!this.other.isNullOrBlank()){
            locality+=","
            other = this.other!!}
        return "$country $city $locality $other"
    }

    fun getFullAddressForMarker(): String{
        var country = ""
        if (this.country != null) { country = this.country.name }
        var city = this.city
        if(!this.city.isBlank()) country+=","
        var locality = this.locality
        if(!this.locality.isBlank()) city+=","
        var other = ""
        if(!this.other.isNullOrBlank()){
            locality+=","
            // Unlike getFullAddress, the country is left out and the extra detail goes on its own
            // line in parentheses.
            other = "\n(${this.other})"}
        return "$city $locality $other"
    }

    constructor(json: JsonObject): this(){
        this.country = Country(json)
        // The city is read under the key "county" and must be present, since asString is called
        // with no null check.
        this.city = json.get(Address.Keys.city).asString
        if(json.get(Address.Keys.locality) != null){
            this.locality = json.get(Address.Keys.locality).asString
        }
        if(json.get(Address.Keys.other) != null){
            val others = json.get(Address.Keys.other).toString()
            // Every double quote is stripped from the raw element text. A JSON null prints as
            // null, so it leaves other unset.
            val str = others.replace("\"", "", true)
            if (str != "null") {
                this.other = str
            }
        }
        if(json.get(Address.Keys.latitudes) != null){ this.latitudes = json.get(Address.Keys.latitudes).asDouble}
        if(json.get(Address.Keys.longitudes) != null){ this.longitudes = json.get(Address.Keys.longitudes).asDouble}
    }

    fun getDict(): HashMap<String, Any>{
        val dict = HashMap<String, Any>()
        dict[Address.Keys.city] = this.city
        // The country is written as its ISO code, under the same key Country reads its name from.
        dict[Address.Keys.country] = this.country.iso
        dict[Address.Keys.latitudes] = this.latitudes
        dict[Address.Keys.longitudes] = this.longitudes
        if(this.locality != null){ dict[Address.Keys.locality] = this.locality!! }
        if(this.other != null){ dict[Address.Keys.other] = this.other!! }
        return dict
    }

    object Keys{
        const val country = "country"
        const val city = "county"
        const val locality = "locality"
        const val other = "other_address_data"
        const val latitudes = "lat"
        const val longitudes = "lng"
    }
}
