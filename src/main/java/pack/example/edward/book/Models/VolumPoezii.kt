/*
 * A poetry volume stored in Realm, holding a name, an image URL and a list of Book entries. It can
 * be built directly from values, from a Gson JsonObject or from a Firebase DataSnapshot. Every
 * constructor first delegates to the no-argument constructor, which Realm needs, and then sets the
 * fields. Books created from either source are tagged with the Poezii book type.
 */
package pack.example.edward.book.Models

import com.google.firebase.database.DataSnapshot
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import io.realm.RealmList
import io.realm.RealmObject

open class VolumPoezii() : RealmObject() {

    /**
     * JSON and Firebase child names for the fields; the Firebase constructor reads imageURL and
     * volum through these keys, but not name.
     */
    object Keys {
        const val volum = "books"
        const val name = "name"
        const val imageURL = "imgUrl"
    }

    var volum: RealmList<Book> = RealmList()
    var name: String = ""
    var imageURL: String = ""

    constructor( volum: RealmList<Book> = RealmList(),
                 name: String = "",
                 imageURL: String = "")
            : this() {
        this.volum = volum
        this.name = name
        this.imageURL = imageURL
    }

    constructor(json: JsonObject) : this() {

        var volum: RealmList<Book> = RealmList()

        // An absent key leaves the empty-string default in place.
        if (json.get(Keys.name) != null) {
            this.name = json.get(Keys.name).asString
        }

        if (json.get(Keys.imageURL) != null) {
            this.imageURL = json.get(Keys.imageURL).asString
        }

        if (json.get(Keys.volum) != null) {
            val jsonVolum: JsonElement = json.get(Keys.volum)
            (jsonVolum as JsonArray).forEach {
                volum.add(Book(it.asJsonObject, SelectedBookType.Poezii.getString()))
            }
        }
        this.volum = volum
    }

    constructor(oneVolume: DataSnapshot) : this() {

        var volum: RealmList<Book> = RealmList()

        val imageURL = oneVolume.child(Keys.imageURL)
        val volumModel = oneVolume.child(Keys.volum)

        // The name comes from the snapshot's own key, not from a name child. A snapshot that does
        // not exist gets the fallback text instead.
        val name = if (oneVolume.exists()) oneVolume.key!!.toString() else "Nu există nume"
        val imageload = if (imageURL.exists()) imageURL.value!!.toString() else ""
        // A missing books child yields an empty RealmList instead of calling the parser.
        volum = if (volumModel.exists())
            BookSingleton.getInstance()
                    .parsePoeziiFromFirebase(volumModel, SelectedBookType.Poezii.getString())
        else
            RealmList()

        this.name = name
        this.imageURL = imageload
        this.volum = volum
    }
}
